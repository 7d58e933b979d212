/*
 * A LinearLayout that pages horizontally between a grid page, a list page and a web page, adding
 * each one only if it is visible after construction. The pages list, the pager position and
 * pageStatistics share indexes, so pageStatistics[i] is the statistics id of the page at position
 * i. On each selection, and in setNavigationListener, every page loses the WebChromeListener and
 * only the current page gets it, with focus. Back, reload, getUrl and similar actions reach the
 * web page only while it is current; other pages give fixed answers. destroyViews nulls every
 * field, so afterwards only getCurrentPageStatisticsId still guards against that.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends LinearLayout {
	private NavViewPager viewPager;
	private NavPageHint pageHint;
	private NavGridPage gridPage;
	private NavListPage listPage;
	private NavWebPage webPage;
	
	private List<View> pages;
	/**
	 * Listener kept here so each page change can hand it to the newly current page.
	 */
	WebChromeListener navigationListener;
	// statistics id of each shown page: 2 grid page, 1 list page, 3 web page
	private int[] pageStatistics = {0, 0, 0, 0};

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.navigationview, this);

		// initialize views
		viewPager = (NavViewPager) findViewById(R.id.navviewpager);
		pageHint = (NavPageHint) findViewById(R.id.navpagehint);
		gridPage = new NavGridPage(context);
		listPage = new NavListPage(context);
		webPage = new NavWebPage(context);
		pages = new ArrayList<View>();
		// add the visible pages
		int currentPos = 0;
		// currentPos advances only when a page is added, keeping pageStatistics aligned with
		// pages; with the grid hidden and the other two visible, pages is [list, web] and
		// pageStatistics is {1, 3, 0, 0}.
		if (gridPage.getVisibility() == View.VISIBLE) {
			pages.add(gridPage);
			pageStatistics[currentPos] = 2;
			currentPos++;
		}
		if (listPage.getVisibility() == View.VISIBLE) {
			pages.add(listPage);
			pageStatistics[currentPos] = 1;
			currentPos++;
		}
		if (webPage.getVisibility() == View.VISIBLE) {
			pages.add(webPage);
			pageStatistics[currentPos] = 3;
		}

		// initial adapter
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			// The page views are built once and reused: instantiateItem adds the stored view and
			// returns that same view as the key, so isViewFromObject is an identity check.
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(pages.get(position));
			}
		};
		// set adapter to viewpager
		viewPager.setAdapter(adapter);
		// initial listener
		ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Clears every page's listener before handing it to the selected page, then
				// records a statistics event with that page's id.
				pageHint.setHintInfo(position, pages.size());
				for (int i = 0; i < pages.size(); i++) {
					((NavPage) pages.get(i)).setBrowserListener(false, null);
				}
				((NavPage) pages.get(position)).setBrowserListener(true, navigationListener);
				if (navigationListener != null) {
					navigationListener.onPageSelected(pages.get(position));
				}
				StatisticsManager.getDefaultInstance().recordEvent(1, pageStatistics[position], null, 1);
			}
		};
		// set listener to viewpager
		viewPager.setOnPageChangeListener(listener);
		// set off screen page limit
		viewPager.setOffscreenPageLimit(pages.size());
		// open the grid page by default, else the list page, else the web page
		int defaultPos = 0;
		defaultPos = pages.indexOf(gridPage);
		if (-1 == defaultPos) {
			defaultPos = pages.indexOf(listPage);
			if(-1 == defaultPos){
				defaultPos = pages.indexOf(webPage);
			}
			// Reached only when pages is empty; position 0 is used and the hint is hidden below.
			if (-1 == defaultPos) {
				defaultPos = 0;
			}
		}
		viewPager.setCurrentItem(defaultPos);
		pageHint.setHintInfo(defaultPos, pages.size());
		if (pages.size() == 0) {
			pageHint.setVisibility(View.INVISIBLE);
		}
		// page margin between the pages
		viewPager.setPageMargin(20);
		viewPager.setPageMarginDrawable(R.color.home_page_backgroup_null);
	}

	public NavigationView(Context context) {
		super(context, null);
		initViews(context);
		if (Build.VERSION.SDK_INT >= 14) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		if (Build.VERSION.SDK_INT >= 14) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public boolean canGoBack() {
		// Indexes pages with the pager position, so pages must not be empty; grid and list pages
		// never go back.
		if (pages.get(viewPager.getCurrentItem()) == webPage) {
			return webPage.canGoBack();
		}
		return false;
	}

	public boolean canGoForward() {
		if (pages.get(viewPager.getCurrentItem()) == webPage) {
			return webPage.canGoForward();
		}
		return false;
	}

	public void destroyViews() {
		// The adapter is detached before the pages are released; after this every field is null.
		viewPager.setAdapter(null);
		viewPager.removeAllViews();
		viewPager = null;
		gridPage.release();
		gridPage = null;
		listPage.destroy();
		listPage = null;
		webPage.destroy();
		webPage = null;
		pages.clear();
		pages = null;
		pageHint = null;
	}

	public void showPreviousPage() {
		if (pages.size() <= 1) {
			return;
		}
		// Wraps from the first page to the last: with 3 pages, position 0 goes to 2 and position 2
		// goes to 1.
		if (viewPager.getCurrentItem() == 0) {
			viewPager.setCurrentItem(pages.size() - 1);
		} else {
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		}
	}

	public Bitmap getBitmap() {
		return BitmapUtils.captureView(NavigationView.this);
	}

	public String getOriginalUrl() {
		if (pages.get(viewPager.getCurrentItem()) == webPage) {
			return webPage.getOriginalUrl();
		}
		return null;
	}

	public int getProgress() {
		if (pages.get(viewPager.getCurrentItem()) == webPage) {
			return webPage.getProgress();
		}
		// Pages that do not load content report 100, a complete value.
		return 100;
	}

	public String getTitle() {
		if (pages.get(viewPager.getCurrentItem()) == webPage) {
			return webPage.getTitle();
		}
		// Grid and list pages report the indexPageName string resource as their title.
		return getContext().getResources().getString(R.string.indexPageName);
	}

	public String getUrl() {
		if (pages.get(viewPager.getCurrentItem()) == webPage) {
			return webPage.getUrl();
		}
		return null;
	}

	public int getCurrentPageStatisticsId() {
		// Returns 0 once destroyViews has nulled viewPager; otherwise the id stored for the
		// current position.
		if (viewPager == null) {
			return 0;
		}
		return pageStatistics[viewPager.getCurrentItem()];
	}

	public void goBack() {
		if (pages.get(viewPager.getCurrentItem()) == webPage) {
			webPage.goBack();
		}
	}

	public void goForward() {
		if (pages.get(viewPager.getCurrentItem()) == webPage) {
			webPage.goForward();
		}
	}

	public boolean isWebPageShowing() {

		return (pages.get(viewPager.getCurrentItem()) == webPage);
	}

	public void onPause() {
		// All three pages are paused, including any hidden one left out of pages.
		gridPage.pauseAds();
		listPage.pauseWebView();
		webPage.pauseWebView();
	}

	public void onResume() {
		gridPage.resumeAds();
		listPage.resumeWebView();
		webPage.resumeWebView();
	}

	public void onStop() {
	}

	public void reload() {
		if (pages.get(viewPager.getCurrentItem()) == webPage) {
			webPage.reload();
		}

	}

	public void stopLoading() {
		if (pages.get(viewPager.getCurrentItem()) == webPage) {
			webPage.stopLoading();
		}
	}

	// The web page loads its home URL again; the grid and list pages are home already.
	public void goHome() {
		if (pages.get(viewPager.getCurrentItem()) == webPage) {
			webPage.loadUrl(ConfigManager.getHomeUrlPref(AppConstants.noPageUrl));
		}
	}

	public void setNavigationListener(WebChromeListener listener) {
		// Same handover as onPageSelected, without the statistics event or the onPageSelected
		// callback.
		navigationListener = listener;
		for (int i = 0; i < pages.size(); i++) {
			((NavPage) pages.get(i)).setBrowserListener(false, null);
		}
		((NavPage) pages.get(viewPager.getCurrentItem())).setBrowserListener(true, navigationListener);
	}	
}
