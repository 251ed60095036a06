package com.nordelia.viva.REST;

import android.content.Context;

import com.android.volley.Request;

public abstract class LightsRequest extends BaseRestRequest {

    public LightsRequest(Context context) {
        super(context, Void.class);

        command = "actions/LIGHTS_";
        method = Request.Method.POST;
    }

    /**
     * Public entry point, because the base send() is protected.
     */
    public void execute() {
        send();
    }

}
