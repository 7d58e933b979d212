package com.qm.browser.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (StandInServer): the navigation page servers. grid_update_server
 * hands out the grid page of stubs/data/navigation/page1.xml, listpage_update_server the list page
 * of stubs/data/navigation/listpage.html, each only to a client whose page has another id or a
 * lower version. The tile icons the pages name are files FileHandler serves.
 */
public class NavigationHandler extends JsonHandler {
	private static final String GRID_TAG = "SDFQ34R";
	private static final String LIST_TAG = "SDFQ34RKL";

	private final Sessions sessions;

	public NavigationHandler(Sessions sessions) {
		this.sessions = sessions;
	}

	@Override
	public String[] keys() {
		return new String[] { "grid_update_server", "listpage_update_server" };
	}

	/**
	 * {"tag", "code", "data": the page}: code "0" (grid) or "200" (list) with a newer page, "304"
	 * when the client's page is current, "491" for an unknown session.
	 */
	@Override
	protected JsonElement answer(String key, JsonObject request) {
		boolean grid = key.equals("grid_update_server");
		String tag = grid ? GRID_TAG : LIST_TAG;
		if (!sessions.isValid(string(request, "sessionId"))) {
			return reply(tag, "491");
		}
		String page = DataFiles.text(grid ? "navigation/page1.xml" : "navigation/listpage.html");
		String head = page.substring(page.indexOf(grid ? "<page " : "<meta page"));
		String id = attribute(head, grid ? "id" : "pageid");
		String version = attribute(head, grid ? "version" : "pageversion");
		String clientId = string(request, "pageId");
		String clientVersion = string(request, grid ? "version" : "pageVersion");
		boolean newer = !id.equals(clientId) || clientVersion == null
				|| Integer.parseInt(version) > Integer.parseInt(clientVersion);
		if (!newer) {
			return reply(tag, "304");
		}
		JsonObject o = reply(tag, grid ? "0" : "200");
		o.addProperty("data", page);
		return o;
	}

	// the value of the first name="value" in the page's header tag
	private static String attribute(String page, String name) {
		Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(page);
		if (!m.find()) {
			throw new IllegalStateException("no " + name + " in a page of stubs/data/navigation");
		}
		return m.group(1);
	}
}
