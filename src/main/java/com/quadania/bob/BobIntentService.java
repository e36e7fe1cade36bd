/*
 * Receives callbacks from the push SDK's GTIntentService. Pass-through message payloads are logged
 * as text, and the client id is logged when it arrives. The online-state, command and notification
 * callbacks defer to the base class, and the service-pid callback does nothing.
 */
package com.quadania.bob;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class BobIntentService extends GTIntentService {
    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        final byte[] payload = gtTransmitMessage.getPayload();
        // The payload bytes are decoded with the platform default charset, UTF-8 on Android, only
        // for the debug log.
        Log.d("intentSer", "receiver payload = " + new String(payload));
        gtTransmitMessage.getTaskId();
        gtTransmitMessage.getMessageId();
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        // The client id is written to the log at error level and is not stored anywhere in this
        // class.
        Log.e("intentSer", "onReceiveClientId -> " + "clientid = " + clientId);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        super.onReceiveOnlineState(context, online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {
        super.onReceiveCommandResult(context, gtCmdMessage);
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {
        super.onNotificationMessageArrived(context, gtNotificationMessage);
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {
        super.onNotificationMessageClicked(context, gtNotificationMessage);
    }
}
