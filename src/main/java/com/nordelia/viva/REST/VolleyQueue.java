package com.nordelia.viva.REST;

import android.content.Context;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.util.concurrent.Executor;

/**
 * The one request queue of the process. Responses are delivered on the network thread, never
 * through the main looper, so synchronous sends can wait on worker threads; ApiRequest hands
 * listener-pair results on to the main thread itself.
 */
public class VolleyQueue {

    private static VolleyQueue instance;

    private final RequestQueue queue;

    private VolleyQueue() {
        Executor direct = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };

        // Requests are sent with caching off, so no cache is kept.
        queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 4, new ExecutorDelivery(direct));
        queue.start();
    }

    public static synchronized VolleyQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueue();
        }
        return instance;
    }

    public <T> Request<T> add(Request<T> request) {
        return queue.add(request);
    }
}
