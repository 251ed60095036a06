/*
 * Periodic alarm receiver that asks every placed on/off strip widget to refresh. Each time it
 * fires, it initialises the logger, broadcasts a standard widget-update intent to
 * VivaOnOffStripWidget with all its instance ids, then lets AlarmReceiver handle the alarm itself.
 */
package com.nordelia.viva.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.nordelia.viva.AlarmReceiver;

public class VivaOnOffStripWidgetUpdateReceiver extends AlarmReceiver {

    /**
     * Callable from anywhere with a context, and sends nothing when no instance of the widget is
     * placed.
     */
    public static void sendUpdateBroadcast(Context context) {
        Intent intent = new Intent(context, VivaOnOffStripWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, VivaOnOffStripWidget.class));
        if (ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The logger is set up before the broadcast so that the update path can log.
        initLogger(context);
        sendUpdateBroadcast(context);
        super.onReceive(context, intent);
    }
}
