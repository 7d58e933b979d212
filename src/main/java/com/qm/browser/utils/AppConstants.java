package com.qm.browser.utils;

/**
 * Names shared by several classes: preference keys that are also the servers' JSON keys (the same
 * names appinfo.xml uses), manifest meta-data names of servers, and fixed values.
 */
public class AppConstants {
	/**
	 * These values are both the stored preference names and the servers' JSON field names.
	 * Renaming one loses saved values and breaks the server exchange.
	 */
	public static final String homePageUrlKey = "homeweburl";
	public static final String searchEngineKey = "searchengine";
	public static final String swcKey = "staswitch";
	public static final String spaceKey = "staspace";
	public static final String browserVersionKey = "browserversion";
	public static final String limitStartTimeKey = "limitstarttime";
	public static final String limitEndTimeKey = "limitendtime";

	// meta-data names of the servers for recommended links, hot words and wallpapers
	public static final String recommendUrlKey = "recommend_server";
	/**
	 * Each name must match a meta-data entry in the manifest.
	 */
	public static final String hotwordUrlKey = "hotword_server";
	public static final String wallpaperUrlKey = "wallpaper_server";

	// the home URL that means "no home page"
	public static final String noPageUrl = "about:blank";
	// file names under files/maopaobrw/logo/
	public static final String logoFileName = "logo.png";
	/**
	 * Lives beside logo.png in the same logo folder.
	 */
	public static final String limitLogoFileName = "limitlogo.png";

	// user agent choices: the WebView's own one, or the desktop one
	public static final String emptyValue = "";
	public static final String userAgent = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.66";
}
