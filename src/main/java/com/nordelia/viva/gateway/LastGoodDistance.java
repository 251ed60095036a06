/*
 * One gateway's last recorded distance, kept in LastGoodDistances by gateway ID and compared with
 * the current distance in GatewayGeofence.hasCrossedOuterBoundary.
 */
package com.nordelia.viva.gateway;

import com.google.gson.annotations.SerializedName;

public class LastGoodDistance {

    @SerializedName("id")
    private String gatewayId;

    @SerializedName("lastGoodDistance")
    private float lastGoodDistance;

    public LastGoodDistance(String gatewayId, float lastGoodDistance) {

        this.gatewayId = gatewayId;
        this.lastGoodDistance = lastGoodDistance;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public float getLastGoodDistance() {
        return lastGoodDistance;
    }
}
