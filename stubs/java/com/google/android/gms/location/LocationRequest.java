// Stand-in for Google Play services' LocationRequest: the priority and interval that
// FusedLocationProviderApi hands on to android.location.LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_NO_POWER = 105;

	int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	long interval = 3600000L;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/** The platform request takes only the interval, so the fastest interval is not used. */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
