package com.nordelia.viva.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.nordelia.viva.AlarmReceiver;
import com.nordelia.viva.REST.PushTokenRequest;
import com.nordelia.viva.REST.ResponseCallback;
import com.nordelia.viva.logging.VivaLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * IntentService which generates the Google Cloud Messaging API token and sends it to the server.
 */
public class RegistrationIntentService extends IntentService
{
	/**
	 * Topics the device subscribes to.
	 */
	private static final String[] topics = { "global" };

	/**
	 * Constructs the service
	 */
	public RegistrationIntentService()
	{
		// The name labels the IntentService worker thread and matters only for debugging.
		super( "RegistrationIntentService" );
	}

	/**
	 * Sets up the logger, so it can be used in a persistent manner.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		VivaLog.getInstance().attach( this );
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, which is why the blocking
	 * getToken and subscribe calls can be made here.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		try
		{
			InstanceID instanceID = InstanceID.getInstance( this );
			String token = instanceID.getToken( "YOUR_GCM_SENDER_ID", "GCM", null );

			if( VivaLog.isEnabled( Log.INFO ) )
			{
				VivaLog.getInstance().logFormatted( "GCM Registration Token received" );
			}

			// Send the token to the server, so we can later send push notifications to the
			// device.
			sendTokenToServer( token );

			// Subscribe to topic channels so we can receive topical push notifications.
			subscribeToTopics( token );
		}
		catch ( Exception e )
		{
			// Any exception thrown by the token fetch, the upload call or a topic subscription
			// ends up here. The retry reruns every step, so a token that already reached the
			// server may be sent again.
			if( VivaLog.isEnabled( Log.INFO ) )
			{
				VivaLog.getInstance().logFormatted( "Failed to complete token refresh: %s", e.toString() );
			}

			// If an exception happened while fetching the new token or registration, schedule a
			// retry in a little while.
			AlarmReceiver.scheduleAlarm( getApplicationContext(), RegisterGcmTokenAlarmReceiver.class, AlarmReceiver.AlarmType.SINGLE, TimeUnit.MINUTES.toMillis( 2 ) );
		}
	}

	/**
	 * Sends the token to the server; if that fails, a retry is scheduled.
	 */
	private void sendTokenToServer( final String token )
	{
		// A null token sends nothing, and this method schedules no retry for it.
		if ( token != null )
		{
			final ResponseCallback responseCallback = new ResponseCallback<Void>()
			{
				@Override
				public void onSuccess( Void data )
				{

				}

				// A server error is retried the same way as a fetch failure: one alarm two minutes
				// later restarts the whole registration.
				@Override
				public void onError( VolleyError error )
				{
					// If sending the token failed, schedule a retry in a little while.
					AlarmReceiver.scheduleAlarm( getApplicationContext(), RegisterGcmTokenAlarmReceiver.class, AlarmReceiver.AlarmType.SINGLE, TimeUnit.MINUTES.toMillis( 2 ) );
				}
			};

			PushTokenRequest tokenRequest = new PushTokenRequest( getApplicationContext() );
			tokenRequest.addListener( responseCallback );
			tokenRequest.sendPushToken( token );
		}
	}

	/**
	 * Attempts to subscribe to all topics, to register for push notifications.
	 *
	 * @param token The Google Cloud Messaging API token, as returned from InstanceID
	 * @throws IOException if subscribing fails
	 */
	private void subscribeToTopics( String token ) throws IOException
	{
		GcmPubSub pubSub = GcmPubSub.getInstance( this );
		for ( String topic : topics )
		{
			// Topic names get the "/topics/" prefix, so "global" becomes "/topics/global". An
			// IOException on any topic skips the remaining ones and triggers the retry in
			// onHandleIntent.
			pubSub.subscribe( token, "/topics/" + topic, null );
		}
	}
}
