package com.nordelia.viva;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.nordelia.viva.logging.VivaLogUploadService;
import com.telekomaustria.smart.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start: launches AppDelegate against the stand-in server on -Dviva.port (8080 when
 * not given) and plays the page's part. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		String server = "http://127.0.0.1:" + System.getProperty("viva.port", "8080") + "/";
		AppDelegate app = TestApp.launch();
		final View splash = app.findViewById(R.id.splash);
		System.out.println("splash shown: " + (splash.getVisibility() == View.VISIBLE));

		TestApp.send("viva://loaded('')");
		TestApp.send("viva://setEndpoints('', '" + server + "', '" + server + "')");
		TestApp.send("viva://setToken('', 'test-token')");
		TestApp.send("viva://getToken('tokenBack')");
		TestApp.send("viva://sendLog('')");
		// Robolectric only records started services; as the host, run the log upload it asked for.
		for (Intent started : shadowOf(app.getApplication()).getAllStartedServices())
			if (started.getComponent().getClassName().equals(VivaLogUploadService.class.getName()))
				Robolectric.buildService(VivaLogUploadService.class, started).create().startCommand(0, 1);

		// loaded hides the splash two seconds later; the upload goes meanwhile.
		TestApp.await(() -> splash.getVisibility() != View.VISIBLE);
		System.out.println("splash shown: " + (splash.getVisibility() == View.VISIBLE));
		System.out.println("the page was sent:");
		for (String script : TestApp.scripts)
			System.out.println("  " + script);
		System.out.println("app/log was posted to " + server + " (see the server's output)");
	}
}
