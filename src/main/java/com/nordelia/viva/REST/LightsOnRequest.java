package com.nordelia.viva.REST;

import android.content.Context;

public class LightsOnRequest extends LightsRequest {
    public LightsOnRequest(Context context) {
        super(context);

        // Gives the command "actions/LIGHTS_ON".
        command = command + "ON";
    }
}
