/*
 * One key/value state of a device. DeviceResponse matches it on device id and key and treats the
 * value "1" as active.
 */
package com.nordelia.viva.gateway.device;

import com.google.gson.annotations.SerializedName;

public class DeviceStateEntry {

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("value")
    private String value;

    @SerializedName("key")
    private String key;

    public String getDeviceId() {
        return deviceId;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
