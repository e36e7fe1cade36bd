/*
 * Stand-in for the Fanbook SDK (com.fanbook.sdk), which no registry serves: the answer of a request.
 */
package com.fanbook.sdk.callback;

public interface CallBack<T> {
    void onSuccess(String msg, T data);

    void onFail(int code, String msg, Object data);
}
