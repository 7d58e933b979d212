/*
 * A ViewPager that can be inflated from a layout and keeps the base class's paging behaviour
 * unchanged.
 */
package com.qm.browser.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns ViewPager's own result, so scrollable child views are checked exactly as in the base
     * class.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return super.canScroll(v, checkV, dx, x, y);
    }
}
