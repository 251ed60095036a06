package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.VolleyError;
import com.nordelia.viva.REST.AppInfoRequest;
import com.nordelia.viva.REST.ResponseCallback;
import com.nordelia.viva.ThreadedService;
import com.nordelia.viva.gateway.GatewayResponse;
import com.nordelia.viva.logging.VivaLog;

/**
 * Fetches app info and restarts geofence monitoring when the response holds at least one gateway
 * with a location.
 */
public class GeofenceRefreshService extends ThreadedService
{
	/**
	 * Starts the service, which fetches the gateway info and restarts the geofence monitoring.
	 *
	 * @param context The context to start the service with
	 */
	public static void enqueue( Context context )
	{
		if ( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logAsync( "GeofenceRefreshService startService" );
		}

		context.startService( new Intent( context, GeofenceRefreshService.class ) );
	}

	@Override
	public void doWork()
	{
		if ( VivaLog.isEnabled( Log.INFO ) )
		{
			VivaLog.getInstance().logAsync( "GeofenceRefreshService::backgroundWork" );
		}

		ResponseCallback responseCallback = new ResponseCallback<GatewayResponse>()
		{
			@Override
			public void onSuccess( GatewayResponse response )
			{
				// Monitoring restarts only for a non-null response that has gateways and a located
				// gateway. Any other response is only logged.
				if ( response != null && response.getGatewayCount() > 0 && response.hasLocatedGateway() )
				{
					// Restart the geofence monitoring.
					GeofenceManager.getInstance().setContext( GeofenceRefreshService.this.getApplicationContext() );
					GeofenceManager.getInstance().startMonitoring( null );
				}
				else
				{
					if ( VivaLog.isEnabled( Log.INFO ) )
					{
						VivaLog.getInstance().logAsync( "GeofenceRefreshService gateway returned invalid gateway data from app/info" );
					}
				}
			}

			// Errors are only logged; no retry is scheduled here.
			@Override
			public void onError( VolleyError error )
			{
				if ( VivaLog.isEnabled( Log.INFO ) )
				{
					VivaLog.getInstance().logAsync( "GeofenceRefreshService failed to retrieve gateway data from app/info" );
				}
			}

		};

		AppInfoRequest request = new AppInfoRequest( getApplicationContext() );
		request.addListener( responseCallback );
		request.setSynchronous( true );
		request.send();
	}
}
