/*
 * Compact snapshot of a device or a shortcut preset for display. Its DeviceType is chosen from the
 * source when it is built, and its on flag is set afterwards through setOn. DeviceCache stores
 * these by id and serialises them with Gson.
 */
package com.nordelia.viva.gateway.device;

import com.google.gson.annotations.SerializedName;

public class CachedDevice {

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private DeviceType type;

    @SerializedName("on")
    private boolean on;

    @SerializedName("label")
    private String label;

    @SerializedName("disconnected")
    private boolean disconnected;

    @SerializedName("activeState")
    private ActiveState activeState = ActiveState.NONE;

    /**
     * The checks run in order, so a smart-light function type wins over a light product and a
     * light product wins over a lock. Anything else becomes ON_OFF.
     */
    public CachedDevice(Device device) {

        if (device.isSmartLight()) {
            type = DeviceType.SMART_LIGHT;
        } else if (device.hasLightType()) {
            type = DeviceType.ON_OFF_LIGHT;
        } else if (device.isLockDevice()) {
            type = DeviceType.LOCK;
        } else {
            type = DeviceType.ON_OFF;
        }

        id = device.getDeviceId();
        label = device.getLabel();
        disconnected = device.isDisconnected();
    }

    /**
     * Presets carry no on or disconnected state, so both stay false.
     */
    public CachedDevice(Preset preset) {
        type = DeviceType.PRESET;

        id = preset.getId();
        label = preset.getLabel();
    }

    public DeviceType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * A disconnected device always reports off, whatever setOn stored.
     */
    public boolean isOn() {

        if (disconnected) {
            return false;
        }

        return on;
    }

    public void setOn(boolean on) {

        this.on = on;
    }

    public ActiveState getActiveState() {
        return activeState;
    }

    public void setActiveState(ActiveState activeState) {
        this.activeState = activeState;
    }

    public enum DeviceType {
        ON_OFF,
        ON_OFF_LIGHT,
        SMART_LIGHT,
        PRESET,
        LOCK
    }

    public enum ActiveState {
        NONE,
        IN_FLIGHT
    }
}
