/*
 * Checks push handling in three tests. The first registers the push token with the local server
 * and retries after a refusal. The second sends alert pushes that notify, send a receipt and open
 * the app. The third sends info pushes that save gateways and run an action. Services are built
 * and started by hand with Robolectric, and alarms, notifications and started intents are read
 * through helpers shared from LocationJobsTest. Each test starts the server first, because
 * startServer also saves the api endpoint and the token the requests use.
 */
package com.nordelia.viva.gcm;

import static com.nordelia.viva.location.LocationJobsTest.alarm;
import static com.nordelia.viva.location.LocationJobsTest.app;
import static com.nordelia.viva.location.LocationJobsTest.assertDue;
import static com.nordelia.viva.location.LocationJobsTest.fire;
import static com.nordelia.viva.location.LocationJobsTest.notes;
import static com.nordelia.viva.location.LocationJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.nordelia.viva.AppDelegate;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.TestApp;
import com.nordelia.viva.location.HighAccuracyLocationService;
import com.nordelia.viva.logging.VivaLog;
import com.nordelia.viva.logging.VivaLogUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 13 to 15: push registration, and pushes with an alert or with gateway info. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	/** The Play services stand-in delivers a push as the extras of the intent that starts the service. */
	static void push(String... extras) {
		Intent intent = new Intent();
		// Extras are given as alternating names and values, so they must come in pairs.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		// Each push builds a new service instance and runs it once with the extras as its intent.
		Robolectric.buildService(VivaGcmListenerService.class, intent).create().startCommand(0, 1);
	}

	static void register() {
		// Reuses the intent the app started the registration service with, and calls
		// onHandleIntent directly on the test thread.
		Intent intent = started(RegistrationIntentService.class);
		Robolectric.buildService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	static Notification shown(String text) {
		// Finds a notification by its text; returns null when none matches.
		for (Notification n : notes().getAllNotifications())
			if (text.equals(n.extras.getString(Notification.EXTRA_TEXT)))
				return n;
		return null;
	}

	@Before
	public void setUp() throws Exception {
		TestApp.startServer();
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void tokenReachesServerAndARefusalRetriesInTwoMinutes() throws Exception {
		// Starting the instance ID listener is expected to start the registration service whose
		// intent register() picks up.
		Robolectric.buildService(VivaInstanceIDListenerService.class).create().startCommand(0, 1);
		register();
		// The token the registration stored is read back from the instance ID preferences so the
		// request can be matched against it.
		String token = app().getSharedPreferences("com.google.android.gms.iid.InstanceID", 0).getString("token", null);
		String sent = TestApp.awaitRequest("/app/push/update_token");
		assertTrue(sent, sent.contains("pushtoken=" + token) && sent.endsWith("-> 200"));
		assertTrue(app().getSharedPreferences("com.google.android.gms.gcm.GcmPubSub", 0).getStringSet("topics", null).contains("/topics/global"));
		// With this token the update is refused, so the next registration has to set a retry
		// alarm.
		AppUtils.setToken(app(), "refused-token");
		Robolectric.buildService(VivaInstanceIDListenerService.class).create().startCommand(0, 1);
		register();
		TestApp.await(() -> alarm(RegisterGcmTokenAlarmReceiver.class) != null);
		// The retry is due in 120000 ms, which is two minutes.
		assertDue(120000, RegisterGcmTokenAlarmReceiver.class);
		// The accepted token is restored before the alarm fires, so the retried registration
		// succeeds and gives the second 200.
		AppUtils.setToken(app(), "test-token");
		fire(alarm(RegisterGcmTokenAlarmReceiver.class), new RegisterGcmTokenAlarmReceiver());
		register();
		TestApp.await(() -> TestApp.requests("-> 200").size() == 2);
	}

	@Test
	public void alertPushNotifiesWithItsRingtoneSendsReceiptAndOpensTheApp() throws Exception {
		// One push per tone. The tone name is used as the alert text, the sound and the id suffix,
		// so each notification can be found by its text.
		for (String tone : new String[] { "none", "default", "warning", "alarm" })
			push("alert", tone, "sound", tone, "userNotificationId", "id-" + tone);
		// Every push sends a receipt, so four receipts are expected in all.
		TestApp.await(() -> TestApp.requests("/app/receipt").size() == 4);
		assertEquals(1, TestApp.requests("userNotificationId=id-alarm -> 200").size());
		Notification none = shown("none"), plain = shown("default"), warning = shown("warning"), alarm = shown("alarm");
		// From Android 8 the channel, not the notification, carries sound and vibration.
		assertEquals(0, (none.flags | plain.flags) & Notification.FLAG_ONGOING_EVENT);
		int sounding = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_SHOW_LIGHTS;
		// Warning and alarm must both be ongoing and show lights, while none and default are not
		// ongoing.
		assertEquals(sounding, warning.flags & alarm.flags & sounding);
		assertEquals("default_channel", warning.getChannelId());
		assertEquals("alarm_channel", alarm.getChannelId());
		// The alarm channel's sound is a resource URI with a numeric id; the next check confirms
		// that id names raw/alarm.
		assertEquals(Uri.parse("android.resource://com.telekomaustria.smart.home/2131623937"),
				app().getSystemService(NotificationManager.class).getNotificationChannel("alarm_channel").getSound());
		assertEquals("raw/alarm", app().getResources().getResourceName(2131623937).split(":")[1]);
		// Sending the content intent, as a tap would, opens AppDelegate carrying the push's id.
		alarm.contentIntent.send();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(AppDelegate.class.getName(), open.getComponent().getClassName());
		assertEquals("id-alarm", open.getStringExtra("userNotificationId"));
	}

	@Test
	public void infoPushSavesGatewaysAndRunsItsAction() throws Exception {
		// The location permission and a connected BSSID let the info push record the home Wi-Fi
		// address for the gateway marked as the home network.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setBSSID("aa:bb:cc:dd:ee:15");
		shadowOf((WifiManager) app().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		// A log line is written first so the sendlog action has something to upload.
		VivaLog.writeLog(app(), "a line to upload");
		push("info", "{\"gateways\":[{\"id\":\"gw-x\",\"homeNetwork\":true,\"locationLat\":\"48.1\",\"locationLng\":\"16.1\"}],"
				+ "\"action\":{\"cmd\":\"sendlog\",\"data\":\"5\"}}");
		assertTrue(AppUtils.getStringPreference(app(), "Gateways Locations").contains("\"gw-x\""));
		assertEquals("aa:bb:cc:dd:ee:15", AppUtils.getStringPreference(app(), "Home Wifi Mac Address"));
		Intent upload = started(VivaLogUploadService.class);
		// The action's data value, 5, arrives as the upload intent's size extra.
		assertEquals(5, upload.getIntExtra("size", 0));
		Robolectric.buildService(VivaLogUploadService.class, upload).create().startCommand(0, 1);
		// The body reaches the server URL-encoded, with spaces as +.
		assertTrue(TestApp.awaitRequest("/app/log").contains("a+line+to+upload"));
		push("info", "{\"action\":{\"cmd\":\"getlocation\"}}");
		// The getlocation action starts HighAccuracyLocationService.
		assertNotNull(started(HighAccuracyLocationService.class));
		// Truncated JSON must not reach the saved gateways.
		push("info", "{\"gateways\":[{\"id\":\"gw-y\"");
		assertFalse(AppUtils.getStringPreference(app(), "Gateways Locations").contains("gw-y"));
	}
}
