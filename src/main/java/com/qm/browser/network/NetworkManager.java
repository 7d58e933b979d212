/*
 * Keeps two flags saying whether Wi-Fi or mobile data is connected, and forwards each change to an
 * AutoDialogController that it creates and owns. One shared instance is created lazily; it reads
 * the current state and registers itself for CONNECTIVITY_ACTION broadcasts. Each broadcast
 * refreshes the flags and then passes them, with the intent, to the controller. release calls
 * shutdown, which unregisters the receiver and resets the controller, and then drops the instance,
 * so the next lookup builds and registers a new one.
 */
package com.qm.browser.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.qm.browser.download.AutoDialogController;
import com.qm.browser.utils.DialogUtils;

public class NetworkManager extends BroadcastReceiver {
	private static NetworkManager instance = null;
	private AutoDialogController downloadController = null;
	private Context context = null;
	private boolean wifiConnected = false;
	private boolean mobileConnected = false;

	private NetworkManager(Context context) {
		this.context = context;
		updateNetworkState();
		registerReceiver();
		downloadController = new AutoDialogController();
	}

	/**
	 * The context is used only on the first call. Later calls return the existing instance
	 * whatever context they pass, until release clears it.
	 */
	public static NetworkManager getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkManager(context);
		}

		return instance;
	}

	public static void release() {
		if (instance != null) {
			instance.shutdown();
			instance = null;
		}
	}

	/**
	 * Same lazy creation as getInstance, but it falls back to DialogUtils.appContext. The two
	 * static isXNetworkOnline helpers go through here, so calling them can create and register the
	 * receiver.
	 */
	public static NetworkManager getDefaultInstance() {
		if (instance == null) {
			instance = new NetworkManager(DialogUtils.appContext);
		}

		return instance;
	}

	public static boolean isMobileNetworkOnline() {
		return NetworkManager.getDefaultInstance().isMobileConnected();
	}

	public static boolean isWifiNetworkOnline() {
		return NetworkManager.getDefaultInstance().isWifiConnected();
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(this, filter);
	}

	private void unregisterReceiver() {
		context.unregisterReceiver(this);
	}

	/**
	 * Keeps the two flags mutually exclusive: a connected Wi-Fi clears mobile, and a connected
	 * mobile clears Wi-Fi. Mobile is checked last, so if both report CONNECTED the result is wifi
	 * false, mobile true. A state that is neither CONNECTED nor DISCONNECTED, such as CONNECTING,
	 * leaves that flag as it was.
	 */
	private void updateNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		State wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (State.DISCONNECTED == wifiState) {
			wifiConnected = false;
		}

		if (State.CONNECTED == wifiState) {
			wifiConnected = true;
			mobileConnected = false;
		}

		// A device without a cellular radio has no mobile network info.
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		State mobileState = mobileInfo != null ? mobileInfo.getState() : State.DISCONNECTED;

		if (State.DISCONNECTED == mobileState) {
			mobileConnected = false;
		}

		if (State.CONNECTED == mobileState) {
			mobileConnected = true;
			wifiConnected = false;
		}

	}

	/**
	 * Call it once per instance: it unregisters the receiver, and Android rejects unregistering a
	 * receiver that is not registered.
	 */
	public void shutdown() {
		wifiConnected = false;
		mobileConnected = false;
		unregisterReceiver();
		downloadController.reset();
	}

	public AutoDialogController getDownloadController() {
		return downloadController;
	}

	public boolean isMobileConnected() {
		return mobileConnected;
	}

	public boolean isWifiConnected() {
		return wifiConnected;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The flags are refreshed before the controller is told, so it receives the state that
		// follows this broadcast.
		updateNetworkState();
		downloadController.onNetworkChanged(context, intent, wifiConnected, mobileConnected);
	}

}
