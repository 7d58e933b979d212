package com.qm.browser.navigation;

/**
 * Holder for a parsed mopoext: link: its kind (list, ad, hotword), the advert slot (top, bottom,
 * mid), the extra field and the target URL; setDescription discards its argument.
 */
public class NavigationTile {
    private String url;
    private String kind;
    private String extra;
    private String slot;

    public NavigationTile() {
    }

    public String getKind() {
        return this.kind;
    }

    public String getSlot() {
        return this.slot;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getUrl() {
        return this.url;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setDescription(String description) {
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
