/*
 * Stand-in for the Fanbook SDK (com.fanbook.sdk), which no registry serves: the SDK's entry point.
 * Fanbook counts as installed when its app's package (com.fanbook.app here) is on the device.
 * sendReq checks the request, hands it to that app with an ACTION_SEND intent and answers
 * through the callback when the app took it.
 */
package com.fanbook.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.fanbook.sdk.callback.CallBack;
import com.fanbook.sdk.model.media.ImageObject;
import com.fanbook.sdk.model.media.LinkObject;
import com.fanbook.sdk.model.send.SendShare;

import java.io.File;

public class FanbookApi {
    private static final String FANBOOK_PACKAGE = "com.fanbook.app";
    private static final FanbookApi INSTANCE = new FanbookApi();

    private Context context;

    public static FanbookApi get() {
        return INSTANCE;
    }

    public String getSDKVersion() {
        return "1.0.0-standin";
    }

    public void registerApp(Context context) {
        this.context = context;
    }

    public boolean isFanbookAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(FANBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void sendReq(SendShare.Req req, CallBack<String> callBack) {
        if (context == null || !isFanbookAppInstalled()) {
            callBack.onFail(-1, "Fanbook is not installed or the app is not registered", null);
            return;
        }
        ImageObject media = req.media;
        String link = media instanceof LinkObject ? ((LinkObject) media).link : null;
        boolean imageFound = media.image != null
                && (media.image.matches("(?i)https?://.+") || new File(media.image).isFile());
        if (media instanceof LinkObject ? TextUtils.isEmpty(link) : !imageFound) {
            callBack.onFail(-2, media instanceof LinkObject ? "link is empty" : "image not found", null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(FANBOOK_PACKAGE)
                .putExtra("desc", media.desc).putExtra("invite_code", media.inviteCode)
                .putExtra("guild_id", media.guildId).putExtra("image", media.image).putExtra("link", link);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            callBack.onFail(-3, String.valueOf(e.getMessage()), null);
            return;
        }
        callBack.onSuccess("shared", media instanceof LinkObject ? link : media.image);
    }
}
