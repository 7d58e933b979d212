/*
 * Turns a list of NavigationShortcut or NavigationItem objects into GridItem entries of title, URL
 * and icon URL, which a grid reads by position. The constructor checks only the class of the first
 * element to decide how the whole list is read. Each GridItem keeps the object it came from, so
 * callers can get back to it.
 */
package com.qm.browser.navigation;

import java.util.ArrayList;
import java.util.Iterator;

public class NavigationGridModel {
    private ArrayList<GridItem> items = new ArrayList();

    public NavigationGridModel(ArrayList<Object> shortcuts) {
        // An empty list leaves the model with no items. A null first element, or one of neither
        // type, also yields no items.
        if (shortcuts.size() <= 0) return;

        Iterator<Object> iterator;
        if ((shortcuts.get(0) instanceof NavigationShortcut))
            for (iterator = shortcuts.iterator(); iterator.hasNext(); ) {
                Object element = iterator.next();
                // Null elements are skipped, so getCount can be smaller than the input list size.
                if (element == null) continue;

                NavigationShortcut shortcut = (NavigationShortcut) element;
                GridItem gridItem = new GridItem(shortcut.getTitle(), null, shortcut.getUrl(), shortcut.getIconUrl(), element);
                items.add(gridItem);
            }
        else if ((shortcuts.get(0) instanceof NavigationItem)) {
            for (iterator = shortcuts.iterator(); iterator.hasNext(); ) {
                Object element = iterator.next();
                if (element == null) continue;
                NavigationItem item = (NavigationItem) element;
                GridItem gridItem = new GridItem(item.getSourceTitle(), null, item.getSourceUrl(), item.getSourceIconUrl(), element);
                items.add(gridItem);
            }
        }
    }

    public GridItem getItem(int position) {
        return this.items.get(position);
    }

    public int getCount() {
        return this.items.size();
    }

    public class GridItem {
        private Object source;
        private String iconUrl;
        private String title;
        private String url;

        /**
         * extra is accepted but not stored.
         */
        public GridItem(String title, String extra, String url, String iconUrl, Object source) {
            this.title = title;
            this.url = url;
            this.iconUrl = iconUrl;
            this.source = source;
        }

        public Object getSource() {
            return this.source;
        }

        public String getIconUrl() {
            return this.iconUrl;
        }

        public String getTitle() {
            return this.title;
        }

        public String getUrl() {
            return this.url;
        }
    }
}
