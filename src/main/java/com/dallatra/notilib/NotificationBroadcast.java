/*
 * Receives both the device boot broadcast and the alarm broadcasts set by NotificationActivity.
 * After a boot it walks the stored alarm end times and re-arms each one not yet past, because
 * alarms do not survive a reboot. Any other intent is treated as a fired alarm: its ID, TITLE and
 * BODY extras become a notification that opens the app's launcher activity when tapped. After
 * posting, the alarm and its stored end time are removed, so it is not re-armed on a later boot.
 */
package com.dallatra.notilib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class NotificationBroadcast extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(TextUtils.isEmpty(action) == false && action.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            // 재부팅 후 아직 지나지 않은 알람을 다시 등록한다
            Calendar cCalendar = Calendar.getInstance();
            cCalendar.setTime(new Date());
            long lTime = cCalendar.getTimeInMillis();
            Map<String, ?> sharedMap = NotificationActivity.GetSharedPreferences(context);
            int		iId;
            long 	lEndTime;
            for(String key : sharedMap.keySet())
            {
                // Keys are written as Integer.toString of the ID, so parsing restores it; a
                // non-numeric key would throw here.
                iId = Integer.parseInt(key);
                lEndTime = Long.parseLong(sharedMap.get(key).toString());
                // The comparison is strict, so an end time equal to the current time is still
                // re-armed.
                if(lTime > lEndTime)
                    continue;
                // Passing the long end time selects the absolute-time overload, which also
                // rewrites the stored entries for this ID.
                NotificationActivity.ScheduleLocalNotification(context, iId, NotificationActivity.GetAlarmTitle(context, key), NotificationActivity.GetAlarmBody(context, key), lEndTime);
            }
        }
        else
        {
            String packageName = context.getPackageName();
            int iconResource = context.getResources().getIdentifier("icon", "drawable", packageName);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Dallatra");
            notificationBuilder.setSmallIcon(iconResource);
            notificationBuilder.setContentTitle(intent.getStringExtra("TITLE"));
            notificationBuilder.setContentText(intent.getStringExtra("BODY"));
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            notificationBuilder.setAutoCancel(true);

            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(defaultSound);
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, launchIntent, 0);
            notificationBuilder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The channel ID must match the one given to the builder, since on API 26 and
                // later a notification on a missing channel is not shown.
                NotificationChannel channel = new NotificationChannel("Dallatra", "LocalNotification", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }

            int iId = intent.getIntExtra("ID", 0);
            notificationManager.notify(iId, notificationBuilder.build());
            // Only the end time entry is removed; the title and body stay in the content
            // preferences.
            NotificationActivity.CancelLocalNotification(context, iId);
        }
    }
}
