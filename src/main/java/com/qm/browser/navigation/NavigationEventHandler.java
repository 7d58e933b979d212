package com.qm.browser.navigation;

/**
 * A group (group or groupx element) of the page XML; nothing is stored. validateInteger throws
 * NumberFormatException for non-numeric input and otherwise has no effect.
 */
public class NavigationEventHandler {
    public void validateInteger(String value) {
        Integer.parseInt(value);
    }

    public void setTable(Table table) {
    }

    public void setName(String name) {
    }
}
