package com.qm.browser.navigation;

/**
 * <p>
 * TextLink is a hyper link, including url and text for the view label.
 * </p>
 */
public class TextLink {
    /** ===== ===== ===== Constructor ===== ===== ===== */
    public TextLink() {
        super();
    }

    /**
     * These setters store nothing; the class carries no state.
     */
    public void setHref(String href) {

    }

    public void setText(String text) {

    }
}
