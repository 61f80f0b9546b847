/*
 * Drives notilib and googlesheetlib the way the Unity game calls them, on Robolectric's simulated
 * device, and prints what each step leaves behind. It registers a launcher activity and applies
 * the scheduled and cancelled ids. It then clears every alarm and broadcasts BOOT_COMPLETED to
 * imitate a reboot. Next it fires the alarms the boot set again and lists the posted
 * notifications, and last it reads a sheet if sheet.id is given. The order matters, because the
 * reboot listing and the firing both work only on what the boot broadcast set again.
 */
package com.dallatra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dallatra.googlesheetlib.Plugin;
import com.dallatra.notilib.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Instant;
import java.util.ArrayList;

/**
 * Plays the Unity game that calls these libraries (Unity is not rebuilt), with Robolectric as the
 * device. Input from -D: schedule="id|title|body|90s (delay) or epoch ms;...", cancel="id,...",
 * sheet.key, sheet.id, sheet.range and googlesheetlib.rootUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample
{
    private final Context game = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void play() throws Exception
    {
        // The Unity app's own launcher activity, which the notification's tap opens.
        ComponentName launcher = new ComponentName(game, "com.unity3d.player.UnityPlayerActivity");
        // Registering the activity with a MAIN/LAUNCHER filter lets the package manager resolve
        // the package's launcher to it. The loop over posted notifications reads this class name
        // back from each notification's content intent.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Each entry is id|title|body|when, and the pipe is escaped because split takes a regex. A
        // when ending in s goes to the int overload as a delay in seconds, so "7|Hi|Back|90s"
        // fires 90 000 ms from now. Any other value goes to the long overload as epoch
        // milliseconds. An empty property splits into one blank entry, which is skipped.
        for (String entry : System.getProperty("schedule", "").split(";"))
        {
            if (entry.isBlank())
                continue;
            String[] f = entry.split("\\|");
            int id = Integer.parseInt(f[0].trim());
            if (f[3].endsWith("s"))
                NotificationActivity.ScheduleLocalNotification(game, id, f[1], f[2], Integer.parseInt(f[3].replace("s", "").trim()));
            else
                NotificationActivity.ScheduleLocalNotification(game, id, f[1], f[2], Long.parseLong(f[3].trim()));
        }
        // Cancels run after all schedules, so an id in both lists ends with no alarm and no stored
        // entry.
        for (String id : System.getProperty("cancel", "").split(","))
            if (!id.isBlank())
                NotificationActivity.CancelLocalNotification(game, Integer.parseInt(id.trim()));
        printStored();

        System.out.println("Reboot: alarms set again");
        // scheduled() returns a copy, so cancelling inside the loop does not change the list being
        // walked.
        for (ScheduledAlarm alarm : scheduled())
            alarms.cancel(alarm.operation);
        game.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast's receivers run on the main looper, so it must be idled before the alarm
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (ScheduledAlarm alarm : scheduled())
            System.out.println("  " + shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", 0) + " at " + Instant.ofEpochMilli(alarm.getTriggerAtMs()));

        System.out.println("Alarms fire: notifications posted");
        // send() delivers each alarm's intent as if it had gone off; idling then runs the receiver
        // that posts the notification.
        for (ScheduledAlarm alarm : scheduled())
            alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications())
        {
            Notification n = posted.getNotification();
            System.out.println("  " + posted.getId() + " \"" + n.extras.getString(Notification.EXTRA_TITLE) + "\" / \"" + n.extras.getString(Notification.EXTRA_TEXT)
                    + "\" channel " + n.getChannelId() + ", tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        printStored();

        String sheet = System.getProperty("sheet.id");
        if (sheet != null)
        {
            String rows = Plugin.GetSheetData(System.getProperty("sheet.key"), sheet, System.getProperty("sheet.range"));
            System.out.println("GetSheetData: " + (rows == null ? "returned null" : rows));
        }
    }

    private ArrayList<ScheduledAlarm> scheduled()
    {
        return new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
    }

    private void printStored()
    {
        System.out.println("Stored (GetSharedPreferences):");
        NotificationActivity.GetSharedPreferences(game).forEach((id, time) -> System.out.println("  " + id + " at " + Instant.ofEpochMilli((Long) time)
                + " \"" + NotificationActivity.GetAlarmTitle(game, id) + "\" / \"" + NotificationActivity.GetAlarmBody(game, id) + "\""));
    }
}
