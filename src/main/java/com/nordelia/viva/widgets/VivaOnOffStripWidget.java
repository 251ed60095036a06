/*
 * Home-screen widget showing a strip of buttons, one per device or preset chosen in
 * VivaOnOffStripWidgetConfigureActivity. Drawing is left to
 * VivaOnOffStripWidgetUpdateIntentService, which this provider enqueues on update, option changes,
 * launcher resize broadcasts and unlock. A click arrives as BUTTON_ACTION: the device is looked up
 * in the DeviceCache, a toggle or preset request is sent and the device is marked in flight in the
 * saved cache; the callback then stores the result, clears that mark, requests a redraw and may
 * flash the button through the shared Handler.
 */
package com.nordelia.viva.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.nordelia.viva.REST.DeviceCommandRequest;
import com.nordelia.viva.REST.PresetRequest;
import com.nordelia.viva.REST.ResponseCallback;
import com.nordelia.viva.gateway.device.CachedDevice;
import com.nordelia.viva.gateway.device.DeviceCache;
import com.telekomaustria.smart.home.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of App Widget functionality for VivaOnOffStripWidget
 */
public class VivaOnOffStripWidget extends AppWidgetProvider {

    /**
     * Posts the delayed steps of flashStrip on the looper of the thread that created this
     * receiver.
     */
    Handler handler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() != null) {
            // A resize broadcast some launchers send with the new cell spans, which handleResize
            // turns into widget options.
            if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
                handleResize(context, intent);
            } else if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
                // After unlock every instance of this widget is redrawn.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisAppWidget = new ComponentName(context.getPackageName(), VivaOnOffStripWidget.class.getName());
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

                VivaOnOffStripWidgetUpdateIntentService.enqueueUpdate(context.getApplicationContext(), appWidgetIds, null, false);
            } else if (intent.getAction().contentEquals("com.nordelia.viva.BUTTON_ACTION")) {
                String id = intent.getStringExtra("com.nordelia.viva.DEVICE_ID");
                int appWidgetId = intent.getIntExtra("com.nordelia.viva.APP_WIDGET_ID", -1);

                // Nothing happens when no cache is saved or the clicked id is not in it.
                final DeviceCache cache = DeviceCache.load(context);
                if (cache != null) {
                    final CachedDevice device = cache.getDevice(id);
                    if (device != null) {
                        final boolean currentOn = device.isOn();
                        // The target is the opposite of the cached state; the preset request does
                        // not use it, but on success it is still stored.
                        final boolean targetOn = !currentOn;

                        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                        final ComponentName widgetName = new ComponentName(context.getPackageName(), VivaOnOffStripWidget.class.getName());

                        // Runs when the request finishes either way; a failure leaves the cached
                        // on state as it was.
                        ResponseCallback<Void> listener = new ResponseCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                applyResult(true);
                            }

                            @Override
                            public void onError(VolleyError error) {
                                applyResult(false);
                            }

                            private void applyResult(boolean success) {

                                if (success) {
                                    device.setOn(targetOn);
                                }

                                // Whatever the outcome, the in-flight mark set below is cleared
                                // and the cache is saved again.
                                device.setActiveState(CachedDevice.ActiveState.NONE);
                                cache.save(context);

                                if (device.getType() == CachedDevice.DeviceType.PRESET) {
                                    // Flash twice when preset activated
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            VivaOnOffStripWidgetUpdateIntentService.enqueueUpdate(context.getApplicationContext(), widgetManager.getAppWidgetIds(widgetName), null, false);
                                        }
                                    }, 750);

                                } else {
                                    // Non-preset devices are redrawn at once with the last
                                    // argument true; presets take the delayed path above with it
                                    // false.
                                    VivaOnOffStripWidgetUpdateIntentService.enqueueUpdate(context.getApplicationContext(), widgetManager.getAppWidgetIds(widgetName), null, true);
                                }

                                final int backgroundId;
                                // Flashing needs a real widget id, so the default -1 skips it. A
                                // failure flashes any device type, a success only presets.
                                if (!success && appWidgetId >= 0) {
                                    backgroundId = R.drawable.button_failed;
                                    flashStrip(context, widgetManager, appWidgetId, id, backgroundId);
                                } else if (success && appWidgetId >= 0 && device.getType() == CachedDevice.DeviceType.PRESET) {
                                    backgroundId = R.drawable.button_success;
                                    flashStrip(context, widgetManager, appWidgetId, id, backgroundId);
                                }
                            }
                        };

                        boolean lockRequest = false;
                        switch (device.getType()) {
                            // The lock case sets lockRequest and falls through, so locks share the
                            // DeviceCommandRequest path with switches and lights.
                            case LOCK:
                                lockRequest = true;
                                // fall through
                            case ON_OFF:
                            case ON_OFF_LIGHT:
                            case SMART_LIGHT:
                                DeviceCommandRequest request = new DeviceCommandRequest(context, lockRequest);
                                request.addListener(listener);
                                request.sendDeviceCommand(id, !currentOn);
                                break;
                            case PRESET:
                                PresetRequest presetRequest = new PresetRequest(context);
                                presetRequest.addListener(listener);
                                presetRequest.applyPreset(id);
                                break;
                        }

                        // The in-flight mark is saved after the request is issued; applyResult
                        // clears it again.
                        device.setActiveState(CachedDevice.ActiveState.IN_FLIGHT);
                        cache.save(context);
                    }
                }
            }
        }

        // The base class still receives every broadcast to dispatch onUpdate, onDeleted and option
        // changes.
        super.onReceive(context, intent);
    }

    /**
     * Finds the clicked device's position in the widget's saved comma-separated selection and
     * flashes the button at that index: selection "a,b,c" with deviceId "b" gives position 1, so
     * buttonIds[1] flashes. No saved selection or an id not in the list flashes nothing.
     */
    private void flashStrip(final Context context, final AppWidgetManager widgetManager, final int appWidgetId, final String deviceId, final int backgroundId) {

        String deviceIdCsv = VivaOnOffStripWidgetConfigureActivity.loadSelection(context, appWidgetId);
        if (deviceIdCsv != null) {

            List<String> deviceIdsArray = new ArrayList<>(Arrays.asList(deviceIdCsv.split(",")));

            int i;
            for (i = 0; i < deviceIdsArray.size(); i++) {
                if (deviceId.equals(deviceIdsArray.get(i))) {
                    break;
                }
            }

            // i equals the list size only when the loop found no match.
            if (i < deviceIdsArray.size()) {
                final int position = i;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Partial updates change only the background and keep the labels, icons and
                        // click intents that the update service set.
                        final RemoteViews views = new RemoteViews(context.getPackageName(), VivaOnOffStripWidgetUpdateIntentService.loadLayout(context, appWidgetId));
                        views.setInt(VivaOnOffStripWidgetUpdateIntentService.buttonIds[position], "setBackgroundResource", backgroundId);

                        widgetManager.partiallyUpdateAppWidget(appWidgetId, views);

                        // Reusing views means this update replays the first background change and
                        // then the reset, leaving the normal background.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                views.setInt(VivaOnOffStripWidgetUpdateIntentService.buttonIds[position], "setBackgroundResource", R.drawable.button_strip_widget);
                                widgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                            }
                        }, 500);
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        VivaOnOffStripWidgetUpdateIntentService.enqueueLiveUpdate(context.getApplicationContext(), appWidgetIds, null);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            VivaOnOffStripWidgetConfigureActivity.removeSelection(context, appWidgetId);
            // Both the saved selection and the stored layout of a removed widget are dropped, so
            // neither outlives it.
            VivaOnOffStripWidgetUpdateIntentService.clearLayout(context, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The new size options are handed on so the strip is laid out for the new size.
        VivaOnOffStripWidgetUpdateIntentService.enqueueLiveUpdate(context.getApplicationContext(), new int[] { appWidgetId }, newOptions);
    }

    private void handleResize(Context context, Intent intent) {

        // Android doesn't support width/height on phones pre 4.1 - introduced in version 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Missing extras read as 0 and are rejected by the check below.
            int appWidgetId = intent.getIntExtra("widgetId", 0);
            int spanx = intent.getIntExtra("widgetspanx", 0);
            int spany = intent.getIntExtra("widgetspany", 0);

            // ignore contradicting messaging
            if (appWidgetId > 0 && spanx > 0 && spany > 0) {

                // Each cell counts as 74 dp: spanx 3 and spany 1 give min and max width 222 and
                // min height 74; max height is not set.
                final int hImageSize = 74;
                final int vImageSize = 74;

                final Bundle bundle = new Bundle();

                bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, spany * vImageSize);
                bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, spanx * hImageSize);
                // The update service draws only when both min and max width are given.
                bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, spanx * hImageSize);

                VivaOnOffStripWidgetUpdateIntentService.enqueueLiveUpdate(context.getApplicationContext(), new int[]{appWidgetId}, bundle);
            }
        }
    }
}
