package com.nordelia.viva.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nordelia.viva.AppDelegate;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.NetworkStatus;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.REST.AppInfoRequest;
import com.nordelia.viva.REST.GpsLocationRequest;
import com.nordelia.viva.REST.ResponseCallback;
import com.nordelia.viva.WakefulBackgroundService;
import com.nordelia.viva.WebAppClient;
import com.nordelia.viva.gateway.GatewayLocations;
import com.nordelia.viva.logging.VivaLog;

/**
 * Base functionality for location tracking.
 * <p>
 * Listens for GPS location updates and evaluates them with {@link LocationChecker}.
 * <p>
 * Listening is stopped when a location has been accepted, when better location data was requested,
 * when too many updates were received, or when the device is in Doze mode.
 * <p>
 * An accepted location is sent to the server.
 */
public abstract class LocationTracker extends WakefulBackgroundService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResponseCallback<Void> {
	/**
	 * Per-run state, reset in shouldStartWork for every new start intent.
	 */
	private boolean presenceLostDisabled = false;
	/**
	 * Starts at 1 and is incremented after each evaluated update, so at most 10 updates are
	 * evaluated. The 11th stops tracking.
	 */
	private int retryCount = 1;
	private GoogleApiClient apiClient = null;

	/**
	 * The start gate: false without fine location permission (after showing the notification) or
	 * in airplane mode.
	 */
	public static boolean canTrack(Context context) {
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			NotificationHelper helper = new NotificationHelper(context);
			helper.showLocationPermissionNotification();
			return false;
		}

		if (NetworkStatus.isAirplaneModeEnabled(context)) {
			return false;
		}

