package com.qm.browser.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in server (StandInServer): the update servers, from stubs/data/update.json.
 * update_server offers the version it holds when its versionCode is higher than the request's
 * (code 200, with the APK's URL under /files and the URL-encoded message), else code 304;
 * pageinfo_server answers the home URL, search engine, logo URLs and the welcome logo's time
 * window; recommend_server and hotword_server answer the arrays of links and hot words. The first
 * two check the request's session (491).
 */
public class UpdateHandler extends JsonHandler {
	private static final String TAG = "SDFQ34RKL";

	private final Sessions sessions;
	private final JsonObject data = readData("update.json");

	public UpdateHandler(Sessions sessions) {
		this.sessions = sessions;
	}

	@Override
	public String[] keys() {
		return new String[] { "update_server", "pageinfo_server", "recommend_server", "hotword_server" };
	}

	@Override
	protected JsonElement answer(String key, JsonObject request) {
		if (key.equals("recommend_server")) {
			return data.get("links");
		}
		if (key.equals("hotword_server")) {
			return data.get("hotwords");
		}
		if (!sessions.isValid(string(request, "sessionId"))) {
			return reply(TAG, "491");
		}
		return key.equals("update_server") ? version(request) : pageInfo();
	}

	private JsonObject version(JsonObject request) {
		JsonObject version = data.getAsJsonObject("version");
		int held = version.get("versionCode").getAsInt();
		if (!request.has("versionCode") || held <= request.get("versionCode").getAsInt()) {
			return reply(TAG, "304");
		}
		JsonObject o = reply(TAG, "200");
		o.addProperty("versionCode", held);
		o.addProperty("versionName", version.get("versionName").getAsString());
		o.addProperty("url", FileHandler.url(version.get("apk").getAsString()));
		o.addProperty("message", URLEncoder.encode(version.get("message").getAsString(), StandardCharsets.UTF_8));
		return o;
	}

	private JsonObject pageInfo() {
		JsonObject page = data.getAsJsonObject("pageinfo");
		JsonObject o = reply(TAG, "200");
		o.add("homeweburl", page.get("homeweburl"));
		o.add("searchengine", page.get("searchengine"));
		o.addProperty("logourl", FileHandler.url(page.get("logo").getAsString()));
		o.addProperty("limitwelcomeurl", FileHandler.url(page.get("limitwelcome").getAsString()));
		o.add("limitstarttime", page.get("limitstarttime"));
		o.add("limitendtime", page.get("limitendtime"));
		return o;
	}
}
