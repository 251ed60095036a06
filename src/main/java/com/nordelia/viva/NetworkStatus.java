/*
 * Reads six device settings (Wi-Fi, mobile data, data roaming, this app's notification permission,
 * location providers and airplane mode) into instance flags. Each reader chooses its source by API
 * level: Settings.Global on newer releases, and Settings.Secure, Settings.System or hidden
 * framework methods reached by reflection on older ones. logStatus calls refreshStatus and then
 * writes all six flags in one INFO line through VivaLog. The static helpers can also be called on
 * their own and log each location provider and the fine-location permission separately.
 */
package com.nordelia.viva;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nordelia.viva.logging.VivaLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkStatus {

	/**
	 * All six flags are false until refreshStatus runs, since Java defaults boolean fields to
	 * false; the trailing initializer applies only to airplaneModeEnabled.
	 */
	boolean wifiEnabled , mobileDataEnabled, roamingEnabled, notificationsEnabled, locationEnabled, airplaneModeEnabled = false;

	/**
	 * Queries the system again on every call, so the flags show the state at the most recent
	 * refresh, not live values.
	 */
	public void refreshStatus(Context ctx) {
		wifiEnabled = isWifiEnabled(ctx);
		mobileDataEnabled = isMobileDataEnabled(ctx);
		roamingEnabled = isDataRoamingEnabled(ctx);
		notificationsEnabled = areNotificationsEnabled(ctx);
		locationEnabled = isLocationEnabled(ctx);
		airplaneModeEnabled = isAirplaneModeEnabled(ctx);
	}
	
	public void logStatus(Context ctx) {
		// The refresh runs before the INFO check, so the flags are updated even when INFO logging
		// is off and nothing is written.
		refreshStatus(ctx);
		if (VivaLog.isEnabled(Log.INFO)) VivaLog.getInstance().logFormatted(
				"Wifi Enabled: %b, Mobile Data Enabled: %b, Roaming Data Enabled %b, App Notifications Enabled: %b, Location Services Enabled: %b, Airplane Mode Enabled: %b", 
				wifiEnabled, mobileDataEnabled, roamingEnabled, notificationsEnabled, locationEnabled, airplaneModeEnabled);
	}

	/**
	 * Reads the global setting on API 21+, otherwise calls the hidden
	 * ConnectivityManager.getMobileDataEnabled() by reflection.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private boolean isMobileDataEnabled(Context ctx) {
		// Without a SIM the method returns false at once, so the settings and reflection below are
		// never consulted.
		if (((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			return false;
		}
		
		boolean mobileDataEnabled = false; // Assume disabled
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// A missing "mobile_data" entry falls back to 0, so it reads as disabled; only the
			// exact value 1 counts as on.
			mobileDataEnabled = Settings.Global.getInt(
				ctx.getContentResolver(), "mobile_data",
	            0) == 1;
		} else {
			try {
				// getDeclaredMethod searches only the runtime class itself, not its superclasses,
				// and setAccessible lets a non-public method be invoked.
				Class<?> cmClass = Class.forName(cm.getClass().getName());
				Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
				method.setAccessible(true); // Make the method callable
											// if private
				mobileDataEnabled = (Boolean) method.invoke(cm);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in the reflective lookup or call reports mobile data as enabled, the
				// opposite of the false default above.
				return true;
			}
		}
		return mobileDataEnabled;
	}

	public static boolean isWifiEnabled(Context ctx) {
		boolean wifiEnabled = false; //assume disabled
		// From API 17 the wifi_on value is read from Settings.Global, and before that from
		// Settings.Secure; any nonzero value means on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			wifiEnabled = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.WIFI_ON, 0) != 0;
		} else {
			wifiEnabled = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.WIFI_ON, 0) != 0; 
		}
		return wifiEnabled;
	}

	private boolean isDataRoamingEnabled(Context ctx) {
		boolean dataRoamingEnabled = false; //assume disabled
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Same split as Wi-Fi: Global from API 17 and Secure before it, with a missing value
			// defaulting to 0, which reads as off.
			dataRoamingEnabled = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.DATA_ROAMING, 0) != 0;
		} else {
			dataRoamingEnabled = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.DATA_ROAMING, 0) != 0;
		}
		return dataRoamingEnabled;
	}

	@SuppressLint("NewApi")
	private boolean areNotificationsEnabled(Context ctx) {
		

			// Stays true below KitKat, and also when any of the caught reflection exceptions
			// occurs, so a failed check reads as allowed.
			boolean areNotificationsEnabled = true; //assumed enabled
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				AppOpsManager mAppOps = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
				ApplicationInfo appInfo = ctx.getApplicationInfo();
				String pkg = ctx.getApplicationContext().getPackageName();
				int uid = appInfo.uid;
	
				Class<?> appOpsClass = null;
				try {
					appOpsClass = Class.forName(AppOpsManager.class.getName());
		            // Looks up checkOpNoThrow(int op, int uid, String packageName) so the op can
		            // be checked for this app's uid and package without an exception on denial.
		            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", new Class[] { Integer.TYPE, Integer.TYPE, String.class });
		
					// Reads the static OP_POST_NOTIFICATION constant; for a static field,
					// Field.get ignores its argument.
					int POST_NOTIFICATION= (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);
					
		            Object opValue = checkOpNoThrowMethod.invoke(mAppOps, POST_NOTIFICATION, uid, pkg);
		            
                    // Only MODE_ALLOWED counts as enabled; any other mode the op returns gives
                    // false.
                    areNotificationsEnabled= (Integer)opValue==AppOpsManager.MODE_ALLOWED;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			return areNotificationsEnabled;
	}

	public static boolean isLocationEnabled(Context ctx) {
		LocationManager locService = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locService.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// Location counts as enabled if either the GPS or the network provider is on; no other
		// provider is checked.
		boolean locationEnabled = gpsEnabled || networkEnabled;
		return locationEnabled;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static boolean isAirplaneModeEnabled(Context ctx) {
		// The initial true is always replaced by one of the two branches. Before API 17 the value
		// comes from Settings.System.
		boolean airplaneModeOn = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			airplaneModeOn = Settings.Global.getInt(ctx.getContentResolver(), 
		    		   Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			airplaneModeOn = Settings.System.getInt(ctx.getContentResolver(), 
		    		   Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}
		return airplaneModeOn;
	}
	
	/**
	 * Unlike isLocationEnabled, each provider query is wrapped in its own try block, so a failure
	 * is logged and that provider is reported as false; the location permission is then logged as
	 * well.
	 */
	public static void logLocationProviders(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			AppUtils.log("Gps provider error: " + ex.getMessage());
		}
		if (VivaLog.isEnabled(Log.INFO)) VivaLog.getInstance().logFormatted("GPS Enabled: %b", gps_enabled);
		
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			AppUtils.log("Network provider error: " + ex.getMessage());
		}
		if (VivaLog.isEnabled(Log.INFO)) VivaLog.getInstance().logFormatted("Network Enabled: %b", network_enabled);
		
		logLocationPermission(ctx);
	}
	
	public static void logLocationPermission(Context ctx) {
		// Below Android M nothing is logged. Only ACCESS_FINE_LOCATION is checked, not coarse
		// location.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
         	 boolean hasLocationPermission=ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
         	 if (VivaLog.isEnabled(Log.INFO)) VivaLog.getInstance().logFormatted("Location App Permission Enabled: %b", hasLocationPermission);
          }
	}
}
