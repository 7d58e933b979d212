package com.qm.browser.systemsetting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The brightness dialog from the menu: OK gives the browser's window the level set on the
 * seek bar and keeps it (the settings screen opens with it); "follow system" gives the window the
 * system's brightness at once, and cancel puts the kept level back.
 */
@RunWith(RobolectricTestRunner.class)
public class BrightnessTest {

	private static float brightness(Activity activity) {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	private static AdjustBrightnessDialog open(MainController main) {
		AppDriver.menu(main, 1, 4);
		return AppDriver.follow(main, AdjustBrightnessDialog.class);
	}

	/**
	 * Under Robolectric a dialog's result does not reach the main screen by itself, so it is
	 * handed back with the dialog's result code, as the system would.
	 */
	private static void close(MainController main, AdjustBrightnessDialog dialog, int button) {
		dialog.findViewById(button).performClick();
		shadowOf(main).receiveResult(new Intent(main, AdjustBrightnessDialog.class), shadowOf(dialog).getResultCode(), null);
	}

	@Test
	public void okAppliesAndKeepsTheLevelAndCancelRestoresIt() {
		AppDriver.upToDate();
		MainController main = AppDriver.startMain(null);
		AdjustBrightnessDialog dialog = open(main);
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.modenight_seekbar);
		bar.setProgress(102);
		// The listener is called with fromUser true, as a user's drag would. The 0.4 asserted
		// after OK equals 102 / 255.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 102, true);
		close(main, dialog, R.id.modenight_ok);
		assertEquals(0.4f, brightness(main), 0.001f);

		dialog = open(main);
		assertEquals(102, ((SeekBar) dialog.findViewById(R.id.modenight_seekbar)).getProgress());
		dialog.findViewById(R.id.modenight_follow_system).performClick();
		// Follow system takes effect at once, before OK or cancel. Cancel then puts 0.4 back.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(main), 0f);
		close(main, dialog, R.id.modenight_cancle);
		assertEquals(0.4f, brightness(main), 0.001f);

		AppDriver.menu(main, 1, 0);
		assertEquals(0.4f, brightness(AppDriver.follow(main, SystemSettingActivity.class)), 0.001f);
	}
}
