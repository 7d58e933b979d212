package com.qm.browser.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Part of the stand-in server (StandInServer): serves the files under stubs/data/files at
 * /files/<path> (downloads, images, pages), with Content-Type, Content-Length, ETag and
 * Last-Modified, and single byte ranges ("Range: bytes=from-" or "from-to") as 206 answers,
 * since the app resumes downloads with Range.
 */
public class FileHandler implements HttpHandler {

	/** The folder the files are served from. */
	static File root() {
		return new File(StandInServer.dataDir(), "files");
	}

	/** The URL the app uses for a file under stubs/data/files. */
	public static String url(String path) {
		return "http://" + StandInServer.HOST + ":" + StandInServer.PORT + "/files/" + path;
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath().substring("/files/".length());
			File file = new File(root(), path);
			if (path.contains("..") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			long length = file.length();
			long from = 0;
			long to = length - 1;
			String range = exchange.getRequestHeaders().getFirst("Range");
			boolean partial = range != null && range.startsWith("bytes=");
			if (partial) {
				String[] parts = range.substring(6).split("-", -1);
				from = Long.parseLong(parts[0].trim());
				if (parts.length > 1 && !parts[1].trim().isEmpty()) {
					to = Math.min(to, Long.parseLong(parts[1].trim()));
				}
				if (from > to) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
					exchange.sendResponseHeaders(416, -1);
					return;
				}
			}
			Headers headers = exchange.getResponseHeaders();
			String type = URLConnection.guessContentTypeFromName(file.getName());
			headers.set("Content-Type", type != null ? type : contentType(file.getName()));
			headers.set("ETag", "\"" + Long.toHexString(length) + "-" + Long.toHexString(file.lastModified()) + "\"");
			headers.set("Last-Modified", httpDate(file.lastModified()));
			headers.set("Accept-Ranges", "bytes");
			if (partial) {
				headers.set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			}
			long count = to - from + 1;
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(partial ? 206 : 200, head ? -1 : (count == 0 ? -1 : count));
			if (head || count == 0) {
				return;
			}
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
				in.seek(from);
				byte[] buffer = new byte[8192];
				while (count > 0) {
					int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
					if (n < 0) {
						break;
					}
					out.write(buffer, 0, n);
					count -= n;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}

	private static String httpDate(long time) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(time));
	}
}
