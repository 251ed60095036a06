/*
 * Polls the server and passes each alarm event to the registered PollListeners. The response is
 * read as a JSON array: onSuccess decodes each element as a PollEnvelope and, when its type names
 * AlarmEvent, decodes the payload into an AlarmEvent. setLongTimeout gives a single 30 s attempt,
 * and errors are otherwise ignored.
 */
package com.nordelia.viva.REST;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nordelia.viva.gateway.event.AlarmEvent;
import com.nordelia.viva.gateway.event.PollEnvelope;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PollRequest extends BaseRestRequest implements ResponseCallback<JSONArray> {

    private ArrayList<PollListener> pollListeners = new ArrayList<>();

    public PollRequest(Context context) {
        super(context, JSONArray.class);

        // Resolves to the base addListener, because this object is a ResponseCallback but not a
        // PollListener.
        addListener(this);
        command = "poll";
        method = Request.Method.POST;

        setLongTimeout();
    }

    public void addListener(PollListener listener) {
        pollListeners.add(listener);
    }

    @Override
    public void send() {
        super.send();
    }

    @Override
    public void onSuccess(JSONArray response) {
        for (int i = 0; i < response.length(); i++) {

            try {
                GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                Gson gson = builder.create();
                PollEnvelope envelope = gson.fromJson(response.getJSONObject(i).toString(), PollEnvelope.class);
                // The type is compared with the simple class name without regard to case, so
                // 'alarmevent' matches; elements of any other type are skipped.
                if (envelope.getType().compareToIgnoreCase(AlarmEvent.class.getSimpleName()) == 0) {

                    AlarmEvent event = gson.fromJson(envelope.getPayload(), AlarmEvent.class);

                    for (PollListener listener : pollListeners) {
                        listener.onEvent(event);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(VolleyError error) {
        // no-op
    }

    public interface PollListener {
        void onEvent(AlarmEvent event);
    }
}
