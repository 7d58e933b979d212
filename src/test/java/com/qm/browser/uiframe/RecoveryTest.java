package com.qm.browser.uiframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tabs left open when the app was killed are offered back on the next start
 * (RecoveryDialog); restoring reopens their URLs and shows the tab that was current.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

	private static final String A = "http://127.0.0.1:18080/files/a.html";
	private static final String B = "http://127.0.0.1:18080/files/b.html";

	@Test
	public void killedTabsComeBack() {
		// killed is never finished, which stands for a process that ends without onDestroy.
		MainController killed = AppDriver.startMain(null);
		AppDriver.typeInTitleBar(killed, A);
		AppDriver.finishLoad(AppDriver.webView(killed), A, "A");
		// The add button opens a blank tab, so B loads into a second tab while A stays in the
		// first.
		killed.findViewById(R.id.pages_button).performClick();
		AppDriver.idle(500);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tab_list_dialog_add_tab_button).performClick();
		AppDriver.typeInTitleBar(killed, B);
		AppDriver.finishLoad(AppDriver.webView(killed), B, "B");

		// the process ends without onDestroy; the next start offers the tabs back
		MainController main = AppDriver.startMain(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_recovery_button).performClick();
		AppDriver.idle(500);
		// The tab that was current, B's, is the one shown after restoring.
		assertEquals(B, shadowOf(AppDriver.webView(main)).getLastLoadedUrl());
		assertEquals(B, ((TextView) main.findViewById(R.id.top_title_bar_text_view)).getText().toString());
		// Three tabs: the new start's own tab is 1, and the restored A and B follow as 2 and 3.
		assertEquals("3", ((TextView) main.findViewById(R.id.page_number)).getText().toString());
		main.findViewById(R.id.pages_button).performClick();
		AppDriver.idle(500);
		GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.tab_list_dialog_grid_view);
		// Tab list entries read number, dot, then URL.
		assertEquals("2." + A, ((TextView) grid.getChildAt(1).findViewById(R.id.tab_manager_item_text)).getText().toString());
		assertEquals("3." + B, ((TextView) grid.getChildAt(2).findViewById(R.id.tab_manager_item_text)).getText().toString());

		// A's tab closed, B's is the last of three ids: it comes back on the next start
		grid.getChildAt(1).findViewById(R.id.tab_manager_close).performClick();
		AppDriver.idle(500);
		// again is started while main is still open, so this stands for another kill.
		MainController again = AppDriver.startMain(null);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_recovery_button).performClick();
		AppDriver.idle(500);
		assertEquals(B, shadowOf(AppDriver.webView(again)).getLastLoadedUrl());
	}
}
