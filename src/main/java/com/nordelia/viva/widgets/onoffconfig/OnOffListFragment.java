/*
 * Fills the device picker for the on/off strip widget. When the activity is created, a gateway
 * request is sent. Its success callback turns each device, in the cache's sorted order, into an
 * unchecked OnOffItem and installs an OnOffListAdapter over them. Until then the list has no
 * adapter. Both callbacks do nothing once the fragment is detached.
 */
package com.nordelia.viva.widgets.onoffconfig;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.nordelia.viva.REST.GatewayInfoRequest;
import com.nordelia.viva.REST.ResponseCallback;
import com.nordelia.viva.gateway.device.CachedDevice;
import com.nordelia.viva.gateway.device.DeviceCache;
import com.nordelia.viva.gateway.device.DeviceResponse;
import com.telekomaustria.smart.home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all gateway devices for picking widget items. The adapter is set only once the gateway
 * request succeeds; a failed request shows a toast.
 */
public class OnOffListFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ResponseCallback<DeviceResponse> loaderCallbacks = new ResponseCallback<DeviceResponse>() {
            @Override
            public void onError(VolleyError error) {
                // A screen left before the answer has no context to show anything in.
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), R.string.viva_on_off_strip_widget_load_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(DeviceResponse response) {
                if (!isAdded()) {
                    return;
                }
                DeviceCache cache = response.buildDeviceCache(getContext());
                List<OnOffItem> items = new ArrayList<>();
                // Every item starts unchecked, whatever the widget had selected before.
                for (CachedDevice device : cache.getSortedDevices()) {
                    items.add(createItem(
                            device.getLabel(),
                            device.getId(),
                            device.getType(),
                            false));
                }

                OnOffListAdapter adapter = new OnOffListAdapter(getContext(), items);
                setListAdapter(adapter);
            }
        };

        GatewayInfoRequest request = new GatewayInfoRequest(getContext());
        request.addListener(loaderCallbacks);
        request.send();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's own root is returned as the fragment view.
        return inflater.inflate(R.layout.viva_on_off_list_fragment_view, null);
    }

    private OnOffItem createItem(String name, String id, CachedDevice.DeviceType type, Boolean checked) {
        return new OnOffItem(name, id, type, checked);
    }
}
