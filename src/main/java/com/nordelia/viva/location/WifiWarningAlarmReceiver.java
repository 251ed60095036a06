package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;

import com.nordelia.viva.AlarmReceiver;
import com.nordelia.viva.NotificationHelper;

/**
 * BroadcastReceiver for displaying a notification warning the User that their Wifi is disabled.
 */
public class WifiWarningAlarmReceiver extends AlarmReceiver
{
	/**
	 * Creates a notification warning the User that their Wifi is off.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive( Context context, Intent intent )
	{
		initLogger( context );
		// The warning is shown on every firing; this receiver does not check the Wifi state before
		// notifying.
		new NotificationHelper( context ).showWifiOffNotification();
		super.onReceive( context, intent );
	}
}
