package com.nordelia.viva;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.nordelia.viva.REST.ReceiptRequest;
import com.nordelia.viva.gcm.RegistrationIntentService;
import com.nordelia.viva.location.ExtremeAccuracyLocationAlarmReceiver;
import com.nordelia.viva.location.GeofenceManager;
import com.nordelia.viva.location.HighAccuracyLocationAlarmReceiver;
import com.nordelia.viva.location.PassiveLocationService;
import com.nordelia.viva.location.WifiWarningAlarmReceiver;
import com.nordelia.viva.logging.VivaLog;
import com.nordelia.viva.logging.VivaLogUploadService;
import com.nordelia.viva.widgets.VivaOnOffStripWidgetUpdateReceiver;
import com.telekomaustria.smart.home.R;

import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

/**
 * The launcher activity. It shows the web app under the splash, starts what the app needs at
 * launch and hands its lifecycle on to the WebAppClient.
 */
public class AppDelegate extends Activity {

	/**
	 * The running instance, null before the first onCreate and after its onDestroy.
	 */
	private static AppDelegate instance;

	private WebAppClient webViewController;
	private SensorManager sensorManager;
	private ShakeDetector shakeDetector;

	public static AppDelegate getInstance() {
		return instance;
	}

	public WebAppClient getWebViewController() {
		return webViewController;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		VivaLog.getInstance().attach(this);
		setContentView(R.layout.activity_main);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		AppUtils.setWidth(size.x);
		AppUtils.setHeight(size.y);

		getApplication().registerActivityLifecycleCallbacks(new ForegroundTracker());

		VivaXWalkView webView = (VivaXWalkView) findViewById(R.id.webview);
		webViewController = new WebAppClient(webView, (TouchableImageView) findViewById(R.id.splash));
		// WebAppClient.onShake asks the page for its log dump, which comes back through receiveLog.
		webView.addJavascriptInterface(this, "android");
		webViewController.loadIndexPage();

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		shakeDetector = new ShakeDetector(webViewController);

		startService(new Intent(this, RegistrationIntentService.class));

		new NetworkStatus().logStatus(this);
		NetworkStatus.logLocationProviders(this);

		GeofenceManager.getInstance().setContext(this);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			GeofenceManager.startIfPermitted(getApplicationContext());
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
		}

		sendReceipt(getIntent());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Does nothing when the permission was refused.
		GeofenceManager.startIfPermitted(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		webViewController.resumeWebView();
		webViewController.reactivateApp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(shakeDetector);
		webViewController.pauseWebView();
	}

	@Override
	protected void onDestroy() {
		webViewController.destroyWebView();
		webViewController.stopVideo();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	/**
	 * The page decides what back means, so the activity itself does not finish here.
	 */
	@Override
	public void onBackPressed() {
		webViewController.sendBackPress();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		webViewController.onNewIntent(intent);
		sendReceipt(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		webViewController.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			webViewController.resumeVideoPlayer();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			webViewController.pauseVideoPlayer();
		}
	}

	/**
	 * A start from a notification carries its "userNotificationId"; its receipt is sent as seen in
	 * the foreground.
	 */
	private void sendReceipt(Intent intent) {
		String userNotificationId = intent.getStringExtra("userNotificationId");
		if (userNotificationId != null)
			new ReceiptRequest(getApplicationContext()).sendReceipt(userNotificationId, true);
	}

	/**
	 * The page's log dump, asked for by a shake. It is written to the log, and the upload is queued
	 * behind that write so the dump is in the file when it is read.
	 */
	@JavascriptInterface
	public void receiveLog(String logDump) {
		if (VivaLog.isEnabled(Log.INFO))
			VivaLog.getInstance().logAsync("Log dump from web client:\n" + logDump);
		final Context ctx = getApplicationContext();
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				VivaLogUploadService.startUpload(ctx);
			}
		});
	}

	public void saveToken(String token) {
		AppUtils.setToken(this, token);
	}

	public String getToken() {
		return AppUtils.getToken(this);
	}

	public void putWebValue(Context ctx, String key, String value) {
		AppUtils.putStringPreference(ctx, key, value);
	}

	public String getWebValue(Context ctx, String key) {
		return AppUtils.getStringPreference(ctx, key);
	}

	/**
	 * Ends what a signed-in session started beyond what WebAppClient's logout ends: the location
	 * alarms and the passive location service, and the notifications shown only with a token. The
	 * strip widgets redraw, which without a token gives their signed-out layout.
	 */
	public void logout() {
		Context ctx = getApplicationContext();
		AlarmReceiver.cancelAlarm(ctx, HighAccuracyLocationAlarmReceiver.class, AlarmReceiver.AlarmType.REPEATING);
		AlarmReceiver.cancelAlarm(ctx, WifiWarningAlarmReceiver.class, AlarmReceiver.AlarmType.SINGLE);
		ExtremeAccuracyLocationAlarmReceiver.cancelAlarms(ctx);
		PassiveLocationService.stop(ctx);

		NotificationHelper notificationHelper = new NotificationHelper(ctx);
		notificationHelper.cancelLocationNotification();
		notificationHelper.cancelLocationPermissionNotification();
		notificationHelper.cancelWifiOffNotification();

		VivaOnOffStripWidgetUpdateReceiver.sendUpdateBroadcast(ctx);
	}

	/**
	 * No analytics service is used: tracked screens and events go to the log.
	 */
	public void trackScreen(String name) {
		if (VivaLog.isEnabled(Log.INFO))
			VivaLog.getInstance().logFormatted("Track screen: %s", name);
	}

	public void trackEvent(String category, String action, JSONObject options) {
		if (VivaLog.isEnabled(Log.INFO))
			VivaLog.getInstance().logFormatted("Track event: %s, action: %s, options: %s", category, action, options);
	}
}
