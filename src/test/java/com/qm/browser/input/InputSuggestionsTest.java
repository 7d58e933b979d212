package com.qm.browser.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The title bar opens the input screen with the page's URL; a typed URL loads and is kept;
 * later, typing lists the typed URLs that match and the recommended links, the head shows the hot
 * words, and choosing a suggestion or a hot word loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class InputSuggestionsTest {

	static InputActivity open(MainController main) {
		main.findViewById(R.id.top_title_bar_text_view).performClick();
		return AppDriver.follow(main, InputActivity.class);
	}

	/** Hands the input screen's result to MainController, as Android does when it finishes. */
	static void back(MainController main, InputActivity input) {
		assertTrue(input.isFinishing());
		shadowOf(main).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
	}

	static List<String> urls(ListView list) {
		List<String> urls = new ArrayList<String>();
		ListAdapter rows = list.getAdapter();
		// Header rows are skipped so that the list holds only the suggestion URLs.
		for (int i = list.getHeaderViewsCount(); i < rows.getCount(); i++) {
			urls.add(((TextView) rows.getView(i, null, list).findViewById(R.id.BookmarkRow_Url)).getText().toString());
		}
		return urls;
	}

	@Test
	public void typedUrlsLinksAndHotWords() {
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/")));
		TabWebView page = AppDriver.webView(main);
		AppDriver.finishLoad(page, "http://a.example/", "Page A");

		InputActivity input = open(main);
		EditText edit = (EditText) input.findViewById(R.id.input_edittext);
		// The input box opens holding the current page's URL.
		assertEquals("http://a.example/", edit.getText().toString());
		edit.setText("http://c.example/");
		input.findViewById(R.id.input_imagebutton).performClick();
		back(main, input);
		// MainController loads the URL it receives in the input screen's result.
		assertEquals("http://c.example/", shadowOf(page).getLastLoadedUrl());
		AppDriver.finishLoad(page, "http://c.example/", "Page C");

		input = open(main);
		edit = (EditText) input.findViewById(R.id.input_edittext);
		ListView list = (ListView) input.findViewById(R.id.inputlist);
		// Text that matches nothing must not list the typed URL.
		edit.setText("zzz");
		assertFalse(urls(list).contains("http://c.example/"));
		// A fragment of the host matches the URL that was typed earlier.
		edit.setText("c.ex");
		List<String> shown = urls(list);
		assertTrue(shown.contains("http://c.example/"));
		// The recommended link is listed alongside the typed match.
		assertTrue(shown.contains("https://news.sina.cn/"));
		// the head's hot words, as the hot word server gave them
		ViewGroup firstRow = (ViewGroup) input.findViewById(R.id.input_listhead_row1);
		// This text comes from the hot word server's data and changes if that data changes.
		assertEquals("天气预报", ((Button) firstRow.getChildAt(0)).getText().toString());

		// a suggestion fills the box, "go" loads it
		AppDriver.tapItem(list, list.getHeaderViewsCount() + shown.indexOf("https://news.sina.cn/"));
		assertEquals("https://news.sina.cn/", edit.getText().toString());
		input.findViewById(R.id.input_imagebutton).performClick();
		back(main, input);
		assertEquals("https://news.sina.cn/", shadowOf(page).getLastLoadedUrl());

		// hot words enough for two rows show both rows
		InputRecordHelper.addRecord(main.getContentResolver(), "世界杯", "https://m.baidu.com/s?word=worldcup", 3);
		InputRecordHelper.addRecord(main.getContentResolver(), "高考", "https://m.baidu.com/s?word=gaokao", 3);
		input = open(main);
		ViewGroup secondRow = (ViewGroup) input.findViewById(R.id.input_listhead_row2);
		assertTrue(secondRow.isShown() && secondRow.getChildCount() > 0);
		// The screen is finished without a result, so no page loads.
		input.finish();

		// a hot word loads at once
		input = open(main);
		((ViewGroup) input.findViewById(R.id.input_listhead_row1)).getChildAt(1).performClick();
		// Tapping a hot word finishes the screen without pressing "go".
		back(main, input);
		// This is the search URL of the second hot word, with the word percent-encoded.
		assertEquals("https://m.baidu.com/s?word=%E7%81%AB%E8%BD%A6%E7%A5%A8", shadowOf(page).getLastLoadedUrl());
	}
}
