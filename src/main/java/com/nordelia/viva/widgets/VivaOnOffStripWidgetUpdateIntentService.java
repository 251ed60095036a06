/*
 * Redraws the on/off strip home-screen widgets in the background. The static enqueue methods pack
 * widget ids, size options and a cache flag into one intent under job id 1000. onHandleWork
 * unpacks the intent and runs updateWidget per id. updateWidget picks a strip layout from the
 * number of selected devices and the widget's minimum width, then calls drawWidget. drawWidget
 * binds either cached device state or the result of a gateway request through bindItems, which
 * sets icons, labels and per-slot click broadcasts to VivaOnOffStripWidget. The chosen layout is
 * stored per widget in the "VivaPreferences" shared preferences.
 */
package com.nordelia.viva.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.REST.GatewayInfoRequest;
import com.nordelia.viva.REST.ResponseCallback;
import com.nordelia.viva.gateway.device.CachedDevice;
import com.nordelia.viva.gateway.device.DeviceCache;
import com.nordelia.viva.gateway.device.DeviceResponse;
import com.nordelia.viva.logging.VivaLog;
import com.telekomaustria.smart.home.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class VivaOnOffStripWidgetUpdateIntentService extends JobIntentService {

    /**
     * Button view ids in slot order; their count of five also caps how many devices bindItems
     * shows.
     */
    public static final int[] buttonIds = {R.id.imageButton01, R.id.imageButton02, R.id.imageButton03, R.id.imageButton04, R.id.imageButton05};

    /// send an update which will hit the server
    public static void enqueueLiveUpdate(Context context, int[] appWidgetIds, Bundle options) {
        // Passing false makes drawWidget ask the gateway instead of reading DeviceCache.
        enqueueUpdate(context, appWidgetIds, options, false);
    }

    /// send an update, optionally using the cached state
    public static void enqueueUpdate(Context context, int[] appWidgetIds, Bundle options, boolean cache) {
        // Every enqueue uses job id 1000 for this class, and onHandleWork only acts on the action
        // string set here.
        final Intent updateIntent = new Intent(context, VivaOnOffStripWidgetUpdateIntentService.class);
        updateIntent.setAction("com.nordelia.viva.ACTION_UPDATE");
        updateIntent.putExtra("appWidgetIds", appWidgetIds);
        updateIntent.putExtra("com.nordelia.viva.WIDGET_OPTIONS", options);
        updateIntent.putExtra("com.nordelia.viva.FROM_CACHE", cache);
        enqueueWork(context, VivaOnOffStripWidgetUpdateIntentService.class, 1000, updateIntent);
    }

    /**
     * Stores the layout under a key built from the widget id, so each widget instance has its own
     * entry; apply() writes asynchronously.
     */
    public static void saveLayout(Context context, int updateWidgetId, int layout) {
        SharedPreferences preferences = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putInt("widget_layout_" + String.valueOf(updateWidgetId), layout);
        prefsEditor.apply();
    }

    /**
     * Returns 0 for a widget whose layout was never saved or has been cleared.
     */
    public static int loadLayout(Context context, int updateWidgetId) {
        SharedPreferences preferences = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        int layout = preferences.getInt("widget_layout_" + String.valueOf(updateWidgetId), 0);
        return layout;
    }

    public static void clearLayout(Context context, int updateWidgetId) {
        SharedPreferences preferences = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.remove("widget_layout_" + String.valueOf(updateWidgetId));
        prefsEditor.apply();
    }

    /**
     * Only logs; setup that needs a context happens in onCreate.
     */
    public VivaOnOffStripWidgetUpdateIntentService() {
        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logAsync("Started VivaOnOffStripWidgetUpdateIntentService");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The logger is attached before the first log call of this instance.
        VivaLog.getInstance().attach(this);
        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logAsync("VivaOnOffStripWidgetUpdateIntentService onCreate");
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        final String action = intent.getAction();
        if (action == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logFormatted("VivaOnOffStripWidgetUpdateIntentService onStartCommand: %s", action);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Intents without an action, or with an action other than the update action, are dropped
        // without any work.
        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals("com.nordelia.viva.ACTION_UPDATE")) {
            final int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
            final Bundle options = intent.getBundleExtra("com.nordelia.viva.WIDGET_OPTIONS");
            final boolean cache = intent.getBooleanExtra("com.nordelia.viva.FROM_CACHE", false);
            for (int appWidgetId : appWidgetIds) {
                updateWidget(appWidgetId, options, cache);
            }
        }
    }

    /**
     * With a token but no saved selection, the widget is left untouched; without a token it is
     * still laid out and ends as the bare layout.
     */
    private void updateWidget(int appWidgetId, Bundle options, boolean cache) {
        String accessToken = AppUtils.getToken(this);
        String sel = VivaOnOffStripWidgetConfigureActivity.loadSelection(getApplicationContext(), appWidgetId);
        if ((sel == null || sel.equals("")) && accessToken != null && accessToken.length() > 0) {
            return;
        }
        // A null selection counts as five devices; otherwise the count is the number of
        // comma-separated ids, e.g. "a,b,c" gives 3 and the 3-slot layout below.
        int itemCount = 5;
        if (sel != null) {
            List<String> items = new ArrayList<>(Arrays.asList(sel.split(",")));
            itemCount = items.size();
        }
        if (itemCount > 5) {
            itemCount = 5;
        }

        int layout = 0;
        int[] widgetLayouts = {R.layout.viva_on_off_strip_1_widget, R.layout.viva_on_off_strip_2_widget, R.layout.viva_on_off_strip_3_widget, R.layout.viva_on_off_strip_4_widget, R.layout.viva_on_off_strip_5_widget};
        // This count-based layout is kept only when no width options are used, or when the width
        // check below is skipped.
        layout = widgetLayouts[itemCount - 1];

        int minWidth, maxWidth;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        int layoutId = layout;
        // From API 16 the layout is the widest strip that fits both the minimum width (65 dp per
        // slot) and the item count. For example, minWidth 200 with five items gives the 3-slot
        // strip, and minWidth 400 with two items gives the 2-slot strip.
        if (sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (options == null) {
                // Options missing from the intent are read from the manager for this widget.
                options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            }
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

            // sanity check
            if (minWidth > 0 && maxWidth > 0) {
                layoutId = 0;
                if (minWidth >= 325 && itemCount >= 5) {
                    layoutId = R.layout.viva_on_off_strip_5_widget;
                } else
                    if (minWidth >= 260 && itemCount >= 4) {
                        layoutId = R.layout.viva_on_off_strip_4_widget;
                    } else
                        if (minWidth >= 195 && itemCount >= 3) {
                            layoutId = R.layout.viva_on_off_strip_3_widget;
                        } else
                            if (minWidth >= 130 && itemCount >= 2) {
                                layoutId = R.layout.viva_on_off_strip_2_widget;
                            } else
                                if (minWidth >= 65 && itemCount >= 1) {
                                    layoutId = R.layout.viva_on_off_strip_1_widget;
                                }

                if (layoutId != 0) {
                    drawWidget(getApplicationContext(), appWidgetManager, appWidgetId, cache, layoutId);
                }
            }
        } else {
            // Before API 16 no size options are available, so the five-slot strip is always used.
            layoutId = R.layout.viva_on_off_strip_5_widget;
            drawWidget(getApplicationContext(), appWidgetManager, appWidgetId, cache, layoutId);
        }
        // Without a token this replaces whatever drawWidget has pushed with the unbound layout,
        // and the layout is not saved.
        if (accessToken == null || accessToken.equals("")) {
            RemoteViews disconnectedView = new RemoteViews(getApplicationContext().getPackageName(), layoutId);
            appWidgetManager.updateAppWidget(appWidgetId, disconnectedView);
            return;
        }
        saveLayout(getApplicationContext(), appWidgetId, layoutId);
    }

    /**
     * The RemoteViews and selection are captured by the request callback, so the network path
     * binds and pushes later, on the response.
     */
    private void drawWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, boolean cache, int layout) {

        final RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        final String selection = VivaOnOffStripWidgetConfigureActivity.loadSelection(context, appWidgetId);
        if (cache) {
            // If no cache can be loaded, nothing is pushed and the widget keeps its previous look.
            DeviceCache deviceCache = DeviceCache.load(context);
            if (deviceCache != null) {
                Collection<CachedDevice> devices = deviceCache.getDevicesByIds(selection);
                bindItems(devices, views, context, appWidgetManager, appWidgetId);
            }
        } else {
            ResponseCallback<DeviceResponse> listener = new ResponseCallback<DeviceResponse>() {
                @Override
                public void onError(VolleyError error) {

                }

                @Override
                public void onSuccess(DeviceResponse response) {
                    // A fresh cache is built from the response, and the widget is bound from it
                    // just as in the cached path.
                    DeviceCache deviceCache = response.buildDeviceCache(context);
                    Collection<CachedDevice> devices = deviceCache.getDevicesByIds(selection);
                    bindItems(devices, views, context, appWidgetManager, appWidgetId);
                }
            };
            GatewayInfoRequest request = new GatewayInfoRequest(context);
            request.addListener(listener);
            request.send();
        }
    }

    /**
     * Devices fill slots in iteration order, five at most. The views are pushed once, after all
     * slots are bound.
     */
    private void bindItems(
            Collection<CachedDevice> devices,
            RemoteViews views,
            Context appContext,
            AppWidgetManager appWidgetManager,
            int appWidgetId) {

        int index = 0;
        // Label view ids parallel to buttonIds; the same index addresses both.
        int[] textIds = {R.id.textView01, R.id.textView02, R.id.textView03, R.id.textView04, R.id.textView05};
        for (CachedDevice device : devices) {
            if (index == buttonIds.length) {
                break;
            }
            // Types not listed here get no image call and keep the layout's default icon, but
            // still get a label and click action.
            switch (device.getType()) {
                case PRESET:
                    views.setImageViewResource(buttonIds[index], R.drawable.preset);
                    break;
                case ON_OFF:
                case ON_OFF_LIGHT:
                case SMART_LIGHT:
                case LOCK:
                    Drawable drawable = null;
                    switch (device.getType()) {
                        case ON_OFF:
                            drawable = loadDrawable(appContext, R.drawable.onoff);
                            break;
                        case ON_OFF_LIGHT:
                        case SMART_LIGHT:
                            drawable = loadDrawable(appContext, R.drawable.light_on);
                            break;
                        case LOCK:
                            drawable = loadDrawable(appContext, R.drawable.lock);
                            break;
                    }
                    if (drawable != null) {
                        // Switched-off devices show the same icon at alpha 255/3 = 85, about one
                        // third opacity; applyAlpha works on a copy when the bitmap is immutable.
                        Bitmap bitmapNormal = ((BitmapDrawable) drawable).getBitmap();
                        Bitmap bitmapOff = applyAlpha(((BitmapDrawable) drawable).getBitmap(), (255 / 3));
                        views.setImageViewBitmap(buttonIds[index], device.isOn() ? bitmapNormal : bitmapOff);
                    }
                    break;
            }
            views.setTextViewText(textIds[index], device.getLabel());

            // No click action while a state change of the device is in flight
            if (device.getActiveState() != CachedDevice.ActiveState.IN_FLIGHT) {
                // The slot index is the request code, so each slot of a widget gets its own
                // pending intent.
                views.setOnClickPendingIntent(
                        buttonIds[index],
                        buildButtonIntent(
                                appContext,
                                device.getId(),
                                index,
                                appWidgetId
                        )
                );
            }
            index++;
        }

        // Pushed even when no device matched, which shows the layout with no bound slots.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private Drawable loadDrawable(Context appContext, int resID) {
        // From Lollipop the overload that takes a theme is used, with no theme; older versions
        // only have the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return appContext.getResources().getDrawable(resID, null);
        } else {
            return appContext.getResources().getDrawable(resID);
        }
    }


    /**
     * DST_IN keeps each destination pixel scaled by the source alpha, so a colour of 0x55000000
     * (alpha 85) multiplies every pixel by 85/255. Canvas needs a mutable bitmap, hence the
     * ARGB_8888 copy.
     */
    private Bitmap applyAlpha(Bitmap bitmap, int alpha) {
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas c = new Canvas(bitmap);
        c.drawColor((alpha & 0xFF) << 24, PorterDuff.Mode.DST_IN);
        return bitmap;
    }

    private static PendingIntent buildButtonIntent(Context context, String deviceId, int requestCode, int
            appWidgetId) {
        // The broadcast goes explicitly to the widget provider, carrying the device id and the
        // widget id.
        Intent intentClick = new Intent(context, VivaOnOffStripWidget.class);
        intentClick.setAction("com.nordelia.viva.BUTTON_ACTION");
        intentClick.putExtra("com.nordelia.viva.DEVICE_ID", deviceId);
        intentClick.putExtra("com.nordelia.viva.APP_WIDGET_ID", appWidgetId);
        // Intents that differ only in extras count as equal to PendingIntent. The widget id as
        // data keeps one widget's slots apart from another's, e.g. widget 42, slot 2 gives data
        // "42" and request code 2. FLAG_UPDATE_CURRENT refreshes the extras.
        intentClick.setData(Uri.parse(String.format("%d", appWidgetId)));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intentClick,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }
}
