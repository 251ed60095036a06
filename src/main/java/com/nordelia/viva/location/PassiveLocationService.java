package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.nordelia.viva.AlarmReceiver;
import com.nordelia.viva.logging.VivaLog;

import java.util.concurrent.TimeUnit;

/**
 * Service which tracks the location passively.
 */
public class PassiveLocationService extends LocationTracker
{

	/**
	 * Starts the LocationTracker, if tracking is possible.
	 *
	 * @param context A context to use while starting the service
	 */
	public static void start( final Context context )
	{
		if ( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logAsync( "PassiveLocationService startService" );
		}

		if ( LocationTracker.canTrack( context ) )
		{
			WakefulBroadcastReceiver.startWakefulService( context, new Intent( context, PassiveLocationService.class ) );
		}
		else
		{
			if ( VivaLog.isEnabled( Log.INFO ) )
			{
				VivaLog.getInstance().logAsync( "PassiveLocationService start aborted" );
			}
		}
	}

	/**
	 * Stops the PassiveLocationService
	 *
	 * @param context A context to use while stopping the service.
	 */
	public static void stop( final Context context )
	{
		if ( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logAsync( "PassiveLocationService stopService" );
		}

		// Stopping does not check canTrack, unlike start.
		context.stopService( new Intent( context, PassiveLocationService.class ) );
	}

	/**
	 * Resets the repeating {@link HighAccuracyLocationAlarmReceiver} alarm to a 30 minute period.
	 *
	 * @param result The result value
	 */
	@Override
	public void onSuccess( Void result )
	{
		// Cancelling first replaces any existing period, so every passive success restarts the
		// high-accuracy alarm on a fresh 30-minute period.
		AlarmReceiver.cancelAlarm( getApplicationContext(), HighAccuracyLocationAlarmReceiver.class, AlarmReceiver.AlarmType.REPEATING );
		AlarmReceiver.scheduleAlarm( getApplicationContext(), HighAccuracyLocationAlarmReceiver.class, AlarmReceiver.AlarmType.REPEATING, TimeUnit.MINUTES.toMillis( 30 ) );
		super.onSuccess( result );
	}

	@Override
	public int getPriority()
	{
		return LocationRequest.PRIORITY_NO_POWER;
	}
}
