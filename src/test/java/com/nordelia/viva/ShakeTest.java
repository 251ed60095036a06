/*
 * Checks shake handling in two ways. The first test uses a launched AppDelegate whose
 * accelerometer events come from Robolectric's shadow sensor manager. It follows a shake from the
 * sensor to the script the page receives, plays the page's reply over the "android" bridge, and
 * runs the log upload service the app started until the local server receives the dump. The second
 * test drives a ShakeDetector directly with a counting callback. Each test that starts the server
 * relies on tearDown to stop it.
 */
package com.nordelia.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.nordelia.viva.logging.VivaLogUploadService;
import com.telekomaustria.smart.home.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class ShakeTest {

	/**
	 * A single accelerometer instance is both registered with the shadow sensor manager and used
	 * to build every spike event, so the app's listener accepts the events.
	 */
	private static final Sensor ACCELEROMETER = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private static final String ASK = "android.receiveLog(window.sys.getLogDump(999))";

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	private static SensorEvent spike() {
		// A reading of 100 on the x axis alone; both tests count on each such event registering as
		// one spike toward a shake.
		return SensorEventBuilder.newBuilder(ACCELEROMETER, new float[] { 100, 0, 0 }).build();
	}

	/** Job 25's shake path: a shake while resumed asks the page for its dump, which is logged and uploaded. */
	@Test
	public void shakeUploadsPageDump() throws Exception {
		TestApp.startServer();
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ACCELEROMETER);
		TestApp.launch();
		// Paused first: three spikes while paused must produce no request for the dump.
		TestApp.app.pause();
		for (int i = 0; i < 3; i++)
			sensors.sendSensorEventToListeners(spike());
		assertTrue(TestApp.sent(ASK).isEmpty());
		TestApp.app.resume();
		for (int i = 0; i < 3; i++)
			sensors.sendSensorEventToListeners(spike());
		// After resume, the same three spikes produce exactly one request.
		assertEquals(1, TestApp.sent(ASK).size());

		XWalkView webView = (XWalkView) TestApp.app.get().findViewById(R.id.webview);
		((XWalkView.Bridge) shadowOf(webView).getJavascriptInterface("android")).receiveLog("page-dump-7");
		// The upload is started from AsyncTask's serial executor: wait until it has run.
		TestApp.awaitSerialExecutor();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Other services may have been started before the upload, so the started-service queue is
		// drained until the upload service's intent comes up.
		while (!started.getComponent().getClassName().equals(VivaLogUploadService.class.getName()))
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric only records that the service was started; building and starting it here is
		// what makes it post the log.
		Robolectric.buildService(VivaLogUploadService.class, started).create().startCommand(0, 1);
		assertTrue(TestApp.awaitRequest("app/log").contains("page-dump-7"));
	}

	/** Three spikes within 500 ms fire once; a spike later than that resets the count and is not counted. */
	@Test
	public void shakeRules() throws Exception {
		final int[] shakes = { 0 };
		ShakeDetector detector = new ShakeDetector(() -> shakes[0]++);
		detector.onSensorChanged(spike());
		detector.onSensorChanged(spike());
		// Worked count: the two spikes before this 510 ms gap count as two. The first spike after
		// the gap resets the count without being counted. The next two reach only two, so no shake
		// fires yet, and the fourth spike after the gap is the third counted one that fires.
		Thread.sleep(510);
		detector.onSensorChanged(spike());
		detector.onSensorChanged(spike());
		detector.onSensorChanged(spike());
		assertEquals(0, shakes[0]);
		detector.onSensorChanged(spike());
		assertEquals(1, shakes[0]);
		// Two more spikes right after a shake do not fire a second time.
		detector.onSensorChanged(spike());
		detector.onSensorChanged(spike());
		assertEquals(1, shakes[0]);
	}
}
