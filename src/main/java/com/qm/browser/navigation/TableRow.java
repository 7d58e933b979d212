package com.qm.browser.navigation;

import java.util.List;

/**
 * <p>
 * TableRow is the row data structure for the Table element,
 * consist of members including hyper links and navigation shortcuts.
 * </p>
 */
public class TableRow {
    /** ===== ===== ===== Properties ===== ===== ===== */
    private List<NavigationShortcut> imageLinks;

    /**
     * Lists stay null until the parser sets them.
     */
    public TableRow() {
        super();
    }

    public List<NavigationShortcut> getImageLinks(){
        return imageLinks;
    }

    public void setImageLinks(List<NavigationShortcut> imageLinks) {
        this.imageLinks = imageLinks;
    }

    /**
     * Text links are accepted but not stored; only image links are kept.
     */
    public void setTextLinks(List<TextLink> textLinks) {

    }
}
