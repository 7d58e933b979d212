package com.qm.browser.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the stand-in server (StandInServer): the session id server. A request carrying the
 * client's device string (appId) gets a new id and its lifetime in seconds.
 */
public class SessionHandler extends JsonHandler {
	private static final String TAG = "SDFQ34RKL";

	private final Sessions sessions;

	public SessionHandler(Sessions sessions) {
		this.sessions = sessions;
	}

	@Override
	public String[] keys() {
		return new String[] { "sessionid_server" };
	}

	@Override
	protected JsonElement answer(String key, JsonObject request) {
		String client = string(request, "appId");
		if (client == null || client.isEmpty()) {
			return reply(TAG, "500");
		}
		JsonObject o = reply(TAG, "200");
		synchronized (sessions) {
			o.addProperty("expire", sessions.lifetime());
			o.addProperty("sessionid", sessions.issue(client));
		}
		return o;
	}
}
