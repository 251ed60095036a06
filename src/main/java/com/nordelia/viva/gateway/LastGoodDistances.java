/*
 * Persists the last good distance of each gateway as JSON under the "Gateways Last Good Distances"
 * preference. store runs a full load, put and save cycle, so each update reads and rewrites the
 * whole map. getLastGoodDistance supplies the previous distance to
 * GatewayGeofence.hasCrossedOuterBoundary.
 */
package com.nordelia.viva.gateway;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.nordelia.viva.AppUtils;

import java.util.HashMap;

public class LastGoodDistances {

    @SerializedName("lastGoodDistances")
    private HashMap<String, LastGoodDistance> distances = new HashMap<>();

    /**
     * Keyed by gateway ID, so a newer entry for the same gateway replaces the old one.
     */
    public void put(LastGoodDistance lastGoodDistance) {

        distances.put(lastGoodDistance.getGatewayId(), lastGoodDistance);
    }

    public static LastGoodDistances load(Context context) {

        String json = AppUtils.getStringPreference(context, "Gateways Last Good Distances");

        if (json.isEmpty()) {
            return new LastGoodDistances();
        }
        else {

            return new Gson().fromJson(json, LastGoodDistances.class);
        }
    }

    /**
     * Saves the object to the preferences.
     */
    public void save(Context context) {

        Gson gson = new Gson();

        String json = gson.toJson(this);

        AppUtils.putStringPreference(context, "Gateways Last Good Distances", json);
    }

    /**
     * Loads fresh from preferences rather than from an in-memory copy, so entries already saved
     * for other gateways are kept.
     */
    public static void store(Context context, LastGoodDistance lastGoodDistance) {

        LastGoodDistances lastGoodDistances = LastGoodDistances.load(context);

        lastGoodDistances.put(lastGoodDistance);

        lastGoodDistances.save(context);
    }

    public float getLastGoodDistance(String gatewayId) {

        LastGoodDistance lastGoodDistance = distances.get(gatewayId);

        // A gateway with no entry reads as 0, which is never above the 1000 m outer boundary, so
        // hasCrossedOuterBoundary returns false for it. hasLastGoodDistance tells the two cases
        // apart.
        return (lastGoodDistance != null ? lastGoodDistance.getLastGoodDistance() : 0.0f);
    }

    public boolean hasLastGoodDistance(String gatewayId) {

        return distances.get(gatewayId) != null;
    }
}
