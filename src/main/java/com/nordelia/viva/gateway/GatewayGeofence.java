package com.nordelia.viva.gateway;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.gson.annotations.SerializedName;
import com.nordelia.viva.AppConstants;
import com.nordelia.viva.logging.VivaLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Per-gateway snapshot of position and alarm flags, persisted as JSON by GatewayLocations; the
 * static constants are not serialized.
 */
public class GatewayGeofence {

    @SerializedName("id")
    private String gatewayId;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("homeRadius")
    private double homeRadius;

    @SerializedName("alarmOnAutoOffEnabled")
    private boolean alarmOnAutoOff;

    @SerializedName("alarmOffAutoOnEnabled")
    private boolean alarmOffAutoOn;

    @SerializedName("anyOtherUserPresence")
    private boolean anyOtherUserPresence;

    /**
     * Outer boundary in metres, used to detect moving from outside to inside.
     */
    private static final float OUTSIDE_INSIDE_DISTANCE = 1000.0f;

    /**
     * Metres under which a location counts as at the gateway itself.
     */
    private static final float TRACK_TO_GATEWAY_DISTANCE = 100.0f;

    /**
     * Requires gateway.hasLocation() and parsable coordinates: a null Double from the getters
     * fails when unboxed into the double fields.
     */
    public GatewayGeofence(Gateway gateway, String userId) {

        gatewayId = gateway.getGatewayId();

        latitude = gateway.getLatitude();
        longitude = gateway.getLongitude();

        homeRadius = gateway.getHomeRadius();

        alarmOnAutoOff = gateway.isAutoOffActive();
        alarmOffAutoOn = gateway.isAutoOnActive();

        // The current user is excluded, so this flag reflects other users only.
        anyOtherUserPresence = gateway.isUserPresent(userId);
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public boolean isAlarmOnAutoOff() {
        return alarmOnAutoOff;
    }

    public boolean isAlarmOffAutoOn() {
        return alarmOffAutoOn;
    }

    public boolean isAnyOtherUserPresence() {
        return anyOtherUserPresence;
    }

    public Location getGatewayLocation() {
        return createLocation("Gateway: " + gatewayId, latitude, longitude);
    }

    public float distanceFrom(Location location) {
        return location.distanceTo(getGatewayLocation());
    }

    /**
     * Is the given location very near the gateway?
     * @param location the given location
     * @return true if near
     */
    public boolean isNear(Location location) {
        return distanceFrom(location) < TRACK_TO_GATEWAY_DISTANCE;
    }

    /**
     * Is the given location within the home radius of the gateway?
     * @return true if inside, false if outside
     */
    public boolean isInsideRadius(double latitude, double longitude) {
        // Strict comparison: a point exactly on the radius is neither inside here nor outside
        // below.
        return distanceFrom(createLocation("", latitude, longitude)) < getHomeRadius();
    }

    /**
     * Is the given location outside the home radius of the gateway?
     * @return true if outside, false if inside
     */
    public boolean isOutsideRadius(double latitude, double longitude) {
        return distanceFrom(createLocation("", latitude, longitude)) > getHomeRadius();
    }

    /**
     * Are we outside the outer home boundary of the gateway?
     * @param location the new observed location
     * @return true if outside, false if inside
     */
    public boolean isOutsideOuterHomeBoundary(Location location) {
        return distanceFrom(location) > OUTSIDE_INSIDE_DISTANCE;
    }

    /**
     * Test if we have moved from outside to inside the outer home boundary
     *
     * @param location the new observed location
     * @return true if crossed outer boundary, false otherwise
     */
    public boolean hasCrossedOuterBoundary(Context context, Location location) {

        float distance = distanceFrom(location);
        // A gateway with no stored distance yields 0, so the first check never reports a crossing.
        float lastGoodDistance = LastGoodDistances.load(context).getLastGoodDistance(gatewayId);

        if (VivaLog.isEnabled(Log.DEBUG)) {
            VivaLog.logDebug(String.format("crossedInsideOuterHomeBoundary for Gateway %s: %fm, lastGood: %fm", gatewayId, distance, lastGoodDistance));
        }

        // are we now inside the outer boundary and previously outside it?
        return distance <= OUTSIDE_INSIDE_DISTANCE && lastGoodDistance > OUTSIDE_INSIDE_DISTANCE;
    }

    /**
     * Creates all geofence boundary objects for this gateway.
     * @return a list of geofences that need adding to the geofence service
     */
    public List<Geofence> createGeofences() {

        // the list to populate
        List<Geofence> list = new ArrayList<>();

        // create the list of geofence boundaries
        final double[] geofence_radii = AppConstants.getGeofenceRadii();

        // Tracks whether a standard radius already equals the home radius, so no second fence with
        // the same request ID is built.
        boolean gotHomeRadius = false;

        // create the normal geofences around the gateway

        for (double geofence_radius : geofence_radii) {

            Double radius = geofence_radius;
            list.add(createGeofence(radius));

            // Compares the truncated radius, as used in the request ID. For example, a 250.7 m
            // entry becomes 250 and matches a 250.0 home radius.
            if (!gotHomeRadius && (radius.intValue() == getHomeRadius())) {
                gotHomeRadius = true;
            }
        }

        // The home-radius fence is added only when no standard radius matched.
        if (!gotHomeRadius) {

            // add the geofence for the home radius distance

            list.add(createGeofence(getHomeRadius()));

            if (VivaLog.isEnabled(Log.INFO)) {
                VivaLog.getInstance().logFormatted("Home radius geofence created for gateway: %s, radii: %d", gatewayId, (int) getHomeRadius());
            }
        }

        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logFormatted("Created geofence objects for gateway: %s, radii: %s", gatewayId, Arrays.toString(AppConstants.getGeofenceRadii()));
        }

        return list;
    }

    private Geofence createGeofence(Double radius) {

        // For example, gateway "gw1" at 500.9 m gives the ID "VivaLocation_gw1_500"; the fraction
        // is dropped.
        String geofenceId = "VivaLocation_" + gatewayId + "_" + radius.intValue();

        return new Geofence.Builder().setRequestId(geofenceId).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).setCircularRegion(latitude, longitude, radius.floatValue()).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
    }

    private Location createLocation(String name, double latitude, double longitude) {
        Location location = new Location(name);

        location.setLatitude(latitude);
        location.setLongitude(longitude);

        return location;
    }

    /**
     * Returns the home radius for this gateway or the default if none is set.
     * @return the home radius for this gateway
     */
    public double getHomeRadius() {
        // Also covers values restored from JSON. The default is written back to the field, so it
        // is kept on the next save.
        if (homeRadius <= 0) {
            homeRadius = AppConstants.DEFAULT_HOME_RADIUS;
        }
        return homeRadius;
    }
}
