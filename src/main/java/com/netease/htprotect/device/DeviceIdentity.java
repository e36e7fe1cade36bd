/*
 * Resolves a device identifier string by trying three sources in order: values cached in
 * Settings.Global on Android 7.0 and later, a content provider whose host package passes a
 * signature or system-app check, and finally a bound AIDL service in the package that PackageProbe
 * picks. Each source yields an IdResult that pairs the identifier with a boolean flag, and
 * getDeviceId hands back only the identifier. Setting keys, URI parts, column names, intent
 * actions and package names all come from decode. The shared executor is used only on a Settings
 * cache hit.
 */
package com.netease.htprotect.device;

import com.netease.htprotect.device.RemoteTokenProvider.BinderWaiter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DeviceIdentity {

    /** Settings 中缓存 ID 的键名 (settings key of the cached ID) */
    private static final String idSettingKey = decode(new char[]{}, "");
    /** Settings 中缓存标志的键名 (settings key of the cached flag) */
    private static final String flagSettingKey = decode(new char[]{},
        "");

    /** 默认指纹值 (fallback value) */
    public static final String fallbackId = decode(new char[]{}, "");

    /** 异步线程池 (thread pool for async ops) */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(2048), new ThreadPoolExecutor.DiscardPolicy());

    /** ContentProvider URI */
    static final Uri providerUri = new Uri.Builder()
        .scheme(decode(new char[]{},
            ""))
        .authority(decode(new char[]{},
            ""))
        .path(decode(new char[]{},
            ""))
        .build();

    /** 获取设备指纹 (main entry - get device ID) */
    public static String getDeviceId(Context context) {
        // A null result can only come from the service-binding path, when the package is absent,
        // the bind is refused or a remote call fails; callers must handle a null identifier.
        IdResult idResult = resolveId(context);
        if (idResult == null) return null;
        return idResult.value;
    }

    /** 字符串解密 (string decryption - XOR based) */
    public static String decode(char[] data, String key) {
        // The data array is rewritten in place, one char per index, and the String is built from
        // the changed array; key chars are taken cyclically by i % key.length().
        int keyLen = key.length();
        for (int i = 0; i < data.length; i++) {
            char c = data[i];
            // Chars above 255 get a single XOR with the low byte of the key char and keep all 16
            // bits; for example, 0x1234 with key char 'A' (0x41) gives 0x1275.
            if (c > 255) {
                data[i] = (char)((c ^ (key.charAt(i % keyLen) & 0xFF)) & 0xFFFF);
            } else {
                // 旋转 + XOR 解码
                c = (char)((c << 7 & 0xFF | c >> 1 & 0xFF) & 0xFF); // 循环右移1位
                // By operator precedence this is ((c + i) & 0xFF) ^ (i & 0xFF): add the position,
                // cut the sum to a byte, then XOR in the position's low byte.
                c = (char)((c + i & 0xFF) ^ i & 0xFF);              // XOR with position
                // Adds 41 modulo 256, so for example 230 becomes 15.
                c = (char)((c + 41) & 0xFF);
                // 再次旋转 + XOR
                c = (char)((c << 7 & 0xFF ^ c >> 1 & 0xFF) & 0xFF);
                // Subtracts 215 modulo 256. The line before is again a one-bit right rotation,
                // because c << 7 & 0xFF keeps only the old bit 0 and c >> 1 never sets bit 7, so
                // XOR and OR give the same byte.
                c = (char)((c - 215) & 0xFF);
                // Rotates the byte right by three bits; for example, 0x01 becomes 0x20.
                c = (char)((c << 5 & 0xFF | c >> 3 & 0xFF) & 0xFF); // 循环右移3位
                // 最终XOR
                c = (char)((c ^ key.charAt(i % keyLen)) & 0xFF);
                // After the final XOR with the key char is masked to eight bits, byte-branch
                // results always fall in 0..255.
                data[i] = (char)(c & 0xFF);
            }
        }
        return new String(data);
    }

    /** 检查Provider安全性 (check provider is safe) - 签名验证 */
    private static boolean isProviderTrusted(Context context, Uri uri) {
        // A null context or a null URI fails the check before the package manager is used.
        if (context == null || uri == null) {
            return false;
        }
        try {
            String authority = uri.getAuthority();
            if (authority == null) return false;
            PackageManager pm = context.getPackageManager();
            // The provider that owns the URI's authority is resolved first; a missing provider,
            // missing application info or empty package name each return false.
            ProviderInfo provider = pm.resolveContentProvider(authority, 0);
            if (provider == null) return false;
            ApplicationInfo appInfo = provider.applicationInfo;
            if (appInfo == null) return false;
            String pkgName = appInfo.packageName;
            if (TextUtils.isEmpty(pkgName)) return false;
            // 签名验证
            if (pm.checkSignatures(context.getPackageName(), pkgName) == PackageManager.SIGNATURE_MATCH) {
                // The check passes when the provider package's signatures match this app's own
                // package; otherwise it passes only if the provider's application has FLAG_SYSTEM
                // set.
                return true;
            }
            // 系统应用允许
            return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
        } catch (Exception e) {
            // Any exception from the package manager counts as failing the check.
            return false;
        }
    }

    /** 获取服务端版本号 (get host version from manifest meta-data) */
    static int getMetaVersion(Context context) {
        // Returns -1 for a null context, missing meta-data or key, a non-numeric value, or any
        // thrown error; callers compare the result against 30462100, so -1 always fails that
        // comparison.
        if (context == null) return -1;
        try {
            PackageManager pm = context.getPackageManager();
            // Reads the meta-data of whichever package PackageProbe picks; if that package is not
            // installed, getApplicationInfo throws NameNotFoundException, which the catch turns
            // into -1.
            ApplicationInfo appInfo = pm.getApplicationInfo(
                PackageProbe.detectPackage(context), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                Object version = appInfo.metaData.get(
                    decode(new char[]{},
                        ""));
                if (version != null) {
                    // The value is parsed from its toString form, so a stored Integer and a
                    // numeric string both work; for example, "30462100" yields 30462100.
                    return Integer.parseInt(version.toString());
                }
            }
        } catch (Throwable t) {
            // 忽略异常
        }
        return -1;
    }

    /** 解析设备指纹 - 核心逻辑 (core: resolve device ID through multiple paths) */
    private static IdResult resolveId(Context context) {
        // 路径1: Settings.Global缓存 (Android 7.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A cache hit needs both keys to be non-empty; a missing value or any exception from
            // Settings moves on to the provider path.
            try {
                String cachedId = Settings.Global.getString(
                    context.getContentResolver(), idSettingKey);
                String cachedFlag = Settings.Global.getString(
                    context.getContentResolver(), flagSettingKey);

                // On a hit, an AppInitRunnable goes to the shared executor (core size 0, at most 3
                // threads, a 2048-slot queue, DiscardPolicy), so once the queue is full and three
                // threads are busy, the task is dropped without an error.
                if (!TextUtils.isEmpty(cachedId) && !TextUtils.isEmpty(cachedFlag)) {
                    // 提交后台任务
                    executor.execute(new AppInitRunnable(context));
                    // The flag is true only for the text "true" in any case; any other non-empty
                    // string gives false.
                    return new IdResult(cachedId, Boolean.parseBoolean(cachedFlag));
                }
            } catch (Throwable t) {
                // 继续 (continue to next path)
            }
        }

        // 路径2: ContentProvider (需安全验证)
        boolean isTrusted = false;
        // The provider path needs the detected package's meta-data version to be at least 30462100
        // and the provider check to pass; for example, a version of 30462099, or -1, sends control
        // to the service binding instead.
        if (context != null && providerUri != null &&
            getMetaVersion(context) >= 30462100) {
            isTrusted = isProviderTrusted(context, providerUri);
        }

        if (isTrusted) {
            return queryProvider(context);
        }

        // 路径3: AIDL服务绑定 (fallback)
        return bindIdService(context);
    }

    /** 查询ContentProvider获取指纹 (query provider for device ID) */
    static IdResult queryProvider(Context context) {
        // Repeats the version and provider check from resolveId; when it fails, fallbackId is
        // returned with the flag true and the provider is never queried.
        boolean isTrusted = false;
        if (context != null && providerUri != null &&
            getMetaVersion(context) >= 30462100) {
            isTrusted = isProviderTrusted(context, providerUri);
        }
        if (!isTrusted) {
            return new IdResult(fallbackId, true);
        }
        Cursor cursor = null;
        try {
            // Only the first row is read; a null cursor or an empty result falls through to the
            // fallback.
            cursor = context.getContentResolver().query(providerUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
                // and the catch below turns that into the fallback result.
                int idIndex = cursor.getColumnIndexOrThrow(
                    decode(new char[]{},
                        ""));
                int flagIndex = cursor.getColumnIndexOrThrow(
                    decode(new char[]{},
                        ""));
                String id = cursor.getString(idIndex);
                String flag = cursor.getString(flagIndex);
                // The flag is true when the id equals fallbackId ignoring case, or when the flag
                // column parses as true; a null flag column parses as false.
                boolean trusted = fallbackId.equalsIgnoreCase(id) || Boolean.parseBoolean(flag);
                return new IdResult(id, trusted);
            }
        } catch (Throwable t) {
            // 忽略异常 (ignore)
        } finally {
            // Runs on every exit, including the return from inside the row branch.
            SystemUtils.closeQuietly(cursor);
        }
        // Reached on a null or empty cursor or any Throwable during the query.
        return new IdResult(fallbackId, true);
    }

    /** AIDL绑定服务获取指纹 (bind AIDL service to get device ID) */
    static IdResult bindIdService(Context context) {
        // Stays null unless both remote calls succeed.
        IdResult idResult = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Used only as a probe: it throws NameNotFoundException when the detected package is
            // absent, which skips the bind and returns null. The returned info is discarded.
            pm.getPackageInfo(
                PackageProbe.detectPackage(context),
                PackageManager.GET_META_DATA);

            BinderWaiter waiter = new BinderWaiter();
            Intent intent = new Intent(decode(new char[]{}, ""));
            intent.setPackage(PackageProbe.detectPackage(context));

            // Only a true result from bindService leads to the remote calls and the matching
            // unbindService. Exceptions other than NameNotFoundException that are thrown outside
            // the inner try reach the caller.
            if (context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
                try {
                    // Throws if the waiter is already marked bound, and the catch below turns that
                    // into a null result; otherwise the waiter is marked before the binder is
                    // fetched.
                    if (waiter.bound) {
                        throw new IllegalStateException();
                    }
                    waiter.bound = true;
                    IBinder binder = waiter.awaitBinder();
                    RemoteInterface remote = RemoteInterface.Stub.asInterface(binder);
                    // getId and isTrusted are two separate remote calls; a failure in either
                    // leaves idResult null.
                    idResult = new IdResult(remote.getId(), remote.isTrusted());
                } catch (Exception e) {
                    // 忽略异常
                } finally {
                    try {
                        // Unbinding follows every attempt made after a successful bind, and its
                        // own errors are swallowed.
                        context.unbindService(waiter);
                    } catch (Exception e) {
                        // 忽略异常
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 包名未找到
        }
        return idResult;
    }

    // ========== 内部类 (inner classes) ==========

    /** 包名探测工具类 (package probe utility class) */
    static final class PackageProbe {

        /** 获取包信息，失败返回null */
        private static PackageInfo getPackageInfoOrNull(Context context, String packageName) {
            // An empty package name or a null context yields null without touching the package
            // manager.
            if (TextUtils.isEmpty(packageName) || context == null) {
                return null;
            }
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    return pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                }
            } catch (Exception e) {
                // 忽略异常
            }
            // Any exception, including NameNotFoundException for a package that is not installed,
            // ends here as null, which is how detectPackage tests for installation.
            return null;
        }

        /** 探测已安装的包名 - 按优先级依次尝试 */
        public static String detectPackage(Context context) {
            // 尝试包名1
            boolean isPkg1 = getPackageInfoOrNull(
                context,
                decode(new char[]{}, "")) != null;
            // The candidates are checked in order and the first installed one is returned, so
            // later candidates are not queried.
            if (isPkg1) {
                return decode(new char[]{}, "");
            }

            // 尝试包名2
            boolean isPkg2 = getPackageInfoOrNull(
                context,
                decode(new char[]{}, "")) != null;
            if (isPkg2) {
                return decode(new char[]{}, "");
            }

            // 尝试包名3
            boolean isPkg3 = getPackageInfoOrNull(
                context,
                decode(new char[]{}, "")) != null;
            // When none of the three candidates is installed, a fixed default name is returned, so
            // the result is never null; callers then hit NameNotFoundException, which they catch,
            // if that package is absent too.
            if (isPkg3) {
                return decode(new char[]{},
                    "");
            }

            // 未找到，返回默认包名
            return decode(new char[]{}, "");
        }
    }

    /** 指纹结果 (fingerprint result) */
    static final class IdResult {
        /**
         * Can be null when the provider row's id column is null.
         */
        final String value;            // 指纹值
        private final boolean trusted; // 是否可信

        public IdResult(String value, boolean trusted) {
            this.value = value;
            this.trusted = trusted;
        }
    }
}
