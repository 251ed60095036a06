package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordelia.viva.AlarmReceiver;
import com.nordelia.viva.REST.WifiReceiver;
import com.nordelia.viva.logging.VivaLog;

import java.util.concurrent.TimeUnit;

/**
 * Alarm receiver which attempts to gain a high-accuracy location persistently.
 */
public class ExtremeAccuracyLocationAlarmReceiver extends AlarmReceiver
{
	/**
	 * Arms the alerts for the repeating {@link ExtremeAccuracyLocationAlarmReceiver} task, as well as the alarm
	 * which is responsible for deleting it.
	 *
	 * @param context The context to schedule the alarms with
	 */
	public static void scheduleAlarms( Context context )
	{
		// The stopper is armed with a 30-minute delay, which limits the one-minute repeating alarm
		// to roughly 30 runs.
		AlarmReceiver.scheduleAlarm( context, ExtremeAccuracyStopperAlarmReceiver.class, AlarmReceiver.AlarmType.SINGLE, TimeUnit.MINUTES.toMillis( 30 ) );
		AlarmReceiver.scheduleAlarm( context, ExtremeAccuracyLocationAlarmReceiver.class, AlarmReceiver.AlarmType.REPEATING, TimeUnit.MINUTES.toMillis( 1 ) );
	}

	/**
	 * Cancels the repeating alarm, regardless of the current time.
	 *
	 * @param context The context to cancel the alarms with
	 */
	public static void cancelAlarms( Context context )
	{
		// Both alarms are cancelled, so the stopper does not fire later for a repeating alarm that
		// is already gone.
		AlarmReceiver.cancelAlarm( context, ExtremeAccuracyStopperAlarmReceiver.class, AlarmReceiver.AlarmType.SINGLE );
		AlarmReceiver.cancelAlarm( context, ExtremeAccuracyLocationAlarmReceiver.class, AlarmReceiver.AlarmType.REPEATING );
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		initLogger( context );
		super.onReceive( context, intent );
		// At home on Wifi only the repeating alarm is cancelled, after super has rescheduled it. The
		// stopper stays armed and cancels both when it fires.
		if ( WifiReceiver.isAtHome( context ) )
		{
			if ( VivaLog.isEnabled( Log.INFO ) )
			{
				VivaLog.getInstance().logAsync( "Stopping ExtremeAccuracyLocationAlarmReceiver, since you are at home on Wifi" );
			}

			AlarmReceiver.cancelAlarm( context, ExtremeAccuracyLocationAlarmReceiver.class, AlarmType.REPEATING );
		} else
		{
			HighAccuracyLocationService.start( context, "from Extreme Alarm" );
		}
	}
}
