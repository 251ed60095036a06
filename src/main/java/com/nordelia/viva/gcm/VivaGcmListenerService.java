package com.nordelia.viva.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.REST.ReceiptRequest;
import com.nordelia.viva.gateway.GatewayAction;
import com.nordelia.viva.gateway.GatewayLocations;
import com.nordelia.viva.gateway.GatewayResponse;
import com.nordelia.viva.location.HighAccuracyLocationService;
import com.nordelia.viva.logging.VivaLog;
import com.nordelia.viva.logging.VivaLogUploadService;
import com.telekomaustria.smart.home.R;

/**
 * Service which runs when a GCM task is received.
 */
public class VivaGcmListenerService extends GcmListenerService
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		VivaLog.getInstance().attach( this );
	}

	@Override
	public void onMessageReceived( String from, Bundle data )
	{
		// A non-empty "info" extra marks a silent gateway message. Anything else is handled as a
		// user notification.
		final String gatewayResponseJson = data.getString( "info" );
		if ( gatewayResponseJson != null && !gatewayResponseJson.isEmpty() )
		{
			try
			{
				Gson gson = new Gson();
				// Malformed JSON throws JsonSyntaxException, and the whole message is dropped
				// before any locations are saved.
				GatewayResponse gatewayResponse = gson.fromJson( gatewayResponseJson, GatewayResponse.class );
				if( VivaLog.isEnabled( Log.INFO ) )
				{
					VivaLog.getInstance().logAsync( "GCM received with gateway info" );
				}

				GatewayLocations gatewayLocations = new GatewayLocations( getApplicationContext(), gatewayResponse );
				// Locations are saved before any action runs, so a message with an unknown command
				// still updates them.
				gatewayLocations.save();

				if( gatewayResponse.hasAction() )
				{
					final GatewayAction action = gatewayResponse.getAction();
					// Commands other than "sendlog" and "getlocation" are ignored.
					if ( action.getCommand().equals("sendlog") )
					{
						// Sending a log is commanded.
						int max;
						try
						{
							// The data is the maximum passed to the log upload. A missing or
							// non-numeric value falls back to 0, because parseInt throws
							// NumberFormatException for both.
							max = Integer.parseInt( action.getData() );
						}
						catch ( NumberFormatException e )
						{
							e.printStackTrace();
							max = 0;
						}
						VivaLogUploadService.startUpload( getApplicationContext(), max );
					}
					else if ( action.getCommand().equals("getlocation") )
					{
						HighAccuracyLocationService.start( getApplicationContext(), "from SilentAction" );
					}
				}

			}
			catch ( JsonSyntaxException exception )
			{
				exception.printStackTrace();
			}
		}
		else
		{
			// Send a receipt for the notification.
			String notificationId = data.getString( "userNotificationId" );
			// The receipt is sent before the alert text is checked, so a message without alert
			// text is still acknowledged.
			if ( notificationId != null )
			{
				ReceiptRequest receiptRequest = new ReceiptRequest( this );
				receiptRequest.sendReceipt( notificationId, false );
			}

			String text = data.getString( "alert" );
			if ( text == null || text.isEmpty() )
			{
				// Ignore if there is no message.
				if ( VivaLog.isEnabled( Log.INFO ) )
				{
					VivaLog.getInstance().logAsync( "GCM received without alert text" );
				}
			}
			else
			{
				if ( VivaLog.isEnabled( Log.INFO ) )
				{
					VivaLog.getInstance().logFormatted( "GCM received with id %s, alert text: %s", notificationId, text );
				}

				String title = String.format( getApplicationContext().getResources().getString( R.string.notification ), AppUtils.getAppName( getApplicationContext() ) );
				new NotificationHelper( getApplicationContext() ).showNotification( title, text, data.getString( "sound" ), notificationId, 0 );
			}
		}
	}
}
