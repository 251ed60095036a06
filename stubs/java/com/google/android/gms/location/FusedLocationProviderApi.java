// Stand-in for Google Play services' FusedLocationProviderApi: hands location requests on to
// android.location.LocationManager (GPS for high accuracy, passive for no power, network
// otherwise) and passes each fix to the listener on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

	FusedLocationProviderApi() {
	}

	public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		// A second request with the same listener replaces the first.
		removeLocationUpdates(client, listener);

		String provider;
		if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
			provider = LocationManager.GPS_PROVIDER;
		} else if (request.priority == LocationRequest.PRIORITY_NO_POWER) {
			provider = LocationManager.PASSIVE_PROVIDER;
		} else {
			provider = LocationManager.NETWORK_PROVIDER;
		}

		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, platformListener);
		locationManager(client).requestLocationUpdates(provider, request.interval, 0, platformListener, Looper.getMainLooper());
		return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
	}

	public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			locationManager(client).removeUpdates(platformListener);
		}
		return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
	}

	/**
	 * The newest last known fix of all providers, or null when none has one.
	 */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = locationManager(client);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
