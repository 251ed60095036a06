/*
 * Starts the log upload service with the default export size whenever any broadcast reaches this
 * receiver.
 */
package com.nordelia.viva.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LogUploadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        VivaLogUploadService.startUpload(context);
    }
}
