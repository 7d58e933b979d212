/*
 * Runs one session that exits through the menu and a second that leaves by back presses; the
 * choice made in the first dialog carries over through ConfigManager. networkReceivers counts the
 * receivers on the application that listen for connectivity changes, so the test can compare the
 * count before and after destroy. back sends a full key press, down then up, and runs the main
 * looper for 250 ms, well inside the two-second window.
 */
package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.advertisement.AdvertManager;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Menu → exit asks through the exit dialog, whose "don't ask again" box turns the
 * confirmation off; OK closes the browser and releases its services. With the confirmation off,
 * a second back press within two seconds exits.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private int networkReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			n += wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION) ? 1 : 0;
		}
		return n;
	}

	private static void back(MainController main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.idle(250);
	}

	@Test
	public void exitAsksUnlessTurnedOffThenTwoBackPressesExit() {
		StandInServer.start();
		ActivityController<MainController> browser = Robolectric.buildActivity(MainController.class).setup();
		MainController main = browser.get();
		// Lets the start-up work queued on the main looper finish before the menu is used.
		AppDriver.idle(1000);
		AppDriver.menu(main, 0, 7);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.exitBrowserTip),
				((TextView) dialog.findViewById(R.id.exit_diglog_title)).getText().toString());
		dialog.findViewById(R.id.exit_check).performClick();
		// The box's click is stored right away, before OK is pressed.
		assertFalse(ConfigManager.isBrowserEnableExit(true));
		assertTrue(networkReceivers() > 0);
		dialog.findViewById(R.id.exit_diglog_ok).performClick();
		assertTrue(main.isFinishing());
		// The OK click only marks the activity finishing, because Robolectric drives no lifecycle
		// by itself. The remaining steps are run here before the released services are checked.
		browser.pause().stop().destroy();
		assertEquals(0, networkReceivers());
		assertNull(AdvertManager.getInstance());

		// the next start: no dialog any more, back twice within two seconds
		main = AppDriver.startMain(null);
		back(main);
		assertEquals(app.getString(R.string.replace_quitConfirm), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}
}
