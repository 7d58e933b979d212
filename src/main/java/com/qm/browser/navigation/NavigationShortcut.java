/*
 * Plain holder for a shortcut's title, URL and icon URL, with no checks; NavigationGridModel reads
 * it through these getters to build grid items.
 */
package com.qm.browser.navigation;

public class NavigationShortcut {
    private String iconUrl;
    private String title;
    private String url;

    public String getUrl() {
        return this.url;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
