/*
 * Derives a per-app device identifier. It takes the hardware address of the first network
 * interface that is up and not virtual, appends the package name and hashes the result with MD5.
 * When no address can be read, the id is the hash of the package name alone.
 */
package com.nordelia.viva;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceInfo {

    public static String getMacAddress() {
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                if (networkInterface.isUp() && !networkInterface.isVirtual()) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes != null) {
                        StringBuilder macSb = new StringBuilder();
                        for (byte b : macBytes) {
                            // Each byte becomes two uppercase hex digits and a colon, e.g.
                            // "0A:1B:". The trailing colon is removed below.
                            macSb.append(String.format("%02X:", b));
                        }
                        if (macSb.length() > 0) {
                            macSb.deleteCharAt(macSb.length() - 1);
                        }
                        return macSb.toString();
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.log("Error while obtaining MAC address: " + e.getMessage());
        }
        return "";
    }

    public static String getDeviceId(Context ctx) {
        String deviceId = getMacAddress();
        // Adding the package name gives different apps on the same device different ids.
        deviceId = HashUtil.md5(String.format("%s%s", deviceId, ctx.getPackageName()));

        return deviceId;
    }
}
