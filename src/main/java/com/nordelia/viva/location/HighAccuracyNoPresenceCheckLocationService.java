package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.nordelia.viva.logging.VivaLog;

/**
 * Service which requests a high-accuracy location fix, and then stops running. It is started with the
 * "disable presence lost" extra set.
 */
public class HighAccuracyNoPresenceCheckLocationService extends HighAccuracyLocationService
{
	/**
	 * Starts the LocationTracker, providing a boolean indicator for disabling the PresenceLost operation.
	 *
	 * @param context A context to use while starting the service
	 * @param reason  The reason flag for debugging
	 */
	public static void startWithoutPresenceCheck( final Context context, String reason )
	{
		if ( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logAsync( "HighAccuracyNoPresenceCheckLocationService startService " + reason );
		}

		// Same canTrack guard as the parent's start, which launches HighAccuracyLocationService
		// without this extra.
		if ( canTrack( context ) )
		{
			Intent startIntent = new Intent( context, HighAccuracyNoPresenceCheckLocationService.class );
			// The key contains spaces and must be read back with exactly this string.
			startIntent.putExtra( "disable presence lost", true );
			WakefulBroadcastReceiver.startWakefulService( context, startIntent );
		}
		else
		{
			if ( VivaLog.isEnabled( Log.INFO ) )
			{
				VivaLog.getInstance().logAsync( "HighAccuracyNoPresenceCheckLocationService start aborted" );
			}
		}
	}
}
