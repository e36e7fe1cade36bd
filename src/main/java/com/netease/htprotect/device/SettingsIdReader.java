/*
 * Reads an identifier and a boolean flag cached under two Settings keys on Android 7.0 and later,
 * checking Settings.Global first and Settings.Secure second, and falls back to a remote AIDL
 * service when neither namespace has both values. The service is bound only after hasIdService
 * confirms the package is installed and the intent resolves. The remote result is then gathered
 * through two callbacks registered on the remote object, with the wait capped at three seconds.
 * getDeviceId returns only the id, or null when every source fails.
 */
package com.netease.htprotect.device;

import com.netease.htprotect.device.RemoteTokenProvider.BinderWaiter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

public final class SettingsIdReader {

    /** Settings 中缓存 ID 的键名 */
    public static final String idSettingKey = decode(new char[]{},
        "");
    /** Settings 中缓存标志的键名 */
    public static final String flagSettingKey = decode(new char[]{},
        "");

    /** 获取设备ID：优先Settings缓存，失败降级远端服务 */
    public static String getDeviceId(Context context) {
        // Also null below API 24, since readSettings then skips every source.
        SettingsIdInfo info = readSettings(context);
        if (info == null) return null;
        return info.id;
    }

    /** XOR字符解密算法 */
    private static String decode(char[] data, String key) {
        int max = key.length();
        int i = 0;
        while (i < data.length) {
            char out;
            int c = data[i];
            if (c > 255) {
                out = (char)((c ^ (key.charAt(i % max) & 0xFF)) & '\uFFFF');
            } else {
                c = (c << 7 | c >> 1) & 0xFF;
                // Same byte steps as the other decode copies, but adding 156 and subtracting 100.
                c = (c + i & 0xFF) ^ i;
                c = (c + 156) & 0xFF;
                c = (c << 7 & 0xFF ^ c >> 1 & 0xFF) & 0xFF;
                c = (c - 100) & 0xFF;
                c = (c << 5 | c >> 3) & 0xFF;
                c = (c ^ key.charAt(i % max)) & 0xFF;
                out = (char)((char)c & 0xFF);
            }
            data[i] = out;
            ++i;
        }
        return new String(data);
    }

    /**
     * Settings读取：
     * 1. SDK>=24才可用
     * 2. 尝试Global与Secure两个命名空间
     * 3. 未命中则检查服务可用性，再绑定服务兜底
     */
    private static SettingsIdInfo readSettings(Context context) {
        // Below API 24 the method returns null at once, with no service fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        try {
            // Global优先
            String id = Settings.Global.getString(context.getContentResolver(), idSettingKey);
            String flag = Settings.Global.getString(context.getContentResolver(), flagSettingKey);
            // If either Global value is empty, both values are re-read from Secure, so a Global id
            // is never paired with a Secure flag.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(flag)) {
                // 回退 Secure 命名空间
                id = Settings.Secure.getString(context.getContentResolver(), idSettingKey);
                flag = Settings.Secure.getString(context.getContentResolver(), flagSettingKey);
            }
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(flag)) {
                // 命中：直接返回缓存结果
                SettingsIdInfo cached = new SettingsIdInfo();
                cached.id = id;
                // Any flag text other than "true" in some case gives false.
                cached.trusted = Boolean.parseBoolean(flag);
                return cached;
            }
            // 未命中：先判断 Service 是否安装
            if (!hasIdService(context)) {
                return null;
            }
            // 服务可用时，绑定服务获取
            return queryIdService(context);
        } catch (Throwable ignored) {
            // Any Throwable from Settings or from the service path yields null.
            return null;
        }
    }

    /** 判断是否安装指定包，再校验服务是否可解析 */
    private static boolean hasIdService(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Throws NameNotFoundException for an absent package, which is caught below as false;
            // flags 0 requests no extra info.
            pm.getPackageInfo(decode(new char[]{}, ""), 0);
            Intent intent = new Intent(decode(new char[]{}, ""));
            intent.setPackage(decode(new char[]{}, ""));
            // At least one service must resolve the explicit intent; an installed package without
            // such a service gives false.
            if (!pm.queryIntentServices(intent, 0).isEmpty()) {
                return true;
            }
        } catch (Exception ignored) {
            // 未安装或不可用直接返回 false
        }
        return false;
    }

    /** 调用远端服务获取 ID 与 trusted */
    private static SettingsIdInfo queryIdService(Context context) {
        // The holder's result is returned as it stands, so it stays null unless the binder was
        // obtained and converted.
        ResultHolder holder = new ResultHolder();
        try {
            Intent intent = new Intent();
            intent.setAction(decode(new char[]{}, ""));
            intent.setPackage(decode(new char[]{},
                ""));
            // 绑定服务获取 Binder
            BinderWaiter waiter = new BinderWaiter();
            if (context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
                try {
                    if (!waiter.bound) {
                        waiter.bound = true;
                        IBinder binder = waiter.awaitBinder();
                        RemoteCallback service = RemoteCallback.Stub.asInterface(binder);
                        // The result object is created before either callback is registered on the
                        // remote side.
                        holder.result = new SettingsIdInfo();
                        // 通过回调把远端结果回写到 holder
                        service.setIdCallback(holder.idCallback);
                        // The following wait lasts at most 3000 ms and its boolean outcome is
                        // ignored. On timeout, the method returns whatever the callbacks wrote by
                        // then, possibly a SettingsIdInfo still holding a null id and a false
                        // flag.
                        service.setFlagCallback(holder.flagCallback);
                        // 等待远端回调或超时，避免永久阻塞
                        holder.latch.await(3000L, TimeUnit.MILLISECONDS);
                    } else {
                        // The waiter is already marked bound; the empty catch swallows this, and
                        // the result stays null.
                        throw new IllegalStateException();
                    }
                } catch (Exception ignored) {
                } finally {
                    // Unbinding runs after every successful bind, whether the remote calls
                    // succeeded or not, and its errors are swallowed.
                    try {
                        // 无论成功失败都解除绑定，防止泄漏
                        context.unbindService(waiter);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // 释放 latch
                holder.latch.countDown();
                holder.latch.countDown();
            } catch (Exception ignored) {
            }
        }
        // Null when the bind was refused, the waiter was already marked bound, or an exception
        // occurred before the result object was created.
        return holder.result;
    }

    /** Settings 返回值 DTO */
    public static final class SettingsIdInfo {
        /**
         * The id stays null and the flag false until a reader assigns them.
         */
        public String id;
        public boolean trusted;
    }
}
