/*
 * Parsed result of a device query: devices, presets and key/value state entries. buildDeviceCache
 * turns on/off devices, smart lights and locks into CachedDevice entries whose on flag comes from
 * the matching state entry, and adds shortcut presets. It saves the cache when a context is given
 * and the cache is non-empty.
 */
package com.nordelia.viva.gateway.device;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DeviceResponse {

    @SerializedName("users")
    private ArrayList<Object> users = new ArrayList<>();

    @SerializedName("presets")
    private ArrayList<Preset> presets = new ArrayList<>();

    @SerializedName("devices")
    private ArrayList<Device> devices = new ArrayList<>();

    @SerializedName("states")
    private ArrayList<DeviceStateEntry> states = new ArrayList<>();

    public boolean isOnOffActive(Device device) {
        return hasActiveState(device, "ON_OFF");
    }

    public boolean isLocked(Device device) {
        return hasActiveState(device, "LOCKED");
    }

    /**
     * Only the first entry that matches both device id and key is used. The state counts as active
     * only when its value is exactly "1", and a device with no entry is treated as inactive.
     */
    private boolean hasActiveState(Device device, String key) {

        for (DeviceStateEntry stateEntry : states) {

            if (stateEntry.getDeviceId().equals(device.getDeviceId()) && stateEntry.getKey().equals(key)) {
                return stateEntry.getValue().equals("1");
            }
        }

        return false;
    }

    public DeviceCache buildDeviceCache(Context context) {

        DeviceCache deviceCache = new DeviceCache();

        for (Device device : devices) {

            // On/off devices and smart lights take their flag from the ON_OFF state, and locks
            // take theirs from the LOCKED state. Devices of any other kind are left out.
            if (device.isOnOff() || device.isSmartLight()) {

                CachedDevice cd = new CachedDevice(device);
                cd.setOn(isOnOffActive(device));

                deviceCache.addDevice(cd);

            } else if (device.isLockDevice()) {
                CachedDevice cd = new CachedDevice(device);
                cd.setOn(isLocked(device));

                deviceCache.addDevice(cd);
            }
        }

        // Only presets of type SHORTCUT are cached, and they carry no state.
        for (Preset preset : presets) {

            if (preset.isShortcut()) {
                CachedDevice cachedDevice = new CachedDevice(preset);

                deviceCache.addDevice(cachedDevice);
            }
        }

        // With a null context the cache is built but not saved, and an empty cache never
        // overwrites the stored one.
        if (context != null && !deviceCache.isEmpty()) {
            deviceCache.save(context);
        }

        return deviceCache;
    }
}
