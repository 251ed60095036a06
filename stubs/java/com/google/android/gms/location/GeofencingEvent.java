// Stand-in for Google Play services' GeofencingEvent: reads back the transition, the fix and the
// crossed geofences that GeofencingApi put into the PendingIntent it sent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
	static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.geofence_error_code";
	static final String EXTRA_TRANSITION = "com.google.android.gms.location.geofence_transition";
	static final String EXTRA_LOCATION = "com.google.android.gms.location.geofence_location";
	static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.geofence_request_ids";

	private final int errorCode;
	private final int transition;
	private final Location location;
	private final List<Geofence> geofences = new ArrayList<>();

	private GeofencingEvent(Intent intent) {
		errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
		transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		location = intent.getParcelableExtra(EXTRA_LOCATION);
		List<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
		if (requestIds != null) {
			for (String requestId : requestIds) {
				// Triggering geofences carry only their request id here.
				geofences.add(new Geofence.Builder().setRequestId(requestId).build());
			}
		}
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return intent == null ? null : new GeofencingEvent(intent);
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public Location getTriggeringLocation() {
		return location;
	}

	/**
	 * Empty, not null, when the intent has no request ids; the real method gives null then.
	 */
	public List<Geofence> getTriggeringGeofences() {
		return geofences;
	}
}
