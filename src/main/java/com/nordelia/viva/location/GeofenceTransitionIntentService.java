package com.nordelia.viva.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.nordelia.viva.REST.GpsLocationRequest;
import com.nordelia.viva.logging.VivaLog;

import java.util.List;
import java.util.Locale;

/**
 * Background "service" which processes geofencing events and sends the triggering location to the server.
 */
public class GeofenceTransitionIntentService extends IntentService
{
	/**
	 * The last log message for the onHandleIntent routine
	 */
	private String lastLogMessage = "";

	/**
	 * The constructor runs before onCreate, so this log entry is written before VivaLog is
	 * attached to this service.
	 */
	public GeofenceTransitionIntentService()
	{
		super( "GeofenceTransitionIntentService" );
		if( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logAsync( "Started GeofenceTransitionIntentService" );
		}
	}

	/**
	 * lastLogMessage holds the last list of crossed geofences, so the memory and destroy logs show
	 * what was being handled. It is set only when INFO logging is enabled and otherwise stays
	 * empty.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logFormatted( "GeofenceTransitionIntentService onLowMemory: %s", lastLogMessage );
		}
	}

	@Override
	public void onTrimMemory( int level )
	{
		super.onTrimMemory( level );
		if( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logFormatted( "GeofenceTransitionIntentService onTrimMemory: %s", lastLogMessage );
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logFormatted( "GeofenceTransitionIntentService onDestroy: %s", lastLogMessage );
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		VivaLog.getInstance().attach( this );
		if( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logAsync( "GeofenceTransitionIntentService onCreate" );
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// The IntentService return value is passed through unchanged and is only logged.
		int retVal = super.onStartCommand( intent, flags, startId );
		if( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logFormatted( "GeofenceTransitionIntentService onStartCommand: with flag: %d", retVal );
		}
		return retVal;
	}

	/**
	 * Handles a geofencing event and sends the triggering location to the server if it passes the checks.
	 * @param intent The intent carrying the geofencing event
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logAsync( "GeofenceTransitionIntentService onHandleIntent" );
		}

		// A null event is ignored without any log entry.
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent( intent );

		if ( geofencingEvent != null )
		{
			if ( geofencingEvent.hasError() )
			{
				logGeofenceError( geofencingEvent.getErrorCode() );
			} else
			{
				// Get the transition type.
				int geofenceTransition = geofencingEvent.getGeofenceTransition();

				// Test that the reported transition was of interest.
				if ( geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
						geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT )
				{
					// Reached only for ENTER or EXIT transitions; dwell and other transitions are
					// dropped above.
					Location location = geofencingEvent.getTriggeringLocation();
					if ( location != null )
					{
						if( VivaLog.isEnabled( Log.INFO ) )
						{
							VivaLog.getInstance().logFormatted( "Received %d triggering geofences. Event accuracy: %fm", geofencingEvent.getTriggeringGeofences().size(), location.getAccuracy() );
							// Locale.UK fixes the formatting. Request IDs are appended with ", ",
							// so the message ends with a trailing separator, e.g. "...: a, b, ".
							lastLogMessage = String.format( Locale.UK, "Crossed %s Geofence(s): ", geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? "inside " : "outside " );

							List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
							for ( Geofence geofence : geofences )
							{
								lastLogMessage += geofence.getRequestId() + ", ";
							}
							VivaLog.getInstance().logAsync( lastLogMessage );
						}

						// Only a location that LocationChecker rates OK is sent. Other locations
						// are dropped without a log entry here.
						if (LocationChecker.evaluateLocation( getApplicationContext(), location, true, false ) == LocationChecker.LocationResult.OK)
						{
							GpsLocationRequest locationRequest = new GpsLocationRequest( getApplicationContext() );
							// The send is made synchronous so it runs on this worker thread,
							// before the IntentService stops itself.
							locationRequest.setSynchronous( true );
							// Accuracy is rounded to whole metres, e.g. 12.6 becomes 13.
							locationRequest.sendLocation( location.getLatitude(), location.getLongitude(), Math.round( location.getAccuracy() ), getClass() );
						}
					}
					else
					{
						if( VivaLog.isEnabled( Log.INFO ) )
						{
							VivaLog.getInstance().logAsync( "GeofenceTransitionIntentService triggered with null Location" );
						}
					}
				}
			}
		}
	}

	/**
	 * Logs the geofencing error code.
	 */
	private void logGeofenceError( int geofenceStatus )
	{
		if( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logFormatted( "Geofencing Error: %d", geofenceStatus );
		}
	}
}
