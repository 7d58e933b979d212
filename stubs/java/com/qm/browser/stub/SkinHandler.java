package com.qm.browser.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the stand-in server (StandInServer): the skin list server (wallpaper_server). It lists
 * the skins of stubs/data/skins.json, each with the URLs of its thumbnail and wallpaper, which
 * FileHandler serves from stubs/data/files.
 */
public class SkinHandler extends JsonHandler {
	private static final String TAG = "SDFQ34RKL";

	private final Sessions sessions;

	public SkinHandler(Sessions sessions) {
		this.sessions = sessions;
	}

	@Override
	public String[] keys() {
		return new String[] { "wallpaper_server" };
	}

	/**
	 * [{"tag", "code", "data": "[{id, name, micoImage, image}]"}]: the app reads the first element,
	 * and the skin list inside it as a string.
	 */
	@Override
	protected JsonElement answer(String key, JsonObject request) {
		JsonArray answer = new JsonArray();
		if (!TAG.equals(string(request, "tag"))) {
			answer.add(reply(TAG, "500"));
			return answer;
		}
		if (!sessions.isValid(string(request, "sessionId"))) {
			answer.add(reply(TAG, "491"));
			return answer;
		}
		JsonArray skins = new JsonArray();
		for (JsonElement e : DataFiles.json("skins.json").getAsJsonArray("skins")) {
			JsonObject skin = e.getAsJsonObject();
			JsonObject item = new JsonObject();
			item.add("id", skin.get("id"));
			item.add("name", skin.get("name"));
			item.addProperty("micoImage", FileHandler.url(skin.get("thumbnail").getAsString()));
			item.addProperty("image", FileHandler.url(skin.get("wallpaper").getAsString()));
			skins.add(item);
		}
		JsonObject o = reply(TAG, "200");
		o.addProperty("data", GSON.toJson(skins));
		answer.add(o);
		return answer;
	}
}
