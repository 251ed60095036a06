/*
 * Top-level result of a gateway query: a list of Gateway records plus an optional action, read by
 * index through getGatewayCount and getGateway as GatewayLocations does.
 */
package com.nordelia.viva.gateway;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GatewayResponse {

    @SerializedName("gateways")
    private ArrayList<Gateway> gateways = new ArrayList<>();

    @SerializedName("action")
    private GatewayAction action;

    public Gateway getGateway(int i) {
        return gateways.get(i);
    }

    public boolean hasAction() {
        // An action only counts when its command is non-empty.
        return action != null && !action.getCommand().isEmpty();
    }

    public GatewayAction getAction() {
        return action;
    }

    public int getGatewayCount() {
        return gateways.size();
    }

    /**
     * Returns true as soon as one gateway has both coordinates, and false for an empty list.
     */
    public boolean hasLocatedGateway() {
        for (Gateway gateway : gateways) {
            if (gateway.hasLocation()) {

                return true;
            }
        }

        return false;
    }

}
