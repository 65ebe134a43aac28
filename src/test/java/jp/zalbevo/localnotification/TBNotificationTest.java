/*
 * Runs the local notification flow under Robolectric without waiting for time to pass.
 * sendNotification schedules an alarm; the test takes the next scheduled alarm's pending intent
 * and hands it straight to TBNotificationReceiver. It then checks the notification posted under id
 * 7, and that cancelNotification with the same id leaves no alarm.
 */
package jp.zalbevo.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J23: a local notification is scheduled, posted when its alarm fires, and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class TBNotificationTest {
    @Test
    public void scheduledNotificationIsPostedAndCancelled() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        new TBNotification().sendNotification("Ticker", "Stamina full", "Come back", 60, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The intent saved in the alarm's PendingIntent is what would be delivered when the alarm
        // fires.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new TBNotificationReceiver().onReceive(context, fired);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Stamina full", shadowOf(notification).getContentTitle().toString());
        assertEquals("Come back", shadowOf(notification).getContentText().toString());
        // The small icon must be the application icon, and the content intent must open the player
        // activity.
        assertEquals(context.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancels with the id given to sendNotification, 7.
        new TBNotification().cancelNotification(7);
        assertNull(alarms.getNextScheduledAlarm());
    }
}
