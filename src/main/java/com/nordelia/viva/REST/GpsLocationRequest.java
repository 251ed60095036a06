/*
 * Reports the phone's position to the server and, if the report finally fails, may warn the user
 * that the alarm could not be switched automatically. sendLocation drops a reading that nearly
 * repeats the last one sent by any instance, records the reading as the new last sent, fills the
 * parameters and sends at high priority with two retries. The instance is its own listener, so
 * onError sees failures after retries and checks the stored coordinates against saved gateway
 * geofences.
 */
package com.nordelia.viva.REST;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.gateway.GatewayGeofence;
import com.nordelia.viva.gateway.GatewayLocations;
import com.nordelia.viva.logging.VivaLog;

public class GpsLocationRequest extends BaseRestRequest implements ResponseCallback<Void> {

    /**
     * Static, so the duplicate check spans every instance. It is set before the request goes out,
     * whether or not that request later succeeds.
     */
    private static SentLocation lastSent;

    /**
     * Kept so onError can test the failed position against the geofences.
     */
    Double latitude;
    Double longitude;

    public GpsLocationRequest (Context context) {
        super(context, Void.class);

        addListener(this);
        command = "app/gps/location";
        method = Request.Method.POST;

        setPriority(Request.Priority.HIGH);
        setMaxRetries(2);
    }

    public void sendLocation(Double latitude, Double longitude, int accuracy, Class<?> source) {
        boolean skip = false;
        Location current = new Location("current");
        current.setLatitude(latitude);
        current.setLongitude(longitude);
        current.setTime(System.currentTimeMillis());
        current.setAccuracy(accuracy);

        // Skip duplicate locations
        if (lastSent != null) {
            long timeDiff = System.currentTimeMillis() - lastSent.location.getTime();
            // The last accuracy is truncated to int, so the difference is in whole metres and "<
            // 1" means the two are equal.
            int accuracyDiff = Math.abs(accuracy - (int) lastSent.location.getAccuracy());
            float distance = current.distanceTo(lastSent.location);

            // All three must hold. If the last send was 1500 ms ago with accuracy 20 and the
            // current reading is 0.4 m away with accuracy 20, it is skipped; with accuracy 21,
            // accuracyDiff is 1 and it is sent.
            skip = timeDiff < 2000 && accuracyDiff < 1 && distance < 1.0f;

            if (VivaLog.isEnabled(Log.INFO)) {
                VivaLog.getInstance().logFormatted("GpsLocationRest: Last sent location - class: %s, time: %d, latitude: %f, longitude: %f accuracy: %fm",
                        lastSent.sourceClass, lastSent.location.getTime(), lastSent.location.getLatitude(), lastSent.location.getLongitude(), lastSent.location.getAccuracy());
                VivaLog.getInstance().logFormatted("GpsLocationRest: Current location - class: %s, time: %d, latitude: %f, longitude: %f accuracy: %fm",
                        source.getSimpleName(), current.getTime(), current.getLatitude(), current.getLongitude(), current.getAccuracy());
                VivaLog.getInstance().logFormatted("GpsLocationRest: Location diff - time: %dms, accuracy: %dm, distance: %fm", timeDiff, accuracyDiff, distance);
                VivaLog.getInstance().logFormatted("GpsLocationRest: Skip send current location based on last sent location? %s", skip);
            }

            if (skip) {
                return;
            }
        } else {
            VivaLog.getInstance().logAsync("GpsLocationRest: No last sent location existed, continuing");
        }

        lastSent = new SentLocation(current, source.getSimpleName());

        this.latitude = latitude;
        this.longitude = longitude;
        String uid = AppUtils.getDeviceId(getContext());

        params.put("device_uid", uid);
        params.put("lat", latitude.toString());
        params.put("lng", longitude.toString());
        params.put("horizontalAccuracy", Integer.toString(accuracy));
        // Milliseconds since the epoch at the moment the parameters were built.
        params.put("locationSendTime", Long.toString(System.currentTimeMillis()));

        send();
    }

    @Override
    public void onSuccess(Void obj) {
        // no-op
    }

    @Override
    public void onError(VolleyError error) {
        // Each key holds a gateway id once its warning has been sent, so a warning can fire only
        // while its key is absent.
        boolean isFirstDisarmWarning = !AppUtils.hasPreference(getContext(), "Alarm Enabled Warning Sent Gateway ID");
        boolean isFirstArmingWarning = !AppUtils.hasPreference(getContext(), "Alarm Disabled Warning Sent Gateway ID");

        GatewayLocations locations = null;

        // Gateways are loaded only when a warning may still be due; an empty set becomes null so
        // that both loops are skipped.
        if (isFirstDisarmWarning || isFirstArmingWarning) {
            locations = GatewayLocations.load(getContext());
            if (locations.getLocationCount() == 0) {
                VivaLog.getInstance().logAsync("GpsLocationRest::onError, no gateways found");
                locations = null;
            }
        }

        if (isFirstDisarmWarning && locations != null) {
            for (GatewayGeofence gatewayGeofence : locations.getGatewayGeofences()) {
                // Only the first gateway whose geofence contains the failed position and that
                // turns the alarm off automatically triggers the disarm warning.
                if (gatewayGeofence.isInsideRadius(latitude, longitude)) {
                    if (gatewayGeofence.isAlarmOnAutoOff()) {
                        VivaLog.getInstance().logAsync("Unable to disable the alarm automatically due to errors when trying to connect to the server");

                        NotificationHelper notificationHelper = new NotificationHelper(getContext());
                        notificationHelper.sendUnableToDisarmAlarmWarning();

                        // Storing the gateway id blocks any later disarm warning.
                        AppUtils.putStringPreference(getContext(), "Alarm Enabled Warning Sent Gateway ID", gatewayGeofence.getGatewayId());

                        break;
                    }
                }
            }
        }

        // The arming warning needs the position outside the geofence, automatic arming enabled and
        // no other user present; the first match ends the loop.
        if (isFirstArmingWarning && locations != null) {
            for (GatewayGeofence gatewayGeofence : locations.getGatewayGeofences()) {
                if (gatewayGeofence.isOutsideRadius(latitude, longitude)) {
                    if (gatewayGeofence.isAlarmOffAutoOn()) {
                        if (!gatewayGeofence.isAnyOtherUserPresence()) {
                            VivaLog.getInstance().logAsync("Unable to enable the alarm automatically due to errors when trying to connect to the server");

                            NotificationHelper notificationHelper = new NotificationHelper(getContext());
                            notificationHelper.sendUnableToArmAlarmWarning();
                            AppUtils.putStringPreference(getContext(), "Alarm Disabled Warning Sent Gateway ID", gatewayGeofence.getGatewayId());

                            break;
                        }
                    }
                }
            }
        }
    }
}
