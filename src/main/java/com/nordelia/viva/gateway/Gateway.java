package com.nordelia.viva.gateway;

import com.google.gson.annotations.SerializedName;
import com.nordelia.viva.AppConstants;

import java.util.List;

/**
 * Gson-mapped gateway record from the gateway list response; the fields are set only by
 * deserialization and there are no setters.
 */
public class Gateway {

    @SerializedName("id")
    private String gatewayId;

    @SerializedName("state")
    private boolean state;

    @SerializedName("homeNetwork")
    private boolean homeNetwork;

    @SerializedName("autoOff")
    private boolean autoOff;

    @SerializedName("autoOn")
    private boolean autoOn;

    @SerializedName("present")
    private boolean present;

    @SerializedName("presentUsers")
    private List<PresentUser> presentUsers;

    @SerializedName("locationLat")
    private String locationLat;

    @SerializedName("locationLng")
    private String locationLng;

    @SerializedName("homeRadius")
    private int homeRadius;

    public String getGatewayId() {
        return gatewayId;
    }

    public boolean isState() {
        return state;
    }

    public boolean isHomeNetwork() {
        return homeNetwork;
    }

    /**
     * @return true if the auto off function is active for this gateway
     */
    public boolean isAutoOffActive() {
        // Auto-off counts only while the gateway state is true, so the flag with state false gives
        // false.
        if (autoOff) {

            // the other params determine whether the auto-off is enabled
            return isState();
        }

        return false;
    }

    public boolean isAutoOnActive() {
        // Auto-on counts only while the gateway state is false, so for any one state at most one
        // of auto-off and auto-on is active.
        if (autoOn) {

            // the other params determine whether the auto-on is enabled
            return !isState();
        }

        return false;
    }

    public boolean isPresent() {
        return present;
    }

    /**
     * Test if one of the users (other than the user with the given ID) is present
     * @param userId the users ID to ignore
     * @return true if any of the other users are present, or the gateway's presence flag when no user list is given
     */
    public boolean isUserPresent(String userId) {

        // Without a per-user list this falls back to the gateway-wide flag, which does not exclude
        // the given user.
        if (presentUsers == null) {
            return isPresent();
        }

        // userId must be non-null. An empty list gives false, and the entry for the given user is
        // ignored even when present.
        for (PresentUser user: presentUsers) {
            if (userId.equals(user.getUserId())) {
                continue;
            }

            if (user.isPresent()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasLocation() {
        // Only checks that both strings are non-empty, not that they parse as numbers.
        return locationLat != null && !locationLat.isEmpty() && locationLng != null && !locationLng.isEmpty();
    }

    public Double getLatitude() {
        Double result = null;
        try {
            // Call after hasLocation(): unparsable text gives null, but a null string throws
            // NullPointerException, which is not caught.
            result = Double.parseDouble(locationLat);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Double getLongitude() {
        Double result = null;
        try {
            result = Double.parseDouble(locationLng);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the home radius for this gateway or the default if none is set.
     * @return the home radius for this gateway
     */
    public int getHomeRadius() {
        // Zero, which is also what a missing JSON key gives, means unset. The default is truncated
        // to an int, and negative values are returned unchanged.
        if (homeRadius == 0) {
            return (int) AppConstants.DEFAULT_HOME_RADIUS;
        }
        return homeRadius;
    }
}
