package com.nordelia.viva;

/**
 * Geofence distances in metres.
 */
public class AppConstants {

	/**
	 * Used when a gateway sets no home radius. It equals the near-gateway distance, so it matches
	 * one of the standard radii and no extra home-radius fence is built.
	 */
	public static final double DEFAULT_HOME_RADIUS = 100;

	/**
	 * The circles registered around each gateway: the near-gateway distance and the outer boundary
	 * that LocationChecker and GatewayGeofence test.
	 */
	public static double[] getGeofenceRadii() {
		return new double[] {100, 1000};
	}
}
