package com.nordelia.viva.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.nordelia.viva.AppUtils;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.logging.VivaLog;

/**
 * Reacts to location provider changes: restarts the geofence monitoring and shows or cancels
 * the location notification.
 */
public class GpsLocationReceiver extends BroadcastReceiver
{

	/**
	 * Indexed by the location_mode setting value, so the order must stay 0 = off through 3 = high
	 * accuracy.
	 */
	private final String[] modeNames = { "Off",
			"Sensors Only",
			"Battery Saving",
			"High Accuracy" };

	@Override
	public void onReceive( Context context, Intent intent )
	{
		final String action = intent.getAction();
		if ( action.matches( LocationManager.PROVIDERS_CHANGED_ACTION ) )
		{
			boolean gpsEnabled = false;
			boolean networkEnabled = false;

			LocationManager locationManager = ( LocationManager ) context.getSystemService( Context.LOCATION_SERVICE );
			// Each provider is queried separately, so a failure on one still leaves the other's
			// result. A failed query counts as disabled.
			try
			{
				gpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
			} catch ( Exception e )
			{
				AppUtils.log( "Gps provider error: " + e.getMessage() );
			}
			try
			{
				networkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
			} catch ( Exception e )
			{
				AppUtils.log( "Network provider error: " + e.getMessage() );
			}

			// Monitoring restarts only when both providers are on. With exactly one on, neither
			// branch runs and the notification is left as it is.
			if ( gpsEnabled && networkEnabled )
			{
				GeofenceManager.getInstance().setContext( context );
				GeofenceManager.getInstance().startMonitoring( null );

				NotificationHelper notificationHelper = new NotificationHelper( context );
				notificationHelper.cancelLocationNotification();
			}

			if ( !gpsEnabled && !networkEnabled )
			{
				NotificationHelper notificationHelper = new NotificationHelper( context );
				notificationHelper.showLocationNotification();
			}

			if ( VivaLog.isEnabled( Log.INFO ) )
			{
				VivaLog.getInstance().logFormatted( "Location mode changed - GPS: %b, Network: %b, Mode %s",
						gpsEnabled,
						networkEnabled,
						getLocationModeName( context ) );
			}
		}
	}

	private String getLocationModeName( Context context )
	{
		String modeName = "Detection not supported";
		try
		{
			// The mode value indexes modeNames, e.g. 3 gives "High Accuracy". If the setting is
			// not found, the fallback text is returned.
			int mode = Settings.Secure.getInt( context.getContentResolver(), "location_mode" );

			modeName = modeNames[mode];

		} catch ( Settings.SettingNotFoundException e )
		{
			e.printStackTrace();
		}
		return modeName;

	}

}
