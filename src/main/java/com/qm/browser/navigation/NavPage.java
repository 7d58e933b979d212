package com.qm.browser.navigation;

/**
 * A page of the navigation pager (grid, list, web). NavigationView hands the browser listener only
 * to the page being shown, and null to the others.
 */
public interface NavPage {
    /**
     * focus says whether this page is the one shown. Only then is the listener non-null.
     */
    void setBrowserListener(boolean focus, WebChromeListener listener);
}
