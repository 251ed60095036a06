/*
 * Home-screen widget with an on and an off button for the lights. updateWidget attaches a
 * broadcast PendingIntent to each button; a click comes back to onReceive, which sends
 * LightsOnRequest or LightsOffRequest and, from the callback, flashes the pressed button with a
 * success or failure background through the shared Handler. On success it also schedules a
 * one-shot alarm for the strip widget's update receiver.
 */
package com.nordelia.viva.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.nordelia.viva.AlarmReceiver;
import com.nordelia.viva.REST.LightsOffRequest;
import com.nordelia.viva.REST.LightsOnRequest;
import com.nordelia.viva.REST.ResponseCallback;
import com.telekomaustria.smart.home.R;

/**
 * Implementation of App Widget functionality for VivaLightsWidget
 */
public class VivaLightsWidget extends AppWidgetProvider {

    /**
     * Created with the receiver, so it posts to the looper of the thread that constructs it; both
     * flash steps run through it.
     */
    Handler handler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() != null) {

            if (intent.getAction().equals("com.nordelia.viva.LIGHTS_ON_ACTION") ||
                    intent.getAction().equals("com.nordelia.viva.LIGHTS_OFF_ACTION")) {

                final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                // Reads -1 when the extra is absent; the id is only passed on to the partial
                // updates.
                final int appWidgetId = intent.getIntExtra("com.nordelia.viva.APP_WIDGET_ID", -1);

                if (intent.getAction().equals("com.nordelia.viva.LIGHTS_ON_ACTION")) {

                    ResponseCallback<Void> listener = new ResponseCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            flashButton(context, widgetManager, appWidgetId, R.id.on, R.drawable.button_success_left);

                            // A successful command also schedules a single run of the strip
                            // widget's update receiver through AlarmReceiver.
                            AlarmReceiver.scheduleAlarm(context, VivaOnOffStripWidgetUpdateReceiver.class, AlarmReceiver.AlarmType.SINGLE, 2000L);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            flashButton(context, widgetManager, appWidgetId, R.id.on, R.drawable.button_failed_left);
                        }
                    };

                    LightsOnRequest lightsOnRequest = new LightsOnRequest(context);
                    lightsOnRequest.addListener(listener);
                    lightsOnRequest.execute();

                } else if (intent.getAction().equals("com.nordelia.viva.LIGHTS_OFF_ACTION")) {

                    ResponseCallback<Void> listener = new ResponseCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            flashButton(context, widgetManager, appWidgetId, R.id.off, R.drawable.button_success_right);

                            AlarmReceiver.scheduleAlarm(context, VivaOnOffStripWidgetUpdateReceiver.class, AlarmReceiver.AlarmType.SINGLE,  2000L);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            flashButton(context, widgetManager, appWidgetId, R.id.off, R.drawable.button_failed_right);
                        }
                    };

                    LightsOffRequest lightsOffRequest = new LightsOffRequest(context);
                    lightsOffRequest.addListener(listener);
                    lightsOffRequest.execute();
                }
            }
        }

        // The base class still gets every broadcast, so standard widget callbacks such as onUpdate
        // are dispatched.
        super.onReceive(context, intent);
    }

    /**
     * Two-step flash: 500 ms after the call the button gets backgroundId, and 500 ms after that it
     * returns to button_strip_widget.
     */
    private void flashButton(final Context context, final AppWidgetManager widgetManager, final int appWidgetId, final int what, final int backgroundId) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Partial updates change only the background and keep the buttons' click intents.
                final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.viva_lights_widget);
                views.setInt(what, "setBackgroundResource", backgroundId);

                widgetManager.partiallyUpdateAppWidget(appWidgetId, views);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The same RemoteViews is reused, so this update replays the earlier
                        // background action and then this one; the later action wins and the
                        // button ends on the normal background.
                        views.setInt(what, "setBackgroundResource", R.drawable.button_strip_widget);
                        widgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                    }
                }, 500);
            }
        }, 500);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each widget id gets its own full update.
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.viva_lights_widget);

        views.setOnClickPendingIntent(R.id.on, makeActionIntent(context, appWidgetId, "com.nordelia.viva.LIGHTS_ON_ACTION"));
        views.setOnClickPendingIntent(R.id.off, makeActionIntent(context, appWidgetId, "com.nordelia.viva.LIGHTS_OFF_ACTION"));

        // A full update replaces all views and is where the click intents are set; the flashes
        // afterwards use partial updates so these intents stay.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static PendingIntent makeActionIntent(Context context, int widgetId, String action) {
        Intent actionIntent = new Intent(context, VivaLightsWidget.class);
        actionIntent.setAction(action);
        actionIntent.putExtra("com.nordelia.viva.APP_WIDGET_ID", widgetId);

        // Using the widget id as request code keeps each widget's PendingIntents apart; the on and
        // off intents of one widget differ by action, so they stay separate too, and
        // FLAG_UPDATE_CURRENT refreshes the widget id extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
