/*
 * Posts a receipt for one user notification to app/receipt, reporting whether the app was in the
 * foreground.
 */
package com.nordelia.viva.REST;

import android.content.Context;

import com.android.volley.Request;
import com.nordelia.viva.ForegroundTracker;

public class ReceiptRequest extends BaseRestRequest {

    public ReceiptRequest(Context context) {
        super(context, Void.class);

        command = "app/receipt";
        method = Request.Method.POST;
    }

    public void sendReceipt(String receiptUid, boolean foreground) {

        boolean appInForeground = ForegroundTracker.isInForeground();

        //Set if foreground
        params.put("userNotificationId", receiptUid);
        // Sends '1' if either the caller or ForegroundTracker reports foreground; for example,
        // foreground false while the app is visible still sends '1'.
        params.put("foreground", (foreground || appInForeground) ? "1" : "0");

        send();
    }
}
