/*
 * Robolectric tests for single rules that the location jobs depend on: the accuracy
 * LocationChecker.evaluateLocation requires at a given distance and its presence check, the
 * geofence ids GatewayLocations builds, the auto on/off and presence flags of Gateway,
 * duplicate-fix suppression on send, alarm rescheduling and the home wifi match. Gateways are
 * saved from JSON built here in the shape of an app/info answer, and fixes come from
 * LocationJobsTest.fix. Only the duplicate-send test starts the server; tearDown stops it after
 * every test.
 */
package com.nordelia.viva.location;

import static com.nordelia.viva.location.LocationChecker.LocationResult.Failed;
import static com.nordelia.viva.location.LocationChecker.LocationResult.OK;
import static com.nordelia.viva.location.LocationChecker.LocationResult.ResolutionAttempted;
import static com.nordelia.viva.location.LocationJobsTest.app;
import static com.nordelia.viva.location.LocationJobsTest.fire;
import static com.nordelia.viva.location.LocationJobsTest.fix;
import static com.nordelia.viva.location.LocationJobsTest.sendFix;
import static com.nordelia.viva.location.LocationJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;

import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;
import com.nordelia.viva.AlarmReceiver;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.TestApp;
import com.nordelia.viva.REST.WifiReceiver;
import com.nordelia.viva.gateway.Gateway;
import com.nordelia.viva.gateway.GatewayLocations;
import com.nordelia.viva.gateway.GatewayResponse;
import com.nordelia.viva.gateway.LastGoodDistance;
import com.nordelia.viva.gateway.LastGoodDistances;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.TreeSet;

