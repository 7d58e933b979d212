package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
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

/** Job 2: once the privacy dialog was accepted, a later launch goes straight to the splash. */
@RunWith(RobolectricTestRunner.class)
public class LaterLaunchTest {

	@Test
	public void laterLaunchSkipsTheDialog() {
		Robolectric.buildActivity(EntryActivity.class).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_tr).performClick();
		int dialogs = ShadowDialog.getShownDialogs().size();

		EntryActivity later = Robolectric.buildActivity(EntryActivity.class).setup().get();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(later.findViewById(R.id.tv_Count_Down).isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(MainController.class.getName(),
				shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}
}
