/*
 * Holds the parsed navigation page: its id and version, ad block settings, and the ordered list of
 * category cards that PageXmlParser fills in. The string setters parse integers and map bad or
 * null input to a fixed fallback per field, so callers of the getters always get a number.
 */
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
    /**
     * Set from the page element's second attribute; a bad value fails during parsing rather than
     * here.
     */
    private int version;
    private int topAdvId;
    private int topAdvType;
    private int bottomAdvId;
    /**
     * -1 when the source value was missing or not a number, which tells it apart from a real 0.
     */
    private int advPercent;
    /**
     * Null until setCards runs; the parser sets it when the page element closes.
     */
    private List<NavCategory> cards = null;

    public PageData(Context context) {

    }

    /**
     * Linear search returning the first card whose name equals categoryName, or -1; setCards must
     * have run with a non-null list first.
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

    public int getTopAdvId() {
        return topAdvId;
    }

    public int getTopAdvType() {
        return topAdvType;
    }

    public int getBottomAdvId() {
        return bottomAdvId;
    }

    public int getAdvPercent() {
        return advPercent;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null too, so a missing id also becomes 0.
     */
    public void setBottomAdvId(String bottomAdvId) {
        try {
            this.bottomAdvId = Integer.parseInt(bottomAdvId);
        } catch (NumberFormatException ex) {
            this.bottomAdvId = 0;
        }
    }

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

    /**
     * Same fallback as the bottom id: missing or non-numeric input gives 0.
     */
    public void setTopAdvId(String topAdvId) {
        try {
            this.topAdvId = Integer.parseInt(topAdvId);
        } catch (NumberFormatException ex) {
            this.topAdvId = 0;
        }
    }

    /**
     * On a bad value the previous type is kept instead of being reset.
     */
    public void setTopAdvType(String topAdvType) {
        try {
            this.topAdvType = Integer.parseInt(topAdvType);
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Example: "35" stores 35, while "35%" or null store -1.
     */
    public void setAdvPercent(String advPercent) {
        try {
            this.advPercent = Integer.parseInt(advPercent);
        } catch (NumberFormatException ex) {
            this.advPercent = -1;
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
