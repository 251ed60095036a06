/*
 * Shared engine for the REST requests: a subclass sets command, method and params, then calls
 * send(). send() reads the endpoint preference and joins it with command. It merges the standard
 * query map, params and session token, builds an ApiRequest and adds it to VolleyQueue; in
 * synchronous mode it then blocks for the result. Successes go to every listener. Errors first
 * pass a retry check, which re-sends through RefreshRetryPolicy until its attempts run out.
 */
package com.nordelia.viva.REST;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.logging.VivaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BaseRestRequest {

    /**
     * Seconds that a synchronous send() blocks on the future before it reports a timeout error.
     */
    private final long timeout = 10;

    private Context context;
    private Class<?> responseType;
    /**
     * Notified in the order they were added. The list is raw-typed, so each callback must accept
     * the class given as responseType.
     */
    private ArrayList<ResponseCallback> listeners = new ArrayList<>();
    /**
     * Given to every ApiRequest this object queues, so its retry count and grown timeout carry
     * over from one re-send to the next.
     */
    private RetryPolicy retryPolicy;
    private Request.Priority priority = Request.Priority.NORMAL;
    private boolean synchronous = false;

    /**
     * Path appended directly after the endpoint preference; subclasses set or extend it before
     * send().
     */
    protected String command = "";
    protected int method = Request.Method.GET;
    /**
     * Request-specific parameters; they override same-named keys from AppUtils.buildQueryMap.
     */
    protected Map<String,String> params = new HashMap<>();

    public BaseRestRequest(Context context, Class<?> responseType) {
        this.context = context;
        this.responseType = responseType;

        // Default of 5000 ms, one retry and backoff multiplier 1, so one retry raises the timeout
        // to 5000 + 5000 × 1 = 10000 ms.
        retryPolicy = new RefreshRetryPolicy(this, 5 * 1000, 1, 1f);
    }

    public void addListener(ResponseCallback callback){
        listeners.add(callback);
    }

    /**
     * Replaces the policy and so resets its count; for example, 2 lets retry() pass twice before
     * the third call throws and listeners get the error.
     */
    public void setMaxRetries(int maxRetries) {
        retryPolicy = new RefreshRetryPolicy(this, 5 * 1000, maxRetries, 1f);
    }

    /**
     * With zero retries the first retry() call throws, so any error goes straight to listeners,
     * with a 30 s timeout per attempt.
     */
    public void setLongTimeout() {
        retryPolicy = new RefreshRetryPolicy(this, 30 * 1000, 0, 1f);
    }

    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Failures found before queueing go through onError as plain VolleyErrors, which are never
     * retried.
     */
    protected void send() {
        String api = AppUtils.getStringPreference(context, "endpoint.api");
        if (api == null || api.isEmpty()) {
            onError(new VolleyError("VivaRest error: Cannot retrieve endpoint"));
            return;
        }
        // Joined with nothing between them, so an endpoint ending in '/' plus 'app/info' gives
        // '<endpoint>/app/info'.
        String url = String.format("%s%s", api, command);
        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logFormatted("VivaRest request: url: %s, synchronous: %b", url, synchronous);
        }

        Response.Listener<Object> responseListener = new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                deliverSuccess(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error);
            }
        };

        HashMap<String, String> reqParams = AppUtils.buildQueryMap(context, "background");
        reqParams.putAll(params);

        String token = AppUtils.getToken(context);
        if (token == null || token.isEmpty()) {
            onError(new VolleyError("VivaRest error: Missing token"));
            return;
        }

        // Put last, so it replaces any 'token' key that came from the query map or from params.
        reqParams.put("token", token);

        RequestFuture<Object> future = null;
        ApiRequest request = null;
        // In synchronous mode the future serves as both listener and error listener, so the result
        // is read from it below instead of through callbacks.
        if (synchronous) {
            future = RequestFuture.newFuture();
            request = new ApiRequest(method, url, responseType, reqParams, future, future);
        } else {
            request = new ApiRequest(method, url, responseType, reqParams, responseListener, errorListener);
        }

        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logAsync("VivaRest request: Request created");
        }

        request.setRetryPolicy(retryPolicy);
        request.setPriority(priority);
        // Caching is off, so each send, re-sends included, reaches the server.
        request.setShouldCache(false);

        VolleyQueue.getInstance(context).add(request);

        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logAsync("VivaRest request: Request added to queue");
        }

        if (synchronous) {
            try {
                // Blocks the calling thread for up to timeout seconds. An ExecutionException
                // carries the VolleyError that Volley handed to the future.
                Object response = future.get(timeout, TimeUnit.SECONDS);
                deliverSuccess(response);
            } catch (InterruptedException e) {
                onError(new VolleyError(e));
            } catch (ExecutionException cause) {
                onError((VolleyError) cause.getCause());
            } catch (TimeoutException e) {
                onError(new VolleyError(e));
            }
        }
    }

    private void deliverSuccess (Object response) {
        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logFormatted("VivaRest deliverSuccessResponse: command: %s", command);
        }
        // Every listener gets the same object. Because of the raw call, a listener whose T does
        // not match responseType fails here with a ClassCastException.
        for (ResponseCallback callback : listeners) {
            callback.onSuccess(response);
        }
    }

    private void onError(VolleyError error) {
        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logFormatted("VivaRest deliverFailedError: command: %s, with error: %s, message %s", command, error.toString(), error.getMessage());
        }

        // Retry only on network errors and 5xx server responses
        boolean attemptRetry = false;
        // Retry depends on the error: a 503 ServerError is retried, while a ServerError with
        // status 404, a TimeoutError or a parse error goes straight to listeners.
        if (error instanceof NetworkError || error instanceof NoConnectionError) {
            attemptRetry = true;
        } else if (error instanceof ServerError ) {
            ServerError serverErr = (ServerError) error;
            attemptRetry = isServerError(serverErr.networkResponse.statusCode);
            if (VivaLog.isEnabled(Log.INFO)) {
                VivaLog.getInstance().logFormatted("VivaRest ServerError status code: %d", serverErr.networkResponse.statusCode);
            }
        }

        if (attemptRetry) {
            try {
                if (VivaLog.isEnabled(Log.INFO)) {
                    VivaLog.getInstance().logFormatted("VivaRest deliverFailedError attempting retry number: %d", retryPolicy.getCurrentRetryCount() + 1);
                }
                // retry() re-sends through send() while attempts remain. Once they are used up it
                // throws, and listeners then receive the original error, not the thrown one.
                retryPolicy.retry(new RestError(error));
            } catch (VolleyError volleyError) {
                for (ResponseCallback callback : listeners) {
                    callback.onError(error);
                }
            }
        } else {
            for (ResponseCallback callback : listeners) {
                callback.onError(error);
            }
        }
    }

    private boolean isServerError (int statusCode) {
        return statusCode >= 500 && statusCode < 600;
    }

}
