package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view. It renders nothing; it records the activity that
 * hosts it and prints and keeps each message that the Java side sends to the game's scripts.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Each message sent, as {object, method, text}, oldest first. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static synchronized void UnitySendMessage(String object, String method, String text) {
        messages.add(new String[]{object, method, text});
        System.out.println("UnitySendMessage " + object + "." + method + "(" + text + ")");
    }
}
