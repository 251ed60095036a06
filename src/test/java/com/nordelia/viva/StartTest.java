/*
 * Drives a full launch of AppDelegate against the local test server and checks what the launch
 * sets up. This covers the splash and start page, the saved user agent, the push registration
 * service, the receipt request, foreground tracking and the location status line in the log. It
 * then walks through the page's loaded command, the back key, a pause and resume, and a new
 * intent, checking what the page and the server receive after each one. A second test sends
 * tracking commands over the bridge and waits for their lines in the log file.
 */
package com.nordelia.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.nordelia.viva.gcm.RegistrationIntentService;
import com.nordelia.viva.logging.VivaLog;
import com.telekomaustria.smart.home.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class StartTest {

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	/** Job 1: the launcher start, its receipt, the splash and the lifecycle handed on. */
	@Test
	public void startAndLifecycle() throws Exception {
		TestApp.startServer();
		// ForegroundTracker keeps its counts in static fields that survive earlier tests in the
		// same process. They are zeroed here so that this launch's single resume makes it report
		// foreground.
		ReflectionHelpers.setStaticField(ForegroundTracker.class, "resumedCount", 0);
		ReflectionHelpers.setStaticField(ForegroundTracker.class, "pausedCount", 0);
		// Built with a userNotificationId extra; the receipt request must carry it along with the
		// token that startServer saved.
		TestApp.app = Robolectric.buildActivity(AppDelegate.class,
				new Intent(RuntimeEnvironment.getApplication(), AppDelegate.class).putExtra("userNotificationId", "n1")).setup();
		final AppDelegate app = TestApp.app.get();
		XWalkView webView = (XWalkView) app.findViewById(R.id.webview);
		final View splash = app.findViewById(R.id.splash);

		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		String ua = AppUtils.getStringPreference(app, "UserAgent");
		assertTrue(ua.startsWith("Viva-App "));
		assertEquals(ua, webView.getSettings().getUserAgentString());
		boolean push = false;
		for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
			push |= started.getComponent().getClassName().equals(RegistrationIntentService.class.getName());
		assertTrue(push);
		// awaitRequest polls for up to ten seconds; the receipt is expected with foreground=1
		// because the activity is resumed by now.
		assertTrue(TestApp.awaitRequest("app/receipt").contains("foreground=1&token=test-token&userNotificationId=n1"));
		assertTrue(ForegroundTracker.isInForeground());
		// Each resume sends one reactivate script: one here, and two after the later resume.
		assertEquals(1, TestApp.sent("'app.reactivate'").size());
		// the host's GPS provider alone is on: location counts as on in the start's status line
		TestApp.await(() -> VivaLog.readLog(app).contains("Location Services Enabled: true"));

		TestApp.send("viva://loaded('')");
		// The splash is hidden some time after loaded, so the main looper is run until the splash
		// turns invisible.
		TestApp.await(() -> splash.getVisibility() == View.INVISIBLE);

		app.onBackPressed();
		assertEquals(1, TestApp.sent("fromApp('android.back')").size());
		TestApp.app.pause();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		assertFalse(ForegroundTracker.isInForeground());
		TestApp.app.resume();
		assertTrue(ForegroundTracker.isInForeground());
		// The second resume sends the second reactivate script.
		assertEquals(2, TestApp.sent("'app.reactivate'").size());
		TestApp.app.newIntent(new Intent().putExtra("userNotificationId", "n2"));
		// A new intent with its own id sends a fresh receipt; awaitRequest fails the test if none
		// arrives within ten seconds.
		TestApp.awaitRequest("userNotificationId=n2");
	}

	/** Job 7: tracked screens and events land in the log file. */
	@Test
	public void tracking() throws Exception {
		// Logging may lag behind the send, so the later event line is awaited and the earlier
		// screen line is then checked once.
		final AppDelegate app = TestApp.launch();
		TestApp.send("viva://trackView('', 'home')");
		TestApp.send("viva://trackEvent('', 'cat', 'act', '{\"a\":1}')");
		TestApp.await(() -> VivaLog.readLog(app).contains("Track event: cat, action: act, options: {\"a\":1}"));
		assertTrue(VivaLog.readLog(app).contains("Track screen: home"));
	}
}
