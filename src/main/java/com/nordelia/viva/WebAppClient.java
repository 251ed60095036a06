package com.nordelia.viva;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.nordelia.viva.barcode.BarcodeCaptureActivity;
import com.nordelia.viva.ShakeDetector.ShakeListener;
import com.nordelia.viva.location.GeofenceManager;
import com.nordelia.viva.location.HighAccuracyLocationService;
import com.nordelia.viva.logging.VivaLog;
import com.nordelia.viva.logging.VivaLogUploadService;
import com.telekomaustria.smart.home.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class WebAppClient extends XWalkResourceClient implements ShakeListener {

	private XWalkView webView;
	private Map<String, Integer> soundIds;
	private MediaPlayer mediaPlayer;
	private TouchableImageView splashView;
	private boolean logDumpSent;
	/**
	 * Set by the constructor, so getInstance returns the most recently built client and null
	 * before any has been built.
	 */
	private static WebAppClient instance;
	private VideoPlayerControl videoPlayer;
	/**
	 * scanCallback and openWebViewCallback hold window function names saved by the scanGatewayQr
	 * and openWebView commands. They are read when onActivityResult brings back request code 1 or
	 * 2.
	 */
	String scanCallback = "";
	String openWebViewCallback = "";

	/**
	 * The steps run in order: register as resource client, publish the static instance, disable
	 * over-scroll, register sounds, show the splash and expose this object to JavaScript as
	 * "vivaNative". showSplash does not null-check, so splashView must be non-null here.
	 */
	public WebAppClient(XWalkView webView, TouchableImageView splashView) {
		super(webView);
		this.webView = webView;
		this.splashView = splashView;
		this.webView.setResourceClient(this);
		if (VivaLog.isEnabled(Log.INFO))
			VivaLog.getInstance().logAsync("Webview did load");
		instance = this;
		initWebView(webView);
		soundIds = new HashMap<String, Integer>();
		// Only these two names, "arm" and "click", can be used with the sound command.
		registerSound(R.raw.arm, "arm");
		registerSound(R.raw.click2, "click");
		showSplash();
		this.webView.addJavascriptInterface(this, "vivaNative");

	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initWebView(final XWalkView webView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			webView.setOverScrollMode(XWalkView.OVER_SCROLL_NEVER);
		}
	}

	 public void loadIndexPage() {
	 Context ctx = getContext();
	 // Builds the user agent for the "foreground" context, applies it to the web view and stores
	 // it under the "UserAgent" preference before the bundled index.html is loaded.
	 String ua = AppUtils.getUserAgent(ctx, "foreground");
	 AppUtils.log("ua: %s", ua);
	 webView.setUserAgentString(ua);
	 AppUtils.putStringPreference(ctx, "UserAgent", ua);
	 webView.load("file:///android_asset/index.html", null);
	 }

	public void pauseWebView() {
		if (webView != null) {
			webView.pauseTimers();
			webView.onHide();
		}
	}

	public void resumeWebView() {
		if (webView != null) {
			webView.resumeTimers();
			webView.onShow();
		}
	}

	public void destroyWebView() {
		if (webView != null) {
			webView.onDestroy();
		}
	}

	/**
	 * Code 1 returns a scanned barcode and code 2 returns a Base64-encoded UTF-8 string from the
	 * secondary web view. Both go to their saved JS callbacks only on SUCCESS; every other request
	 * code is passed to the web view.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (data != null) {
					com.google.android.gms.vision.barcode.Barcode barcode = data.getParcelableExtra("Barcode");
					AppUtils.log("qr: " + barcode.displayValue + " callback: " + scanCallback);
					callJsFunction(scanCallback, barcode.displayValue);
				} else
					AppUtils.log("qr error: " + R.string.no_qr);
			} else
				AppUtils.log(CommonStatusCodes.getStatusCodeString(resultCode));

		} else if (requestCode == 2) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (data != null) {
					String strEncoded = data.getStringExtra("activityResult");
					byte[] bytes = Base64.decode(strEncoded, Base64.DEFAULT);
					try {
						callJsFunction(openWebViewCallback, new String(bytes, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						AppUtils.log("open webview error: " + e.getMessage());
					}
				}

			} else
				AppUtils.log(CommonStatusCodes.getStatusCodeString(resultCode));

		} else {
			if (webView != null) {
				webView.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public void onNewIntent(Intent intent) {
		if (webView != null) {
			webView.onNewIntent(intent);
		}
	}

	public void pauseVideoPlayer() {
		if (videoPlayer != null) {
			videoPlayer.setPortrait();
		}
	}

	public void resumeVideoPlayer() {
		if (videoPlayer != null) {
			videoPlayer.setLandscape();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		AppUtils.log("shouldOverrideUrlLoading:%s ", url);
		// Only tel: links are handled natively, by opening the dialer. Returning false lets the
		// web view load every other URL itself.
		if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			AppDelegate.getInstance().startActivity(intent);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
		AppUtils.log("foreground load error: %s, code: %d, url: %s", description, errorCode, failingUrl);
		super.onReceivedLoadError(view, errorCode, description, failingUrl);
	}

	private void registerSound(int id, String name) {
		soundIds.put(name, id);
	}

	@JavascriptInterface
	public boolean shouldStartLoadWithRequest(final String url) {
		AppDelegate.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (url.startsWith("viva://")) {
					// The command name must be letters only, and the whole URL must match,
					// including the closing parenthesis. Anything other than a quoted parameter is
					// ignored, and a parameter cannot contain a single quote.
					Pattern p = Pattern.compile("viva://([a-zA-Z]+)\\((.*)\\)");
					Matcher m = p.matcher(url);
					if (m.matches()) {
						String command = m.group(1);
						String data = m.group(2);
						p = Pattern.compile("'([^']*)'");
						m = p.matcher(data);
						List<String> params = new ArrayList<String>();
						while (m.find()) {
							params.add(m.group(1));
						}
						handleCommand(getContext(), command, params);
					}
				}
			}
		});

		return true;
	}

	private void handleCommand(Context ctx, String command, List<String> args) {
		AppDelegate appDelegate = AppDelegate.getInstance();
		// Every command expects at least one quoted parameter, the callback name; with no
		// parameters this get(0) throws. An empty name means no callback is made at the end.
		String callback = args.get(0);
		String result = "";
		if (command.equals("sound")) {
			String soundName = args.get(1);
			String volume = args.get(2);
			// The name must be one registered in the constructor; any other name returns null, and
			// unboxing it to int throws.
			int soundId = soundIds.get(soundName);
			MediaPlayer mp = MediaPlayer.create(getContext(), soundId);
			
			// The current player is stopped and released only once the new one has been created,
			// so a failed create leaves the earlier sound playing. The one parsed volume is used
			// for both the left and right channels.
			if (mp != null) {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				mp.setVolume(Float.parseFloat(volume), Float.parseFloat(volume));
				mp.start();
				mediaPlayer = mp;
			}
		} else if (command.equals("log")) {
			String logEvent = args.get(1);
			if (VivaLog.isEnabled(Log.INFO))
				VivaLog.getInstance().logFormatted("Log from web client: %s", logEvent);
		} else if (command.equals("reload")) {
			reloadWebView();
		} else if (command.equals("networkIndicator")) {
			boolean inUse = "1".equals(args.get(1));
			AppUtils.doNothing(inUse);
		} else if (command.equals("alert")) {
			String title = args.get(1);
			String message = args.get(2);
			String button1 = args.get(3);
			AppUtils.log("Alert:%s ", title);
			AlertDialog.Builder alert = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
					.setNegativeButton(button1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alert.show();
		} else if (command.equals("setToken")) {
			if (VivaLog.isEnabled(Log.INFO))
				VivaLog.getInstance().logFormatted("Command received from web client: %s", "setToken");
			appDelegate.saveToken(args.get(1));

		} else if (command.equals("setUserId")) {
			AppUtils.putStringPreference(ctx, "User ID", args.get(1));
		} else if (command.equals("getToken")) {
			if (VivaLog.isEnabled(Log.INFO))
				VivaLog.getInstance().logFormatted("Command received from web client: %s", "getToken");
			result = appDelegate.getToken();
		} else if (command.equals("getState")) {
			result = ForegroundTracker.isInForeground() ? "foreground" : "background";
		} else if (command.equals("getSSID")) {
			if (!AppUtils.getConnectionType(ctx).equals("wifi")) {
				// Outside Wi-Fi the result is null, which callJsFunction turns into an empty
				// string.
				result = null;
			} else {
				result = AppUtils.getWifiSsid(ctx);
			}
		} else if (command.equals("getUID")) {
			result = AppUtils.getDeviceId(getContext());
		} else if (command.equals("put")) {
			appDelegate.putWebValue(ctx, args.get(1), args.get(2));
		} else if (command.equals("get")) {
			result = appDelegate.getWebValue(ctx, args.get(1));
		} else if (command.equals("logout")) {
			if (VivaLog.isEnabled(Log.INFO))
				VivaLog.getInstance().logFormatted("Command received from web client: %s", "logout");
			// Logout order: stop geofence monitoring, clear the token and preferences, log out in
			// the delegate, then reload the page behind the splash screen.
			GeofenceManager.getInstance().stopMonitoring(null);
			AppUtils.clearToken(getContext());
			AppUtils.clearPreferences(ctx);
			appDelegate.logout();
			reloadWebView();
		} else if (command.equals("playVideo")) {
			String url = args.get(1);
			// Arguments 2 to 5 must be integers or parseInt throws. The offset (index 6) and
			// timeout (index 7) are optional and default to 0.
			int pos_x = Integer.parseInt(args.get(2));
			int pos_y = Integer.parseInt(args.get(3));
			int width = Integer.parseInt(args.get(4));
			int height = Integer.parseInt(args.get(5));
			long offset = 0;
			if (args.size() >= 7)
				offset = Long.parseLong(args.get(6));
			long timeout = 0;
			if (args.size() >= 8) {
				timeout = Long.parseLong(args.get(7));
				// Positive timeouts are raised to at least 15 seconds.
				if (timeout > 0 && timeout < 15 * 1000) {
					timeout = 15 * 1000;
				}
			}
			RelativeLayout holder = (RelativeLayout) AppDelegate.getInstance()
					.findViewById(R.id.videoplayer_holder);
			videoPlayer = VideoPlayer.getInstance();
			videoPlayer.play(ctx, holder, url, pos_x, pos_y, width, height, offset, timeout);
		} else if (command.equals("stopVideo")) {
			stopVideo();
		} else if (command.equals("hideVideo")) {
			if (videoPlayer != null)
				videoPlayer.setVisible(false);
		} else if (command.equals("showVideo")) {
			if (videoPlayer != null)
				videoPlayer.setVisible(true);
		} else if (command.equals("toggleMic")) {
			String url = args.get(1);
			// Without RECORD_AUDIO this call only requests the permission with request code 0; the
			// microphone is not toggled.
			if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				toggleMicrophone(url);
			} else {
				ActivityCompat.requestPermissions(appDelegate, new String[] { Manifest.permission.RECORD_AUDIO }, 0);
			}
		} else if (command.equals("setIdleTimerDisabled")) {
			boolean keepScreenOn = "1".equals(args.get(1));
			if (keepScreenOn) {
				AppDelegate.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				AppDelegate.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} else if (command.equals("setEndpoints")) {
			String displayEndpoint = args.get(1);
			String apiEndpoint = args.get(2);
			AppUtils.log("Display endpoint: %s", displayEndpoint);
			AppUtils.log("Api endpoint: %s", apiEndpoint);
			// Only the API endpoint is stored; the display endpoint is only logged.
			AppUtils.putStringPreference(ctx, "endpoint.api", apiEndpoint);
		} else if (command.equals("loaded")) {

			if (VivaLog.isEnabled(Log.DEBUG))
				VivaLog.logDebug("foreground webview has loaded");
			// The task starts at once on the Timer's thread, sleeps 2000 ms and then posts
			// hideSplash through a Handler. That Handler was created here, on the UI thread,
			// because handleCommand runs inside runOnUiThread.
			Timer t = new Timer();
			final Handler handler = new Handler();
			t.schedule(new TimerTask() {
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.post(new Runnable() {

						@Override
						public void run() {
							hideSplash();
						}
					});
				}
			}, 0);

		} else if (command.equals("setTester")) {
			String isTester = args.get(1);
			AppUtils.setTester(getContext(), "1".equals(isTester));
		} else if (command.equals("getConnection")) {
			result = AppUtils.getConnectionType(ctx);
		} else if (command.equals("msg")) {
			// Sends the message straight back to window.sys.fromApp without passing through
			// evaluateFromApp; this code already runs on the UI thread.
			String messageEvt = String.format("javascript:if (window.sys) window.sys.fromApp('msg', '%s')", escapeJsString(args.get(1)));
			webView.evaluateJavascript(messageEvt, null);
		} else if (command.equals("trackView")) {
			appDelegate.trackScreen(args.get(1));
		} else if (command.equals("trackEvent")) {
			int size = args.size();
			String arg1 = args.get(1);
			// The second and third event arguments are optional. A third argument that is not
			// valid JSON is logged and leaves options null.
			String arg2 = (size > 2) ? args.get(2) : null;
			String arg3 = (size > 3) ? args.get(3) : null;
			JSONObject options = null;
			if (arg3 != null) {
				try {
					options = new JSONObject(arg3);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			appDelegate.trackEvent(arg1, arg2, options);
		} else if (command.equals("exit")) {
			appDelegate.finish();
		} else if (command.equals("moveToBack")) {
			appDelegate.moveTaskToBack(true);
		} else if (command.equals("getAppVersion")) {
			final PackageManager packageManager = ctx.getPackageManager();
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
				result = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
			} catch (PackageManager.NameNotFoundException e) {
				AppUtils.log("Package name: " + ctx.getPackageName() + " not found" + e.getMessage());
			}
		} else if (command.equals("openLink")) {
			if (args.size() > 1) {
				Uri linkuri = Uri.parse(args.get(1));
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, linkuri);
				ctx.startActivity(intent);
			}
		} else if (command.equals("getLocation")) {
			AppUtils.putBooleanPreference(ctx, "Cache Location for Webapp", true);
			HighAccuracyLocationService.start(ctx, "from App");
		} else if (command.equals("sendLog")) {
			VivaLogUploadService.startUpload(getContext(), 2000000);
		} else if (command.equals("refreshGeofences")) {
			if (VivaLog.isEnabled(Log.INFO))
				VivaLog.getInstance().logFormatted("Command received from web client: %s", "refreshGeofences");
			GeofenceManager.startIfPermitted(ctx);
		} else if (command.equals("scanGatewayQr")) {
			// The callback is saved for onActivityResult code 1 and the local copy is cleared, so
			// the shared callJsFunction at the end does nothing for this command.
			scanCallback = callback;
			AppUtils.log("scanGatewayQr called with callback: " + callback);
			callback = "";
			Intent intent = new Intent(ctx, BarcodeCaptureActivity.class);
			appDelegate.startActivityForResult(intent, 1);

		} else if (command.equals("openWebView")) {
			if (args.size() > 1) {
				// Works like scanGatewayQr. The reply comes through request code 2, and nothing
				// happens when no URL argument is given.
				openWebViewCallback = callback;
				callback = "";
				String webViewUrl = args.get(1);
				AppUtils.log("openWebView " + webViewUrl);
				Intent intent = new Intent(ctx, WebViewActivity.class);
				intent.putExtra("url", webViewUrl);
				appDelegate.startActivityForResult(intent, 2);
			}
		} else {
			AppUtils.log("Unkown command: %s", command);
		}

		// Single exit for the reply: with callback "cb" and result "x" this evaluates
		// window.cb('x'); an empty callback skips it.
		callJsFunction(callback, result);
	}

	public void callJsFunction(String function, String data) {

		// An empty function name means no reply is wanted. For example, function "onToken" with
		// data "a'b" evaluates "javascript:window.onToken('a\'b')".
		if (!function.equals("")) {
			if (data == null)
				data = "";
			// Escape the value so it stays inside the single-quoted JS string literal
			data = escapeJsString(data);
			String command = "javascript:";
			command += "window." + function + "('";
			command += data + "')";
			webView.evaluateJavascript(command, null);
		}
	}

	private static String escapeJsString(String value) {
		// Backslashes must be doubled first; otherwise the backslashes added in front of quotes
		// would be doubled too, and "a'b" would become a\\'b, ending the literal early. U+2028 and
		// U+2029 are escaped because JavaScript treats them as line terminators inside string
		// literals.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	public void stopVideo() {
		if (videoPlayer != null) {
			videoPlayer.stop();
		}
	}

	private void toggleMicrophone(final String url) {
		AudioStreamer.getInstance().toggle(url);
	}

	/**
	 * Shows the splash before loading so the page is hidden until a later "loaded" command hides
	 * it again.
	 */
	private void reloadWebView() {
		AppUtils.log("Reloading webview");
		showSplash();
		loadIndexPage();
	}

	public static WebAppClient getInstance() {
		return instance;
	}

	public void hideSplash() {
		if (splashView != null) {
			splashView.setVisibility(View.INVISIBLE);
		}
	}

	private void showSplash() {
		Context context = getContext();
		splashView.setDrawable(context.getResources().getDrawable(R.drawable.splash));
		splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		splashView.setWebViewController(this);
		splashView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onShake() {
		// Only the first shake asks the page for its log dump; the flag is never cleared in this
		// class.
		if (logDumpSent)
			return;
		logDumpSent = true;
		webView.evaluateJavascript("javascript:android.receiveLog(window.sys.getLogDump(999))", null);
	}

	private Context getContext() {
		return webView.getContext();
	}

	public void sendVideoEvent(String event, String data) {
		// Event "ended" with null data produces "('video.ended', '')". Both parts are escaped
		// because they are placed inside single-quoted literals.
		evaluateFromApp(String.format("('video.%s', '%s')", escapeJsString(event), (data == null) ? "" : escapeJsString(data)));
	}

	public void reactivateApp() {
		evaluateFromApp("('app.reactivate')");
	}

	public void sendBackPress() {
		evaluateFromApp("('android.back')");
	}

	public void logoutUser(String userId) {
		if (VivaLog.isEnabled(Log.INFO))
			VivaLog.getInstance().logFormatted("Logging out user: %s", userId);
		evaluateFromApp("('android.logout')");
	}

	public void sendLocation(double latitude, double longitude) {
		// Locale.US keeps a period as the decimal separator.
		evaluateFromApp(String.format("('current.location', '%s')", String.format(Locale.US, "{ \"lat\" : %f, \"long\" : %f }",
				latitude, longitude)));
	}

	/**
	 * functionCall is the bracketed argument list appended to window.sys.fromApp. It is posted to
	 * the UI thread, so callers on any thread can use it, and it does nothing if the page has not
	 * defined window.sys.
	 */
	private void evaluateFromApp(final String functionCall) {
		AppDelegate.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				webView.evaluateJavascript("javascript:if (window.sys) window.sys.fromApp" + functionCall, null);

			}
		});
	}

}
