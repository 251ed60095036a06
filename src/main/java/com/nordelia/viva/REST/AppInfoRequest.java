/*
 * Posts to app/info and, when a GatewayResponse comes back, turns it into GatewayLocations and
 * saves them. The request registers itself as its own listener, so success handling runs inside
 * this same object. Errors are ignored once BaseRestRequest's retry handling has given up.
 */
package com.nordelia.viva.REST;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.nordelia.viva.gateway.GatewayLocations;
import com.nordelia.viva.gateway.GatewayResponse;

public class AppInfoRequest extends BaseRestRequest implements ResponseCallback<GatewayResponse> {

    public AppInfoRequest(Context context) {
        super(context, GatewayResponse.class);

        addListener(this);
        command = "app/info";
        method = Request.Method.POST;
    }

    @Override
    public void send() {
        super.send();
    }

    @Override
    public void onSuccess(GatewayResponse response) {
        if (response != null) {
            GatewayLocations locations = new GatewayLocations(getContext(), response);
            locations.save();
        }
    }

    @Override
    public void onError(VolleyError error) {
        // no-op
    }
}
