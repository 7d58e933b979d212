package com.qm.browser.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the stand-in server (StandInServer): a plain stand-in for the advert server
 * (advert_update_server). It answers the adverts stubs/data/adverts.json holds for the ad block the
 * request names (the request carries no zone), with the URLs of their images, which FileHandler
 * serves from stubs/data/files. It checks the request's session (491).
 */
public class AdvertHandler extends JsonHandler {
	private static final String TAG = "SDFQ34R";

	private final Sessions sessions;

	public AdvertHandler(Sessions sessions) {
		this.sessions = sessions;
	}

	@Override
	public String[] keys() {
		return new String[] { "advert_update_server" };
	}

	/**
	 * {"tag", "code", "type", "expire", "advs": [{adId, iconUrl, content, adUrl, color}]}; code 500
	 * (nothing to show) for a block without adverts, 491 for an unknown session.
	 */
	@Override
	protected JsonElement answer(String key, JsonObject request) {
		JsonElement blockId = request.get("blockId");
		JsonObject block = blockId == null ? null
				: DataFiles.json("adverts.json").getAsJsonObject("blocks").getAsJsonObject(blockId.getAsString());
		if (!TAG.equals(string(request, "tag")) || block == null) {
			return reply(TAG, "500");
		}
		if (!sessions.isValid(string(request, "sessionId"))) {
			return reply(TAG, "491");
		}
		JsonObject o = reply(TAG, "200");
		o.add("type", block.get("type"));
		o.add("expire", block.get("expire"));
		for (JsonElement e : block.getAsJsonArray("advs")) {
			JsonObject ad = e.getAsJsonObject();
			String image = ad.remove("image").getAsString();
			ad.addProperty("iconUrl", image.isEmpty() ? "" : FileHandler.url(image));
		}
		o.add("advs", block.get("advs"));
		return o;
	}
}
