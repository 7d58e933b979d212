package com.qm.browser.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * 1 when connections must go through the system's default proxy: the active network is mobile
	 * and a proxy host is set (a WAP access point); otherwise 0.
	 */
	@SuppressWarnings("deprecation")
	public static int getNetworkType(Context context) {
		// A null context gives 0, so ApiRequest connects directly.
		if (context == null) {
			return 0;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Wi-Fi never gives 1, even when a proxy host is set.
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& android.net.Proxy.getDefaultHost() != null) {
			return 1;
		}
		return 0;
	}

	public static int getProxyMode(Context context) {
		// Same value under another name.
		return getNetworkType(context);
	}
}
