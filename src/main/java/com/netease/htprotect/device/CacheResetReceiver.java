package com.netease.htprotect.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Handles a reset broadcast by first checking whether the intent targets this app, then zeroing
 * the expiry of one slot in the shared ProviderCache singleton, so the next resolveValue call on
 * that slot queries the provider again. Targeting comes from an integer scope extra: 1 compares a
 * single package-name extra, 2 looks for the package in a string-list extra, and any other value,
 * including the default 0 when the extra is absent, counts as a hit.
 */
public final class CacheResetReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        if (ctx == null || intent == null) return;

        int scope = intent.getIntExtra(decode(new char[]{}, ""), 0);
        // 其他 scope 值视为命中
        boolean inScope = true;

        if (scope == 1) { // 精确匹配
            String target = intent.getStringExtra(decode(new char[]{}, ""));
            inScope = TextUtils.equals(target, ctx.getPackageName());
        } else if (scope == 2) { // 批量匹配
            ArrayList<String> pkgs = intent.getStringArrayListExtra(decode(new char[]{}, ""));
            inScope = pkgs != null && pkgs.contains(ctx.getPackageName());
        }

        if (!inScope) return;

        // The data-key extra selects which of the four slots to invalidate by comparing it against
        // decoded constants; a null or unmatched key leaves every slot untouched.
        String dataKey = intent.getStringExtra(decode(new char[]{}, ""));

        ProviderCache cache = ProviderCache.getInstance();

        CacheSlot slot = null;
        if (decode(new char[]{}, "").equals(dataKey)) {
            slot = cache.secondary;
        } else if (decode(new char[]{}, "").equals(dataKey)) {
            slot = cache.tertiary;
        } else if (decode(new char[]{}, "").equals(dataKey)) {
            slot = cache.quaternary;
        } else if (decode(new char[]{}, "").equals(dataKey)) {
            slot = cache.primary;
        }

        if (slot != null) {
            // An expiry of 0 makes the check slot.expiry > System.currentTimeMillis() fail, so the
            // stored value is kept but is no longer served from memory.
            slot.expiry = 0L;
        }
    }

    // 解码混淆字符串
    private static String decode(char[] chars, String key) {
        // Decodes in place. Each char above 0xFF is XORed with the low byte of the repeating key
        // char. Each char up to 0xFF goes through fixed rotate, add and XOR byte steps, and then
        // the key char is XORed in.
        int keyLength = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % keyLength)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 103 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 153 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLength)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }

}
