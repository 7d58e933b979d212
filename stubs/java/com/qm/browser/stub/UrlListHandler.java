package com.qm.browser.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the stand-in server (StandInServer): videourl_update_server and apnurl_update_server
 * answer, to a request with a valid session, the URL parts stubs/data/urllists.json holds for
 * them as {"code": 200, "links": [{"url": ...}]}; else code 491.
 */
public class UrlListHandler extends JsonHandler {
	private static final String TAG = "SDFQ34RKL";

	private final Sessions sessions;
	private final JsonObject data = readData("urllists.json");

	public UrlListHandler(Sessions sessions) {
		this.sessions = sessions;
	}

	@Override
	public String[] keys() {
		return new String[] { "videourl_update_server", "apnurl_update_server" };
	}

	@Override
	protected JsonElement answer(String key, JsonObject request) {
		if (!sessions.isValid(string(request, "sessionId"))) {
			return reply(TAG, "491");
		}
		JsonObject o = reply(TAG, "200");
		JsonArray links = new JsonArray();
		for (JsonElement url : data.getAsJsonArray(key.startsWith("video") ? "videourl" : "apnurl")) {
			JsonObject link = new JsonObject();
			link.add("url", url);
			links.add(link);
		}
		o.add("links", links);
		return o;
	}
}
