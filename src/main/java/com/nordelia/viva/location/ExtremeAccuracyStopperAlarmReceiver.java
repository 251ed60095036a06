package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordelia.viva.AlarmReceiver;
import com.nordelia.viva.logging.VivaLog;

/**
 * Alarm receiver responsible for turning off the extreme location alarm.
 */
public class ExtremeAccuracyStopperAlarmReceiver extends AlarmReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		initLogger( context );
		if( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logAsync( "ExtremeAccuracyStopperAlarmReceiver killing the ExtremeAccuracyLocationAlarmReceiver alarm." );
		}
		// Cancels the repeating alarm and this stopper alike, which ends the extreme tracking 30
		// minutes after scheduleAlarms ran.
		ExtremeAccuracyLocationAlarmReceiver.cancelAlarms( context );
		super.onReceive( context, intent );
	}
}
