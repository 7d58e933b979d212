/*
 * A ViewPager for the navigation pages; its canScroll override only calls the parent, so it
 * decides whether a child can scroll exactly as ViewPager does.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class NavViewPager extends ViewPager {

	public NavViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		return super.canScroll(v, checkV, dx, x, y);
	}
}
