/*
 * Drives AlarmReceiver's static Register and Unregister against Robolectric's alarm shadow, and
 * plays the alarm firing by passing the scheduled PendingIntent's saved intent to onReceive. One
 * test checks the trigger time, the posted notification's title and text, that a one-shot alarm is
 * not scheduled again, and that Unregister removes a pending alarm so that a later receive posts
 * nothing. The other test checks that a repeating alarm is scheduled again RepeatInterval after
 * its trigger time.
 */
package com.quadania.bob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Register is given no Context, so a UnityPlayerActivity is built before each test for it
        // to run under.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Peeks at the earliest alarm without removing it from the shadow, delivers its saved intent
     * to a new receiver, and returns the alarm so callers can read its trigger time.
     */
    private ShadowAlarmManager.ScheduledAlarm fire() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, intent);
        return alarm;
    }

    @Test
    public void registeredAlarmPostsTheNotificationAndUnregisterCancelsIt() {
        long before = System.currentTimeMillis();
        AlarmReceiver.Register(7, "bell", "Title", "Content", 60, false);
        // The delay argument is in seconds: 60 means a trigger at least 60000 ms after the time
        // taken just before Register.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= before + 60000);

        fire();
        // The notification is posted under the id passed to Register, here 7.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content", posted.extras.getString(Notification.EXTRA_TEXT));
        // A one-shot notification is not set again once it has fired.
        assertEquals(1, alarms.getScheduledAlarms().size());

        AlarmReceiver.Register(8, "bell", "T", "C", 60, false);
        // Peeking never removes an alarm, so the fired alarm for id 7 is still counted; id 8 adds
        // a second.
        assertEquals(2, alarms.getScheduledAlarms().size());
        AlarmReceiver.Unregister(8);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Delivering id 8 by hand after Unregister shows that receiving an unregistered id posts
        // nothing.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("id", 8));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8));
    }

    @Test
    public void repeatingNotificationMovesOneDayOn() {
        AlarmReceiver.Register(3, "", "Daily", "Again", 10, true);
        long first = fire().getTriggerAtMs();
        // If the first alarm fires at time T, the next one is scheduled at exactly T +
        // RepeatInterval.
        assertEquals(first + AlarmReceiver.RepeatInterval, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
