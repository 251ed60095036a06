// Stand-in for Google Play services' GeofencingApi: keeps the added circles with their
// PendingIntent, watches fixes from android.location.LocationManager (passive and GPS providers)
// and sends the PendingIntent, with the transition, the fix and the crossed geofences' request
// ids, when a fix enters or leaves a circle.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
	/** The geofences added in this process, across all clients. */
	private final List<Watch> watches = new ArrayList<>();
	private Context context;
	private LocationManager locationManager;
	private final Fixes[] fixes = { new Fixes(), new Fixes() };
	private boolean listening;

	GeofencingApi() {
	}

	public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
		context = client.getContext().getApplicationContext();
		for (Geofence geofence : request.geofences) {
			Circle circle = (Circle) geofence;
			// A geofence with the request id of one already added replaces it.
			for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
				if (it.next().circle.requestId.equals(circle.requestId)) {
					it.remove();
				}
			}
			watches.add(new Watch(circle, request.initialTrigger, pendingIntent));
		}
		if (!listening && !watches.isEmpty()) {
			locationManager = FusedLocationProviderApi.locationManager(client);
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, fixes[0], Looper.getMainLooper());
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixes[1], Looper.getMainLooper());
			listening = true;
		}
		return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
	}

	public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
		removeWatches(pendingIntent);
		return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
	}

	private void removeWatches(PendingIntent pendingIntent) {
		for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
			if (it.next().pendingIntent.equals(pendingIntent)) {
				it.remove();
			}
		}
		stopWhenEmpty();
	}

	private void stopWhenEmpty() {
		if (listening && watches.isEmpty()) {
			for (Fixes listener : fixes) {
				locationManager.removeUpdates(listener);
			}
			listening = false;
		}
	}

	/**
	 * Checks a fix against every circle and sends each PendingIntent once per transition, with
	 * the request ids of the circles the fix entered or left.
	 */
	private synchronized void onFix(Location fix) {
		Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
		Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
		long now = SystemClock.elapsedRealtime();
		float[] distance = new float[1];

		for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
			Watch watch = it.next();
			Circle circle = watch.circle;
			if (watch.expiresAt >= 0 && now >= watch.expiresAt) {
				it.remove();
				continue;
			}
			Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), circle.latitude, circle.longitude, distance);
			boolean inside = distance[0] <= circle.radius;
			int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
			// The first fix counts as a crossing only where the initial trigger asks for it
			// (INITIAL_TRIGGER_ENTER and _EXIT have the same values as the transitions).
			boolean crossed = watch.inside == null ? (watch.initialTrigger & transition) != 0 : watch.inside != inside;
			watch.inside = inside;
			if (crossed && (circle.transitionTypes & transition) != 0) {
				Map<PendingIntent, ArrayList<String>> crossings = inside ? entered : exited;
				if (!crossings.containsKey(watch.pendingIntent)) {
					crossings.put(watch.pendingIntent, new ArrayList<String>());
				}
				crossings.get(watch.pendingIntent).add(circle.requestId);
			}
		}
		stopWhenEmpty();
		send(Geofence.GEOFENCE_TRANSITION_ENTER, entered, fix);
		send(Geofence.GEOFENCE_TRANSITION_EXIT, exited, fix);
	}

	private void send(int transition, Map<PendingIntent, ArrayList<String>> crossings, Location fix) {
		for (Map.Entry<PendingIntent, ArrayList<String>> crossing : crossings.entrySet()) {
			Intent extras = new Intent()
					.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
					.putExtra(GeofencingEvent.EXTRA_LOCATION, fix)
					.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, crossing.getValue());
			try {
				crossing.getKey().send(context, 0, extras);
			} catch (PendingIntent.CanceledException e) {
				// A cancelled PendingIntent can take no more events, so its geofences go.
				removeWatches(crossing.getKey());
			}
		}
	}

	/** A geofence as built by Geofence.Builder. */
	static final class Circle implements Geofence {
		final String requestId;
		final double latitude;
		final double longitude;
		final float radius;
		final long expirationDuration;
		final int transitionTypes;

		Circle(String requestId, double latitude, double longitude, float radius, long expirationDuration, int transitionTypes) {
			this.requestId = requestId;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.expirationDuration = expirationDuration;
			this.transitionTypes = transitionTypes;
		}

		@Override
		public String getRequestId() {
			return requestId;
		}
	}

	/** An added geofence with its PendingIntent and whether the last fix was inside it. */
	private static final class Watch {
		final Circle circle;
		final int initialTrigger;
		final PendingIntent pendingIntent;
		final long expiresAt;
		Boolean inside;

		Watch(Circle circle, int initialTrigger, PendingIntent pendingIntent) {
			this.circle = circle;
			this.initialTrigger = initialTrigger;
			this.pendingIntent = pendingIntent;
			expiresAt = circle.expirationDuration < 0 ? -1 : SystemClock.elapsedRealtime() + circle.expirationDuration;
		}
	}

	private final class Fixes implements android.location.LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			onFix(location);
		}
	}
}
