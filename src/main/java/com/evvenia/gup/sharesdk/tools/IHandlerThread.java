package com.evvenia.gup.sharesdk.tools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

/**
 * A worker thread with its own looper. startThread starts it and returns once onStart has run
 * there; stopThread has onStop run there and then ends the looper. Any other message sent to
 * handler reaches onMessage.
 */
public class IHandlerThread {
    private static final int MSG_START = 0;
    private static final int MSG_STOP = 1;

    protected Handler handler;

    public void startThread() {
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        final CountDownLatch started = new CountDownLatch(1);
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_START) {
                    try {
                        onStart(msg);
                    } finally {
                        started.countDown();
                    }
                } else if (msg.what == MSG_STOP) {
                    onStop(msg);
                    getLooper().quit();
                } else {
                    onMessage(msg);
                }
            }
        };
        handler.sendEmptyMessage(MSG_START);
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Does nothing when the thread was never started. */
    public void stopThread() {
        if (handler != null) {
            handler.sendEmptyMessage(MSG_STOP);
        }
    }

    public void onStart(Message msg) {
    }

    protected void onStop(Message msg) {
    }

    protected void onMessage(Message msg) {
    }
}
