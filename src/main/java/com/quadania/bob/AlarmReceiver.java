/*
 * Schedules local notifications for the Unity game through AlarmManager and posts them when the
 * alarm broadcast arrives. Each notification is stored as a JSON string in SharedPreferences under
 * its id, and its PendingIntent uses the same id, so one id maps to one stored entry and one
 * alarm. onReceive reloads the stored entries and posts the one whose id matches the intent extra,
 * with a tap action that opens the app. It then reschedules that entry if it repeats, or deletes
 * it if not. The private helpers read the static s_Context, so each public entry point sets it
 * first.
 */
package com.quadania.bob;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {
    static final int NotificationCount = 10;
    /**
     * One day in milliseconds, the step used for repeating notifications.
     */
    static final long RepeatInterval = AlarmManager.INTERVAL_DAY;

    static final String PREFS_NAME = "BleachNotification";
    static final String CHANNEL_ID = "bob_notification";
    static final String EXTRA_ID = "id";

    /** The game's calls come without a context; the receiver's own context serves when it fires. */
    private static Context s_Context;

    /** Schedules a notification triggerInterval seconds from now; sound is kept as its name. */
    public static void Register(int id, String sound, String title, String content, int triggerInterval, boolean repeat) {
        s_Context = UnityPlayer.currentActivity.getApplicationContext();
        // The 1000L literal makes the product a long, so large second counts do not overflow int.
        // For example, 60 seconds gives a trigger 60000 ms from now.
        long triggerTime = System.currentTimeMillis() + triggerInterval * 1000L;
        Register(new BleachNotification(id, sound, title, content, triggerTime, repeat), true);
    }

    public static void Unregister(int id) {
        s_Context = UnityPlayer.currentActivity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) s_Context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches the PendingIntent built with the same id. The stored entry is then
        // dropped, so a later load no longer finds it.
        alarmManager.cancel(alarmIntent(s_Context, id));
        DisableNotification(s_Context, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        s_Context = context.getApplicationContext();
        // A missing extra gives -1, which matches only an entry stored with id -1.
        int id = intent.getIntExtra(EXTRA_ID, -1);
        for (BleachNotification notification : LoadAllNotification()) {
            if (notification.Id != id) {
                continue;
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists is allowed, so this can run on every
                // delivery.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_IMMUTABLE));
            }
            manager.notify(id, builder.setSmallIcon(R.drawable.notify_icon)
                    .setContentTitle(notification.Title)
                    .setContentText(notification.Content)
                    .setAutoCancel(true)
                    .build());
            // A repeating entry is saved again under the same key with its loaded time plus one
            // interval. The constructor then moves that time to now or later.
            if (notification.Repeat) {
                Register(new BleachNotification(id, notification.Name, notification.Title, notification.Content,
                        notification.TriggerMillis + RepeatInterval, true), true);
            } else {
                DisableNotification(context, id);
            }
        }
    }


    private static void Register(AlarmReceiver.BleachNotification notification, boolean create) {
        if (create) {
            SaveNotification(notification);
        }
        AlarmManager alarmManager = (AlarmManager) s_Context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and can wake the device. set replaces any alarm that has
        // an equal PendingIntent.
        alarmManager.set(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, alarmIntent(s_Context, notification.Id));
    }

    private static PendingIntent alarmIntent(Context context, int id) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra(EXTRA_ID, id);
        // Using the id as the request code keeps each id's PendingIntent distinct.
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing one.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static ArrayList<AlarmReceiver.BleachNotification> LoadAllNotification() {
        ArrayList<BleachNotification> notifications = new ArrayList<>();
        // Values that are not valid JSON, or that lack Id, TriggerMillis or Repeat, are skipped.
        // Missing text fields become empty strings.
        for (Object value : preferences(s_Context).getAll().values()) {
            try {
                JSONObject json = new JSONObject(String.valueOf(value));
                notifications.add(new BleachNotification(json.getInt("Id"), json.optString("Name"), json.optString("Title"),
                        json.optString("Content"), json.getLong("TriggerMillis"), json.getBoolean("Repeat")));
            } catch (JSONException ignored) {
            }
        }
        return notifications;
    }

    private static void SaveNotification(AlarmReceiver.BleachNotification notification) {
        JSONObject json = new JSONObject();
        try {
            json.put("Id", notification.Id)
                    .put("Name", notification.Name)
                    .put("Title", notification.Title)
                    .put("Content", notification.Content)
                    .put("TriggerMillis", notification.TriggerMillis)
                    .put("Repeat", notification.Repeat);
        } catch (JSONException ignored) {
        }
        // The key is the id as text, so saving the same id overwrites the earlier entry. apply
        // writes to disk in the background.
        preferences(s_Context).edit().putString(String.valueOf(notification.Id), json.toString()).apply();
    }

    private static void DisableNotification(Context context, int id) {
        preferences(context).edit().remove(String.valueOf(id)).apply();
    }

    static class BleachNotification {
        public int Id;
        public String Name;
        public String Title;
        public String Content;
        public long TriggerMillis;
        public boolean Repeat;

        /**
         * Adds whole days until the time is not before now. Example: a trigger 30 hours ago
         * becomes 6 hours ago, then 18 hours ahead, which is returned.
         */
        private long GetNextRepeatTime(long triggerTime) {
            long now = System.currentTimeMillis();
            while (triggerTime < now) {
                triggerTime += AlarmReceiver.RepeatInterval;
            }
            return triggerTime;
        }

        public BleachNotification(int id, String name, String title, String content, long triggerTime, boolean repeat) {
            Id = id;
            Name = name;
            Title = title;
            Content = content;
            // Only repeating entries are moved forward, including those rebuilt by
            // LoadAllNotification.
            TriggerMillis = repeat ? GetNextRepeatTime(triggerTime) : triggerTime;
            Repeat = repeat;
        }
    }
}
