package com.qm.browser.navigation;

/**
 * Holder for a tile; setDescription discards its argument.
 */
public class NavigationTile {
    private String name;
    private String url;
    private String iconPath;
    private String iconUrl;

    public NavigationTile() {
    }

    public String getUrl() {
        return this.url;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public String getIconPath() {
        return this.iconPath;
    }

    public String getName() {
        return this.name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setDescription(String description) {
    }

    public void setName(String name) {
        this.name = name;
    }
}
