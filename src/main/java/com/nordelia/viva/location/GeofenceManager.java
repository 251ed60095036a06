package com.nordelia.viva.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.gateway.GatewayLocations;
import com.nordelia.viva.logging.VivaLog;

/**
 * Singleton that manages geofences based on Gateway Locations.
 */
public class GeofenceManager {
	/**
	 * One shared instance holds a single context, client and callback, so concurrent start and
	 * stop requests share these fields.
	 */
	private static GeofenceManager instance;

	private Context context;
	private GoogleApiClient client;
	private GeofenceCallback callback;

	private GeofenceManager() {
	}

	public static GeofenceManager getInstance() {
		if (instance == null) {
			instance = new GeofenceManager();
		}
		return instance;
	}

	/**
	 * Keeps the application context so the long-lived singleton never holds an Activity. Call this
	 * before any monitoring call, because every other method reads this field.
	 */
	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Start monitoring for geofences.
	 * If no Gateway Locations are saved, a refresh of the geofences is requested instead.
	 * Reports back the result.
	 */
	public void startMonitoring(GeofenceCallback geofenceCallback) {
		// Replaces any earlier callback, so a result still pending from a previous request is
		// reported to this newer callback.
		callback = geofenceCallback;

		GatewayLocations gatewayLocations = GatewayLocations.load(context);
		// With nothing saved there is nothing to register, so a refresh is queued instead and this
		// callback is not invoked from here.
		if (gatewayLocations.getLocationCount() == 0) {
			if (VivaLog.isEnabled(Log.INFO)) {
				VivaLog.getInstance().logAsync("Starting geofence monitoring (no saved Gateway Locations found)");
			}
			GeofenceRefreshService.enqueue(context);
		} else {
			if (VivaLog.isEnabled(Log.INFO)) {
				VivaLog.getInstance().logAsync("Starting geofence monitoring");
			}
			connectClient(addCallbacks);
		}
	}

	/**
	 * Stop monitoring for geofences and report back the result.
	 */
	public void stopMonitoring(GeofenceCallback geofenceCallback) {
		callback = geofenceCallback;
		if (VivaLog.isEnabled(Log.INFO)) {
			VivaLog.getInstance().logAsync("Stopping geofence monitoring");
		}
		connectClient(removeCallbacks);
	}

	/**
	 * Utility function for use by classes not using this manager and its callbacks.
	 * <p>
	 * It will only execute if the user has granted permission to access location. It stops monitoring,
	 * then requests a refresh of the geofences, whether stopping succeeded or not.
	 * <p>
	 * It has no callbacks of its own.
	 */
	public static void startIfPermitted(final Context context) {
		// Without fine location permission nothing happens at all: no stop, no refresh and no
		// notification.
		boolean permitted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;

		if (permitted) {
			GeofenceCallback geofenceCallback = new GeofenceCallback() {
				@Override
				public void onSuccess() {
					GeofenceRefreshService.enqueue(context);
				}

				@Override
				public void onFailure() {
					GeofenceRefreshService.enqueue(context);
				}
			};
			// Goes through the shared instance, so this overwrites whatever callback a start or
			// stop call had set.
			getInstance().stopMonitoring(geofenceCallback);
		}
	}

	/**
	 * Generates a PendingIntent to be used when registering geofences.
	 * Callback will go via GeofenceTransitionIntentService when entering/exiting geofence.
	 *
	 * @see GeofenceTransitionIntentService
	 */
	private PendingIntent getPendingIntent() {
		Intent intent = new Intent(context, GeofenceTransitionIntentService.class);
		// Request code 0 and the same intent give the same PendingIntent on every call. This lets
		// removeGeofences target exactly the geofences that addGeofences registered with it.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * A new client is built on every call and overwrites the field, after the earlier one is
	 * disconnected. The callbacks passed in decide whether connecting adds or removes geofences.
	 */
	private void connectClient(GoogleApiClient.ConnectionCallbacks callbacks) {
		if (client != null) {
			client.disconnect();
		}
		client = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(callbacks)
				.addOnConnectionFailedListener(connectionFailedListener)
				.build();

		// Without permission the client is built but the permission notification is shown instead,
		// and no connection callback reaches the caller's callback.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			new NotificationHelper(context).showLocationPermissionNotification();
		} else {
			client.connect();
		}
	}

