/*
 * Robolectric tests of the log file and its upload, of how the poll request hands on alarm events,
 * and of the notices. Before each test a fresh test server is started and VivaLog is attached to
 * the application context; after each test the server is stopped. The upload helper finds the
 * upload service's start among the started services, runs it, waits for its POST to /app/log and
 * returns the decoded log text it sent.
 */
package com.nordelia.viva;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;

import com.nordelia.viva.REST.PollRequest;
import com.nordelia.viva.REST.PollRestIntentService;
import com.nordelia.viva.gateway.event.AlarmEvent;
import com.nordelia.viva.logging.LogUploadReceiver;
import com.nordelia.viva.logging.VivaLog;
import com.nordelia.viva.logging.VivaLogUploadService;
import com.telekomaustria.smart.home.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 25 to 27: the log file and its upload, the poll, the notices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class LogPollNoticeTest {
	/**
	 * The application context, set again before each test.
	 */
	Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		TestApp.startServer();
		VivaLog.getInstance().attach(ctx);
	}

	@After
	public void tearDown() {
		// JUnit runs @After even when the test fails, so the next test never meets a running
		// server.
		TestApp.stopServer();
	}

	/**
	 * A run of n 'x' characters that fills the log past its size limits; for example, xs(2000000)
	 * is 2,000,000 characters.
	 */
	static String xs(int n) {
		char[] a = new char[n];
		Arrays.fill(a, 'x');
		return new String(a);
	}

	@Test
	public void logWritesAndRotates() throws Exception {
		final File file = new File(ctx.getFilesDir(), "vivalog.txt");
		VivaLog.writeLog(ctx, xs(2000000));
		VivaLog.getInstance().logFormatted("hello %d", 42);
		// The line is appended, then the log rotated, on AsyncTask's serial executor: wait until it has run.
		TestApp.awaitSerialExecutor();
		String log = VivaLog.readLog(ctx);
		// The file is cut to 1,000,001 bytes. It starts inside the x run, so only the end of the
		// 2,000,000 characters is kept.
		assertEquals(1000001, file.length());
		assertTrue(log.startsWith("xxx"));
		// The kept text is a single x run, a newline, one timestamped "Viva: hello 42" line and a
		// blank line, so the line was written after the x run and the file was then cut from the
		// front.
		assertTrue(log, log.matches("(?s)x+\n\\d\\d\\. \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: Viva: hello 42\n\n"));
	}

	/** Runs the upload service as started last; returns the log text it posted. */
	String upload() throws Exception {
		Intent started;
		// Robolectric's getNextStartedService removes each start it returns, so starts of other
		// services are skipped, and a later call sees only starts made after this one.
		do
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!started.getComponent().getClassName().equals(VivaLogUploadService.class.getName()));
		// Earlier uploads are counted so that the wait below waits for a new POST, and get(before)
		// picks the one this run sent.
		final int before = TestApp.requests("POST /app/log ").size();
		Robolectric.buildService(VivaLogUploadService.class, started).create().startCommand(0, 1);
		TestApp.await(() -> TestApp.requests("POST /app/log ").size() > before);
		String line = TestApp.requests("POST /app/log ").get(before);
		// The log value lies between "&log=" and "&token=" in the form body; adding 5 skips
		// "&log=" itself, and URL decoding turns, for example, "a%20b" back into "a b".
		return URLDecoder.decode(line.substring(line.indexOf("&log=") + 5, line.indexOf("&token=")), "UTF-8");
	}

	@Test
	public void logUpload() throws Exception {
		// The file starts as 1,900,004 characters, with a "HEAD" marker at its very front.
		VivaLog.writeLog(ctx, "HEAD" + xs(1900000));
		ctx.sendBroadcast(new Intent(ctx, LogUploadReceiver.class));
		// The broadcast is delivered on the main looper, so the looper is idled before the helper
		// looks for the service start.
		shadowOf(Looper.getMainLooper()).idle();
		String sent = upload();
		assertEquals(1000000, sent.length());
		TestApp.launch();
		TestApp.send("viva://sendLog('')");
		sent = upload();
		// The page's sendLog route sends 1,800,000 characters, and the receiver route sends
		// 1,000,000. Neither reaches the front of the file, which is why "HEAD" is missing.
		assertEquals(1800000, sent.length());
		assertFalse(sent.contains("HEAD"));
		// lifting one of three fingers
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[3];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
		for (int i = 0; i < 3; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
		}
		// The pointer index 2 is shifted into the action, so the third of the three pointers goes
		// up. The ids 0 to 2 are distinct, and all coordinates are zero. The test expects this
		// gesture to start an upload of 1,000,000 characters.
		TestApp.app.get().findViewById(R.id.webview).dispatchTouchEvent(MotionEvent.obtain(0, 0,
				MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(1000000, upload().length());
	}

	@Test
	public void pollHandsOnAlarmEvents() throws Exception {
		// the service's own listener drops the events, so a listener of its request reads them
		final List<AlarmEvent> events = new ArrayList<>();
		PollRequest request = new PollRequest(ctx);
		request.addListener(events::add);
		// When the request is synchronous, send returns only after the listeners have run, so the
		// count can be checked right after it.
		request.setSynchronous(true);
		request.send();
		assertEquals(2, events.size());
		// Only the first element adds an event: its type matches in lower case, while "Other", the
		// number 5 and the nested array are passed over.
		request.onSuccess(new JSONArray("[{'type':'alarmevent','payload':{}},{'type':'Other','payload':{}},5,[]]"));
		assertEquals(3, events.size());
		Robolectric.buildService(PollRestIntentService.class, new Intent(ctx, PollRestIntentService.class)).create().startCommand(0, 1);
		// Two POSTs are expected: the one from request.send above and the one from the service.
		TestApp.await(() -> TestApp.requests("POST /poll ").size() == 2);
	}

	@Test
	public void noticesShowAndCancel() {
		NotificationHelper notices = new NotificationHelper(ctx);
		ShadowNotificationManager shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
		// With no token, none of the three show calls below adds a notice; the only one shown is
		// the missing-token warning, under id 4.
		AppUtils.clearToken(ctx);
		notices.showLocationNotification();
		notices.showLocationPermissionNotification();
		notices.showWifiOffNotification();
		notices.sendNoTokenLogoutWarning(null);
		assertEquals(1, shown.size());
		assertEquals(ctx.getString(R.string.missing_token_notification_title), shown.getNotification(4).extras.getString("android.title"));
		AppUtils.setToken(ctx, "test-token");
		notices.showLocationNotification();
		notices.showLocationPermissionNotification();
		notices.showWifiOffNotification();
		assertEquals(ctx.getString(R.string.wifi_off_title), shown.getNotification(3).extras.getString("android.title"));
		assertNotNull(shown.getNotification(1));
		// The notice with id 2 opens the system's details settings page for this app's package.
		Intent allow = shadowOf(shown.getNotification(2).contentIntent).getSavedIntent();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + ctx.getPackageName(), allow.getAction() + " " + allow.getData());
		notices.cancelLocationNotification();
		notices.cancelLocationPermissionNotification();
		notices.cancelWifiOffNotification();
		// The three cancels remove ids 1 to 3, but the missing-token notice from before the token
		// was set stays until it is cancelled itself.
		assertEquals(1, shown.size());
		notices.cancelMissingTokenNotification();
		assertEquals(0, shown.size());
	}
}
