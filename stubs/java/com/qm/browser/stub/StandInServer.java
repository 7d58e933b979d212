package com.qm.browser.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the browser's own servers, which can't be had: one small HTTP server on
 * 127.0.0.1:18080 that answers each path named after its manifest meta-data key
 * ("/sessionid_server", ...), computing its answers from the request, its state and stubs/data.
 * Started in-process by tests (and the start class) with start(), or alone with main().
 */
public final class StandInServer {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18080;

	private static HttpServer server = null;
	private static Sessions sessions = null;
	private static final List<JsonHandler> handlers = new ArrayList<JsonHandler>();

	private StandInServer() {
	}

	/**
	 * Starts the server once; later calls do nothing.
	 */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server can't listen on " + HOST + ":" + PORT, e);
		}
		sessions = new Sessions();
		// one line per area
		register(new SessionHandler(sessions));
		register(new StatisticsHandler(sessions));
		register(new UpdateHandler(sessions));
		register(new PushServerHandler(sessions));
		register(new UrlListHandler(sessions));
		register(new SkinHandler(sessions));
		register(new AdvertHandler(sessions));
		register(new NavigationHandler(sessions));
		server.createContext("/files/", new FileHandler());
		server.createContext("/basic-auth/", new BasicAuthHandler());
		for (String key : BrowsingHandler.KEYS) server.createContext("/" + key, new BrowsingHandler());
		DownloadPacing.register(server);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private static void register(JsonHandler handler) {
		handlers.add(handler);
		for (String key : handler.keys()) {
			server.createContext("/" + key, handler);
		}
	}

	/** The issued session ids, for tests. */
	public static synchronized Sessions sessions() {
		return sessions;
	}

	/** The running handler of the given class, for tests to read or change its state. */
	public static synchronized <H extends JsonHandler> H handler(Class<H> type) {
		for (JsonHandler h : handlers) {
			if (type.isInstance(h)) {
				return type.cast(h);
			}
		}
		throw new IllegalArgumentException("no handler " + type.getName());
	}

	/** stubs/data, or the folder the system property stub.data names. */
	static File dataDir() {
		return new File(System.getProperty("stub.data", "stubs/data"));
	}

	public static void main(String[] args) {
		start();
		System.out.println("stand-in server listening on http://" + HOST + ":" + PORT + "/");
	}
}