	/**
	 * Returns a GeofencingRequest with the geofences to monitor.
	 */
	private GeofencingRequest buildRequest() {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
		// Geofences are read from storage when the request is built after connecting, not when
		// monitoring was requested.
		builder.addGeofences(GatewayLocations.load(context).getGeofences());
		return builder.build();
	}

	/**
	 * Connection callbacks that register the geofences once connected.
	 */
	private GoogleApiClient.ConnectionCallbacks addCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle connectionHint) {
			// isClientConnected has already reported the failure to the callback, so this only
			// returns.
			if (!isClientConnected()) {
				return;
			}

			LocationServices.GeofencingApi.addGeofences(
					client,
					buildRequest(),
					getPendingIntent()
			).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status result) {
					client.disconnect();
					if (result.isSuccess()) {
						notifyAdded();
					} else {
						if (VivaLog.isEnabled(Log.INFO)) {
							VivaLog.getInstance().logFormatted("Registering geofence failed: %s : %s", result.getStatusCode(), result.getStatusMessage());
						}
						notifyFailure();
					}
				}
			});
		}

		@Override
		public void onConnectionSuspended(int resultCode) {
			if (VivaLog.isEnabled(Log.INFO)) {
				VivaLog.getInstance().logAsync("Connecting to GoogleApiClient suspended.");
			}
			// A suspended connection is reported as a failure, same as a failed connection.
			notifyFailure();
		}
	};

	/**
	 * Connection callbacks that remove the geofences once connected.
	 */
	private GoogleApiClient.ConnectionCallbacks removeCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle connectionHint) {
			if (!isClientConnected()) {
				return;
			}

			LocationServices.GeofencingApi
					.removeGeofences(client, getPendingIntent())
					.setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status result) {
							client.disconnect();
							if (result.isSuccess()) {
								if (VivaLog.isEnabled(Log.INFO)) {
									VivaLog.getInstance().logAsync("Removed geofence(s)");
								}
								notifyRemoved();
							} else {
								if (VivaLog.isEnabled(Log.INFO)) {
									VivaLog.getInstance().logFormatted("Removing geofence failed: %s", result.getStatusCode());
								}
								notifyFailure();
							}
						}
					});
		}

		@Override
		public void onConnectionSuspended(int resultCode) {
			if (VivaLog.isEnabled(Log.INFO)) {
				VivaLog.getInstance().logAsync("Connecting to GoogleApiClient suspended.");
			}
			notifyFailure();
		}
	};

	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			if (VivaLog.isEnabled(Log.INFO)) {
				VivaLog.getInstance().logAsync("Connecting to GoogleApiClient failed.");
			}
			notifyFailure();
		}
	};

	private void notifyAdded() {
		if (callback != null) {
			callback.onSuccess();
		}
		if (VivaLog.isEnabled(Log.INFO)) {
			VivaLog.getInstance().logAsync("Geofences successfully created");
		}
	}

	private void notifyRemoved() {
		if (callback != null) {
			callback.onSuccess();
		}
	}

	private void notifyFailure() {
		if (callback != null) {
			callback.onFailure();
		}
	}

	/**
	 * Returns true if the client is connected to be able to perform requests.
	 * If not connected, will notify callbacks of the failure, as well as printing a warning.
	 */
	private boolean isClientConnected() {
		if (!client.isConnected()) {
			if (VivaLog.isEnabled(Log.INFO)) {
				VivaLog.getInstance().logAsync("Registering geofence failed: Google API Client not connected");
			}
			notifyFailure();
			return false;
		}

		return true;
	}

	/**
	 * Callbacks for when a geofencing request completes
	 */
	public interface GeofenceCallback {
		void onSuccess();

		void onFailure();
	}
}
