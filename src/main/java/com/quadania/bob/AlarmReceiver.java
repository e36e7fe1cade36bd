package com.quadania.bob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {
    static final int NotificationCount = 10;
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000).
     */
    static final int RepeatInterval = 86400000;

    public static void Register(int id, String sound, String title, String content, int triggerInterval, boolean repeat) {
    }

    public static void Unregister(int id) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }


    private static void Register(AlarmReceiver.BleachNotification notification, boolean create) {
    }


    private static ArrayList<AlarmReceiver.BleachNotification> LoadAllNotification() {
        return null;
    }

    private static void SaveNotification(AlarmReceiver.BleachNotification notification) {
    }

    private static void DisableNotification(Context context, int id) {
    }

    static class BleachNotification {
        public int Id;
        public String Name;
        public String Title;
        public String Content;
        public long TriggerMillis;
        public boolean Repeat;

        /**
         * Moves the time forward in whole days until it is not before now. A trigger 30 hours in
         * the past becomes 18 hours ahead. A time equal to now is kept.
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
            // Only repeating notifications are moved forward. A one-shot keeps its time even if
            // that time has passed.
            TriggerMillis = repeat ? GetNextRepeatTime(triggerTime) : triggerTime;
            Repeat = repeat;
        }
    }
}
