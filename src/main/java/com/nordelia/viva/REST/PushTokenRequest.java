/*
 * Posts the given push token to app/push/update_token under the key 'pushtoken', together with the
 * standard parameters and session token that send() adds.
 */
package com.nordelia.viva.REST;

import android.content.Context;

import com.android.volley.Request;

public class PushTokenRequest extends BaseRestRequest {

    public PushTokenRequest(Context context) {
        super(context, Void.class);

        command = "app/push/update_token";
        method = Request.Method.POST;
    }

    public void sendPushToken(String pushToken) {

        params.put("pushtoken", pushToken);

        send();
    }
}
