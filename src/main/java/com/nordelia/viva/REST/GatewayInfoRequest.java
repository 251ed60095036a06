/*
 * Posts to gateway/info and expects a DeviceResponse; send() is re-declared public so code outside
 * the package can start it.
 */
package com.nordelia.viva.REST;

import android.content.Context;

import com.android.volley.Request;
import com.nordelia.viva.gateway.device.DeviceResponse;

public class GatewayInfoRequest extends BaseRestRequest {

    public GatewayInfoRequest(Context context) {
        super(context, DeviceResponse.class);

        command = "gateway/info";
        method = Request.Method.POST;
    }

    @Override
    public void send() {
         super.send();
    }
}
