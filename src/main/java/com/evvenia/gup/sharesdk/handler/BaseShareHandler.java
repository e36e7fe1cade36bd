/*
 * Declares one share entry point per kind of content; each takes the calling activity and the
 * share parameters and returns nothing, so any result has to reach the caller some other way.
 */
package com.evvenia.gup.sharesdk.handler;

import android.app.Activity;

import com.quadania.mobileappsdk.sharesdk.GAShareParams;

/** The kinds of content a platform shares. */
public interface BaseShareHandler {
    void shareText(Activity activity, GAShareParams params);

    void shareImage(Activity activity, GAShareParams params);

    void shareAudio(Activity activity, GAShareParams params);

    void shareVideo(Activity activity, GAShareParams params);

    void shareApp(Activity activity, GAShareParams params);

    void shareWebPage(Activity activity, GAShareParams params);
}
