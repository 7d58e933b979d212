package com.qm.browser.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.qm.browser.config.ConfigManager;

/**
 * Device and app facts read once, for the URL macros, the user agents and the servers' requests.
 */
public class DeviceInfo {
	private static DeviceInfo instance = null;

	private String imsi;
	private String imei;
	private int screenWidth;
	private int screenHeight;
	private long totalStorage;
	private long totalMemory;
	private int operator;
	private int versionCode;
	private String userId;
	private String appKey;
	private String platformConfig;

	private DeviceInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The size is taken in the orientation of the first getInstance call and is never updated.
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = phoneValue(tm, true);
		imei = phoneValue(tm, false);
		operator = operatorOf(tm == null ? null : tm.getSimOperator());
		// totalStorage stays 0 when StatFs fails.
		try {
			StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
			totalStorage = fs.getTotalBytes();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// Without an ActivityManager, totalMemory stays 0.
		if (am != null) {
			am.getMemoryInfo(mi);
			totalMemory = mi.totalMem;
		}
		// ConfigManager values are copied once. Whatever they return at the first getInstance call
		// is kept.
		versionCode = ConfigManager.getVersionCode();
		userId = ConfigManager.getBrowserId();
		appKey = ConfigManager.getVersion();
		platformConfig = ConfigManager.getMellarioCode();
	}

	public static synchronized DeviceInfo getInstance(Context context) {
		if (instance == null) {
			// The first caller's context decides all cached values. Its application context is
			// stored, not the activity.
			instance = new DeviceInfo(context.getApplicationContext());
		}
		return instance;
	}

	/** The instance made by getInstance, or null before the first call. */
	public static DeviceInfo peekInstance() {
		return instance;
	}

	// the IMSI or IMEI; empty without the phone-state permission or a SIM
	@SuppressWarnings({ "deprecation", "MissingPermission" })
	private static String phoneValue(TelephonyManager tm, boolean subscriber) {
		try {
			// A null TelephonyManager throws here and also yields "".
			String v = subscriber ? tm.getSubscriberId() : tm.getDeviceId();
			return v == null ? "" : v;
		} catch (Exception e) {
			return "";
		}
	}

	// 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 other or none, from the SIM's MCC+MNC
	private static int operatorOf(String mccMnc) {
		// "46001" gives 2, "310260" gives 0, and "460" alone gives 0 because it is shorter than 5
		// characters.
		if (mccMnc == null || !mccMnc.startsWith("460") || mccMnc.length() < 5) {
			return 0;
		}
		switch (mccMnc.substring(3, 5)) {
			case "00": case "02": case "04": case "07": case "08":
				return 1;
			case "01": case "06": case "09":
				return 2;
			case "03": case "05": case "11":
				return 3;
			default:
				return 0;
		}
	}

	/** 1 ldpi, 2 mdpi, 3 hdpi, 4 xhdpi, 5 denser. */
	public static int getDensityLevel(Context context) {
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		// 213 dpi gives 3, 480 dpi gives 5.
		return dpi <= 120 ? 1 : dpi <= 160 ? 2 : dpi <= 240 ? 3 : dpi <= 320 ? 4 : 5;
	}

	/** 0 no network, 1 Wi-Fi, 2 mobile, 3 another kind. */
	@SuppressWarnings("deprecation")
	public static int getActiveNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1
				: info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
	}

	/** The mobile network's kind (TelephonyManager.NETWORK_TYPE_*), 0 off mobile. */
	@SuppressWarnings("deprecation")
	public static int getMobileNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Unlike getActiveNetworkType, this does not require the network to be connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtype() : 0;
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public String getImsiCached() {
		return imsi;
	}

	public String getImeiCached() {
		return imei;
	}

	public int getScreenWidthCached() {
		return screenWidth;
	}

	public int getScreenHeightCached() {
		return screenHeight;
	}

	public long getTotalStorageCached() {
		return totalStorage;
	}

	public long getTotalMemoryCached() {
		return totalMemory;
	}

	public int getOperatorCached() {
		return operator;
	}

	/** The app's version code. */
	public int getVersionCodeCached() {
		return versionCode;
	}

	/** The browser id of appinfo.xml. */
	public String getUserIdCached() {
		return userId;
	}

	/** The browser version of appinfo.xml. */
	public String getAppKeyCached() {
		return appKey;
	}

	/** The channel code (assets/mellario_a). */
	public String getPlatformConfigCached() {
		return platformConfig;
	}

	/** "width*height" in pixels. */
	public String getResolution() {
		return screenWidth + "*" + screenHeight;
	}

	/**
	 * The device string that identifies this client to the servers: model, IMEI and resolution.
	 */
	@Override
	public String toString() {
		// The IMEI may be empty, for example "Pixel;;1080*1920".
		return Build.MODEL + ";" + imei + ";" + getResolution();
	}
}
