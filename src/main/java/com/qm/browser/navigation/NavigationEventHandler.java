package com.qm.browser.navigation;

/**
 * validateInteger throws NumberFormatException for non-numeric input and otherwise has no effect.
 */
public class NavigationEventHandler {
    public void validateInteger(String value) {
        Integer.parseInt(value);
    }

    public void onEvent(Table table) {
    }

    public void onMessage(String message) {
    }
}
