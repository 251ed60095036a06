package com.nordelia.viva;

import static com.nordelia.viva.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telekomaustria.smart.home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2-6 and 8-10, each from its bridge command through AppDelegate and WebAppClient. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class WebBridgeTest {
	private Context ctx;
	private AppDelegate activity;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		startServer();
		activity = launch();
	}

	@After
	public void tearDown() {
		// VideoPlayer is reached through getInstance, so a player left running would carry over
		// into the next test.
		VideoPlayer.getInstance().stop();
		stopServer();
	}

	static String last() {
		// Reads the last script evaluated in any web view; callers send a command with a callback
		// first, so the list is not empty.
		return scripts.get(scripts.size() - 1);
	}

	@Test
	public void session() {
		String endpoint = server.getEndpoint();
		// The display endpoint comes first and the api endpoint second; only the second is
		// checked, under the endpoint.api preference.
		send("viva://setEndpoints('','http://display/','" + endpoint + "')");
		send("viva://setToken('','tok-2')");
		send("viva://setUserId('','u-1')");
		send("viva://setTester('','1')");
		send("viva://getToken('cb')");
		assertEquals("javascript:window.cb('tok-2')", last());
		assertEquals(endpoint, AppUtils.getStringPreference(ctx, "endpoint.api"));
		assertTrue(AppUtils.isTester(ctx));
		// Hidden by hand so that the check after logout shows the reload made the splash visible
		// again.
		activity.findViewById(R.id.splash).setVisibility(View.INVISIBLE);
		send("viva://logout('')");
		// logout removes the token and the user id.
		assertNull(AppUtils.getToken(ctx));
		assertFalse(AppUtils.hasPreference(ctx, "User ID"));
		// the reload after the clearing saves the user agent again and shows the splash
		assertTrue(AppUtils.hasPreference(ctx, "UserAgent"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
	}

	@Test
	public void keyValueStore() {
		// The value contains a space, which must reach the callback unchanged.
		send("viva://put('','k','v 1')");
		send("viva://get('cb','k')");
		assertEquals("javascript:window.cb('v 1')", last());
	}

	@Test
	public void deviceFacts() {
		send("viva://getState('cb')");
		// The activity is launched and resumed, so the state is foreground.
		assertEquals("javascript:window.cb('foreground')", last());
		send("viva://getSSID('cb')");
		// With no Wi-Fi connection set up, the SSID comes back as an empty string.
		assertEquals("javascript:window.cb('')", last());
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		send("viva://getSSID('cb')");
		// The SSID arrives wrapped in double quotes, which stay inside the callback's
		// single-quoted argument.
		assertEquals("javascript:window.cb('\"home\"')", last());
		send("viva://getConnection('cb')");
		assertEquals("javascript:window.cb('wifi')", last());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		send("viva://getConnection('cb')");
		// A connected mobile LTE network is reported as wwan.
		assertEquals("javascript:window.cb('wwan')", last());
		send("viva://getUID('cb')");
		// Only the form of the id is checked: 32 lowercase hex digits.
		assertTrue(last().matches("javascript:window.cb\\('[0-9a-f]{32}'\\)"));
		send("viva://getAppVersion('cb')");
		assertEquals("javascript:window.cb('1.0 (1)')", last());
		send("viva://msg('','hi')");
		// msg is forwarded to window.sys.fromApp behind a guard, so a page without sys ignores it.
		assertEquals("javascript:if (window.sys) window.sys.fromApp('msg', 'hi')", last());
	}

	@Test
	public void soundAndAlert() {
		// Collects each shadow player as it is created, in creation order, so the two sounds can
		// be checked one by one.
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		// Both raw files are registered as 5000 ms long. That keeps click2 playing right after its
		// send, and the six seconds of looper time below carry it past its end.
		for (int id : new int[] { R.raw.arm, R.raw.click2 })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + ctx.getPackageName() + "/" + id),
					new ShadowMediaPlayer.MediaInfo(5000, 0));
		send("viva://sound('','arm','0.5')");
		// click plays the click2 resource, and starting it ends the player for the earlier arm
		// sound.
		send("viva://sound('','click','0.25')");
		assertEquals(2, players.size());
		assertEquals(R.raw.arm, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(R.raw.click2, players.get(1).getSourceResId());
		assertTrue(players.get(1).isReallyPlaying());
		assertEquals(0.25f, players.get(1).getLeftVolume(), 0);
		// a sound that has finished is released too when the next one comes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(players.get(1).isReallyPlaying());
		send("viva://sound('','arm','1')");
		// Only the next sound command moves the finished player to END.
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
		send("viva://alert('','Title','Message','OK')");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		// The dialog's only checked button is the negative one, labelled with the command's fourth
		// argument.
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void screenAndAppControl() {
		View splash = activity.findViewById(R.id.splash);
		splash.setVisibility(View.INVISIBLE);
		scripts.clear();
		send("viva://reload('')");
		// reload shows the splash again and loads the start page anew.
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals("file:///android_asset/index.html", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
		send("viva://setIdleTimerDisabled('','1')");
		// An argument of 1 sets FLAG_KEEP_SCREEN_ON on the window, and 0 clears it.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		send("viva://setIdleTimerDisabled('','0')");
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		send("viva://moveToBack('')");
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		send("viva://exit('')");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void links() {
		// openLink hands the URL to another app as an ACTION_VIEW intent.
		send("viva://openLink('','https://example.org/a')");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/a", view.getDataString());

		send("viva://openWebView('done','https://example.org/login')");
		// openWebView starts WebViewActivity for a result. Running that intent shows the activity
		// passes the URL on to a viewer and finishes at once.
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		assertEquals("https://example.org/login", shadowOf(web).getNextStartedActivity().getDataString());
		assertTrue(web.isFinishing());
		Robolectric.buildActivity(WebViewActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("vivaapp://result?data=SGVsbG8gd29ybGQ="))).setup();
		assertEquals("javascript:window.done('Hello world')", last());

		WebView page = (WebView) activity.findViewById(R.id.webview);
		// tel: links in the page are taken over: the client returns true and opens the dialer with
		// the same number.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+431234"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+431234", dial.getDataString());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void video() throws Exception {
		// Sent before any video has played, these commands must not throw or change anything.
		send("viva://hideVideo('')"); // before any video: nothing to hide or show
		send("viva://showVideo('')");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/cam"), new ShadowMediaPlayer.MediaInfo(600000, 0));
		// The fourth and fifth arguments after the URL are read as left margin and height in dp,
		// as the two layout checks below show.
		send("viva://playVideo('','http://127.0.0.1/cam','10','20','160','90','30000','15000')");
		RelativeLayout holder = (RelativeLayout) activity.findViewById(R.id.videoplayer_holder);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.getChildAt(0).getLayoutParams();
		float density = ctx.getResources().getDisplayMetrics().density;
		// xhdpi gives a density of 2, so a left margin of 10 dp becomes 20 px and a height of 90
		// dp becomes 180 px.
		assertEquals(Math.round(10 * density), lp.leftMargin);
		assertEquals(Math.round(90 * density), lp.height);
		// turned to landscape, the player fills the 940x640 px screen
		RuntimeEnvironment.setQualifiers("+land");
		// The configuration change lays the player out again; in landscape it takes the whole
		// screen at the origin.
		app.configurationChange();
		lp = (RelativeLayout.LayoutParams) holder.getChildAt(0).getLayoutParams();
		assertEquals("940x640 at 0,0", lp.width + "x" + lp.height + " at " + lp.leftMargin + "," + lp.topMargin);
		// the player's ticks are real seconds: before the first, jump its count past the 15 s timeout
		setElapsed(16000);
		send("viva://hideVideo('')");
		assertEquals(View.INVISIBLE, holder.getVisibility());
		send("viva://showVideo('')");
		assertEquals(View.VISIBLE, holder.getVisibility());
		// Buffering is expected already, with no waiting, while play, time and stop arrive later
		// from the player's ticks and are polled for.
		assertFalse(sent("fromApp('video.status', 'buffering')").isEmpty());
		awaitSent("fromApp('video.play', '')");
		awaitSent("fromApp('video.time', '46000')");
		awaitSent("fromApp('video.stop', '')");
		// After the stop, the player's view is removed from the holder; the test waits until the
		// holder has no children.
		awaitChildren(holder, 0);

		// No media info is registered for this URL, so the connection fails and the page is told
		// video.connect_failed.
		send("viva://playVideo('','http://127.0.0.1/none','0','0','10','10')");
		assertFalse(sent("fromApp('video.connect_failed', 'foo')").isEmpty());
		// Cleared so the check below finds a stop sent by stopVideo, not one left over from the
		// first video.
		scripts.clear();
		send("viva://stopVideo('')");
		assertFalse(sent("fromApp('video.stop', '')").isEmpty());
		// played again at once: the stopped player's view goes, the new one stays
		send("viva://playVideo('','http://127.0.0.1/cam','0','0','10','10')");
		// The real sleep lets the removal of the stopped player's view be posted before the looper
		// runs it.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, holder.getChildCount());
	}

	@Test
	public void microphone() throws Exception {
		String mic = "viva://toggleMic('','" + server.getEndpoint() + "mic')";
		send(mic); // without the permission: asked for, nothing started
		// Without RECORD_AUDIO the command requests that permission, and AudioStreamer's running
		// flag stays false.
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(ReflectionHelpers.<Boolean>getField(AudioStreamer.getInstance(), "running"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Each read blocks for one second and then reports a full buffer, so a recording keeps
		// producing data until it is stopped. An interrupt makes the read return 0.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		send("viva://toggleMic('','no-url')"); // no connection: the toggle returns, nothing started
		assertFalse(ReflectionHelpers.<Boolean>getField(AudioStreamer.getInstance(), "running"));
		// Sleeps past the 1 s debounce so the next toggle is not ignored.
		Thread.sleep(1050);
		// Starts streaming to the server's mic path.
		send(mic);
		send(mic); // within the 1 s debounce: ignored
		Thread.sleep(1500);
		// The second toggle was ignored, so the recording is still running and nothing has been
		// posted while it runs.
		assertTrue(requests("audio/basic").isEmpty());
		// This toggle stops the recording, which leads to its upload.
		send(mic);
		Thread.sleep(1050);
		send(mic); // started again while the old recording still reads: each gets its own upload
		String line = awaitRequest("POST /mic audio/basic ");
		// The logged line must show a byte count above zero and a 200 reply.
		assertTrue(line, line.matches("POST /mic audio/basic [1-9][0-9]* bytes -> 200"));
		Thread.sleep(1050);
		// Stops the second recording, whose upload becomes the second POST.
		send(mic);
		await(() -> requests("POST /mic audio/basic ").size() == 2);
	}

	static void awaitSent(final String text) throws Exception {
		// Polls through TestApp.await, running the main looper, for at most ten seconds.
		await(() -> !sent(text).isEmpty());
	}

	static void awaitChildren(final RelativeLayout holder, final int children) throws Exception {
		// Same polling as awaitSent, here until the holder has the given number of child views.
		await(() -> holder.getChildCount() == children);
	}

	static void setElapsed(long ms) throws Exception {
		// Writes VideoPlayer's private elapsedTime by reflection, so a test can jump the count
		// ahead without waiting real seconds.
		java.lang.reflect.Field f = VideoPlayer.class.getDeclaredField("elapsedTime");
		f.setAccessible(true);
		f.set(VideoPlayer.getInstance(), ms);
	}
}
