/*
 * Shows the Unity player as the activity's content. It forwards the lifecycle to its PayHandler:
 * onCreate and onResume after super, onPause and onDestroy before super. Every activity result
 * goes to both PayHandler and TakePhotoHelper, whatever its request code. SendPayResult passes a
 * payment result string back to the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quadania.bob.TakePhotoHelper;
import com.quadania.bob.pay.PayHandler;

/**
 * Hosts the game. Lifecycle and activity results go on to channel pay, and activity results to
 * the photo helper as well.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
    public final PayHandler payHandler = new PayHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        payHandler.onCreate(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        payHandler.onResume();
    }

    @Override
    protected void onPause() {
        payHandler.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        payHandler.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        payHandler.onActivityResult(requestCode, resultCode, data);
        TakePhotoHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * UnitySendMessage calls the method named SendPayResult on the game object named Main Camera,
     * so both names must match the Unity scene.
     */
    public void SendPayResult(String result) {
        UnityPlayer.UnitySendMessage("Main Camera", "SendPayResult", result);
    }
}
