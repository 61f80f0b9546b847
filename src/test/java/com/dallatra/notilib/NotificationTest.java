/*
 * Tests NotificationActivity and NotificationBroadcast on Robolectric, reading results from the
 * shadow AlarmManager and NotificationManager and from the stored entries GetSharedPreferences
 * returns. The tests cover scheduling by delay and by time, replacement on a repeated id,
 * cancelling, text lookups, an alarm firing and a reboot. Robolectric gives each test a fresh
 * application, so alarms and stored entries do not carry over between tests.
 */
package com.dallatra.notilib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Called afresh after each action to see the shadow's current list.
     */
    private List<ScheduledAlarm> alarms()
    {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void scheduleByDelaySetsAlarmAndStoresItAndSameIdReplaces()
    {
        // The int overload takes seconds, so 90 must land 90 000 ms after a moment between before
        // and after. The second call with id 7 replaces the first alarm and its stored text.
        long before = System.currentTimeMillis();
        NotificationActivity.ScheduleLocalNotification(context, 7, "Old", "Body", 90);
        NotificationActivity.ScheduleLocalNotification(context, 7, "Title", "Body", 90);
        long after = System.currentTimeMillis();

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 90_000 && alarm.getTriggerAtMs() <= after + 90_000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The alarm targets NotificationBroadcast explicitly and carries the id and texts as ID,
        // TITLE and BODY extras.
        assertEquals(new ComponentName(context, NotificationBroadcast.class), intent.getComponent());
        assertEquals(7, intent.getIntExtra("ID", 0));
        assertEquals("Title", intent.getStringExtra("TITLE"));
        assertEquals("Body", intent.getStringExtra("BODY"));
        // Stored times are keyed by the id as a string and equal the alarm's trigger time.
        assertEquals(alarm.getTriggerAtMs(), NotificationActivity.GetSharedPreferences(context).get("7"));
        assertEquals("Title", NotificationActivity.GetAlarmTitle(context, "7"));
    }

    @Test
    public void scheduleAtTimeSetsAlarmAtExactlyThatTime()
    {
        // A long is taken as an absolute epoch time in milliseconds, here one hour ahead, and is
        // used unchanged.
        long at = System.currentTimeMillis() + 3_600_000L;
        NotificationActivity.ScheduleLocalNotification(context, 3, "T", "B", at);

        assertEquals(at, alarms().get(0).getTriggerAtMs());
        assertEquals(at, NotificationActivity.GetSharedPreferences(context).get("3"));
    }

    @Test
    public void cancelRemovesAlarmAndStoredTime()
    {
        NotificationActivity.ScheduleLocalNotification(context, 4, "T", "B", 60);
        NotificationActivity.CancelLocalNotification(context, 4);

        assertTrue(alarms().isEmpty());
        assertFalse(NotificationActivity.GetSharedPreferences(context).containsKey("4"));
    }

    @Test
    public void lookupGivesStoredTextAndEmptyForUnknownId()
    {
        NotificationActivity.ScheduleLocalNotification(context, 5, "Title", "Body", 60);

        assertEquals("Title", NotificationActivity.GetAlarmTitle(context, "5"));
        assertEquals("Body", NotificationActivity.GetAlarmBody(context, "5"));
        // An id that was never scheduled gives an empty string, not null.
        assertEquals("", NotificationActivity.GetAlarmTitle(context, "6"));
        assertEquals("", NotificationActivity.GetAlarmBody(context, "6"));
    }

    @Test
    public void firedAlarmPostsNotificationAndClearsStoredTime() throws Exception
    {
        NotificationActivity.ScheduleLocalNotification(context, 9, "Title", "Body", 60);
        // Sending the pending intent imitates the alarm going off; the receiver runs only once the
        // main looper is idled.
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the scheduled id 9 on channel Dallatra, which must
        // exist, with a small icon and auto-cancel set. Its stored entry is removed.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getNotification(9);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Dallatra", notification.getChannelId());
        assertNotEquals(0, notification.getSmallIcon().getResId());
        assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertNotNull(manager.getNotificationChannel("Dallatra"));
        assertFalse(NotificationActivity.GetSharedPreferences(context).containsKey("9"));
    }

    @Test
    public void bootReschedulesOnlyAlarmsNotYetDue()
    {
        // One entry is ten minutes ahead and one a second in the past. Cancelling every alarm then
        // leaves only the stored entries, as after a reboot.
        long future = System.currentTimeMillis() + 600_000L;
        NotificationActivity.ScheduleLocalNotification(context, 1, "Future", "B", future);
        NotificationActivity.ScheduleLocalNotification(context, 2, "Past", "B", System.currentTimeMillis() - 1_000L);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : alarms())
            alarmManager.cancel(alarm.operation);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // After BOOT_COMPLETED only id 1 is set again, at its original time; the past entry gets
        // no alarm.
        assertEquals(1, alarms().size());
        assertEquals(future, alarms().get(0).getTriggerAtMs());
        assertEquals(1, shadowOf(alarms().get(0).operation).getSavedIntent().getIntExtra("ID", 0));
    }
}
