/*
 * Holds one navigation entry, either read from TBL_CUSTOM_NAVIGATION by NavigationRepository or
 * built as its trailing add button. It keeps the source id, title, URL, icon URL and type. The
 * setters for create time, icon local path, is_local, description and source type discard their
 * argument, so those columns cannot be read back.
 */
package com.qm.browser.navigation;

public class NavigationItem {
    private long sourceId;
    private String sourceTitle;
    private String sourceUrl;
    private String sourceIconUrl;
    private int type;

    public NavigationItem() {
    }

    public String getSourceIconUrl() {
        return this.sourceIconUrl;
    }

    public long getSourceId() {
        return this.sourceId;
    }

    public String getSourceTitle() {
        return this.sourceTitle;
    }

    public String getSourceUrl() {
        return this.sourceUrl;
    }

    /**
     * NavigationRepository sets 2 on the add button it appends; database rows carry their stored
     * type column.
     */
    public int getType() {
        return this.type;
    }

    public void setCreateTime(long createTime) {
    }

    public void setIconLocalPath(String iconLocalPath) {
    }

    public void setIsLocal(int isLocal) {
    }

    public void setSourceDescription(String sourceDescription) {
    }

    public void setSourceIconUrl(String sourceIconUrl) {
        this.sourceIconUrl = sourceIconUrl;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public void setSourceTitle(String sourceTitle) {
        this.sourceTitle = sourceTitle;
    }

    public void setSourceType(int sourceType) {
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setType(int type) {
        this.type = type;
    }
}
