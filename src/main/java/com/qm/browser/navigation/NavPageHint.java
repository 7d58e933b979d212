/*
 * A row of up to four page-indicator images: setHintInfo shows one slot per page, marks the
 * current one as selected and hides the rest.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qm.browser.R;

/**
 * 
 * @ClassName: NavPageHint
 * @Description: 页面指引
 * 
 */
public class NavPageHint extends LinearLayout
{

    /**
     * Exactly four slots, filled from the inflated layout; more than four pages cannot be shown.
     */
    private ImageView[] hintViews;

    public NavPageHint(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.navigation_page_hint, this, true);
        hintViews = new ImageView[4];
        hintViews[0] = (ImageView) findViewById(R.id.page0_hint);
        hintViews[1] = (ImageView) findViewById(R.id.page1_hint);
        hintViews[2] = (ImageView) findViewById(R.id.page2_hint);
        hintViews[3] = (ImageView) findViewById(R.id.page3_hint);
    }

    /**
     * 
     * @Description 设置页面指引信息
     * @param curr
     *            当前页
     * @param pages
     *            总页数
     */
    public void setHintInfo(int curr, int pages)
    {
        // Over four pages, or a current index past the last page, is ignored and the indicators
        // keep their previous state.
        if (pages > 4 || curr > pages - 1)
        {
            return;
        }
        // A negative index or fewer than two pages hides all four slots.
        if (curr < 0 || pages < 2)
        {
            for (int i = 0; i < 4; i++)
            {
                hintViews[i].setVisibility(View.GONE);
            }
            return;
        }
        // For curr 1 and pages 3: slot 0 is unselected, slot 1 selected, slot 2 unselected and
        // slot 3 hidden.
        int i = 0;
        for (i = 0; i < curr; i++)
        {
            hintViews[i].setVisibility(View.VISIBLE);
            hintViews[i].setImageResource(R.drawable.switchview_page_unselected);
        }
        hintViews[i].setVisibility(View.VISIBLE);
        hintViews[i].setImageResource(R.drawable.switchview_page_selected);
        i++;
        for (; i < pages; i++)
        {
            hintViews[i].setVisibility(View.VISIBLE);
            hintViews[i].setImageResource(R.drawable.switchview_page_unselected);
        }
        for (; i < 4; i++)
        {
            hintViews[i].setVisibility(View.GONE);
        }
    }

}
