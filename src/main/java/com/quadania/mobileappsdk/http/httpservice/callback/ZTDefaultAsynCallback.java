package com.quadania.mobileappsdk.http.httpservice.callback;

import com.quadania.mobileappsdk.http.httpservice.response.ZTHttpBaseBean;
import com.quadania.mobileappsdk.log.GiantSDKLog;

/** Answers of a request, each on the main thread; the failures are logged unless overridden. */
public abstract class ZTDefaultAsynCallback {
    private static final String TAG = "ZTHttpService";

    public abstract void onSuccess(ZTHttpBaseBean bean);

    /** The server answered with a status other than 2xx. */
    public void onServerFailure(int statusCode, String content) {
        GiantSDKLog.getInstance().i(TAG, "server failure " + statusCode + ": " + content);
    }

    /** The request did not reach the server or its answer was lost. */
    public void onNetFailure(Throwable error) {
        GiantSDKLog.getInstance().i(TAG, "net failure " + error);
    }
}
