package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qm.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Once the privacy dialog was accepted, a later launch goes straight to the splash, which
 * opens the home page after its countdown or at a tap on it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaterLaunchTest {

	@Test
	public void laterLaunchSkipsTheDialog() {
		Robolectric.buildActivity(EntryActivity.class).setup();
		// A first launch is accepted, so the acceptance is stored for the next one.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_tr).performClick();
		// Kept so that the later launch can be seen to open no new dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();

		EntryActivity later = Robolectric.buildActivity(EntryActivity.class).setup().get();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(later.findViewById(R.id.tv_Count_Down).isShown());
		// After the full countdown the splash starts MainController.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(MainController.class.getName(),
				shadowOf(later).getNextStartedActivity().getComponent().getClassName());

		// a tap on the countdown opens the home page at once, and the timer doesn't open it again
		while (shadowOf(later).getNextStartedActivity() != null) {
			// the first launch's own jump
		}
		// With the queue drained, the next started activity can only come from this tap.
		EntryActivity tapped = Robolectric.buildActivity(EntryActivity.class).setup().get();
		tapped.findViewById(R.id.tv_Count_Down).performClick();
		assertEquals(MainController.class.getName(),
				shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The countdown runs out without starting MainController a second time.
		assertNull(shadowOf(tapped).getNextStartedActivity());
	}
}
