package com.nordelia.viva.REST;

import android.content.Context;

import com.android.volley.Request;

public class LogRequest extends BaseRestRequest {

    public LogRequest(Context context) {
        super(context, Void.class);

        command = "app/log";
        method = Request.Method.POST;

        // Always synchronous: sendLog blocks its caller for up to 10 seconds.
        setSynchronous(true);
    }

    public void sendLog(String message) {

        params.put("log", message);

        send();
    }
}
