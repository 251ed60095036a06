/*
 * Schedules exact wakeup alarms that broadcast back to a given receiver class, and re-arms them
 * from onReceive when the alarm is of the repeating kind. A repeating alarm is therefore a chain
 * of single alarms, each one set when the last is delivered. The interval and kind travel as the
 * intent extras "alarm interval" and "alarm type": scheduleAlarm writes them and onReceive reads
 * them. cancelAlarm finds a pending alarm again by the same class, using the kind's value as the
 * request code.
 */
package com.nordelia.viva;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.nordelia.viva.logging.VivaLog;

public class AlarmReceiver extends android.support.v4.content.WakefulBroadcastReceiver {

    /**
     * The int value is sent in the intent and also serves as the PendingIntent request code. One
     * SINGLE and one REPEATING alarm per class can therefore be pending at once without replacing
     * each other.
     */
    public enum AlarmType {
        SINGLE(1),
        REPEATING(2);

        int mType;
        AlarmType(int type) { mType = type; }
        int getValue() { return mType; }
    }

    public void initLogger(Context context) {
        VivaLog.getInstance().attach(context);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras give an interval of -1 and the SINGLE type, so an alarm that arrives
        // without them is logged and never re-armed.
        long interval = intent.getLongExtra("alarm interval", -1);
        int type = intent.getIntExtra("alarm type", AlarmType.SINGLE.getValue());

        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logFormatted("%s Viva alarm triggered for %s with interval %d ms",
                    type == AlarmType.SINGLE.getValue()? "Single" : "Repeating",
                    getClass().getSimpleName(),
                    interval);
        }

        // getClass() is the runtime subclass, so the next alarm is delivered to the same receiver
        // with the same interval; a negative interval ends the chain.
        if (type ==  AlarmType.REPEATING.getValue() && interval >= 0) {
            scheduleAlarm(context, getClass(), AlarmType.REPEATING, interval);
        }
    }

    /**
     * The trigger time is wall-clock now plus interval under RTC_WAKEUP; for example, an interval
     * of 60000 fires one minute later. The API depends on the SDK level: above 22 it is
     * setExactAndAllowWhileIdle, from 19 to 22 setExact, and below 19 set.
     */
    public static void scheduleAlarm(Context context, Class<?> cls, AlarmType type, long interval) {
        Intent intent = new Intent(context, cls)
                .putExtra("alarm interval", interval)
                .putExtra("alarm type", type.getValue());
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same class and request code
        // but replaces its extras. Setting an alarm with that same PendingIntent replaces the
        // earlier alarm instead of adding a second one.
        PendingIntent pintent = PendingIntent.getBroadcast(context, type.getValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long when = System.currentTimeMillis() + interval;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (VivaLog.isEnabled(Log.INFO)) logAlarmStart(type, "setExactAndAllowWhileIdle", cls, interval);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pintent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (VivaLog.isEnabled(Log.INFO)) logAlarmStart(type, "setExact", cls, interval);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, pintent);
        } else {
            if (VivaLog.isEnabled(Log.INFO)) logAlarmStart(type, "set", cls, interval);
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, pintent);
        }
    }

    public static void cancelAlarm(Context context, Class<?> cls, AlarmType type) {
        Intent intent = new Intent(context, cls);
        // No extras are needed here because PendingIntent matching ignores them. FLAG_NO_CREATE
        // returns null when no alarm of this kind exists, and then nothing is done.
        PendingIntent pintent = PendingIntent.getBroadcast(context, type.getValue(), intent, PendingIntent.FLAG_NO_CREATE);
        if (pintent != null) {
            if (VivaLog.isEnabled(Log.INFO)) {
                VivaLog.getInstance().logFormatted("%s Viva alarm for %s",
                        type == AlarmType.SINGLE? "cancelSingle " : "cancelRepeating ",
                        cls.getSimpleName());
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm is cancelled first, then the PendingIntent itself, so a later
            // FLAG_NO_CREATE lookup returns null.
            alarmManager.cancel(pintent);
            pintent.cancel();
        }
    }

    private static void logAlarmStart(AlarmType type, String methodName, Class<?> cls, long interval) {
        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logFormatted("%s Viva alarm started for %s with interval %d ms",
                    type == AlarmType.SINGLE ? "startSingle" : "startRepeating",
                    cls.getSimpleName(),
                    interval);
        }
    }
}
