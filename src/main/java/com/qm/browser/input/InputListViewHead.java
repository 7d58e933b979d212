/*
 * Shows stored hot-word records as buttons laid out in up to three rows and returns a tapped
 * word's url to the hosting activity. InputActivity inflates this view, passes itself through
 * setActivity and adds it as a list header only when buildHotWordButtons returns true. Each build
 * clears the rows and refills hotWordList from queryDataType3. A button's id is its index in that
 * list, which onClick uses to look up the url it sends back before finishing the activity.
 */
package com.qm.browser.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qm.browser.R;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InputListViewHead extends LinearLayout implements
		View.OnClickListener {

	/**
	 * Must be set before any button is clicked, because onClick sets this activity's result and
	 * finishes it.
	 */
	private Activity activity;
	private Context context;
	private int totalWidth = 0;
	/**
	 * Kept as fields; each call to buildHotWordButtons starts them again from the first row.
	 */
	private int rowIndex = 0;

	/**
	 * Filled anew by each build. Button ids are indexes into this list.
	 */
	private List<Map<String, Object>> hotWordList = new ArrayList<Map<String, Object>>();

	public InputListViewHead(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
	}
	
	/**
	 * 用热词记录生成最多三行按钮，没有记录时返回 false
	 */
	public boolean buildHotWordButtons() {

		Button btn;
		LinearLayout.LayoutParams lp;
		LinearLayout rows[] = new LinearLayout[3];
		rows[0] = (LinearLayout) findViewById(R.id.input_listhead_row1);
		rows[0].removeAllViews();
		rows[1] = (LinearLayout) findViewById(R.id.input_listhead_row2);
		rows[1].removeAllViews();
		rows[2] = (LinearLayout) findViewById(R.id.input_listhead_row3);
		rows[2].removeAllViews();
		totalWidth = 0;
		rowIndex = 0;
		hotWordList.clear();
		// The usable row width, in pixels, is the screen width less 30dp.
		int screenWidth=DisplayUtils.getScreenWidth(context)-DisplayUtils.dpToPx(context, 30.0F);

		Cursor cursor = InputRecordHelper.queryDataType3(context.getContentResolver());
		Map<String,Object> map=new HashMap<String, Object>();
		try {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					map = new HashMap<String, Object>();
					map.put("tittle", cursor.getString(cursor.getColumnIndex("tittle")));
					map.put("url", cursor.getString(cursor.getColumnIndex("url")));
					hotWordList.add(map);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// When the record set is empty or unreadable, the rows stay empty and false is returned.
		if (hotWordList == null || hotWordList.size() == 0) {
			return false;
		}

		for (int i = 0; i < hotWordList.size(); i++) {
			btn = new Button(context);
			btn.setText(hotWordList.get(i).get("tittle").toString());
			btn.setTextColor(0xFF656565);
			btn.setTextSize(14);
			// onClick uses the id as the hotWordList index, so ids must stay equal to i.
			btn.setId(i);
			btn.setOnClickListener(InputListViewHead.this);

			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.rightMargin = 8;
			btn.setLayoutParams(lp);
			btn.setBackgroundResource(R.drawable.advitemcolor);

			// measure(0, 0) passes UNSPECIFIED specs and gives the button's natural size; w adds
			// the padding on top of that and leaves out the 8px right margin.
			btn.measure(0, 0);

			int w = btn.getMeasuredWidth() + btn.getPaddingLeft()
					+ btn.getPaddingRight();

			// 当前行放不下时换到下一行，并重新放置这个按钮
			totalWidth += w;
			// Trace with a usable width of 690 and 300-wide buttons: the first two fill row 0
			// (600), the third reaches 900, so row 1 starts, the total resets and i-- retries the
			// button there at 300. Words left after the third row are dropped, and a button at
			// least as wide as the row advances rowIndex on each retry until the loop stops.
			if (totalWidth >= screenWidth) {
				rowIndex += 1;
				totalWidth = 0;
				i--;

				if (rowIndex > 2)
					break;
			} else {
				rows[rowIndex].addView(btn, lp);
			}

			if (rowIndex == 0) {
				rows[1].setVisibility(View.GONE);
				rows[2].setVisibility(View.GONE);
			} else if (rowIndex == 1) {
				rows[1].setVisibility(View.VISIBLE);
				rows[2].setVisibility(View.GONE);
			} else {
				// On the third row both lower rows are made visible.
				rows[1].setVisibility(View.VISIBLE);
				rows[2].setVisibility(View.VISIBLE);
			}
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		// The view id gives the hotWordList index; the click is logged with the event codes shown,
		// and the url is set as the result on the parent activity when there is one, otherwise on
		// the activity itself.
		StatisticsManager.getDefaultInstance().recordEvent(13, 1, hotWordList.get(view.getId()).get("url").toString(), 1);//int category, int action, String label, int value
		Intent intent = new Intent();
		intent.putExtra("EXTRA_ID_NEW_TAB", false);
		intent.putExtra("EXTRA_ID_URL", hotWordList
				.get(view.getId()).get("url").toString());

		if (activity.getParent() != null)
        	activity.getParent().setResult(Activity.RESULT_OK, intent);
		else
			activity.setResult(Activity.RESULT_OK, intent);
		// Finishing here skips loadInputUrl, so its record trimming and fromInputActivity flag are
		// not applied.
		activity.finish();
	}

	public void setActivity(Activity act) {
		activity = act;
	}

}
