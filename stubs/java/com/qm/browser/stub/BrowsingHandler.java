package com.qm.browser.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Part of the stand-in server (StandInServer): the two servers the browsing screens call by GET.
 * /imageproxy_server?source=<image URL>&quality=<1..100> fetches the image and answers it
 * re-encoded as a JPEG of that quality (with an ETag of the result, and 304 when the app's
 * If-None-Match already names it). /feedback_server?a=..&b=.. answers an HTML page that shows the
 * parameters it was sent.
 */
public class BrowsingHandler implements HttpHandler {
	public static final String[] KEYS = { "imageproxy_server", "feedback_server" };

	@Override
	public void handle(HttpExchange exchange) {
		try {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (exchange.getHttpContext().getPath().equals("/imageproxy_server")) {
				proxyImage(exchange, query);
			} else {
				feedbackPage(exchange, query);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(502, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	private static void proxyImage(HttpExchange exchange, Map<String, String> query) throws Exception {
		String source = query.get("source");
		int quality = Integer.parseInt(query.getOrDefault("quality", "100"));
		HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
		// The page's cookie and referrer go on to the image's server, as the app sent them here.
		for (String name : new String[] { "Cookie", "Referer" }) {
			String value = exchange.getRequestHeaders().getFirst(name);
			if (value != null) {
				connection.setRequestProperty(name, value);
			}
		}
		BufferedImage image;
		try (InputStream in = connection.getInputStream()) {
			image = ImageIO.read(new ByteArrayInputStream(in.readAllBytes()));
		}
		if (image == null) {
			exchange.sendResponseHeaders(502, -1);
			return;
		}
		byte[] jpeg = jpeg(image, Math.max(1, Math.min(100, quality)) / 100f);
		String etag = "\"" + Integer.toHexString(Arrays.hashCode(jpeg)) + "-" + jpeg.length + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			exchange.sendResponseHeaders(304, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
		write(exchange, jpeg);
	}

	/** The image drawn on white (JPEG has no transparency) and written at the given quality. */
	private static byte[] jpeg(BufferedImage image, float quality) throws Exception {
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(image, 0, 0, Color.WHITE, null);
		g.dispose();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	private static void feedbackPage(HttpExchange exchange, Map<String, String> query) throws Exception {
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>问题反馈</title></head>"
				+ "<body><h3>问题反馈</h3><p>收到的参数：</p><table border=\"1\">");
		for (Map.Entry<String, String> e : query.entrySet()) {
			html.append("<tr><td>").append(escape(e.getKey())).append("</td><td>")
					.append(escape(e.getValue())).append("</td></tr>");
		}
		html.append("</table></body></html>");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		write(exchange, html.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void write(HttpExchange exchange, byte[] body) throws Exception {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/** The query's parameters in their order, decoded. */
	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return map;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
