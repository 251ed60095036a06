/*
 * Posts a lock/unlock or on/off action for one device. The constructor fixes the 'actions/' prefix
 * and whether the device is lockable. sendDeviceCommand then appends the matching verb, adds the
 * device id and sends.
 */
package com.nordelia.viva.REST;

import android.content.Context;

import com.android.volley.Request;

public class DeviceCommandRequest extends BaseRestRequest {

    boolean lockable = false;

    public DeviceCommandRequest(Context context, boolean isLockable) {
        super(context, Void.class);

        command = "actions/";
        method = Request.Method.POST;

        lockable = isLockable;
    }

    public void sendDeviceCommand(String uid, boolean status) {
        if (lockable) {
            command += status ? "lock" : "unlock";
        } else {
            command += status ? "on" : "off";
        }

        params.put("device", uid);

        send();
    }

}
