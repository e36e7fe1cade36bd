package com.netease.htprotect.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

/**
 * A lazily created singleton holds four CacheSlot entries whose values come from a content
 * provider, and each slot is served from memory until its expiry time passes. resolveValue queries
 * the provider with the slot key and copies text, code and expiry from the first row into the
 * slot. When the code is not 1000, it registers a single CacheResetReceiver and refreshes the
 * provider-availability flag through checkFlag. That receiver later zeroes a slot's expiry so the
 * next read goes back to the provider.
 */
public class ProviderCache {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    public static volatile ProviderCache instance;

    public CacheSlot primary = new CacheSlot(decode(new char[]{}, ""));
    public CacheSlot secondary = new CacheSlot(decode(new char[]{}, ""));
    public CacheSlot tertiary = new CacheSlot(decode(new char[]{}, ""));
    public CacheSlot quaternary = new CacheSlot(decode(new char[]{}, ""));
    public BroadcastReceiver receiver;
    /**
     * This flag has three states: null means checkFlag has not run yet, and otherwise it holds the
     * last provider-check outcome.
     */
    public Boolean installedCache;

    // ---------- DCL: 单例入口 ----------

    public static ProviderCache getInstance() {
        if (instance == null) {
            synchronized (ProviderCache.class) {
                if (instance == null) {
                    instance = new ProviderCache();
                }
            }
        }
        return instance;
    }

    // ---------- 统一读逻辑 ----------

    public final String resolveValue(Context context, CacheSlot slot) {
        if (slot == null) return null;

        // 内存缓存仍有效时直接返回
        if (slot.expiry > System.currentTimeMillis()) {
            // Expiry is an absolute time in milliseconds, taken from the provider row. For
            // example, an expiry of 5000 against a current time of 4000 returns the cached value
            // without a query.
            return slot.value;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Uri.parse(decode(new char[]{}, "")), null, null, new String[]{slot.key}, null);

            if (cursor != null) {
                CursorRow parsed = readRow(cursor);

                String value = parsed.text;
                // The slot is overwritten even when the row lacked some columns, so missing fields
                // take whatever a fresh CursorRow starts with.
                slot.value = value;
                slot.expiry = parsed.expiry;
                slot.code = parsed.code;

                // code 不是 1000：注册重置广播并检查 Provider 状态
                if (parsed.code != 1000) {
                    // 1. 注册广播，收到后让对应缓存失效
                    synchronized (this) {
                        // This check runs under the instance lock, so concurrent reads register at
                        // most one receiver on this singleton.
                        if (receiver == null) {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(decode(new char[]{}, ""));
                            receiver = new CacheResetReceiver();
                            // From TIRAMISU on, registration takes an explicit export flag; on
                            // both branches, the permission argument restricts which senders can
                            // deliver the reset broadcast.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                context.registerReceiver(receiver, filter, decode(new char[]{}, ""), null, Context.RECEIVER_EXPORTED);
                            } else {
                                context.registerReceiver(receiver, filter, decode(new char[]{}, ""), null);
                            }
                        }
                    }

                    // 2. 检查 Provider 状态，缓存结果为 false 时强制重查
                    if (!checkFlag(context, false)) {
                        // A false result may be a stale cached value, so the check is repeated
                        // with force set to bypass installedCache.
                        checkFlag(context, true);
                    }
                }

                // slot 已更新，返回新值
                return value;

            } else {
                // A null cursor still lets checkFlag compute the flag if it is unset, but the
                // method then falls through and returns null.
                checkFlag(context, false);
            }
        } catch (Exception ignored) {
            // 出现异常时返回 null
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // ---------- 内部游标解析 ----------

    private static CursorRow readRow(Cursor cursor) {
        CursorRow result = new CursorRow();
        if (cursor == null || cursor.isClosed()) {
            return result;
        }
        try {
            // Only the first row is used. On an empty cursor the getters can throw, and the catch
            // then returns whatever fields were filled so far.
            cursor.moveToFirst();
            int textIndex = cursor.getColumnIndex(decode(new char[]{}, ""));
            if (textIndex >= 0) {
                result.text = cursor.getString(textIndex);
            }
            int codeIndex = cursor.getColumnIndex(decode(new char[]{}, ""));
            if (codeIndex >= 0) {
                result.code = cursor.getInt(codeIndex);
            }
            int expiryIndex = cursor.getColumnIndex(decode(new char[]{}, ""));
            if (expiryIndex >= 0) {
                result.expiry = cursor.getLong(expiryIndex);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    // ---------- 心跳检查 ----------

    /**
     * 1) 缓存布尔值为空或 force：尝试 query → 把结果写回 installedCache
     * 2) 否则直接返回缓存的布尔值，不 query
     */
    private boolean checkFlag(Context context, boolean force) {
        if (installedCache != null && !force) {
            return installedCache;
        }

        // ① 先探测 Provider 是否存在
        if (context == null || !SystemUtils.hasProvider(context, decode(new char[]{}, ""))) {
            installedCache = Boolean.FALSE;
            return false;
        }

        // ② 探测成功再 query
        Cursor cursor = null;
        try {
            Uri providerUri = Uri.parse(decode(new char[]{}, ""));
            cursor = context.getContentResolver().query(providerUri, null, null, new String[]{decode(new char[]{}, "")}, null);

            if (cursor != null) {
                CursorRow parsed = readRow(cursor);
                String rawText = parsed.text;
                // The flag becomes true only when the returned text equals the decoded constant; a
                // null text gives false.
                installedCache = decode(new char[]{}, "").equals(rawText);
                return installedCache;
            } else {
                installedCache = Boolean.FALSE;
                return false;
            }
        } catch (Exception e) {
            // An exception also caches false; the cursor is closed in finally and the method
            // returns false below.
            installedCache = Boolean.FALSE;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    // 解码混淆字符串
    private static String decode(char[] chars, String key) {
        // This uses the same decoding routine as the other classes with its own pair of constants,
        // and it rewrites the passed array in place before building the result.
        int keyLength = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % keyLength)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 118 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 138 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLength)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }

}
