package com.nordelia.viva.REST;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Sends the params as the form body and reads the response as the requested type: null for Void,
 * a JSONArray for JSONArray, and Gson's reading of the body for any other class.
 */
public class ApiRequest extends Request<Object> {

    private final Class<?> responseType;
    private final Map<String, String> params;
    private final Response.Listener<Object> listener;
    private final Response.ErrorListener errorListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Priority priority = Priority.NORMAL;

    public ApiRequest(int method, String url, Class<?> responseType, Map<String, String> params,
                      Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.responseType = responseType;
        this.params = params;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Volley's Request only reads the priority, so it is kept here.
     */
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        try {
            Object result = null;
            if (responseType != Void.class) {
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                if (responseType == JSONArray.class) {
                    result = new JSONArray(body);
                } else {
                    result = new Gson().fromJson(body, responseType);
                }
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * VolleyQueue delivers on its network threads. A RequestFuture is answered there, so a waiting
     * worker thread needs no main thread; a listener pair is answered on the main thread, where its
     * callers touch views.
     */
    @Override
    protected void deliverResponse(final Object response) {
        if (listener instanceof RequestFuture) {
            listener.onResponse(response);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response);
                }
            });
        }
    }

    @Override
    public void deliverError(final VolleyError error) {
        if (errorListener instanceof RequestFuture) {
            errorListener.onErrorResponse(error);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    errorListener.onErrorResponse(error);
                }
            });
        }
    }
}
