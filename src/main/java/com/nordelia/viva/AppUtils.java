/*
 * Gathers device and app facts for the Viva service and keeps a few small pieces of state for it.
 * buildQueryString and buildQueryMap collect nearly the same keys: app version, locale, model,
 * hashed device id, connection, tester and debug flags, screen size, foreground state and SIM
 * country. The first joins them with ampersands and the second puts them in a map. Token and
 * tester flag live in a static cache that is loaded lazily from PrefsStore under "Viva" and
 * written back whole after each change. The put/get preference helpers use a separate
 * SharedPreferences file. setWidth and setHeight should be called before a query is built, or 0 is
 * reported.
 */
package com.nordelia.viva;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nordelia.viva.logging.VivaLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppUtils {
	/**
	 * Null until the first loadPrefs, then shared by every token and tester method. It is never
	 * reread after that, so later outside changes to the stored map are not seen.
	 */
	private static Map<String,String> prefsCache;
	/**
	 * Static, so the last values set apply to every later query; both are 0 until set.
	 */
	private static int width, height;

	/**
	 * Returns "none" when there is no active network or it is neither connected nor connecting.
	 * Otherwise it returns "wifi" for Wi-Fi, "wwan" for any mobile subtype, and "none" for every
	 * other network type.
	 */
	public static String getConnectionType(Context ctx) {
		ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();

		if (info == null || !info.isConnectedOrConnecting())
			return "none";

		int network = info.getType();
		int sub_network = info.getSubtype();

		if (network == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		} else if (network == ConnectivityManager.TYPE_MOBILE) {
			// Every mobile subtype reports "wwan".
			switch (sub_network) {
				case TelephonyManager.NETWORK_TYPE_GPRS: break; // "2G (GPRS)";
				case TelephonyManager.NETWORK_TYPE_EDGE: break; // "2G (EDGE)";
				case TelephonyManager.NETWORK_TYPE_CDMA: break; // "2G (CDMA)";
				case TelephonyManager.NETWORK_TYPE_1xRTT: break; // "2G (1xRTT)";
				case TelephonyManager.NETWORK_TYPE_IDEN: break; // "2G (IDEN)";

				case TelephonyManager.NETWORK_TYPE_UMTS: return "wwan"; // "3G (UMTS)";
				case TelephonyManager.NETWORK_TYPE_EVDO_0: break; // "3G (EVDO_0)";
				case TelephonyManager.NETWORK_TYPE_EVDO_A: break; // "3G (EVDO_A)";
				case TelephonyManager.NETWORK_TYPE_HSDPA: break; // "3G (HSDPA)";
				case TelephonyManager.NETWORK_TYPE_HSUPA: break; // "3G (HSUPA)";
				case TelephonyManager.NETWORK_TYPE_HSPA: break; // "3G (HSPA)";
				case TelephonyManager.NETWORK_TYPE_EVDO_B: break; // "3G (EVDO_B)";
				case TelephonyManager.NETWORK_TYPE_EHRPD: break; // "3G (EHRPD)";
				case TelephonyManager.NETWORK_TYPE_HSPAP: break; // "3G (HSPAP)";

				case TelephonyManager.NETWORK_TYPE_LTE: break; // "4G (LTE)";
			}
			return "wwan";
		}

		return "none";
	}

	public static String getAppName(Context context)
	{
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		return context.getString(applicationInfo.labelRes);
	}

	public static String getUserAgent(Context context, String appName) {
		// The header is this prefix followed directly by the query string, e.g. "Viva-App
		// app.v=12(1.2)&app.context=...".
		String userAgentString = "Viva-App ";

		userAgentString += buildQueryString(context, appName);

		return userAgentString;
	}

	/**
	 * Keys are appended in a fixed order. If the package lookup fails, app.v is left out and the
	 * string begins with "&app.context".
	 */
	public static String buildQueryString(Context context, String appName) {
		String vivaQuery = "";
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			AppUtils.log("Package name: " + context.getPackageName() + " not found" + e.getMessage());
		}
		if (info != null) {
			// Version code followed by the version name in parentheses; code 12 with name 1.2
			// gives "12(1.2)".
			String versionNumber = info.versionCode+ "(" + info.versionName + ")";
			vivaQuery = "app.v=" + versionNumber;
		}
		vivaQuery += "&app.context=" + appName;
		vivaQuery += "&app.locale=" + Locale.getDefault().toString();
		vivaQuery += "&app.lang=" + Locale.getDefault().getLanguage();
		vivaQuery += "&app.platform=Android";
		vivaQuery += "&app.model=" + getDeviceModel();
		vivaQuery += "&app.beta=0";
		vivaQuery += "&app.osver=" + String.valueOf(android.os.Build.VERSION.SDK_INT);
		vivaQuery += "&app.uid=" + getDeviceId(context);
		vivaQuery += "&app.connection=" + getConnectionType(context);
		vivaQuery += "&app.tester=" + (isTester(context)? "1" : "0");
		boolean isDebuggable =  (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		vivaQuery += "&app.debug=" + (isDebuggable? "1" : "0");
		vivaQuery += "&app.height=" + String.format("%d", height);
		vivaQuery += "&app.width=" + String.format("%d", width);
		vivaQuery += "&app.state=" + (ForegroundTracker.isInForeground()? "foreground" : "background");
		// Spaces become underscores in everything built so far, so a model of "Maker X1" is sent
		// as "Maker_X1". The carrier country is appended after this step and keeps its spaces. No
		// value is URL-encoded.
		vivaQuery = vivaQuery.replaceAll(" ", "_");

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		vivaQuery += "&app.carrierCountryIso=" + tm.getSimCountryIso();

		return vivaQuery;
	}

	/**
	 * Differs from buildQueryString in three ways: it has no app.beta entry, it does no space
	 * replacement, and it omits app.v when the package lookup fails.
	 */
	public static HashMap<String, String> buildQueryMap(Context context, String appName)
	{
		HashMap<String, String> queryMap = new HashMap<>();

		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			AppUtils.log("Package name: " + context.getPackageName() + " not found" + e.getMessage());
		}
		if (info != null) {
			String versionNumber = info.versionCode + "(" + info.versionName + ")";
			queryMap.put("app.v", versionNumber);
		}

		queryMap.put("app.context", appName);
		queryMap.put("app.locale", Locale.getDefault().toString());
		queryMap.put("app.lang", Locale.getDefault().getLanguage());
		queryMap.put("app.platform", "Android");
		queryMap.put("app.model", getDeviceModel());
		queryMap.put("app.osver", String.valueOf(android.os.Build.VERSION.SDK_INT));
		queryMap.put("app.uid", getDeviceId(context));
		queryMap.put("app.connection", getConnectionType(context));
		queryMap.put("app.tester", isTester(context)? "1" : "0");
		boolean isDebuggable =  (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		queryMap.put("app.debug", isDebuggable? "1" : "0");
		queryMap.put("app.height", String.format("%d", height));
		queryMap.put("app.width", String.format("%d", width));
		queryMap.put("app.state", (ForegroundTracker.isInForeground()? "foreground" : "background"));

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		queryMap.put("app.carrierCountryIso", tm.getSimCountryIso());

		return queryMap;
	}

	public static String getDeviceId(Context ctx) {
		String deviceId = DeviceInfo.getDeviceId(ctx);
		return deviceId;
	}

	/**
	 * String.format runs only when arguments are passed, so a message with a literal % and no
	 * arguments is logged unchanged. Formatting happens before the DEBUG check, and output goes to
	 * logcat under tag "Viva".
	 */
	public static void log(String format, Object... args) {
		if (args.length > 0) {
			format = String.format(format, args);
		}
		if (VivaLog.isEnabled(Log.DEBUG)) android.util.Log.d("Viva", "Viva: " + format);
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static void doNothing(boolean doAction) {
	}
	
	/**
	 * Each change loads the cache if needed, edits it and saves the whole map, so the stored map
	 * matches the cache after every call.
	 */
	public static void setToken(Context context, String token) {
		log("Setting app token");
		loadPrefs(context);
		prefsCache.put("token", token);
		savePrefs(context);
	}

	public static void clearToken(Context context) {
		log("Clearing app token");
		loadPrefs(context);
		prefsCache.remove("token");
		savePrefs(context);
	}

	public static void setTester(Context context, boolean bTester) {
		loadPrefs(context);
		String tester = bTester? "1" : "0";
		prefsCache.put("tester", tester);
		savePrefs(context);
	}

	/**
	 * Loads at most once per process. A null result from PrefsStore starts an empty map, so later
	 * get calls never see a null cache.
	 */
	public static void loadPrefs(Context ctx) {
		if (prefsCache == null) {
			Map<String, String> prefs = PrefsStore.loadMap(ctx, "Viva");
			if (prefs == null) {
				prefsCache = new HashMap<>();
			} else {
				prefsCache = prefs;
			}
		}
	}

	/**
	 * Every caller in this class runs loadPrefs first, so the cache is set by the time it is
	 * saved.
	 */
	public static void savePrefs(Context ctx) {
		PrefsStore.saveMap(ctx, "Viva", prefsCache);
	}

	public static String getToken(Context ctx) {
		loadPrefs(ctx);
		String token = prefsCache.get("token");
		log("Got token");
		return token;
	}

	public static boolean isTester(Context ctx) {
		loadPrefs(ctx);
		String tester = prefsCache.get("tester");
		// Only the stored string "1" counts as true; a missing entry or any other value is false.
		return (tester != null && "1".equals(tester));
	}

	/**
	 * Returns the SSID only while Wi-Fi is connected and the reported SSID is non-empty; otherwise
	 * it returns null.
	 */
	public static String getWifiSsid(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (networkInfo.isConnected()) {
			final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null && connectionInfo.getSSID() != null && !"".equals(connectionInfo.getSSID()))
				return connectionInfo.getSSID();
			return null;
		}
		return null;
	}

	public static void putStringPreference(Context ctx, String key, String value) {

		// This store is separate from the "Viva" map that holds token and tester.
		SharedPreferences prefs = ctx.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks until the write is done. apply, used in
		// putBooleanPreference, returns at once and writes in the background.
		editor.commit();

	}

	public static void putBooleanPreference(Context ctx, String key, Boolean value) {

		SharedPreferences prefs = ctx.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();

	}

	public static void clearPreferences(Context ctx) {

		SharedPreferences prefs = ctx.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.clear();
		editor.commit();

	}

	public static String getStringPreference(Context ctx, String key) {

		SharedPreferences prefs = ctx.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
		// An absent key reads as the empty string, so hasPreference is the way to tell absent from
		// empty.
		return prefs.getString(key, "");

	}

	public static Boolean getBooleanPreference(Context ctx, String key, Boolean defValue) {

		SharedPreferences prefs = ctx.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defValue);

	}

	public static boolean hasPreference(Context ctx, String key) {

		SharedPreferences prefs = ctx.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
		return prefs.contains(key);

	}

	public static void removePreference(Context ctx, String key) {

		SharedPreferences prefs = ctx.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();

	}

	public static void setWidth(int width) {
		AppUtils.width = width;
	}

	public static void setHeight(int height) {
		AppUtils.height = height;
	}

	/**
	 * The stack trace goes to standard error. When INFO is enabled it also goes into the VivaLog
	 * entry together with the exception message; the StringWriter is formatted through its
	 * toString.
	 */
	public static void logException(String message, Throwable e) {
		e.printStackTrace();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		if (VivaLog.isEnabled(Log.INFO)) VivaLog.getInstance().logFormatted(message + " Message: %s, Dump: %s", e.getMessage(), sw);
	}
}
