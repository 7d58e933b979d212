package com.qm.browser.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in server (StandInServer): push_server, from stubs/data/push.json. A poll with
 * a valid session gets the push settings the file holds and the pushes its session hasn't had
 * yet; loginTime is the client's first poll (the createTime it sends, or now).
 */
public class PushServerHandler extends JsonHandler {
	private static final String TAG = "SDFQ34RKL";

	private final Sessions sessions;
	private final JsonObject data = readData("push.json");
	private final Map<String, Set<String>> delivered = new HashMap<String, Set<String>>();

	public PushServerHandler(Sessions sessions) {
		this.sessions = sessions;
	}

	@Override
	public String[] keys() {
		return new String[] { "push_server" };
	}

	@Override
	protected synchronized JsonElement answer(String key, JsonObject request) {
		String session = string(request, "sessionId");
		if (!sessions.isValid(session)) {
			return reply(TAG, "491");
		}
		JsonObject o = reply(TAG, "200");
		for (String setting : new String[] { "autoPush", "pushInterval", "disablePushInterval", "displayType" }) {
			o.add(setting, data.get(setting));
		}
		long createTime = request.has("createTime") ? request.get("createTime").getAsLong() : 0;
		o.addProperty("loginTime", createTime > 0 ? createTime : System.currentTimeMillis());
		Set<String> had = delivered.computeIfAbsent(session, s -> new HashSet<String>());
		JsonArray pushes = new JsonArray();
		for (JsonElement push : data.getAsJsonArray("pushes")) {
			if (had.add(push.getAsJsonObject().get("id").getAsString())) {
				pushes.add(push);
			}
		}
		o.add("data", pushes);
		return o;
	}

	/** Test hook: hands out every push again, as to a client with a new session. */
	public synchronized void redeliver() {
		delivered.clear();
	}
}
