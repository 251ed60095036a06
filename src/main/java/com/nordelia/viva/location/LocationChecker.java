package com.nordelia.viva.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.nordelia.viva.AlarmReceiver;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.NetworkStatus;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.gateway.GatewayGeofence;
import com.nordelia.viva.gateway.GatewayLocations;
import com.nordelia.viva.gateway.LastGoodDistance;
import com.nordelia.viva.gateway.LastGoodDistances;
import com.nordelia.viva.logging.VivaLog;

import java.util.concurrent.TimeUnit;

/**
 * Checks whether a GPS location should be used to update Gateway Presence.
 */
public class LocationChecker {
	public enum LocationResult {
		Failed, // Criteria for sending location was not met
		OK, // Location accepted
		ResolutionAttempted // Available data not accepted, better data was requested
	}

	/**
	 * Takes a location and checks against rules whether it should be used to update Gateway Presence or not.
	 * For this to happen, the location data must be accurate, and the distance to the Gateways must be within trust interval.
	 * @return the outcome of the evaluation
	 */
	public static LocationResult evaluateLocation(
			Context context,
			Location location,
			boolean didAttemptHighAccuracyLocationService,
			boolean disableLocationPresenceLostCondition
	) {
		GatewayLocations gatewayLocations = GatewayLocations.load(context);
		LastGoodDistances lastGoodDistances = LastGoodDistances.load(context);

		// The Wi-Fi warning alarm fires five minutes later and is scheduled once per Wi-Fi-off
		// period. The preference marks it as sent and is cleared when Wi-Fi is back, which also
		// cancels the pending alarm and notification.
		if (!NetworkStatus.isWifiEnabled(context)) {
			if (!AppUtils.hasPreference(context, "Wifi Off Warning Sent")) {
				AlarmReceiver.scheduleAlarm(context, WifiWarningAlarmReceiver.class, AlarmReceiver.AlarmType.SINGLE, TimeUnit.MINUTES.toMillis(5));
				AppUtils.putBooleanPreference(context, "Wifi Off Warning Sent", true);
			}
		} else {
			if (AppUtils.hasPreference(context, "Wifi Off Warning Sent")) {
				AppUtils.removePreference(context, "Wifi Off Warning Sent");
			}
			AlarmReceiver.cancelAlarm(context, WifiWarningAlarmReceiver.class, AlarmReceiver.AlarmType.SINGLE);
			new NotificationHelper(context).cancelWifiOffNotification();
		}

		// With no locations the loop below runs zero times, so the result is always Failed.
		if (VivaLog.isEnabled(Log.INFO) && gatewayLocations.getLocationCount() <= 0) {
			VivaLog.getInstance().logAsync("WARNING!! Gateway location data missing.");
		}

		boolean atLeastOneLocationSent = false;
		boolean didNotifyPresenceLost = false;
		boolean didLocationTooLessAccurate = false;
		boolean isOutOfHomeRadius = false;
		boolean isInHomeRadius = false;

		for (GatewayGeofence geofence : gatewayLocations.getGatewayGeofences()) {
			boolean canSendLocationData = true;

			float distance = geofence.distanceFrom(location);
			float requiredAccuracy;

			// If more than 1 km from the Gateway
			if (distance > 1000) {
				// Example: at 2000 m the required accuracy is 600 m. The 2500 m cap is reached at
				// about 8333 m.
				requiredAccuracy = Math.min(.3f * distance, 2500); // 30% of the distance to the Gateway
				if (VivaLog.isEnabled(Log.INFO)) {
					VivaLog.getInstance().logFormatted(
							"Will check Location data at geofence %fm distance crossing for Gateway %s, with accuracy %fm using required accuracy %fm (30 percent rule)",
							distance, geofence.getGatewayId(), location.getAccuracy(), requiredAccuracy
					);
				}
			} else {
				// Here distance is at most 1000, so 250 m applies only at exactly 1000 m.
				if (distance < 1000) {
					requiredAccuracy = 90;
				} else {
					requiredAccuracy = 250;
				}

				if (VivaLog.isEnabled(Log.INFO)) {
					VivaLog.getInstance().logFormatted(
							"Will check Location data at geofence %fm distance crossing for Gateway %s, with accuracy %fm using required accuracy %fm",
							distance, geofence.getGatewayId(), location.getAccuracy(), requiredAccuracy
					);
				}
			}


			// Strict comparison: an accuracy radius equal to the threshold is rejected.
			if (location.getAccuracy() < requiredAccuracy) {
				// With sufficient accuracy
				if (didAttemptHighAccuracyLocationService && VivaLog.isEnabled(Log.INFO)) {
					VivaLog.getInstance().logFormatted(
							"Location data at geofence %fm crossing accepted for Gateway %s, with accuracy: %fm",
							distance, geofence.getGatewayId(), location.getAccuracy()
					);
				}

				// Handle LocationPresenceLostCondition
				if (!disableLocationPresenceLostCondition && lastGoodDistances.hasLastGoodDistance(geofence.getGatewayId())) {
					double lastGoodDistance = lastGoodDistances.getLastGoodDistance(geofence.getGatewayId());

					// Last Good Distance < Trust Interval (inside trust zone) && current distance >= Trust Interval (outside trust zone) -> data may not be trusted
					if (distance >= geofence.getHomeRadius() && lastGoodDistance < geofence.getHomeRadius()) {
						if (VivaLog.isEnabled(Log.INFO)) {
							VivaLog.getInstance().logFormatted(
									"LocationPresenceLostCondition with untrusted location for Gateway %s with distances, current: %fm, last good: %fm",
									geofence.getGatewayId(), distance, lastGoodDistance
							);
						}

						didNotifyPresenceLost = true;
						canSendLocationData = false;
					}
				}
			} else {
				didLocationTooLessAccurate = true;

				// Not sufficiently accurate
				if (didAttemptHighAccuracyLocationService && VivaLog.isEnabled(Log.INFO)) {
					VivaLog.getInstance().logFormatted(
							"Location data at geofence %fm crossing ignored for Gateway %s, as accuracy was too high: %fm",
							distance, geofence.getGatewayId(), location.getAccuracy()
					);
				}

				canSendLocationData = false;
			}

			if (canSendLocationData) {
				// Could this location be used to deduce presence?
				if (geofence.isNear(location) || geofence.isOutsideOuterHomeBoundary(location)) {
					isInHomeRadius = true;
				} else if (geofence.isAlarmOnAutoOff() && geofence.hasCrossedOuterBoundary(context, location)) {
					isOutOfHomeRadius = true;
				}

				// Store the location data for the LocationPresenceLostCondition
				// Should only be executed if the conditions above has already passed
				LastGoodDistances.store(context, new LastGoodDistance(
						geofence.getGatewayId(),
						distance
				));

				atLeastOneLocationSent = true;
			}
		}

		LocationResult locationResult = LocationResult.Failed;

		// Presence loss takes precedence over the poor-accuracy retry, so at most one follow-up
		// service is started per evaluation.
		if (didNotifyPresenceLost) {
			// Try again with the noPresenceCheck
			HighAccuracyNoPresenceCheckLocationService.startWithoutPresenceCheck(context, "from LocationPresenceLostCondition");

			if (atLeastOneLocationSent) {
				locationResult = LocationResult.OK;
			} else {
				locationResult = LocationResult.ResolutionAttempted;
			}

		} else {
			// The poor-accuracy retry runs only when the caller passes true. Callers passing false
			// never trigger it.
			if (didAttemptHighAccuracyLocationService && didLocationTooLessAccurate) {
				HighAccuracyLocationService.start(context, "from PoorAccuracyCondition");

				if (atLeastOneLocationSent) {
					locationResult = LocationResult.OK;
				} else {
					locationResult = LocationResult.ResolutionAttempted;
				}
			} else if (atLeastOneLocationSent) {
				locationResult = LocationResult.OK;
			}
		}

		// Check autoOff/autoOn
		if (locationResult == LocationResult.OK) {
			if (isOutOfHomeRadius) {
				ExtremeAccuracyLocationAlarmReceiver.scheduleAlarms(context);
			} else if (isInHomeRadius) {
				ExtremeAccuracyLocationAlarmReceiver.cancelAlarms(context);
			}
		}

		return locationResult;
	}
}
