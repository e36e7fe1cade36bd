package com.channel.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the channel's billing service. No payment can be made here: every order is
 * answered, on the main thread, as not paid.
 */
public final class ChannelBilling {
    public static final int RESULT_UNPAID = -1;

    public interface PayCallback {
        void onPayResult(int code, String message);
    }

    private ChannelBilling() {
    }

    public static void pay(Context context, String productId, String price, String currency, final PayCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(RESULT_UNPAID, "unpaid");
            }
        });
    }
}
