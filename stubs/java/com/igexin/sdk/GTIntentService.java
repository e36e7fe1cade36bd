package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Stand-in for the push SDK's callback service. Each start carries one event: the client id, or
 * a transmit message from the push server (task id, message id and payload).
 */
public abstract class GTIntentService extends Service {
    public static final String ACTION_CLIENT_ID = "com.igexin.sdk.action.CLIENT_ID";
    public static final String ACTION_TRANSMIT = "com.igexin.sdk.action.TRANSMIT";
    public static final String EXTRA_CLIENT_ID = "clientid";
    public static final String EXTRA_TASK_ID = "taskid";
    public static final String EXTRA_MESSAGE_ID = "messageid";
    public static final String EXTRA_PAYLOAD = "payload";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CLIENT_ID.equals(intent.getAction())) {
                onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
            } else if (ACTION_TRANSMIT.equals(intent.getAction())) {
                onReceiveMessageData(this, new GTTransmitMessage(intent.getStringExtra(EXTRA_TASK_ID),
                        intent.getStringExtra(EXTRA_MESSAGE_ID), intent.getByteArrayExtra(EXTRA_PAYLOAD)));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This stub never calls it, since it passes on only client ids and transmit messages; the push
     * SDK reports its service's process id here.
     */
    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage message);

    public abstract void onReceiveClientId(Context context, String clientId);

    /**
     * This stub never calls this hook or the three below, though the push SDK delivers these
     * events to them.
     */
    public void onReceiveOnlineState(Context context, boolean online) {
    }

    public void onReceiveCommandResult(Context context, GTCmdMessage message) {
    }

    public void onNotificationMessageArrived(Context context, GTNotificationMessage message) {
    }

    public void onNotificationMessageClicked(Context context, GTNotificationMessage message) {
    }
}
