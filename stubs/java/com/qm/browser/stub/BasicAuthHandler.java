package com.qm.browser.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Part of the stand-in server (StandInServer): a page behind HTTP Basic auth, as a site may ask
 * the browser for a login. /basic-auth/<user>/<password> answers 401 with a WWW-Authenticate
 * challenge (realm "stand-in") unless the request's Authorization carries that user and password,
 * and then a small HTML page that names the user.
 */
public class BasicAuthHandler implements HttpHandler {
	public static final String REALM = "stand-in";

	/** The URL of the page that the user with that password may see. */
	public static String url(String user, String password) {
		return "http://" + StandInServer.HOST + ":" + StandInServer.PORT + "/basic-auth/" + user + "/" + password;
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			String[] parts = exchange.getRequestURI().getPath().split("/");
			String expected = parts.length == 4 ? "Basic " + Base64.getEncoder()
					.encodeToString((parts[2] + ":" + parts[3]).getBytes(StandardCharsets.UTF_8)) : null;
			if (expected == null || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			byte[] body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + parts[2]
					+ "</title></head><body>" + parts[2] + "</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}
}
