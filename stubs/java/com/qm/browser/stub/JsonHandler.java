package com.qm.browser.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the stand-in server (StandInServer): the base of an area's endpoints. It reads the JSON
 * object the app POSTs (ApiRequest) and writes the answer as JSON.
 */
public abstract class JsonHandler implements HttpHandler {
	protected static final Gson GSON = new Gson();

	/** The meta-data keys (paths without "/") this handler answers. */
	public abstract String[] keys();

	/** The answer to a request on the path of this key. */
	protected abstract JsonElement answer(String key, JsonObject request);

	@Override
	public void handle(HttpExchange exchange) {
		try {
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			JsonObject request = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
			String key = exchange.getHttpContext().getPath().substring(1);
			byte[] out = GSON.toJson(answer(key, request)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(400, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	/** A string member of the request, or null. */
	protected static String string(JsonObject request, String name) {
		JsonElement e = request.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** {"tag": tag, "code": code} */
	protected static JsonObject reply(String tag, String code) {
		JsonObject o = new JsonObject();
		o.addProperty("tag", tag);
		o.addProperty("code", code);
		return o;
	}

	/** The JSON object of a file in stubs/data. */
	protected static JsonObject readData(String name) {
		try (Reader in = Files.newBufferedReader(new File(StandInServer.dataDir(), name).toPath(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("stubs/data/" + name, e);
		}
	}
}
