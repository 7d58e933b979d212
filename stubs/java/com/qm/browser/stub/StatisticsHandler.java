package com.qm.browser.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in server (StandInServer): the statistics servers. statistics_server stores
 * the events of a report whose session is valid; statistics_switch_server answers the event
 * switch string and batch size it holds (from stubs/data/statistics_switch.json).
 */
public class StatisticsHandler extends JsonHandler {
	private static final String REPORT_TAG = "SDFQ34R";
	private static final String SWITCH_TAG = "SDFQ34RKL";

	private final Sessions sessions;
	private final List<JsonObject> events = new ArrayList<JsonObject>();
	private String staSwitch;
	private String staSpace;

	public StatisticsHandler(Sessions sessions) {
		this.sessions = sessions;
		try (Reader in = Files.newBufferedReader(new File(StandInServer.dataDir(), "statistics_switch.json").toPath(),
				StandardCharsets.UTF_8)) {
			JsonObject data = JsonParser.parseReader(in).getAsJsonObject();
			staSwitch = data.get("staswitch").getAsString();
			staSpace = data.get("staspace").getAsString();
		} catch (Exception e) {
			throw new IllegalStateException("stubs/data/statistics_switch.json", e);
		}
	}

	@Override
	public String[] keys() {
		return new String[] { "statistics_server", "statistics_switch_server" };
	}

	@Override
	protected synchronized JsonElement answer(String key, JsonObject request) {
		boolean switchRequest = key.equals("statistics_switch_server");
		String tag = switchRequest ? SWITCH_TAG : REPORT_TAG;
		if (!sessions.isValid(string(request, "sessionId"))) {
			return reply(tag, "491");
		}
		if (switchRequest) {
			JsonObject o = reply(tag, "200");
			o.addProperty("staswitch", staSwitch);
			o.addProperty("staspace", staSpace);
			return o;
		}
		JsonArray list = request.has("events") ? request.getAsJsonArray("events") : new JsonArray();
		if (!REPORT_TAG.equals(string(request, "tag")) || list.size() != request.get("count").getAsInt()) {
			return reply(tag, "500");
		}
		for (JsonElement e : list) {
			events.add(e.getAsJsonObject());
		}
		return reply(tag, "200");
	}

	/** Test hook: the events received so far (eventType, sourceType, sourceData, sourceCount, eventTime). */
	public synchronized List<JsonObject> received() {
		return new ArrayList<JsonObject>(events);
	}

	/** Test hook: the switch string and batch size the server hands out from now on. */
	public synchronized void setSwitch(String staSwitch, String staSpace) {
		this.staSwitch = staSwitch;
		this.staSpace = staSpace;
	}
}
