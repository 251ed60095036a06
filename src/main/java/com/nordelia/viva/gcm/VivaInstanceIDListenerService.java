package com.nordelia.viva.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Listener Service which observes the GCM instance identification token, and starts a service
 * for re-sending it when refreshed.
 */
public class VivaInstanceIDListenerService extends InstanceIDListenerService
{

	/**
	 * Starts the RegistrationIntentService to register the new token.
	 */
	@Override
	public void onTokenRefresh()
	{
		// A refreshed token goes through the same fetch, upload and subscribe path as the first
		// registration.
		Intent intent = new Intent( this, RegistrationIntentService.class );
		startService( intent );
	}
}
