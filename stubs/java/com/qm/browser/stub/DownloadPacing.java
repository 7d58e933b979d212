package com.qm.browser.stub;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in server (StandInServer): the files for the download area
 * (stubs/data/files/download, served by FileHandler) leave at about 100 KB/s, as over a phone's
 * network, so a download takes long enough to be paused midway. The Range header of each request
 * is kept for tests ("" when there was none).
 */
public class DownloadPacing extends Filter {
	private static final int PIECE = 2048;
	private static final long PAUSE_MILLIS = 20;
	private static final List<String> ranges = new ArrayList<String>();

	static void register(HttpServer server) {
		server.createContext("/files/download/", new FileHandler()).getFilters().add(new DownloadPacing());
	}

	/** The Range headers received so far, oldest first. */
	public static synchronized List<String> ranges() {
		return new ArrayList<String>(ranges);
	}

	@Override
	public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		synchronized (DownloadPacing.class) {
			ranges.add(range == null ? "" : range);
		}
		exchange.setStreams(null, new FilterOutputStream(exchange.getResponseBody()) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				for (int n; len > 0; off += n, len -= n) {
					n = Math.min(PIECE, len);
					out.write(b, off, n);
					out.flush();
					try {
						Thread.sleep(PAUSE_MILLIS);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
			}
		});
		chain.doFilter(exchange);
	}

	@Override
	public String description() {
		return "sends download files at a phone network's pace";
	}
}
