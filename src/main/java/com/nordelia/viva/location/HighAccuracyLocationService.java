package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.nordelia.viva.logging.VivaLog;

/**
 * Service which requests a high-accuracy location fix, and then stops running.
 */
public class HighAccuracyLocationService extends LocationTracker
{

	/**
	 * Starts the LocationTracker, if tracking is possible.
	 *
	 * @param context A context to use while starting the service
	 * @param reason  The reason flag for debugging
	 */
	public static void start( final Context context, String reason )
	{
		if ( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logAsync( "HighAccuracyLocationService startService " + reason );
		}

		if ( canTrack( context ) )
		{
			WakefulBroadcastReceiver.startWakefulService( context, new Intent( context, HighAccuracyLocationService.class ) );
		}
		else
		{
			if ( VivaLog.isEnabled( Log.INFO ) )
			{
				VivaLog.getInstance().logAsync( "HighAccuracyLocationService start aborted" );
			}
		}
	}

	/**
	 * Turns the {@link GPSStatusReceiver} back on
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Re-enabled on destroy whether or not onConnected disabled it, so the receiver does not
		// stay off after this service ends.
		GPSStatusReceiver.setLocationReceiverEnabled( getApplicationContext(), true );
	}

	/**
	 * Once the connection is made, a location request follows, so the {@link GPSStatusReceiver}
	 * is disabled until this service is destroyed.
	 *
	 * @param connectionHint The supplied hint
	 */
	@Override
	public void onConnected( Bundle connectionHint )
	{
		// Disabled before the location request starts, so provider broadcasts during the fix do
		// not start or stop PassiveLocationService.
		GPSStatusReceiver.setLocationReceiverEnabled( getApplicationContext(), false );
		super.onConnected( connectionHint );
	}

	/**
	 * Returns the priority
	 *
	 * @return The priority value
	 */
	@Override
	public int getPriority()
	{
		return LocationRequest.PRIORITY_HIGH_ACCURACY;
	}
}
