/*
 * Keeps cached devices in a map keyed by id. The map is built by DeviceResponse.buildDeviceCache
 * and persisted as JSON under "On Off Device Cache" in the private "VivaPreferences" file.
 * getSortedDevices orders the devices for display in three groups, each sorted by label, and
 * getDevicesByIds resolves a comma-separated id list against the map. load returns null rather
 * than an empty cache when nothing is stored or the JSON is malformed, so callers must check for
 * it.
 */
package com.nordelia.viva.gateway.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.nordelia.viva.logging.VivaLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DeviceCache {

    @SerializedName("devices")
    private HashMap<String, CachedDevice> devices = new HashMap<>();

    public DeviceCache() {
    }

    /**
     * An entry with the same id replaces the earlier one, so each id appears once.
     */
    public void addDevice(CachedDevice device) {
        devices.put(device.getId(), device);
    }

    public boolean isEmpty() {
        return devices.isEmpty();
    }

    /**
     * The result lists locks first, then presets, then all other types, each group sorted by
     * label. For example, Door (LOCK), Night (PRESET) and Lamp (ON_OFF) come out as Door, Night,
     * Lamp.
     */
    public ArrayList<CachedDevice> getSortedDevices() {

        ArrayList<CachedDevice> presets = new ArrayList<>();
        ArrayList<CachedDevice> normal = new ArrayList<>();
        ArrayList<CachedDevice> lock = new ArrayList<>();

        for (CachedDevice device : devices.values()) {
            if (device.getType() == CachedDevice.DeviceType.PRESET) {
                presets.add(device);
            } else if (device.getType() == CachedDevice.DeviceType.LOCK) {
                lock.add(device);
            } else {
                normal.add(device);
            }
        }

        sortByLabel(lock);
        sortByLabel(presets);
        sortByLabel(normal);

        // The lock list is reused as the output, so appending to it keeps the group order.
        lock.addAll(presets);
        lock.addAll(normal);

        return lock;
    }

    private void sortByLabel(ArrayList<CachedDevice> group) {
        Collections.sort(group, new Comparator<CachedDevice>() {
            @Override
            public int compare(CachedDevice o1, CachedDevice o2) {
                // String.compareTo is case-sensitive, so upper-case labels sort before lower-case
                // ones ("Zed" before "apple").
                return o1.getLabel().compareTo(o2.getLabel());
            }
        });
    }

    public CachedDevice getDevice(String id) {
        return devices.get(id);
    }

    public void save(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();

        String json = gson.toJson(this, DeviceCache.class);

        editor.putString("On Off Device Cache", json);

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    public static DeviceCache load(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);

        if (sharedPreferences.contains("On Off Device Cache")) {

            try {

                Gson gson = new Gson();

                String json = sharedPreferences.getString("On Off Device Cache", "");

                return gson.fromJson(json, DeviceCache.class);
            } catch (JsonSyntaxException e) {
                if (VivaLog.isEnabled(Log.INFO)) {
                    VivaLog.getInstance().logAsync("OnOffDevices failed to read cache due to malformed Json");
                }
            }
        }

        // Reached when the key is absent or parsing failed.
        return null;
    }

    public ArrayList<CachedDevice> getDevicesByIds(String ids) {

        ArrayList<CachedDevice> cachedDevices = new ArrayList<>();

        if (ids == null) {
            return cachedDevices;
        }

        // Ids are split on commas without trimming, so "a, b" looks up "a" and " b". Ids not in
        // the cache are skipped, and the result follows the input order.
        ArrayList<String> stringIds = new ArrayList<>(Arrays.asList(ids.split(",")));

        for (String id : stringIds) {

            CachedDevice cachedDevice = devices.get(id);

            if (cachedDevice != null) {
                cachedDevices.add(cachedDevice);
            }
        }

        return cachedDevices;
    }
}
