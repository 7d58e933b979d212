/*
 * Shows the stored navigation items in a grid, but only when ConfigManager enables feature 4;
 * otherwise the page stays invisible and builds nothing. Items come from NavigationRepository and
 * are reloaded as a whole model. A tap sends the item's URL to the callback and records a
 * statistics event. A long press on an item of type 1 offers delete; deleteItem removes it from
 * the repository and posts a message, and PageHandler then reloads the grid on the thread that
 * created the page.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.navigation.NavigationGridModel.GridItem;
import com.qm.browser.statistics.StatisticsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FavGridPage extends LinearLayout implements View.OnClickListener, MenuItem.OnMenuItemClickListener, NavPage{
    private NavGridView gridView;

    /**
     * Set by setBrowserListener; taps and icon bindings do nothing but the statistics call while
     * it is null.
     */
    WebChromeListener callback;
    /**
     * Null when the feature is off, so deleteItem must not be called in that case.
     */
    private PageHandler handler;
    
    public FavGridPage(Context context) {
        super(context);
        
        if(ConfigManager.isFeatureEnabled(4)) {
            initGridView(context);
            loadItems();
            // Created after the first load, so the first reload can come only from a later
            // deleteItem.
            handler = new PageHandler(this);
        } else {
            this.setVisibility(View.INVISIBLE);
        }
    }

    public FavGridPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        if(ConfigManager.isFeatureEnabled(4)) {
            initGridView(context);
            loadItems();
            handler = new PageHandler(this);
        } else {
            this.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Builds a new model from the repository each time, so removed items disappear with no
     * per-item bookkeeping.
     */
    private void loadItems() {
        ArrayList<Object> list = new ArrayList<Object>();
        for(NavigationItem item : NavigationRepository.getInstance(getContext()).getAll()) {
            list.add(item);
        }
        gridView.setData(new NavigationGridModel(list));
    }

    private void initGridView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with this page as the root, so the layout's views become this page's children.
        inflater.inflate(R.layout.favgridpage, this);
        
        gridView = (NavGridView) findViewById(R.id.favgridview);
        gridView.setOnGridClickListener(this);

        // Each bound icon is passed to onGridIconBound on the callback set by setBrowserListener;
        // until then binding does nothing.
        gridView.setIconBindListener(new NavGridView.IconBindListener() {
            @Override
            public void onIconBound(View iconView) {
                if (callback != null) {
                    callback.onGridIconBound(iconView);
                }
            }
        });

        // The delete entry uses item id 1, the same id onMenuItemClick checks, and it is added
        // only for items of type 1.
        gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                ImageView iconview = (ImageView)info.targetView.findViewById(R.id.navgridicon);
                if(iconview != null) { // for load failure
                    GridItem gridItem = (GridItem)iconview.getTag();
                    NavigationItem item = (NavigationItem) gridItem.getSource();
                    // No menu is added for a grid item with no source.
                    if(item == null) return;
                    if(item.getType() == 1) {
                        menu.setHeaderTitle(item.getSourceTitle());
                        menu.add(0, 1, 0, R.string.BookmarksListActivity_MenuDeleteCustomNav)
                            .setOnMenuItemClickListener(FavGridPage.this);
                    }
                }
            }
        });
    }
    
    @Override
    public void setBrowserListener(boolean focus, WebChromeListener callback) {
        if(focus) {
            // The adapter is attached only when focus is requested; the callback is replaced
            // either way.
            gridView.attachAdapter();
            gridView.requestFocus();
        }
        
        this.callback = callback;
    }
    
    public void deleteItem(long id, String title, String url) {
        NavigationRepository.getInstance(getContext()).deleteNavigation(id, url, title);
        // The reload goes through the handler instead of running here, so it happens on the
        // handler's thread.
        handler.sendEmptyMessage(0);
    }
    
    public String getNonLocalSourceIds() {
        return NavigationRepository.getInstance(getContext()).getNonLocalSourceIds();
    }

    /**
     * Sends the item's URL to the callback when one is set. The statistics event is recorded
     * either way, with the source id cast to int.
     */
    @Override
    public void onClick(View view) {
        GridItem gridItem = (GridItem) view.getTag();
        
        String sourceUrl = gridItem.getUrl();
        if (callback != null) {
            callback.onOpenUrl(sourceUrl);
        }
        
        NavigationItem item = (NavigationItem)gridItem.getSource();
        StatisticsManager.getDefaultInstance().recordEvent(
        		2,
        		4,
        		sourceUrl,
        		(int)item.getSourceId()
        		);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The tapped item is read again from the menu info, and type 1 and id 1 are checked again
        // before deleting.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
        ImageView iconview = (ImageView)info.targetView.findViewById(R.id.navgridicon);
        GridItem gridItem = (GridItem)iconview.getTag();
        NavigationItem item = (NavigationItem) gridItem.getSource();
        
        if(item.getType() == 1) {
            if(menuItem.getItemId() == 1) {
                deleteItem(item.getSourceId(), item.getSourceTitle(), item.getSourceUrl());
                return true;
            }
        }

        // Returning false lets other listeners handle any other menu entry.
        return false;
    }

    /**
     * Holds the page only weakly, so a pending reload message does not keep it in memory.
     */
    private static class PageHandler extends Handler {
        private final WeakReference<FavGridPage> pageRef;
        
        public PageHandler(FavGridPage page) {
            pageRef = new WeakReference<FavGridPage>(page);
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 0:
                pageRef.get().loadItems();
                break;
            }
        }
    }
    
}