		return true;
	}

	/**
	 * Implementing class specifies the priority of the location request.
	 */
	abstract public int getPriority();

	/**
	 * Calls through this object's own stopAndStopSelf do nothing. This class stops itself only
	 * through super.stopAndStopSelf.
	 */
	@Override
	public void stopAndStopSelf() {
		// Noop
	}

	@Override
	public boolean shouldStartWork(Intent intent) {
		presenceLostDisabled = intent.getBooleanExtra("disable presence lost", false);
		retryCount = 1;

		if (VivaLog.isEnabled(Log.INFO)) {
			VivaLog.getInstance().logFormatted("%s startLocationTracking", getClass().getSimpleName());
		}

		return LocationTracker.canTrack(getApplicationContext());
	}

	@Override
	public void doWork() {
		//Create a new location client, using the enclosing class to handle callbacks.
		int playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// Without available Play services no client is created and no callback will stop the
		// service, so it stops here.
		if (playServices == ConnectionResult.SUCCESS) {
			apiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();

			if (!apiClient.isConnected() || !apiClient.isConnecting()) {
				apiClient.connect();
			}
		} else {
			super.stopAndStopSelf();
		}
	}

	@Override
	public void onDestroy() {
		// Location updates are removed before the wake lock is released.
		stopLocationUpdates();
		super.releaseWakeLock();
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (null != location) {
			logLocation(location);

			if (retryCount > 10) {
				VivaLog.getInstance().logFormatted("%s location updates maximum retries exceeded, stopping updates.", getClass().getSimpleName());
				stopLocationUpdates();
				super.stopAndStopSelf();
			} else {
				if (VivaLog.isEnabled(Log.INFO) && presenceLostDisabled) {
					VivaLog.getInstance().logFormatted("%s LocationPresenceLostCondition disabled", getClass().getSimpleName());
				}

				// Passing false means the checker never starts the poor-accuracy retry from here.
				LocationChecker.LocationResult result = LocationChecker.evaluateLocation(
						getApplicationContext(),
						location,
						false,
						presenceLostDisabled
				);

				switch (result) {
					case OK:
						// Updates stop before sending so no second location is sent. The service
						// stops later from the REST callbacks.
						stopLocationUpdates();
						sendLocation(location);
						break;

					case ResolutionAttempted:
						stopLocationUpdates();
						super.stopAndStopSelf();
						break;

					case Failed:
						// On Failed the service keeps listening unless the device is idle. The
						// idle check needs API 23 or later.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
							if (pm.isDeviceIdleMode()) {
								if (VivaLog.isEnabled(Log.INFO)) {
									VivaLog.getInstance().logFormatted("Doze mode detected, so stopping %s", getClass().getSimpleName());
								}

								stopLocationUpdates();
								super.stopAndStopSelf();
							}
						}
						break;
				}

				// Counted for every result, including OK and ResolutionAttempted.
				retryCount++;
			}
		}
	}

	private void logLocation(Location location) {
		if (VivaLog.isEnabled(Log.INFO)) {
			GatewayLocations gatewayLocations = GatewayLocations.load(getApplicationContext());

			VivaLog.getInstance().logFormatted(
					"%s location data received %s accuracy: %fm distance from %s",
					getClass().getSimpleName(),
					"with", location.getAccuracy(),
					gatewayLocations.describeDistances(location)
			);
		}
	}

	private void sendLocation(Location location) {
		boolean cacheLocationForWebapp =
				AppUtils.getBooleanPreference(
						getApplicationContext(),
						"Cache Location for Webapp",
						false
				);

		// One-shot flag: the flag is cleared after this location even when no delegate or web
		// client received it.
		if (cacheLocationForWebapp) {
			AppDelegate appDelegate = AppDelegate.getInstance();
			if (null != appDelegate) {
				WebAppClient client = appDelegate.getWebViewController();

				if (null != client) {
					client.sendLocation(location.getLatitude(), location.getLongitude());
				}
			}

			AppUtils.putBooleanPreference(
					getApplicationContext(),
					"Cache Location for Webapp",
					false
			);
		}

		GpsLocationRequest request = new GpsLocationRequest(getApplicationContext());
		request.addListener(this);
		// Accuracy is sent as whole meters, e.g. 12.6 becomes 13.
		request.sendLocation(location.getLatitude(), location.getLongitude(), Math.round(location.getAccuracy()), getClass());

		// Also send app info along
		new AppInfoRequest(getApplicationContext()).send();
	}

	/**
	 * Updates complete (either from doze mode being entered or because the callbacks terminate),
	 * so always shut down the updates
	 */
	private void stopLocationUpdates() {
		// Called from onDestroy and from callbacks, so any exception is logged rather than thrown.
		try {
			if (null != apiClient) {
				if (apiClient.isConnected()) {
					LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
					apiClient.disconnect();
				}

				apiClient.unregisterConnectionCallbacks(this);
				apiClient.unregisterConnectionFailedListener(this);
				// Cleared so that later calls, such as the one in onDestroy, do nothing.
				apiClient = null;
			}
		} catch (Throwable t) {
			AppUtils.logException(getClass().getSimpleName() + " stopLocationUpdates handleUncaughtException", t);
		}
	}

	//
	// Callbacks of the http REST call
	//
	@Override
	public void onSuccess(Void object) {
		if (VivaLog.isEnabled(Log.INFO)) {
			VivaLog.getInstance().logFormatted("app/gps/location onSuccess: stopping %s", getClass().getSimpleName());
		}
		super.stopAndStopSelf();
	}

	@Override
	public void onError(VolleyError error) {
		if (VivaLog.isEnabled(Log.INFO)) {
			VivaLog.getInstance().logFormatted("app/gps/location onError: stopping %s message:%s", getClass().getSimpleName(), error.getMessage());
		}
		super.stopAndStopSelf();
	}

	/**
	 * If in Doze mode, just silently check the last known location and submit it.
	 * Otherwise, start listening to the gps feed.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

		// In Doze only the last known location is evaluated, with the presence-lost condition
		// disabled. If it is null or not OK, nothing is sent and the service stops here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager.isDeviceIdleMode()) {
			Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

			if (null != lastLocation) {
				logLocation(lastLocation);

				LocationChecker.LocationResult result = LocationChecker.evaluateLocation(
						getApplicationContext(),
						lastLocation,
						false,
						true
				);

				if (result == LocationChecker.LocationResult.OK) {
					if (VivaLog.isEnabled(Log.INFO)) {
						VivaLog.getInstance().logFormatted("Doze mode detected, so just sending last known location to server %s", getClass().getSimpleName());
					}
					sendLocation(lastLocation);
					return;
				} else {
					if (VivaLog.isEnabled(Log.INFO)) {
						VivaLog.getInstance().logFormatted("Doze mode detected, last known location not sent to server because of bad accuracy %s", getClass().getSimpleName());
					}
				}
			}
			stopLocationUpdates();
			super.stopAndStopSelf();
		} else {
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setInterval(1000L);
			locationRequest.setFastestInterval(500L);
			locationRequest.setPriority(getPriority());

			// Updates arrive in onLocationChanged until stopLocationUpdates removes this listener.
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		}
	}

	// Something went wrong when trying to establish a connection, we should still shut this down
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		stopLocationUpdates();
		super.stopAndStopSelf();
	}

	/**
	 * Suspension is ignored: updates are not removed and the service is not stopped here.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
	}
}
