/*
 * A trampoline activity with no UI that finishes at once in every branch where an intent exists.
 * With a "url" extra it opens that URL in another app. With a vivaapp: data URI it passes the
 * URI's "data" query value to the web view controller as an activity result. Any other intent is
 * simply closed.
 */
package com.nordelia.viva;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class WebViewActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (url != null) {
                // NO_HISTORY keeps the opened viewer out of the back stack once the user leaves
                // it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND));

                finish();
            } else if (intent.getData() != null && "vivaapp".equals(intent.getData().getScheme())) {
                final String appResult = getIntent().getData().getQueryParameter("data");
                finish();

                AppDelegate delegate = AppDelegate.getInstance();
                if (delegate != null) {
                    WebAppClient controller = delegate.getWebViewController();
                    if (controller != null) {
                        Intent i = new Intent();
                        i.putExtra("activityResult", appResult);
                        // The payload is delivered under request code 2 with RESULT_CANCELED in
                        // the "activityResult" extra. It is null when the URI has no data
                        // parameter.
                        controller.onActivityResult(2, RESULT_CANCELED, i);
                    }
                }
            } else {
                AppUtils.log("activity not finished");
                finish();
            }
        } else {
            AppUtils.log("activity intent is NULL!");
        }
    }
}
