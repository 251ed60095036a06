package com.nordelia.viva.REST;

import android.content.Context;

public class LightsOffRequest extends LightsRequest {
    public LightsOffRequest(Context context) {
        super(context);

        // Gives the command "actions/LIGHTS_OFF".
        command = command + "OFF";
    }
}
