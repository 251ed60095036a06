/*
 * Runs one synchronous poll for each intent it receives. IntentService calls onHandleIntent on its
 * worker thread, so the blocking send() does not hold up the main thread. onCreate attaches
 * VivaLog first.
 */
package com.nordelia.viva.REST;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.nordelia.viva.gateway.event.AlarmEvent;
import com.nordelia.viva.logging.VivaLog;

public class PollRestIntentService extends IntentService {

    public PollRestIntentService() {
        super("PollRestIntentService");

        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logAsync("Started PollRestIntentService");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate(); // if you override onCreate(), make sure to call super().

        VivaLog.getInstance().attach(this);

        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logAsync("GeofenceTransitionIntentService onCreate");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PollRequest.PollListener pollListener = new PollRequest.PollListener() {
            @Override
            public void onEvent(AlarmEvent event) {

            }
        };

        PollRequest request = new PollRequest(getApplicationContext());
        request.addListener(pollListener);
        // In this mode send() waits at most 10 s on the future, although the request's own timeout
        // is 30 s. A wait that ends first is reported as a VolleyError, which is not retried.
        request.setSynchronous(true);
        request.send();

    }
}
