/*
 * Device record from the device response. Its function type string and optional Product decide how
 * CachedDevice classifies it and whether DeviceResponse caches it at all.
 */
package com.nordelia.viva.gateway.device;

import com.google.gson.annotations.SerializedName;

public class Device {

    @SerializedName("id")
    private String deviceId;

    @SerializedName("functionType")
    private String functionType;

    @SerializedName("label")
    private String label;

    @SerializedName("product")
    private Product product;

    @SerializedName("disconnected")
    private boolean disconnected;

    public String getDeviceId() {
        return deviceId;
    }

    public String getFunctionType() {
        return functionType;
    }

    public String getLabel() {
        return label;
    }

    /**
     * A device without a product is neither a lock nor a light.
     */
    public boolean isLockDevice() {
        return product != null && product.isLock();
    }

    public boolean isOnOff() {

        // Exact, case-sensitive match on the function type string, as in isSmartLight.
        return getFunctionType().equals("ON_OFF");
    }

    public boolean isSmartLight() {

        return getFunctionType().equals("SMART_LIGHT");
    }

    public boolean hasLightType() {
        return product != null && product.hasLight();
    }

    public boolean isDisconnected() {
        return disconnected;
    }
}
