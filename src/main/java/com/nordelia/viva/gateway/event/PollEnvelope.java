package com.nordelia.viva.gateway.event;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * One element of the poll reply: {"type": "AlarmEvent", "payload": {...}}. The payload is kept as
 * JSON until the type says what to read it as.
 */
public class PollEnvelope {

    @SerializedName("type")
    private String type;

    @SerializedName("payload")
    private JsonElement payload;

    public String getType() {
        return type;
    }

    public JsonElement getPayload() {
        return payload;
    }
}
