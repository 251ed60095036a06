/*
 * Builds, persists and reloads the set of located gateways as GatewayGeofence objects keyed by
 * gateway ID. The public constructor walks a GatewayResponse, saving the home BSSID and clearing
 * stale alarm-warning notifications along the way, and keeps only gateways that have a location.
 * save writes the map as JSON under the "Gateways Locations" preference and load reads it back.
 * getGeofences then expands every stored gateway into its geofences for registration, and
 * describeDistances formats each gateway's distance for logging.
 */
package com.nordelia.viva.gateway;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.REST.WifiReceiver;
import com.nordelia.viva.logging.VivaLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GatewayLocations {

    @SerializedName("gatewaysLocation")
    private HashMap<String, GatewayGeofence> gatewayLocations = new HashMap<>();

    /**
     * Used by save to write the preference; transient keeps it out of the JSON.
     */
    private transient Context context;

    /**
     * Empty instance, used by load when nothing has been stored yet.
     */
    private GatewayLocations(Context context) {
        this.context = context;
    }

    public GatewayLocations(Context context, GatewayResponse gatewayResponse) {
        this.context = context;

        // ID of the gateway for which the alarm-enabled warning was sent, if one was recorded.
        String alarmEnabledWarningGatewayId = "";
        if (AppUtils.hasPreference(context, "Alarm Enabled Warning Sent Gateway ID")) {
            alarmEnabledWarningGatewayId = AppUtils.getStringPreference(context, "Alarm Enabled Warning Sent Gateway ID");
        }

        String alarmDisabledWarningGatewayId = "";
        if (AppUtils.hasPreference(context, "Alarm Disabled Warning Sent Gateway ID")) {
            alarmDisabledWarningGatewayId = AppUtils.getStringPreference(context, "Alarm Disabled Warning Sent Gateway ID");
        }

        for (int i = 0; i < gatewayResponse.getGatewayCount(); ++i) {
            Gateway gateway = gatewayResponse.getGateway(i);

            if (gateway.isHomeNetwork()) {
                WifiReceiver.saveHomeBssid(context);
            }

            // Once that gateway reports its alarm off (state false), the warning no longer
            // applies, so both the preference and the notification are cleared.
            if (!gateway.isState() && alarmEnabledWarningGatewayId.equals(gateway.getGatewayId())) {
                AppUtils.removePreference(context, "Alarm Enabled Warning Sent Gateway ID");

                NotificationHelper helper = new NotificationHelper(context);
                helper.clearUnableToDisarmAlarmWarning();
            }

            // The alarm-disabled warning is cleared once that gateway is armed, on the home
            // network or flagged present.
            if ((gateway.isState() || gateway.isHomeNetwork() || gateway.isPresent()) && alarmDisabledWarningGatewayId.equals(gateway.getGatewayId())) {
                AppUtils.removePreference(context, "Alarm Disabled Warning Sent Gateway ID");

                NotificationHelper helper = new NotificationHelper(context);
                helper.clearUnableToArmAlarmWarning();
            }

            // Only gateways with both coordinates become geofences. The current user's ID is
            // passed so that presence is judged from the other users. A repeated gateway ID
            // replaces the earlier entry.
            if (gateway.hasLocation()) {
                GatewayGeofence geofence = new GatewayGeofence(gateway, AppUtils.getStringPreference(context, "User ID"));
                gatewayLocations.put(gateway.getGatewayId(), geofence);
            }
            else if (VivaLog.isEnabled(Log.INFO)) {
                VivaLog.getInstance().logFormatted("Gateway %s, does not contain a position", gateway.getGatewayId());
            }
        }
    }

    public int getLocationCount() { return gatewayLocations.size(); }

    /**
     * Loads a gateway location objects from the shared preferences file.
     *
     * @return the contained gateway locations object
     */
    public static GatewayLocations load(Context context) {

        // An empty result goes to the private constructor and yields no gateways.
        String json = AppUtils.getStringPreference(context, "Gateways Locations");

        if (json.isEmpty()) {
            return new GatewayLocations(context);
        }
        else {

            // the transient context is not restored from the JSON
            return new Gson().fromJson(json, GatewayLocations.class);
        }
    }

    /**
     * Saves the object to the preferences.
     */
    public void save() {

        // An empty map is never written, so a set saved earlier stays in preferences when the
        // latest response had no located gateways.
        if (gatewayLocations.size() > 0) {

            Gson gson = new Gson();

            String json = gson.toJson(this);

            AppUtils.putStringPreference(context, "Gateways Locations", json);
        }
    }

    public Collection<GatewayGeofence> getGatewayGeofences() { return gatewayLocations.values(); }

    /**
     * Each gateway contributes one geofence per configured radius, plus one at its home radius
     * when no configured radius matches it. Request ids combine the gateway ID and the integer
     * radius, so they stay distinct across gateways.
     */
    public List<Geofence> getGeofences() {
        List<Geofence> list = new ArrayList<>();

        // add the normal geofences for all gateways

        for (GatewayGeofence gatewayLocation : gatewayLocations.values()) {
            list.addAll(gatewayLocation.createGeofences());
        }

        return list;
    }

    /**
     * Describes the distance of each gateway from the given location.
     * @param location the given location
     * @return an itemised list of all the distances from the given location
     */
    public String describeDistances(Location location) {

        String message = "";

        for (GatewayGeofence gatewayGeofence : gatewayLocations.values()) {
            Location gatewayLocation = gatewayGeofence.getGatewayLocation();
            String gatewayId = gatewayGeofence.getGatewayId();
            float distance = gatewayLocation.distanceTo(location);

            // Locale.UK fixes the decimal separator in the number whatever the device locale is.
            // Every entry ends with a comma and a space, so the result has a trailing separator,
            // and it is empty when no gateways are stored.
            message += String.format(Locale.UK, "Gateway %s: %fm, ", gatewayId, distance);
        }

        return message;
    }
}
