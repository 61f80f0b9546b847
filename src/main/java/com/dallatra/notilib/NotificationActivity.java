package com.dallatra.notilib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Schedules, cancels and records one-shot local alarms keyed by an int ID. The ALARM_KEY
 * preferences map the ID string to its trigger time in epoch milliseconds. The ALARM_CONTENT
 * preferences hold "<id>_TITLE" and "<id>_BODY".
 */
public class NotificationActivity
{
    private static final String kSHAREDPREFERENCE_ALARM_KEY = "LoveUnholycAlarmKey";
    private static final String kSHAREDPREFERENCE_ALARM_CONTENT = "LoveUnholycAlarmContent";

    /**
     * 
     * 		@brief 일정 시간 후에 노티를 보낸다
     * 		@param _iId									노티의 고유 아이디 / 같은 아이디로 노티를 등록 및 해제할수 있음
     * 		@param _strTitle							노티의 헤더 메시지
     *	 	@param _strBody								노티의 바디 메시지
     *	 	@param _iSec								예약 시간(초)
     *
     */
    public static void ScheduleLocalNotification(Context _context, int _iId, String _strTitle, String _strBody, int _iSec)
    {
        // Notification to be sent after the expiry of a delay
        // specified in seconds.
        Intent iIntent = new Intent(_context, NotificationBroadcast.class);
        iIntent.putExtra("ID", _iId);
        iIntent.putExtra("TITLE", _strTitle);
        iIntent.putExtra("BODY", _strBody);
        // The ID doubles as the request code, so scheduling the same ID again replaces the pending
        // alarm, and FLAG_UPDATE_CURRENT swaps in the new title and body.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, _iId, iIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cCalendar = Calendar.getInstance();
        cCalendar.setTime(new Date());
        // This is a relative delay: with _iSec = 90 the trigger is now + 90,000 ms. An int
        // argument selects this overload; a long selects the absolute-time one below.
        cCalendar.add(Calendar.SECOND, _iSec);

        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cCalendar.getTimeInMillis(), pendingIntent);
        // The trigger time is stored so the boot receiver can re-register the alarm after a
        // restart.
        RegistSharedPreferences(_context, _iId, _strTitle, _strBody, cCalendar.getTimeInMillis());
    }

    /**
     *
     * 		@brief 해당 시각에 노티를 보낸다
     * 		@param _iId									노티의 고유 아이디 / 같은 아이디로 노티를 등록 및 해제할수 있음
     * 		@param _strTitle							노티의 헤더 메시지
     *	 	@param _strBody								노티의 바디 메시지
     *	 	@param _lMsec								예약 시각(밀리초)
     *
     */
    public static void ScheduleLocalNotification(Context _context, int _iId, String _strTitle, String _strBody, long _lMsec)
    {
        // Notification to be sent at the given time
        // specified in milliseconds.
        Intent iIntent = new Intent(_context, NotificationBroadcast.class);
        iIntent.putExtra("ID", _iId);
        iIntent.putExtra("TITLE", _strTitle);
        iIntent.putExtra("BODY", _strBody);
        // _lMsec is an absolute wall-clock time in epoch milliseconds, not a delay.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, _iId, iIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, _lMsec, pendingIntent);
        RegistSharedPreferences(_context, _iId, _strTitle, _strBody, _lMsec);
    }

    /**
     *
     * 		@brief 등록한 로컬노티피케이션 아이디로 해제
     * 		@param _iId									노티의 아이디
     *
     */
    public static void CancelLocalNotification(Context _context, int _iId)
    {
        Intent iIntent = new Intent(_context, NotificationBroadcast.class);
        // No extras are needed here because PendingIntent matching ignores extras, so the same
        // receiver class and request code find the alarm set when scheduling.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, _iId, iIntent, 0);
        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Only the trigger time is removed and title and body stay stored, but boot
        // re-registration reads only the ALARM_KEY entries.
        UnregistSharedPreferences(_context, _iId);
    }

    /**
     *
     * 		@brief SharedPreferences 인터페이스를 얻는다
     * 		@param _context				Context
     * 		@param _strKey				SharedPreferences 이름
     *
     */
    private static SharedPreferences GetSharedPreferences(Context _context, String _strKey)
    {
        return _context.getSharedPreferences(_strKey, Context.MODE_PRIVATE);
    }

    /**
     *
     * 		@brief SharedPreferences 에디터 인터페이스를 얻는다
     * 		@param _context				Context
     * 		@param _strKey				SharedPreferences 이름
     *
     */
    private static SharedPreferences.Editor GetSharedPreferencesEditor(Context _context, String _strKey)
    {
        SharedPreferences cSharedPreferences = GetSharedPreferences(_context, _strKey);
        return cSharedPreferences.edit();
    }

    /**
     *
     * 		@brief 해당 알람ID로 저장해둔 알람의 타이틀을 가져온다
     * 		@param _context				Context
     * 		@param _strKey				저장된 값을 불러올 아이디
     *
     */
    public static String GetAlarmTitle(Context _context, String _strKey)
    {
        SharedPreferences cSharedPreferences = GetSharedPreferences(_context, kSHAREDPREFERENCE_ALARM_CONTENT);
        // Returns "" when no title was stored for this ID.
        return cSharedPreferences.getString(_strKey.concat("_TITLE"), "");
    }
    /**
     *
     * 		@brief 해당 알람ID로 저장해둔 알람의 바디를 가져온다
     * 		@param _context				Context
     * 		@param _strKey				저장된 값을 불러올 아이디
     *
     */
    public static String GetAlarmBody(Context _context, String _strKey)
    {
        SharedPreferences cSharedPreferences = GetSharedPreferences(_context, kSHAREDPREFERENCE_ALARM_CONTENT);
        return cSharedPreferences.getString(_strKey.concat("_BODY"), "");
    }

    /**
     *
     * 		@brief 생성된 SharedPreferences의 맵을 얻는다
     * 		@param _context	Context
     *
     */
    public static Map<String, ?> GetSharedPreferences(Context _context)
    {
        // Keys are ID strings and values are Long trigger times; the boot receiver parses both.
        return GetSharedPreferences(_context, kSHAREDPREFERENCE_ALARM_KEY).getAll();
    }

    /**
     *
     * 		@brief SharedPreferences에 일정 정보 및 콘텐츠를 등록한다
     * 		@param _context		Context
     * 		@param _iId			저장할 등록 ID
     * 		@param _lEndTime	저장할 시간
     *
     */
    private static void RegistSharedPreferences(Context _context, int _iId, String _strTitle, String _strBody, long _lEndTime)
    {
        String strKey = Integer.toString(_iId);
        // 일정 정보
        SharedPreferences.Editor cSharedEditor = GetSharedPreferencesEditor(_context, kSHAREDPREFERENCE_ALARM_KEY);
        // Overwrites any earlier trigger time stored for the same ID.
        cSharedEditor.putLong(strKey, _lEndTime);
        // commit writes synchronously, so the entry is on disk before the method returns.
        cSharedEditor.commit();
        // 일정 콘텐츠
        SharedPreferences.Editor cSharedEditorContent = GetSharedPreferencesEditor(_context, kSHAREDPREFERENCE_ALARM_CONTENT);
        cSharedEditorContent.putString(strKey.concat("_TITLE"), _strTitle);
        cSharedEditorContent.putString(strKey.concat("_BODY"), _strBody);
        cSharedEditorContent.commit();
    }

    /**
     *
     * 		@brief SharedPreferences에서 등록 해제한다
     * 		@param _context		Context
     * 		@param _iId			해제할 등록 ID
     *
     */
    private static void UnregistSharedPreferences(Context _context, int _iId)
    {
        String strKey = Integer.toString(_iId);
        SharedPreferences.Editor cSharedEditor = GetSharedPreferencesEditor(_context, kSHAREDPREFERENCE_ALARM_KEY);
        cSharedEditor.remove(strKey);
        cSharedEditor.commit();
    }

}
