/*
 * Checks Gu3AlarmReceiver's local notifications through Robolectric's shadow alarm and
 * notification managers: startAlarm schedules an alarm and stores its id in shared preferences,
 * onReceive posts a notification that reopens Gu3Activity, and cancelAll removes the alarm, the
 * notification and the stored id; a second test checks that a restarted id counter doesn't make
 * one alarm replace another.
 */
package se.gu3.shared;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class Gu3AlarmReceiverTest {

    @Test
    public void alarmIsScheduledStoredPostedAndCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Gu3Activity.class).setup();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Taken before the call, so a 90-second delay must put the trigger at least 90000 ms past
        // it.
        long before = System.currentTimeMillis();
        Gu3AlarmReceiver.startAlarm("Energy", "Your energy is full", 90, "energy");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 90000);
        // The intent the alarm would deliver; passing it to onReceive below stands for the alarm
        // firing.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        int id = fired.getIntExtra("id", 0);
        // The stored list is comma-prefixed ids, so id 3 is stored as ",3".
        assertEquals("," + id, app.getSharedPreferences(Gu3AlarmReceiver.PREFS_NAME, 0).getString(Gu3AlarmReceiver.ALARMS_PREF, null));

        new Gu3AlarmReceiver().onReceive(app, fired);
        Notification notification = shadowOf(nm).getNotification(id);
        assertEquals("Your energy is full", shadowOf(notification).getContentText());
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Gu3Activity.class.getName(), launch.getComponent().getClassName());
        assertEquals("local", launch.getStringExtra("notificationType"));
        assertEquals("energy", launch.getStringExtra("notificationPayload"));

        Gu3AlarmReceiver.cancelAll();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0, shadowOf(nm).size());
        // Emptied to an empty string rather than removed, or the read would give null.
        assertEquals("", app.getSharedPreferences(Gu3AlarmReceiver.PREFS_NAME, 0).getString(Gu3AlarmReceiver.ALARMS_PREF, null));
    }

    @Test
    public void alarmAfterRestartKeepsTheEarlierOne() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Gu3Activity.class).setup();
        Gu3AlarmReceiver.lastNotificationId = 1;
        Gu3AlarmReceiver.startAlarm("Energy", "Your energy is full", 90);
        // Setting the counter back to 1 again acts as a new process; two scheduled alarms show the
        // second did not replace the first.
        Gu3AlarmReceiver.lastNotificationId = 1; // a new process
        Gu3AlarmReceiver.startAlarm("Chest", "Your chest is open", 60);
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }
}
