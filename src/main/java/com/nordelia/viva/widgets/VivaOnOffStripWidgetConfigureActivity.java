/*
 * Configuration screen for a new strip widget, plus static helpers that store each widget's
 * selection as a comma-separated id string in the "VivaPreferences" shared preferences under
 * "appwidget_" plus the widget id. onCreate starts with a cancelled result; the floating button
 * collects the checked items of the list fragment, saves them, enqueues a live update and returns
 * RESULT_OK with the widget id. The order of the saved ids is the order
 * VivaOnOffStripWidget.flashStrip uses to find a button.
 */
package com.nordelia.viva.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.nordelia.viva.widgets.onoffconfig.OnOffItem;
import com.telekomaustria.smart.home.R;

/**
 * The configuration screen for the {@link VivaOnOffStripWidget VivaOnOffStripWidget} AppWidget.
 */
public class VivaOnOffStripWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Stays INVALID_APPWIDGET_ID until read from the launching intent; the activity finishes at
     * once if it never changes.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public static void saveSelection(Context context, int appWidgetId, String deviceIdCsv) {
        SharedPreferences prefs = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString("appwidget_" + appWidgetId, deviceIdCsv);
        // apply() writes to disk in the background, but reads through the same preferences see the
        // new value at once.
        prefsEditor.apply();
    }

    public static String loadSelection(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        // Null when no selection was saved for this widget.
        return prefs.getString("appwidget_" + appWidgetId, null);
    }

    public static void removeSelection(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.remove("appwidget_" + appWidgetId);
        prefsEditor.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.viva_on_off_strip_widget_configure);

        // Search for the AppWidgetId from the intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // With the cancelled result already set, finishing here makes the host drop the widget
            // it was placing.
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.viva_on_off_strip_widget_title);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ListFragment onOffList = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.onOffFragment);
                if (onOffList != null) {
                    ListAdapter adapter = onOffList.getListAdapter();

                    if (adapter == null) {
                        // No adapter means nothing to choose from, so the placement is cancelled.
                        setResult(RESULT_CANCELED, null);
                        finish();
                        return;
                    }

                    String deviceIdCsv = "";
                    for (int i = 0; i < adapter.getCount(); i++) {
                        OnOffItem item = (OnOffItem) adapter.getItem(i);
                        if (item.isChecked()) {
                            // Ids are joined in adapter order with a comma between them: checked
                            // items a and c out of a, b, c give "a,c".
                            deviceIdCsv += deviceIdCsv.isEmpty() ? "" : ",";
                            deviceIdCsv += item.getDeviceId();
                        }
                    }

                    if (deviceIdCsv.equals("")) {
                        Toast.makeText(getApplicationContext(), R.string.viva_on_off_strip_widget_no_items, Toast.LENGTH_SHORT).show();
                        // With nothing checked the screen stays open and the result remains
                        // cancelled.
                        return;
                    }

                    saveSelection(getApplicationContext(), appWidgetId, deviceIdCsv);
                }

                // If the list fragment is not found, nothing is saved, but the widget is still
                // redrawn and confirmed.
                VivaOnOffStripWidgetUpdateIntentService.enqueueLiveUpdate(getApplicationContext(), new int[]{ appWidgetId }, null);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onPause() {
        super.onPause();
    }
}
