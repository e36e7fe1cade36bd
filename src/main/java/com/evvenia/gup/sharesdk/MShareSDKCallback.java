package com.evvenia.gup.sharesdk;

/** The outcome of a login or share: the action id and the platform's data or message. */
public interface MShareSDKCallback {
    void onSuccess(int platformId, String data);

    void onError(int platformId, String data);

    void onCancel(int platformId, String data);
}