/** The rules the location jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

	/** Saves gateways as an app/info answer lists them; each is {id, lat, homeRadius}, all at lng 16. */
	static void gateways(Object... idLatRadius) {
		// Arguments must come in threes; for ("g", 48, 150) the list holds
		// {"id":"g","locationLat":"48","locationLng":"16","homeRadius":150}, with the coordinates
		// as strings and the radius as a number.
		String json = "";
		for (int i = 0; i < idLatRadius.length; i += 3)
			json += (i > 0 ? "," : "") + "{\"id\":\"" + idLatRadius[i] + "\",\"locationLat\":\"" + idLatRadius[i + 1]
					+ "\",\"locationLng\":\"16\",\"homeRadius\":" + idLatRadius[i + 2] + "}";
		new GatewayLocations(app(), new Gson().fromJson("{\"gateways\":[" + json + "]}", GatewayResponse.class)).save();
	}

	static LocationChecker.LocationResult check(double lat, float accuracy, boolean retry, boolean noPresenceCheck) {
		// Fixes sit at longitude 16 like every gateway here, so distances run straight
		// north-south: 0.0045 degrees of latitude is about 500 m.
		return LocationChecker.evaluateLocation(app(), fix(lat, 16, accuracy), retry, noPresenceCheck);
	}

	static Gateway gateway(String fields) {
		return new Gson().fromJson("{" + fields + "}", Gateway.class);
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void requiredAccuracyIs90mNearAnd30PercentCappedAt2500mBeyond1km() {
		gateways("g", 48, 150);
		// Within 1 km the accuracy must be below 90 m: 89.9 m passes and exactly 90 m fails.
		assertEquals(OK, check(48.0045, 89.9f, false, true)); // 500 m
		assertEquals(Failed, check(48.0045, 90, false, true));
		// The real distance is measured so the 30 % bound can be tested 1 m either side of it.
		float distance = fix(48.018, 16, 0).distanceTo(fix(48, 16, 0)); // 2 km
		assertEquals(OK, check(48.018, .3f * distance - 1, false, true));
		assertEquals(Failed, check(48.018, .3f * distance + 1, false, true));
		// About 22 km out, 30 % would be roughly 6.7 km, so the 2500 m cap decides: 2499 m passes
		// and 2501 m fails.
		assertEquals(OK, check(48.2, 2499, false, true)); // 22 km
		assertEquals(Failed, check(48.2, 2501, false, true));
	}

	@Test
	public void presenceLostAndPoorAccuracyAskForAnotherFix() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gateways("g", 48, 150);
		// Last good 50 m from the gateway, now 500 m: not trusted, retried without the check.
		LastGoodDistances.store(app(), new LastGoodDistance("g", 50));
		assertEquals(ResolutionAttempted, check(48.0045, 20, false, false));
		assertTrue(started(HighAccuracyNoPresenceCheckLocationService.class).getBooleanExtra("disable presence lost", false));
		assertEquals(OK, check(48.0045, 20, false, true));
		// With a second gateway about 111 km north, the same fix is accepted without the
		// no-presence flag, and a no-presence-check service is still queued.
		gateways("g", 48, 150, "far", 49, 150);
		LastGoodDistances.store(app(), new LastGoodDistance("g", 50));
		assertEquals(OK, check(48.0045, 20, false, false));
		assertNotNull(started(HighAccuracyNoPresenceCheckLocationService.class));
		gateways("g", 48, 150);
		// Poor accuracy fails outright when retry is false, and only with retry does it start a
		// high-accuracy service.
		assertEquals(Failed, check(48.0045, 200, false, true));
		assertNull(started(HighAccuracyLocationService.class));
		assertEquals(ResolutionAttempted, check(48.0045, 200, true, true));
		assertNotNull(started(HighAccuracyLocationService.class));
	}

	@Test
	public void geofencesAreTheStandardCirclesPlusTheHomeRadiusWhenNoneMatches() {
		// Each gateway gets the 100 m and 1000 m circles, plus its home radius only when it
		// matches neither: a adds 150, b's 1000 adds nothing, and c's 0 adds nothing.
		gateways("a", 48, 150, "b", 47, 1000, "c", 46, 0);
		TreeSet<String> ids = new TreeSet<>();
		for (Geofence g : GatewayLocations.load(app()).getGeofences())
			ids.add(g.getRequestId());
		// The TreeSet sorts the ids as strings, so _1000 comes before _150.
		assertEquals("[VivaLocation_a_100, VivaLocation_a_1000, VivaLocation_a_150, VivaLocation_b_100, VivaLocation_b_1000, "
				+ "VivaLocation_c_100, VivaLocation_c_1000]", ids.toString());
	}

	@Test
	public void autoOffNeedsTheAlarmOnAutoOnNeedsItOffAndPresenceCountsOtherUsers() {
		Gateway on = gateway("\"state\":true,\"autoOff\":true,\"autoOn\":true,"
				+ "\"presentUsers\":[{\"id\":\"me\",\"present\":true},{\"id\":\"you\",\"present\":false}]");
		Gateway off = gateway("\"state\":false,\"autoOff\":true,\"autoOn\":true,\"present\":true");
		// Auto-off is active only while the gateway is on, and auto-on only while it is off.
		assertTrue(on.isAutoOffActive() && !on.isAutoOnActive());
		assertTrue(!off.isAutoOffActive() && off.isAutoOnActive());
		// On a gateway with a user list, isUserPresent asks about the other users: "me" gets false
		// because "you" is absent, and "you" gets true because "me" is present.
		assertFalse(on.isUserPresent("me"));
		assertTrue(on.isUserPresent("you"));
		// Without a user list, the gateway's own present flag answers.
		assertTrue(off.isUserPresent("me"));
	}

	@Test
	public void theSameFixWithinTwoSecondsIsNotSentAgain() throws Exception {
		TestApp.startServer();
		sendFix(47.5);
		// Identical coordinates sent again produce no second request.
		sendFix(47.5);
		assertEquals(1, TestApp.requests("/app/gps/location").size());
		// About 1.1 m further north is a new fix and is sent.
		sendFix(47.50001); // 1.1 m away

		assertEquals(2, TestApp.requests("/app/gps/location").size());
	}

	@Test
	public void onlyRepeatingAlarmsAreRescheduled() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(AlarmManager.class));
		AlarmReceiver.scheduleAlarm(app(), AlarmReceiver.class, AlarmReceiver.AlarmType.SINGLE, 60000);
		// getNextScheduledAlarm removes the alarm from the shadow's list, so a later peek sees
		// only what the receiver scheduled.
		fire(alarms.getNextScheduledAlarm(), new AlarmReceiver());
		assertNull(alarms.peekNextScheduledAlarm());
		AlarmReceiver.scheduleAlarm(app(), AlarmReceiver.class, AlarmReceiver.AlarmType.REPEATING, 60000);
		fire(alarms.getNextScheduledAlarm(), new AlarmReceiver());
		// A repeating alarm fired by hand is set again 60000 ms ahead, give or take 1000 ms.
		assertEquals(60000, alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 1000);
	}

	@Test
	public void atHomeOnlyWhenTheCurrentBssidIsTheSavedHomeOne() {
		// False while no addresses are saved.
		assertFalse(WifiReceiver.isAtHome(app()));
		AppUtils.putStringPreference(app(), "Home Wifi Mac Address", "aa:bb:cc:dd:ee:ff");
		AppUtils.putStringPreference(app(), "Current Wifi Mac Address", "AA:BB:CC:DD:EE:FF");
		// The comparison is case-sensitive: the uppercase current address does not match.
		assertFalse(WifiReceiver.isAtHome(app()));
		AppUtils.putStringPreference(app(), "Current Wifi Mac Address", "aa:bb:cc:dd:ee:ff");
		assertTrue(WifiReceiver.isAtHome(app()));
	}
}
