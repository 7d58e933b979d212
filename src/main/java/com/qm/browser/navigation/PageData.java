package com.qm.browser.navigation;

import android.content.Context;

import java.util.List;

/**
 * <p>
 * Presents the top level navigation data structure, consist of
 * cards indexed by categories.
 * </p>
 */
public class PageData {
    private String id = null;
    private int version;
    private int delay;
    private int limit;
    private int count;
    private int advPosition;
    private List<NavCategory> cards = null;

    /**
     * The context is not used; all fields keep their defaults until the setters are called.
     */
    public PageData(Context context) {

    }

    /**
     * Returns the position of the first card with the given name, or -1; fails if cards was never
     * set or categoryName is null.
     */
    public int indexOfCard(String categoryName) {
        for (int i = 0; i < this.cards.size(); i++) {
            NavCategory card = this.cards.get(i);
            if (categoryName.equals(card.getName())) {
                return i;
            }
        }

        return -1;
    }

    /** ===== ===== ===== Getters/Setters ===== ===== ===== */
    public List<NavCategory> getCards() {
        return cards;
    }

    public String getId() {
        return id;
    }

    public int getDelay() {
        return delay;
    }

    public int getLimit() {
        return limit;
    }

    public int getCount() {
        return count;
    }

    public int getAdvPosition() {
        return advPosition;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Setters take raw attribute strings; a value that does not parse, including null, falls back
     * to 0 here.
     */
    public void setCount(String count) {
        try {
            this.count = Integer.parseInt(count);
        } catch (NumberFormatException ex) {
            this.count = 0;
        }
    }

    /**
     * The value is parsed and thrown away; nothing is stored.
     */
    public void setWidthHint(String widthHint) {
        try {
            Integer.parseInt(widthHint);
        } catch (NumberFormatException ex) {
        }
    }

    public void setHeightHint(String heightHint) {
        try {
            Integer.parseInt(heightHint);
        } catch (NumberFormatException ex) {
        }
    }

    public void setCards(List<NavCategory> cards) {
        this.cards = cards;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDelay(String delay) {
        try {
            this.delay = Integer.parseInt(delay);
        } catch (NumberFormatException ex) {
            this.delay = 0;
        }
    }

    /**
     * On a bad value the previous limit is kept instead of being reset.
     */
    public void setLimit(String limit) {
        try {
            this.limit = Integer.parseInt(limit);
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * A bad value becomes -1, unlike the other setters, which use 0.
     */
    public void setAdvPosition(String advPosition) {
        try {
            this.advPosition = Integer.parseInt(advPosition);
        } catch (NumberFormatException ex) {
            this.advPosition = -1;
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
