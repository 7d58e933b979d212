/*
 * Simulates a tablet with no mobile network and checks that NetworkManager reports Wi-Fi online
 * after a connectivity change. The mobile entry is removed before the app starts, and Wi-Fi is
 * connected afterwards.
 */
package com.qm.browser.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qm.browser.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The browser follows the device's networks: a tablet without a phone radio has Wi-Fi alone. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

	@Test
	public void aTabletWithoutAPhoneRadioFollowsItsWifi() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// A null mobile entry, set before startMain, makes the device look as if it had no phone
		// radio from the start.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		AppDriver.startMain(null);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// The broadcast tells the app that the networks changed, and idle lets its receiver run
		// before the check.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.idle(250);
		assertTrue(NetworkManager.isWifiNetworkOnline());
	}
}
