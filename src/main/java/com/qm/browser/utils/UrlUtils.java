package com.qm.browser.utils;

import android.content.Context;

import com.qm.browser.config.ConfigManager;

import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * What the address bar accepts as a URL, and what it makes of other text.
 */
public class UrlUtils {
	// schemes the browser opens itself or hands on (about:start is the navigation home page)
	private static final Pattern SCHEME = Pattern.compile(
			"(?i)^(https?|ftp|file|about|javascript|data|content|rtsp|mailto|tel|sms|market|wtai):\\S*$");
	// a host name with a top-level domain, localhost or an IPv4 address, with optional port and path
	private static final Pattern HOST = Pattern.compile(
			"^(localhost|\\d{1,3}(\\.\\d{1,3}){3}|([\\w-]+\\.)+[a-zA-Z]{2,})(:\\d+)?([/?#]\\S*)?$");

	public static boolean isUrl(String text) {
		if (text == null) {
			return false;
		}
		String t = text.trim();
		return SCHEME.matcher(t).matches() || HOST.matcher(t).matches();
	}

	/**
	 * Trims the URL and adds http:// when it has no scheme.
	 */
	public static String normalize(String url) {
		String t = url.trim();
		return SCHEME.matcher(t).matches() ? t : "http://" + t;
	}

	public static String normalizeUrl(String url) {
		return normalize(url);
	}

	/**
	 * The search engine's URL for the text: the engine's address with the UTF-8 encoded text
	 * appended.
	 */
	public static String resolve(Context context, String text) {
		try {
			return ConfigManager.getSearchEngine() + URLEncoder.encode(text.trim(), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
