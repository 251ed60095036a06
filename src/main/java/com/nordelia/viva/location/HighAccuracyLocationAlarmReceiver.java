package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordelia.viva.AlarmReceiver;
import com.nordelia.viva.REST.WifiReceiver;
import com.nordelia.viva.logging.VivaLog;

/**
 * Ensures a location service is started.
 */
public class HighAccuracyLocationAlarmReceiver extends AlarmReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		initLogger( context );
		// At home on Wifi no fix is taken, and nothing is cancelled here, unlike the
		// extreme-accuracy receiver.
		if ( WifiReceiver.isAtHome( context ) )
		{
			if ( VivaLog.isEnabled( Log.INFO ) )
			{
				VivaLog.getInstance().logAsync( "Skipping HighAccuracyLocationService, since you are at home on Wifi" );
			}

		} else
		{
			HighAccuracyLocationService.start( context, "from Alarm" );
		}
		super.onReceive( context, intent );
	}
}
