/*
 * A compound view that inflates page_hint_layout into itself and keeps four page images plus an
 * int array of page information. Only the two-argument constructor, which layout inflation from
 * XML uses, inflates the layout and finds the views. The other constructors leave the image fields
 * and pageInfo null.
 */
package com.qm.browser.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qm.browser.R;

public class PageHintView extends LinearLayout {

    private ImageView page1View;
    private ImageView page2View;
    private ImageView page3View;
    private ImageView page4View;

    private int[] pageInfo;


    public PageHintView(Context context) {
        super(context);
    }

    public PageHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //去Inflate出实例对象

        LayoutInflater.from(context).inflate(R.layout.page_hint_layout, this, true);
        initPageViews();

    }

    public PageHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initPageViews() {
        page1View = (ImageView) findViewById(R.id.page_hint_page_1);
        page2View = (ImageView) findViewById(R.id.page_hint_page_2);
        page3View = (ImageView) findViewById(R.id.page_hint_page_3);
        page4View = (ImageView) findViewById(R.id.page_hint_page_4);
        // Starts as four zeros, one per image view.
        pageInfo = new int[]{0, 0, 0, 0};
    }

    /**
     * Returns the internal array itself, so a caller that writes to it changes this view's state.
     */
    public int[] getPageInfo() {
        return pageInfo;
    }

    /**
     * Keeps the caller's array by reference, so the caller's later writes show up here.
     */
    public void setPageInfo(int[] pageInfo) {
        this.pageInfo = pageInfo;
    }
}
