/*
 * Robolectric tests that drive the location services, receivers and geofence handling against the
 * local server that TestApp starts before each test and stops after it. Static helpers build GPS
 * fixes with increasing timestamps and push them through the shadow LocationManager. They also
 * drain started-service intents, find scheduled alarms by receiver class and fire an alarm by
 * calling its receiver directly; LocationRulesTest imports several of them. Most tests save
 * gateway locations from app/info, start a service or receiver, feed it fixes, then check the
 * server's recorded requests, notifications and alarms.
 */
package com.nordelia.viva.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.TestApp;
import com.nordelia.viva.REST.AppInfoRequest;
import com.nordelia.viva.REST.GpsLocationRequest;
import com.nordelia.viva.REST.WifiReceiver;
import com.nordelia.viva.gcm.VivaGcmListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 and 16 to 21 from their starts; the helpers here serve the push and rule tests too. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class LocationJobsTest {
	/**
	 * Counts every fix built in the process and is never reset, so fixes from earlier tests keep
	 * pushing later timestamps up.
	 */
	private static int fixes;

	/**
	 * Every helper goes through this one application, so services, preferences and shadows all
	 * share a single context.
	 */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs whatever is queued on the main looper right now, so work posted by services, listeners
	 * or removals lands before the next assertion.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Tests look notifications up by id: 1 for providers off, 2 for missing permission, 3 for the
	 * wifi warning, and 5 and 6 after failed sends.
	 */
	public static ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static LocationManager lm() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A GPS fix, 2 s after the one before. */
	public static Location fix(double lat, double lng, float accuracy) {
		Location l = new Location(GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		// Pre-incrementing means the first fix is stamped 2000 ms and 2 s elapsed, and the third
		// 6000 ms and 6 s, so no two fixes ever share a time.
		l.setTime(++fixes * 2000L);
		l.setElapsedRealtimeNanos(fixes * 2000000000L);
		return l;
	}

	/**
	 * The shadow hands the fix to every listener registered for its provider; the idle lets any
	 * work those listeners post run before returning.
	 */
	static void simulate(Location l) {
		shadowOf(lm()).simulateLocation(l);
		idle();
	}

	/** The next started service of the class, passing over the others; null when none. */
	public static Intent started(Class<?> cls) {
		// getNextStartedService removes each intent it returns, so intents of other classes are
		// consumed here and lost; started(Void.class) matches nothing and so empties the queue.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	/**
	 * Takes the first alarm whose PendingIntent targets the receiver class, without removing it;
	 * null lets tests assert that an alarm was cancelled.
	 */
	public static ScheduledAlarm alarm(Class<?> receiver) {
		for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				return a;
		return null;
	}

	public static void assertDue(long inMs, Class<?> receiver) {
		// Allows 1000 ms either way, so an alarm set 60000 ms ahead passes when 59000 to 61000 ms
		// remain; with no such alarm, alarm() returns null and the field read throws.
		assertEquals(inMs, alarm(receiver).triggerAtTime - System.currentTimeMillis(), 1000);
	}

	/** The alarm goes off: its receiver gets the intent the alarm holds. */
	public static void fire(ScheduledAlarm a, BroadcastReceiver receiver) {
		// The alarm stays in the shadow's list after this call, so one that is gone afterwards was
		// cancelled by the receiver itself.
		receiver.onReceive(app(), shadowOf(a.operation).getSavedIntent());
	}

	public static void sendFix(double lat) {
		GpsLocationRequest request = new GpsLocationRequest(app());
		// Synchronous so the request has finished when this returns and tests can count server
		// requests at once; only the latitude varies, with longitude 16.3738 and accuracy 10.
		request.setSynchronous(true);
		request.sendLocation(lat, 16.3738, 10, LocationJobsTest.class);
	}

	/** The gateway locations of the server's app/info (gw-home at 48.2082, 16.3738). */
	static void saveGateways() throws Exception {
		new AppInfoRequest(app()).send();
		// Waits on the saved preference rather than on send, since later steps need the stored
		// gateways.
		TestApp.await(() -> AppUtils.hasPreference(app(), "Gateways Locations"));
	}

	/** Starts a location service as the host does and waits until it listens to the provider. */
	static void track(Class<? extends Service> cls, Intent intent, String provider) throws Exception {
		// startCommand(0, 1) passes no flags and start id 1; the wait ensures that a fix simulated
		// next reaches the service's listener.
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		TestApp.await(() -> !shadowOf(lm()).getLocationUpdateListeners(provider).isEmpty());
	}

	/** The fix crosses geofences: the service the stand-in starts handles the event. */
	static void cross(Location l) {
		simulate(l);
		Intent event = started(GeofenceTransitionIntentService.class);
		Robolectric.buildService(GeofenceTransitionIntentService.class, event).create().get().onHandleIntent(event);
	}

	static String ids(Intent event) {
		GeofencingEvent e = GeofencingEvent.fromIntent(event);
		// Gives the transition code, a colon, then each triggering request id after a space, for
		// example "2: VivaLocation_gw-cottage_100 VivaLocation_gw-cottage_1000"; in Geofence's
		// constants 1 is enter and 2 is exit.
		String s = e.getGeofenceTransition() + ":";
		for (Geofence g : e.getTriggeringGeofences())
			s += " " + g.getRequestId();
		return s;
	}

	@Before
	public void setUp() throws Exception {
		TestApp.startServer();
		// Granted before monitoring is touched; one test denies it again to see the permission
		// notice.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The stand-in GeofencingApi lives as long as the process: drop what earlier tests added.
		GeofenceManager.getInstance().setContext(app());
		GeofenceManager.getInstance().stopMonitoring(null);
		// Lets any work the removal queued run before the test begins.
		idle();
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void getLocationSendsTheFixToPageAndServer() throws Exception {
		saveGateways();
		// in Doze with no last fix to send, the service stops at once
		PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
		// Doze is switched on only for the first service, then off again before the page asks for
		// a location.
		shadowOf(power).setIsDeviceIdleMode(true);
		ServiceController<HighAccuracyLocationService> dozing = Robolectric.buildService(HighAccuracyLocationService.class,
				new Intent(app(), HighAccuracyLocationService.class)).create().startCommand(0, 1);
		TestApp.await(() -> shadowOf(dozing.get()).isStoppedBySelf());
		shadowOf(power).setIsDeviceIdleMode(false);
		TestApp.launch();
		TestApp.send("viva://getLocation('')");
		// The page's getLocation call queued a HighAccuracyLocationService start; track runs it
		// and waits until it listens to GPS.
		track(HighAccuracyLocationService.class, started(HighAccuracyLocationService.class), GPS_PROVIDER);
		simulate(fix(48.2083, 16.3738, 20));
		String sent = TestApp.awaitRequest("/app/gps/location");
		assertTrue(sent, sent.contains("lat=48.2083") && sent.contains("lng=16.3738") && sent.contains("horizontalAccuracy=20"));
		// saveGateways made the first app/info request; the fix leads to a second one.
		TestApp.await(() -> TestApp.requests("/app/info").size() == 2);
		// The page receives the fix as current.location, with coordinates written to six decimals.
		assertTrue(TestApp.sent("current.location").get(0).contains("{ \"lat\" : 48.208300, \"long\" : 16.373800 }"));
	}

	@Test
	public void refreshGeofencesRegistersThemAndStopRemovesThem() throws Exception {
		TestApp.launch();
		// Drains what launch started, so the next lookup finds only the refresh service that
		// refreshGeofences queued.
		started(Void.class);
		TestApp.send("viva://refreshGeofences('')");
		ServiceController<GeofenceRefreshService> refresh = Robolectric
				.buildService(GeofenceRefreshService.class, started(GeofenceRefreshService.class)).create().startCommand(0, 1);
		// The refresh service stops itself once it is done; the idle then runs the geofence
		// registration it leaves queued.
		TestApp.await(() -> shadowOf(refresh.get()).isStoppedBySelf());
		idle();
		// A fix at gw-home enters its three circles, including the 150 m home radius, and exits
		// gw-cottage's two, in that order.
		simulate(fix(48.2082, 16.3738, 10));
		assertEquals("1: VivaLocation_gw-home_100 VivaLocation_gw-home_1000 VivaLocation_gw-home_150",
				ids(started(GeofenceTransitionIntentService.class)));
		assertEquals("2: VivaLocation_gw-cottage_100 VivaLocation_gw-cottage_1000", ids(started(GeofenceTransitionIntentService.class)));
		// The private field is read by reflection, since the manager gives no other access to its
		// client.
		GoogleApiClient added = ReflectionHelpers.getField(GeofenceManager.getInstance(), "client");
		assertFalse(added.isConnected()); // let go once its geofences are added
		GeofenceManager.getInstance().stopMonitoring(null);
		idle();
		// About 10 km north of gw-home; once monitoring is stopped, no circle reports a crossing.
		simulate(fix(48.3, 16.3738, 10));
		assertNull(started(GeofenceTransitionIntentService.class));
		shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Without fine location, starting to monitor posts notification 2 instead.
		GeofenceManager.getInstance().startMonitoring(null);
		assertNotNull(notes().getNotification(2));
	}

	@Test
	public void crossingsAreCheckedSentAndArmTheExtremeAlarms() throws Exception {
		saveGateways();
		// Monitoring starts straight from the saved gateways, without a refresh service.
		GeofenceManager.getInstance().startMonitoring(null);
		idle();
		cross(fix(48.2217, 16.3738, 20)); // 1.5 km north of gw-home
		// A crossing 1.5 km out, outside the 1 km circle, arms no extreme-accuracy alarm.
		assertNull(alarm(ExtremeAccuracyLocationAlarmReceiver.class));
		cross(fix(48.2127, 16.3738, 20)); // 500 m: inside the 1 km circle, gw-home has auto-off
		assertEquals(2, TestApp.requests("/app/gps/location").size());
		// The crossing inside 1 km arms the extreme-accuracy fix for one minute ahead and its
		// stopper for 30 minutes ahead.
		assertDue(60000, ExtremeAccuracyLocationAlarmReceiver.class);
		assertDue(1800000, ExtremeAccuracyStopperAlarmReceiver.class);
		// With 3000 m accuracy the crossing is not sent, as the unchanged count shows; a
		// high-accuracy fix is requested instead.
		cross(fix(48.2082, 16.3738, 3000));
		assertEquals(2, TestApp.requests("/app/gps/location").size());
		assertNotNull(started(HighAccuracyLocationService.class));
	}

	@Test
	public void passiveFixRearmsTheHighAccuracyAlarmUnlessAtHome() throws Exception {
		saveGateways();
		// The GPS-enabled broadcast starts passive tracking only when the current wifi is not the
		// saved home one.
		Intent on = new Intent("android.location.GPS_ENABLED_CHANGE").putExtra("enabled", true);
		AppUtils.putStringPreference(app(), "Home Wifi Mac Address", "aa:bb:cc:dd:ee:18");
		AppUtils.putStringPreference(app(), "Current Wifi Mac Address", "aa:bb:cc:dd:ee:18");
		new GPSStatusReceiver().onReceive(app(), on);
		assertNull(started(PassiveLocationService.class));
		AppUtils.putStringPreference(app(), "Current Wifi Mac Address", "none");
		new GPSStatusReceiver().onReceive(app(), on);
		track(PassiveLocationService.class, started(PassiveLocationService.class), PASSIVE_PROVIDER);
		// The passive fix is sent to the server and arms the high-accuracy alarm 30 minutes ahead.
		simulate(fix(48.2084, 16.3739, 15));
		TestApp.await(() -> alarm(HighAccuracyLocationAlarmReceiver.class) != null);
		assertTrue(TestApp.requests("/app/gps/location").get(0).contains("lat=48.2084"));
		assertDue(1800000, HighAccuracyLocationAlarmReceiver.class);
		ExtremeAccuracyLocationAlarmReceiver.scheduleAlarms(app());
		// Back on the home wifi before the extreme alarms go off.
		AppUtils.putStringPreference(app(), "Current Wifi Mac Address", "aa:bb:cc:dd:ee:18");
		fire(alarm(ExtremeAccuracyLocationAlarmReceiver.class), new ExtremeAccuracyLocationAlarmReceiver());
		// At home, firing the extreme-accuracy alarm cancels it instead of keeping it.
		assertNull(alarm(ExtremeAccuracyLocationAlarmReceiver.class));
		fire(alarm(ExtremeAccuracyStopperAlarmReceiver.class), new ExtremeAccuracyStopperAlarmReceiver());
		assertNull(alarm(ExtremeAccuracyStopperAlarmReceiver.class));
		// Firing the stopper cancels both itself and the extreme-accuracy alarm.
		assertNull(alarm(ExtremeAccuracyLocationAlarmReceiver.class));
	}

	@Test
	public void providersChangedShowsOrClearsTheLocationNotice() {
		Intent changed = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);
		// With both GPS and network off, the providers-changed broadcast posts notification 1.
		shadowOf(lm()).setProviderEnabled(GPS_PROVIDER, false);
		shadowOf(lm()).setProviderEnabled(NETWORK_PROVIDER, false);
		new GpsLocationReceiver().onReceive(app(), changed);
		assertNotNull(notes().getNotification(1));
		shadowOf(lm()).setProviderEnabled(GPS_PROVIDER, true);
		shadowOf(lm()).setProviderEnabled(NETWORK_PROVIDER, true);
		// Drains earlier starts so the assertion below sees only what this broadcast started.
		started(Void.class);
		new GpsLocationReceiver().onReceive(app(), changed);
		assertNull(notes().getNotification(1));
		// With no gateway locations yet, monitoring starts by refreshing them.
		assertNotNull(started(GeofenceRefreshService.class));
	}

	@Test
	public void wifiAtHomeFetchesInfoAndWifiOffWarnsLater() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// The connected BSSID equals the saved home address, so the connect broadcast fetches
		// app/info.
		shadowOf(wifi).setBSSID("aa:bb:cc:dd:ee:20");
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		AppUtils.putStringPreference(app(), "Home Wifi Mac Address", "aa:bb:cc:dd:ee:20");
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		new WifiReceiver().onReceive(app(), new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		TestApp.awaitRequest("/app/info");
		// Wifi is off while away from home, so evaluating a fix arms the wifi warning five minutes
		// ahead, and firing it posts notification 3.
		Settings.Global.putInt(app().getContentResolver(), Settings.Global.WIFI_ON, 0);
		LocationChecker.evaluateLocation(app(), fix(48.2, 16.3, 10), false, false);
		assertDue(300000, WifiWarningAlarmReceiver.class);
		fire(alarm(WifiWarningAlarmReceiver.class), new WifiWarningAlarmReceiver());
		assertNotNull(notes().getNotification(3));
	}

	@Test
	public void failedSendWarnsOnceUntilGatewayInfoClearsIt() throws Exception {
		saveGateways();
		// With the server down, both sends fail and post one notification per gateway whose state
		// would change.
		TestApp.stopServer();
		sendFix(48.2085); // inside gw-home (auto-off, armed), outside gw-cottage (auto-on, disarmed)
		Notification disarm = notes().getNotification(5);
		Notification arm = notes().getNotification(6);
		assertNotNull(disarm);
		assertNotNull(arm);
		sendFix(48.2086);
		// A second failure leaves the same notification objects in place instead of posting them
		// again.
		assertSame(disarm, notes().getNotification(5));
		assertSame(arm, notes().getNotification(6));
		// A push carrying gateway info with gw-home off and gw-cottage on clears both
		// notifications.
		Robolectric.buildService(VivaGcmListenerService.class, new Intent().putExtra("info",
				"{\"gateways\":[{\"id\":\"gw-home\",\"state\":false},{\"id\":\"gw-cottage\",\"state\":true}]}")).create().startCommand(0, 1);
		assertNull(notes().getNotification(5));
		assertNull(notes().getNotification(6));
	}
}
