/*
 * Applies a preset by posting to 'presets/<uid>?do=apply'. The query string is part of command, so
 * it lands in the URL, while the other values travel in the request parameters.
 */
package com.nordelia.viva.REST;

import android.content.Context;

import com.android.volley.Request;

public class PresetRequest extends BaseRestRequest {

    public PresetRequest(Context context) {
        super(context, Void.class);

        command = "";
        method = Request.Method.POST;
    }

    public void applyPreset(String uid) {

        command = String.format("presets/%s?do=apply", uid);

        send();
    }
}
