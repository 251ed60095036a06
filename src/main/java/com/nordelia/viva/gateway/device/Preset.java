/*
 * Preset from the device response; only presets whose type is exactly SHORTCUT become CachedDevice
 * entries, with this id and label.
 */
package com.nordelia.viva.gateway.device;

import com.google.gson.annotations.SerializedName;

public class Preset {

    @SerializedName("id")
    private String id;

    @SerializedName("label")
    private String label;

    @SerializedName("type")
    private String type;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean isShortcut() {
        return getType().equals("SHORTCUT");
    }
}
