/*
 * Holds the command and its data string from a gateway response's action object, read through
 * GatewayResponse.hasAction and getAction.
 */
package com.nordelia.viva.gateway;

import com.google.gson.annotations.SerializedName;

public class GatewayAction {

    @SerializedName("cmd")
    private String command;

    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }

    public String getCommand() {
        return command;
    }
}
