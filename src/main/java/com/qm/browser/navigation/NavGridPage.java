/*
 * Shows a four-column grid of shortcut tiles built from the first category of a PageData, with
 * optional top and bottom advertisement blocks above and below it. The page data comes from the
 * shared NavigationPageLoader, which is given a change listener. That listener forwards newer data
 * through PageHandler, so setGridPageContent runs on the handler's looper thread and rebuilds the
 * grid and both ad blocks. Tile clicks either open a ChildGridPage for a named card ("#" links) or
 * pass the URL to the WebChromeListener and record a statistics event.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qm.browser.R;
import com.qm.browser.advertisement.AdvertCallback;
import com.qm.browser.advertisement.AdvertisementBlock;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.utils.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NavGridPage extends LinearLayout implements View.OnClickListener, NavPage, AdvertCallback {
    
    private NavigationPageLoader dataManager = null;
    /**
     * The data currently on screen; the change listener compares against this object, so it must
     * always be the instance last passed to setGridPageContent.
     */
    private PageData pageData = null;
    private NavGridView gridView;
    private List<NavCategory> cards;
    /**
     * Set by onClick for "#" links; a later data change tells it to run its restore animation.
     */
    public ChildGridPage childPage = null;
    private AdvertisementBlock topAdvAd;
    private AdvertisementBlock bottomAdvAd;
    
    //导航主页第一条广告模块
    private RelativeLayout topAdvBlock;
    // 导航主页第一个广告的分割线
    private LinearLayout topAdvLine;
    private RelativeLayout bottomAdvBlock;
    WebChromeListener listener;
    
    /**
     * Holds the page only through a weak reference, so pending messages do not keep the view
     * reachable.
     */
    private static class PageHandler extends Handler {
        
        private final WeakReference<NavGridPage> pageRef;
        
        public PageHandler(NavGridPage page) {
            super();
            this.pageRef = new WeakReference<NavGridPage>(page);
        }
        
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // page data changed
                    // what 0 carries the new PageData in obj, as sent by the page-change listener.
                    pageRef.get().setGridPageContent((PageData) msg.obj);
                    break;
            }
        }
    }
    
    private PageHandler handler;
    
    public NavGridPage(Context context) {
        super(context, null);
        handler = new PageHandler(this);
        initViews(context);
    }
    
    public NavGridPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new PageHandler(this);
        initViews(context);
    }
    
    private void initViews(Context ctx) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        inflater.inflate(R.layout.navgridpage, this);
        
        gridView = (NavGridView) findViewById(R.id.navgridview);
        topAdvBlock = (RelativeLayout) findViewById(R.id.nav_grid_top_adv_block);
        topAdvLine = (LinearLayout) findViewById(R.id.nav_grid_top_adv_block_line);
        bottomAdvBlock = (RelativeLayout) findViewById(R.id.nav_grid_bottom_adv_block);
        FrameLayout topFloat = (FrameLayout) findViewById(R.id.fl_ad_dialog_top);
        FrameLayout topClose = (FrameLayout) findViewById(R.id.fl_close_top);
        
        dataManager = NavigationPageLoader.getInstance(ctx);
        // getPage returns the current data and also receives the listener used for later changes;
        // the result may be null, which setGridPageContent ignores.
        pageData = dataManager.getPage(new NavigationPageLoader.PageChangeListener() {
                    @Override
                    public void onPageChanged(PageData oldData, PageData newData) {
                        // Only changes that replace the exact data this page shows are applied; an
                        // update whose old data is a different object is dropped.
                        if (oldData != pageData) {
                            return;
                        }
                        
                        // Sending through the handler moves the rebuild onto the handler's looper
                        // thread, whatever thread the loader calls back on.
                        Message msg = Message.obtain(handler, 0, newData);
                        msg.sendToTarget();
                    }
                });
        
        gridView.setOnGridClickListener(this);
        // Initial render; a null page is skipped and the grid waits for the first change message.
        setGridPageContent(pageData);
        
        setupLayout();
    }
    
    private void setupLayout() {
    
    }
    
    /**
     * Rebuilds the grid from the first card and replaces both ads; null input returns before any
     * view is touched.
     */
    private void setGridPageContent(PageData pageData) {
        if (pageData == null) {
            return;
        }

        // The grid stays invisible if the new data has no cards, since it is only shown again
        // inside the non-empty branch.
        gridView.setVisibility(View.INVISIBLE);
        
        if (childPage != null) {
            childPage.startRestoreAnimation();
        }

        // Stored before cards are read so onClick's indexOfCard lookup and the listener's identity
        // check both see the new data.
        this.pageData = pageData;
        cards = pageData.getCards();
        if (cards != null && cards.size() > 0) {
            ArrayList<Object> gridData = new ArrayList<Object>();
                        
            // Only the first category fills this grid, flattened table by table, then row by row;
            // two tables of two rows with four shortcuts each give 16 items in that order.
            NavCategory cat = cards.get(0);
            List<Table> tables = cat.getItems();
            for (Table table : tables) {
                List<TableRow> rows = table.getRows();
                for (TableRow row : rows) {
                    List<NavigationShortcut> shortcuts = row.getImageLinks();
                    for (NavigationShortcut shortcut : shortcuts) {
                        gridData.add(shortcut);
                    }
                }
            }
            
            gridView.setData(new NavigationGridModel(gridData));
            gridView.setVisibility(View.VISIBLE);
            
            // top
            if (topAdvAd != null) {
                // The old ad is destroyed and its container removed before a new one is added, so
                // each block holds at most one ad.
                topAdvAd.destroy();
                topAdvBlock.removeView(topAdvAd.getContainer());
                topAdvAd = null;
            }
            // An id above zero means show an ad. Types 0 and 3 get a visible 10dp separator; any
            // other type, or no ad, collapses the line to 1px and hides it.
            if (pageData.getTopAdvId() > 0) {
                topAdvAd = new AdvertisementBlock(getContext(), this, pageData.getTopAdvId(), 1, false, false);
                topAdvBlock.addView(topAdvAd.getContainer());
                if (pageData.getTopAdvType() == 0 || pageData.getTopAdvType() == 3) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topAdvLine.getLayoutParams();
                    lp.height = DisplayUtils.dipToPx(getContext(), 10.0F);
                    topAdvLine.setLayoutParams(lp);
                    topAdvLine.setVisibility(View.VISIBLE);
                    
                } else {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topAdvLine.getLayoutParams();
                    lp.height = 1;
                    topAdvLine.setLayoutParams(lp);
                    topAdvLine.setVisibility(View.INVISIBLE);
                }
            } else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topAdvLine.getLayoutParams();
                lp.height = 1;
                topAdvLine.setLayoutParams(lp);
                topAdvLine.setVisibility(View.INVISIBLE);
            }
            
            // bottom
            if (bottomAdvAd != null) {
                bottomAdvAd.destroy();
                bottomAdvBlock.removeView(bottomAdvAd.getContainer());
                bottomAdvAd = null;
            }
            // A bottom ad id of zero or less leaves the bottom block empty after the old ad is
            // removed.
            if (pageData.getBottomAdvId() > 0) {
                bottomAdvAd = new AdvertisementBlock(getContext(), this, pageData.getBottomAdvId(), 2, false, false);
                bottomAdvBlock.addView(bottomAdvAd.getContainer());
            }
            
        }
    }
    
    @Override
    public void setBrowserListener(boolean focus, WebChromeListener l) {
        listener = l;
    }
    
    @Override
    public void onAdvertClosed(boolean closed) {
    }
    
    @Override
    public void onAdvertClicked(int type, int zoneId, String adUrl, int count) {
        if (listener != null) {
            listener.onOpenUrl(adUrl);
        }
        if (adUrl != null && !adUrl.equals("")) {
            StatisticsManager.getInstance(getContext()).recordEvent(type, zoneId, adUrl, count);
        }
    }
    
    /**
     * Destroys both ads without removing their containers and releases the shared loader.
     */
    public void release() {
        if (topAdvAd != null) {
            topAdvAd.destroy();
            topAdvAd = null;
        }
        if (bottomAdvAd != null) {
            bottomAdvAd.destroy();
            bottomAdvAd = null;
        }
        dataManager.release();
    }
    
    public void pauseAds() {
        if (topAdvAd != null) {
            topAdvAd.pause();
        }
        if (bottomAdvAd != null) {
            bottomAdvAd.pause();
        }
    }
    
    public void resumeAds() {
        if (topAdvAd != null) {
            topAdvAd.resume();
        }
        if (bottomAdvAd != null) {
            bottomAdvAd.resume();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        topAdvBlock.setFocusable(true);
        topAdvBlock.setFocusableInTouchMode(true);
        topAdvBlock.requestFocus();
        topAdvBlock.requestFocusFromTouch();
    }

    @Override
    public void onClick(View view) {
        NavigationGridModel.GridItem item = (NavigationGridModel.GridItem) view.getTag();
        String url = item.getUrl();
        if (url.startsWith("#")) {
            String header = url.substring(1);
            int index = pageData.indexOfCard(header);
            if (index == -1) { 
                return;
            }
            childPage = new ChildGridPage(view.getContext(), (View) view.getParent(), this, cards.get(index), this);
        } else {
            if (listener != null) {
                // 如果是下载软件类型直接下载
                if (url.contains("type=browser_griditem_download")) {
                    listener.onDownloadStart(url, "", "", "", 0L, null);
                    return;
                }
                listener.onOpenUrl(url);
            }
            // Recorded even when no listener is set, as long as the URL is non-empty.
            if (!url.equals("")) {
                StatisticsManager.getDefaultInstance().recordEvent(2, 2, url, 1);
            }
        }
    }
}
