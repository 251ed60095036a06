package com.nordelia.viva.gcm;

import android.content.Context;
import android.content.Intent;

import com.nordelia.viva.AlarmReceiver;

/**
 * Alarm receiver for re-scheduling the token generation after a failed attempt.
 */
public class RegisterGcmTokenAlarmReceiver extends AlarmReceiver
{
	/**
	 * Retries by restarting the whole registration: token fetch, upload to the server and topic
	 * subscription.
	 */
	@Override
	public void onReceive( Context context, Intent intent )
	{
		initLogger( context );
		// The service fetches the token again on each run rather than resending one kept from the
		// failed attempt.
		Intent i = new Intent( context, RegistrationIntentService.class );
		context.startService( i );
		super.onReceive( context, intent );
	}
}
