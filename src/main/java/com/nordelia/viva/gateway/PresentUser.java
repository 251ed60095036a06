/*
 * One user's presence flag from a gateway's presentUsers list; Gateway.isUserPresent checks these
 * flags and skips the caller's own ID.
 */
package com.nordelia.viva.gateway;

import com.google.gson.annotations.SerializedName;

public class PresentUser {

    @SerializedName("id")
    private String userId;

    @SerializedName("present")
    private boolean present;

    public boolean isPresent() {
        return present;
    }

    public String getUserId() {
        return userId;
    }
}
