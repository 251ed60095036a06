package com.nordelia.viva.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.nordelia.viva.REST.WifiReceiver;
import com.nordelia.viva.logging.VivaLog;

/**
 * Receiver which turns the {@link PassiveLocationService} on AND off, as desired.
 */
public class GPSStatusReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		// Only broadcasts carrying an "enabled" extra are handled.
		if ( intent.getExtras() != null && intent.getExtras().get( "enabled" ) != null )
		{
			// The extra must hold a Boolean; any other type fails this cast with a
			// ClassCastException.
			boolean enabled = ( Boolean ) intent.getExtras().get( "enabled" );
			// At home on Wifi the broadcast is ignored in both directions, so a passive service
			// that is already running is not stopped here.
			if ( WifiReceiver.isAtHome( context ) )
			{
				if( VivaLog.isEnabled( Log.INFO ) )
				{
					VivaLog.getInstance().logAsync( "Skipping PassiveLocationService, since you are at home on Wifi" );
				}
			} else
			{
				if ( enabled )
				{
					PassiveLocationService.start( context );
				} else
				{
					PassiveLocationService.stop( context );
				}
			}
		}
	}

	/**
	 * Enables (or disables) this broadcast receiver
	 *
	 * @param context The context to act with
	 * @param enabled Whether it should be enabled
	 */
	public static void setLocationReceiverEnabled( Context context, boolean enabled )
	{
		ComponentName receiver = new ComponentName( context, GPSStatusReceiver.class );

		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the app process running while the component state changes.
		pm.setComponentEnabledSetting( receiver, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP );
	}
}
