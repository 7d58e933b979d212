/*
 * Holds a category name and a list of Table items, each read and stored by plain getters and
 * setters.
 */
package com.qm.browser.navigation;

import java.util.List;

public class NavCategory {

	private String name;

	private List<Table> items;

	public String getName() {
		return name;
	}

	public List<Table> getItems() {
		return items;
	}
	
	public void setEntries(List<NavigationEventHandler> entries) {
		
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setItems(List<Table> items) {
		this.items = items;
	}

}
