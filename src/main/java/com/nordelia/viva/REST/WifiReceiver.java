/*
 * Tracks the connected Wi-Fi access point and, on joining the home network, requests app info so
 * that gateway locations are refreshed. onReceive stores the current BSSID on connect, or 'none'
 * on disconnect. isAtHome compares the stored current and home values, which saveCurrentBssid and
 * saveHomeBssid write through saveBssid.
 */
package com.nordelia.viva.REST;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.nordelia.viva.AppUtils;
import com.nordelia.viva.logging.VivaLog;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts without network info are ignored.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info != null) {
            if (info.isConnected()) {

                if (VivaLog.isEnabled(Log.INFO)) {
                    VivaLog.getInstance().logAsync("WifiReceiver isConnected");
                }

                // App info is requested only when a BSSID was just stored and equals the home one;
                // if nothing was stored, the older current value is not consulted.
                if (saveCurrentBssid(context)) {
                    if (isAtHome(context)) {
                        AppInfoRequest request = new AppInfoRequest(context);
                        request.send();
                    }
                }
            }
            else {
                if (VivaLog.isEnabled(Log.INFO)) {
                    VivaLog.getInstance().logAsync("WifiReceiver Disconnected");
                }
                // 'none' has 4 characters, while saveBssid stores only values longer than 5, so
                // after a disconnect the current value cannot equal a home BSSID written by
                // saveHomeBssid.
                AppUtils.putStringPreference(context, "Current Wifi Mac Address", "none");
            }
        }
    }

    public static boolean isAtHome(Context context) {
        String currentBssid = AppUtils.getStringPreference(context, "Current Wifi Mac Address");
        String preBssid = AppUtils.getStringPreference(context, "Home Wifi Mac Address");
        // Both values must be non-empty and identical: two equal stored BSSIDs give true, and a
        // current value of 'none' gives false.
        return !currentBssid.isEmpty() && !preBssid.isEmpty() && (currentBssid.compareTo(preBssid)) == 0;
    }

    public static boolean saveCurrentBssid(Context context) {
        return saveBssid(context, "Current Wifi Mac Address", "current");
    }

    public static void saveHomeBssid(Context context) {
        saveBssid(context, "Home Wifi Mac Address", "home");
    }

    private static boolean saveBssid(Context context, String keyName, String  alias) {
        boolean saved = false;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        String tempBssid = info.getBSSID();
        // Null or short values leave the stored preference unchanged, and the method returns
        // false.
        if (tempBssid != null && tempBssid.length() > 5) {
            AppUtils.putStringPreference(context, keyName, tempBssid);
            // Only the home save also records the SSID.
            if (keyName.equals("Home Wifi Mac Address")) {
                AppUtils.putStringPreference(context, "Home Wifi SSID", info.getSSID());
            }
            saved = true;
        }
        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logFormatted("Wifi " + alias + " saveBSSID: %s", info.getSSID());
        }
        return saved;
    }
}
