package com.qm.browser.utils;

import android.content.Context;

/**
 * Screen size and dp-to-pixel conversion; dipToPx, dpToPx and dip2px are one conversion under the
 * names their callers use.
 */
public class DisplayUtils {

	public static int dipToPx(Context context, float dp) {
		// Adding 0.5 rounds positive values: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dpToPx(Context context, float dp) {
		return dipToPx(context, dp);
	}

	public static int dip2px(Context context, float dp) {
		return dipToPx(context, dp);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
