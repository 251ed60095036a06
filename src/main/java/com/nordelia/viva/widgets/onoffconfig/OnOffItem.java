/*
 * One row of the widget configuration list: a device's label, id and type, plus a checked flag
 * that OnOffListAdapter toggles as the user picks devices.
 */
package com.nordelia.viva.widgets.onoffconfig;

import com.nordelia.viva.gateway.device.CachedDevice;

public class OnOffItem {
    private String label;
    private String deviceId;
    private CachedDevice.DeviceType type;
    private boolean checked;

    /**
     * The Boolean argument is unboxed into the primitive field, so a null value throws.
     */
    public OnOffItem(String label, String deviceId, CachedDevice.DeviceType type, Boolean checked) {
        this.label = label;
        this.deviceId = deviceId;
        this.type = type;
        this.checked = checked;
    }

    public String getLabel() {
        return label;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public CachedDevice.DeviceType getType() {
        return type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
