/*
 * Holds the browser's settings behind one lazily created singleton. Static setters and getters
 * read and write the default SharedPreferences. Build values load lazily from the xml/appinfo.xml
 * asset, the mellario_a asset, Build fields and the package manager, and each load is marked done
 * only when it succeeds, so a failed load is retried by the next getter. Several stored
 * preferences take priority over XML values. Some setters notify registered KeyChangeListener
 * objects with the changed key, and release() drops the listeners and the instance, so the next
 * call builds a fresh one.
 */
package com.qm.browser.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.qm.browser.systemsetting.BrightnessController;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.DialogUtils;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

public class ConfigManager {

	/**
	 * Context given to the first initialize call, or DialogUtils.appContext when a static method
	 * runs first; assets and the package manager come from it.
	 */
	private Context context = null;
	/**
	 * Default SharedPreferences of that context; every get and put helper reads or writes through
	 * it.
	 */
	private SharedPreferences preferences = null;

	/**
	 * Values filled by loadAppInfoXml; setHomeUrl also overwrites homeUrl in memory.
	 */
	private String homeUrl = null;
	private String version = null;
	private String browserId = null;
	private String searchEngine = null;
	private String logoUrl = null;
	private String limitWelcomeUrl = null;

	/**
	 * Values of the name attribute on info tags in xml/appinfo.xml; logoUrlKey and
	 * limitWelcomeUrlKey double as the preference keys for stored values that take priority over
	 * the XML.
	 */
	public static String browserIdKey = "browserid";
	public static String versionKey = "version";
	public static String aboutKey = "about";
	public static String searchEngineKey = "searchengine";
	public static String homeUrlKey = "homeweburl";
	public static String logoUrlKey = "logourl";
	public static String limitWelcomeUrlKey = "limitwelcomeurl";
	public static String featureKey = "feature";
	public static String staSwitchKey = "staswitch";
	public static String staSpaceKey = "staspace";
	/**
	 * feature holds raw XML text that getFeature parses; staSwitch and staSpace take priority from
	 * preferences under AppConstants keys.
	 */
	private String feature = null;
	/**
	 * Result of loadMellarioAsset; it may hold the raw asset text while mellarioLoaded is still
	 * false.
	 */
	private String mellarioCode = null;
	private String staSwitch = null;
	private String staSpace = null;
	
	/**
	 * Filled by loadPackageInfo; loadApplicationInfo needs packageName before it can query
	 * metadata.
	 */
	private String packageName = null;
	private PackageInfo packageInfo = null;
	private ApplicationInfo applicationInfo = null;

	/**
	 * Set only after a full parse or a final code, so getters keep retrying failed loads.
	 */
	private boolean xmlLoaded = false;
	private boolean mellarioLoaded = false;
	
	/**
	 * Set semantics keep one entry per listener; release sets it to null, after which attach and
	 * notify do nothing on that instance.
	 */
	private HashSet<KeyChangeListener> listeners;
	private static ConfigManager instance = null;

	/**
	 * Static and kept only in memory, so it is not persisted and release does not reset it.
	 */
	private static Boolean sharedFlag = false;
	
	/**
	 * Private, so instances come only from initialize or getInstance.
	 */
	private ConfigManager(Context context) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		listeners = new HashSet<KeyChangeListener>();
	}
	
	public static boolean isBrowserSetAsDefault(boolean defValue) {
		return getBoolean("BrowserSetAsDefault", defValue);
	}
	
	public static void setMopoAppStoreExist(boolean isMopoAppStoreExist) {
		putBoolean("mopoAppStoreExist",isMopoAppStoreExist);
	}

	public static void setListPageUrl(String listPageUrl) {
		putString("listpage_url", listPageUrl);
	}
	
	public static void setSharedFlag(Boolean flag) {
		sharedFlag=flag;
	}
	
	/**
	 * Only some setters notify listeners: images, JavaScript, passwords, both plugin keys,
	 * overview loading, zoom level and home URL; the others just store.
	 */
	public static void setBrowserEnableImages(boolean enableImages) {
		putBoolean("BrowserEnableImages", enableImages);
		getInstance().notifyKeyChanged("BrowserEnableImages");
	}
	
	public static void setBrowserEnableJavascript(boolean enableJavascript) {
		putBoolean("BrowserEnableJavascript", enableJavascript);
		getInstance().notifyKeyChanged("BrowserEnableJavascript");
	}
	
	public static void setBrowserEnableNoTrace(boolean isNoTrace) {
		putBoolean("BrowserEnableNoTrace",isNoTrace);
	}
	
	public static void setBrowserEnablePasswords(boolean enable) {
		putBoolean("BrowserEnablePasswords", enable
		);
		getInstance().notifyKeyChanged("BrowserEnablePasswords");
	}
	
	public static void setBrowserEnablePlugins(String enable) {
		putString("BrowserEnablePlugins", enable);
		getInstance().notifyKeyChanged("BrowserEnablePlugins");
	}
	
	public static void setBrowserEnablePluginsEclair(boolean enable) {
		putBoolean("BrowserEnablePluginsEclair", enable);
		getInstance().notifyKeyChanged("BrowserEnablePluginsEclair");
	}
	
	public static void setBrowserExitClear(boolean enableExitClear) {
		putBoolean("BrowserExitClear",enableExitClear);
	}
	
	public static void setBrowserLoadWithOverview(boolean loadWithOverview) {
		putBoolean("BrowserLoadWithOverview",
				loadWithOverview);
		getInstance().notifyKeyChanged("BrowserLoadWithOverview");
	}
	
	public static void setBrowserModeNight(boolean enable) {
		putBoolean("BrowserModeNight", enable);
	}
	
	/**
	 * Read back by getScreenBrightness, which defaults it to 35 when unset.
	 */
	public static void setBrowserScreenBrightNight(int valueAutoNight) {
		putInt("BrowserScreenBrightNight", valueAutoNight);
	}
	public static void setBrowserSetAsDefault(boolean isDefaultBrowser) {
		putBoolean("BrowserSetAsDefault", isDefaultBrowser);
	}
	
	public static void setCompleteExit(boolean isCompleteExit) {
		putBoolean("CompleteExit", isCompleteExit);
	}
	
	public static void setCreateShortcutAlready(boolean b) {
		putBoolean("CREATE_SHORTCUT_ALREADY", b);
	}
	public static void setCreateShortcutFirstCreate(boolean b) {
		putBoolean("CREATE_SHORTCUT_FIRST_CREATE", b);
	}
	/**
	 * Stored under currentTabCount, the same key getCurrentTabId reads.
	 */
	public static void setCurrentTabId(int tabId) {
		putInt("currentTabCount", tabId);
	}
	
	public static void setDefaultImageSetting(String loadImagesSetting) {
		putString("DefaultImageSetting",loadImagesSetting);
	}
	
	public static void setDefaultZoomLevel(String zoomLevel) {
		putString("DefaultZoomLevel",zoomLevel);
		getInstance().notifyKeyChanged("DefaultZoomLevel");
	}
	public static void setDialogNewFunction(int dialogNewFunction) {
		putInt("PREFERENCES_DIALOG_NEW_FUNCTION", dialogNewFunction);
	}
	
	public static void setDialogTitleNewFunction(
			int dialogTitleNewFunction) {
		putInt("PREFERENCES_DIALOG_TITLE_NEW_FUNCTION",
				dialogTitleNewFunction);
	}
	
	
	public static void setFirstLogin(boolean flag) {
		putBoolean("firstLogin", flag);
	}
	
	public static void setFirstEntryBrowser(boolean isFirstEntryBrowser) {
		// Uses the key frist_entry_browser, matching isFirstEntryBrowser, so the two spellings
		// must stay identical.
		putBoolean("frist_entry_browser", isFirstEntryBrowser);
	}
	
	public static void setFullScreenMode(boolean enable) {
		putBoolean("fullScreenMode", enable);
	}
	
	public static void setGeneralHomePage(String homePage) {
		putString("GeneralHomePage", homePage);
	}
	
	public static void setGeneralSearchUrl(String value) {
		putString("GeneralSearchUrl", value);
	}
	
	/**
	 * Updates the cached homeUrl as well as the stored value, so getHomeUrl sees it at once, then
	 * notifies listeners.
	 */
	public static void setHomeUrl(String newUrl) {
		getInstance().homeUrl = newUrl;
		putString(AppConstants.homePageUrlKey, newUrl);
		getInstance().notifyKeyChanged(AppConstants.homePageUrlKey);
	}
	
	/**
	 * Stores only; the cached homeUrl is left as is, so getHomeUrl can return the older value
	 * until a new instance reloads the XML.
	 */
	public static void setHomeUrlPref(String homeUrl) {
		putString(AppConstants.homePageUrlKey, homeUrl);
	}
	
	public static void setLastExitSuccess(boolean enable) {
		putBoolean("lastExitSuccess", enable);
	}

	public static void setBrowserVersionPref(String version) {
		putString(AppConstants.browserVersionKey, version);
	}
	
	public static void setSkinCurrentId(int id) {
		putInt("SkinCurrentId", id);
	}
	
	public static void setSystemImageNewFunction(int systemImageNewFunction) {
		putInt("PREFERENCES_SYSTEM_IMAGE_NEW_FUNCTION",
				systemImageNewFunction);
	}
	
	public static void setTabCount(int tabCount) {
		putInt("tabCount", tabCount);
	}
	
	/**
	 * Each tab has its own key, for example tab 3 is stored under tabId3; getTabUrl builds the
	 * same key.
	 */
	public static void setTabUrl(int tabId, String url) {
		putString("tabId" + tabId, url);
	}
	
	public static void setToolbarNewFunction(int toolbarNewFunction) {
		putInt("PREFERENCES_TOOLBAR_NEW_FUNCTION",
				toolbarNewFunction);
	}
	
	/**
	 * Builds the singleton from DialogUtils.appContext when initialize has not yet run.
	 */
	private static ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager(DialogUtils.appContext);
		}
		return instance;
	}

	/**
	 * The asset's text up to the first '_' chooses the mode. A prefix of "1" replaces the text
	 * with the Build-derived code. mellarioLoaded is set only when a final code is known, so a
	 * missing Build field leaves it false and the next call tries again.
	 */
	private void loadMellarioAsset() {
		if (mellarioLoaded) {
			return;
		}
		int length = 0;
		InputStream stream = null;
		byte[] buffer = null;
		String ret = null;
		String str = null;
		try {
			stream = context.getAssets().open("mellario_a");
			// available() is taken as the full asset size, and one read() fills the buffer. An
			// empty asset returns early without setting mellarioCode.
			length = stream.available();
			if (length == 0) {
				return;
			}
			buffer = new byte[length];
			stream.read(buffer);
			ret = new String(buffer);
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The text before the first underscore picks the mode: asset 1_abc takes the Build-derived
		// path, while 2_abc is kept whole as the code.
		str = ret.subSequence(0, ret.indexOf("_")).toString();
		if (str.equals("1")) {
			String code = getMellarioA();
			if (code == null) {
				// without MELLARIO_A the raw asset value is used and loading is retried later
				mellarioCode = ret;
				return;
			}
			ret = code;
		}
		// Reached with either the asset text or the Build-derived code, both final, so loading
		// stops here.
		mellarioCode = ret;
		mellarioLoaded = true;
	}

	/**
	 * Walks every info tag, matches its name attribute against the key fields and takes its value
	 * attribute; for search engine, home, logo, limit-welcome, sta switch and sta space a stored
	 * preference wins over the XML value.
	 */
	private void loadAppInfoXml() {
		if (xmlLoaded) {
			return;
		}
		AssetManager am = context.getResources().getAssets();
		XmlPullParser parser;
		int eventType;
		try {
			InputStream stream = am.open("xml/appinfo.xml");
			parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			// Starting at -1 lets the loop enter once and advance with next() before any tag is
			// examined.
			eventType = -1;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String name = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Tags other than info are passed over, and an info tag with an unrecognised name
			// changes nothing.
			if (eventType == XmlPullParser.START_TAG) {
				name = parser.getName();
				if (name.equals("info")) {
					name = parser.getAttributeValue(null, "name");
					if (browserIdKey.equals(name)) {
						browserId = parser.getAttributeValue(null, "value");
					} else if (versionKey.equals(name)) {
						version = parser.getAttributeValue(null, "value");
					} else if (aboutKey.equals(name)) {
						name = parser.getAttributeValue(null, "value");
					} else if (searchEngineKey.equals(name)) {
						searchEngine = getString(
								AppConstants.searchEngineKey, null);
						if (searchEngine == null) {
							searchEngine = parser.getAttributeValue(null,
									"value");
						}
					} else if (homeUrlKey.equals(name)) {
						homeUrl = getString(AppConstants.homePageUrlKey,
								null);
						if (homeUrl == null) {
							homeUrl = parser.getAttributeValue(null,
									"value");
						}
					} else if (logoUrlKey.equals(name)) {
						logoUrl = getString(logoUrlKey, null);
						if (logoUrl == null) {
							logoUrl = parser.getAttributeValue(null,
									"value");
						}
					} else if (limitWelcomeUrlKey.equals(name)) {
						limitWelcomeUrl = getString(limitWelcomeUrlKey,
								null);
						if (limitWelcomeUrl == null) {
							limitWelcomeUrl = parser.getAttributeValue(
									null, "value");
						}
					} else if (featureKey.equals(name)) {
						feature = parser.getAttributeValue(null, "value");
					} else if (staSwitchKey.equals(name)) {
						staSwitch = getString(
								AppConstants.swcKey, null);
						if (staSwitch == null) {
							staSwitch = parser.getAttributeValue(null,
									"value");
						}
					} else if (staSpaceKey.equals(name)) {
						staSpace = getString(
								AppConstants.spaceKey, null);
						if (staSpace == null) {
							staSpace = parser.getAttributeValue(null,
									"value");
						}
					}
				}
			}
			try {
				// A parse error returns with xmlLoaded still false; fields already read keep their
				// values, and the next getter parses again from the start.
				eventType = parser.next();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		xmlLoaded = true;
	}

	public static String getDefaultImageSetting(String defValue) {
		return getString("DefaultImageSetting", defValue);
	}
	
	public static String getDefaultZoomLevel(String defValue) {
		return getString("DefaultZoomLevel", defValue);
	}
	
	public static int getDialogNewFunction(int defValue) {
		return getInt("PREFERENCES_DIALOG_NEW_FUNCTION", defValue);
	}
	
	
	public static int getDialogTitleNewFunction(int defValue) {
		return getInt("PREFERENCES_DIALOG_TITLE_NEW_FUNCTION",
				defValue);
	}
	/**
	 * The XML value must be a decimal integer; when the tag is absent or loading stopped before
	 * it, 0 is returned.
	 */
	public static int getFeature() {
		if (!getInstance().xmlLoaded) {
			getInstance().loadAppInfoXml();
		}
		if (null == getInstance().feature) {
			return 0;
		} else {
			return Integer.parseInt(getInstance().feature);
		}
	}	
	
	public static boolean isFirstLogin(boolean defValue) {
		return getBoolean("firstLogin", defValue);
	}

	public static boolean isFirstEntryBrowser(boolean defValue) {
		return getBoolean("frist_entry_browser", defValue);
	}
	public static boolean isFullScreenMode(boolean defValue) {
		return getBoolean("fullScreenMode", defValue);
	}

	public static String getGeneralHomePage(String defValue) {
		return getString("GeneralHomePage", defValue);
	}
	
	/**
	 * Returns null when neither the preference nor the XML supplies a home URL.
	 */
	public static String getHomeUrl() {
		if (!getInstance().xmlLoaded) {
			getInstance().loadAppInfoXml();
		}
		return getInstance().homeUrl;
	}
	
	
	/**
	 * Typed getters delegate to the default preferences and return defValue when the key is
	 * absent.
	 */
	public static int getInt(String key, int defValue) {
		return getInstance().preferences.getInt(key, defValue);
	}
	public static boolean isLastExitSuccess(boolean defValue) {
		return getBoolean("lastExitSuccess", defValue);
	}
	
	public static String getLogoUrl() {
		if (!getInstance().xmlLoaded) {
			getInstance().loadAppInfoXml();
		}
		return getInstance().logoUrl;
	}
	
	public static int getSkinCurrentId(int defValue) {
		return getInt("SkinCurrentId", defValue);
	}
	
	public static int getSystemImageNewFunction(int defValue) {
		return getInt("PREFERENCES_SYSTEM_IMAGE_NEW_FUNCTION",
				defValue);
	}
	
	
	public static int getTabCount(int defValue) {
		return getInt("tabCount", defValue);
	}
	
	public static String getTabUrl(int tabId, String defValue) {
		return getString("tabId" + tabId, defValue);
	}
	
	public static String getVersion() {
		if (!getInstance().xmlLoaded) {
			getInstance().loadAppInfoXml();
		}
		return getInstance().version;
	}
	
	public static int getToolbarNewFunction(int defValue) {
		return getInt("PREFERENCES_TOOLBAR_NEW_FUNCTION", defValue);
	}
	
	/**
	 * Runs loadMellarioAsset until a final code is known; until then it returns the raw asset text
	 * or null.
	 */
	public static String getMellarioCode() {
		if(!getInstance().mellarioLoaded){
			getInstance().loadMellarioAsset();
		}
		return getInstance().mellarioCode;
	}
	
	public static boolean getBoolean(String key, boolean defValue) {
		return getInstance().preferences.getBoolean(key, defValue);
	}
	public static boolean isBrightnessCheckbox(boolean defValue) {
		return getBoolean("BrightnessCheckbox", defValue);
	}
	public static boolean isBrowserEnableCookies(boolean defValue) {
		return getBoolean("BrowserEnableCookies", defValue);
	}
	public static boolean isBrowserEnableExit(boolean defValue) {
		return getBoolean("BrowserEnableExit", defValue);
	}
	
	
	public static boolean isBrowserEnableFormData(boolean defValue) {
		return getBoolean("BrowserEnableFormData", defValue);
	}

	public static boolean isBrowserEnableImages(boolean defValue) {
		return getBoolean("BrowserEnableImages", defValue);
	}
	
	public static boolean isBrowserEnableJavascript(boolean defValue) {
		return getBoolean("BrowserEnableJavascript",defValue);
	}
	
	public static boolean isBrowserEnableNoTrace(boolean defValue) {
		return getBoolean("BrowserEnableNoTrace",defValue);
	}
	
	
	public static boolean isBrowserEnablePasswords(boolean defValue) {
		return getBoolean("BrowserEnablePasswords", defValue);
	}
	
	public static String getBrowserEnablePlugins(String defValue) {
		return getString("BrowserEnablePlugins",defValue);
	}
	
	public static boolean isBrowserEnablePluginsEclair(boolean defValue) {
		return getBoolean("BrowserEnablePluginsEclair",defValue);
	}
	
	public static boolean isBrowserExitClear(boolean defValue) {
		return getBoolean("BrowserExitClear", defValue);
	}
	
	public static boolean isBrowserGetRoot(boolean defValue) {
		return getBoolean("BrowserGetRoot",defValue);
	}
	
	public static String getBrowserHistorySize(String defValue) {
		return getString("BrowserHistorySize", defValue);
	}
	public static String getBrowserId() {
		if (!getInstance().xmlLoaded) {
			getInstance().loadAppInfoXml();
		}
		return getInstance().browserId;
	}
	public static boolean isBrowserLoadWithOverview(boolean defValue) {
		return getBoolean("BrowserLoadWithOverview", defValue);
	}
	
	
	public static boolean isBrowserModeNight(boolean defValue) {
		return getBoolean("BrowserModeNight", defValue);
	}
	
	public static int getBrowserScreenBrightNight(int defValue) {
		return getInt("BrowserScreenBrightNight",defValue);
	}
	/**
	 * Only the first call's context is kept; later calls return the existing instance, so calling
	 * it first avoids the DialogUtils.appContext fallback.
	 */
	public static ConfigManager initialize(Context context) {
		
		if (instance == null) {
			instance = new ConfigManager(context);
		}
		return instance;
	}
	
	public static void addListener(KeyChangeListener listener) {
		getInstance().attachListener(listener);
	}
	
	/**
	 * After this, the next static call builds a new instance that reloads the XML, assets and
	 * package info.
	 */
	public static void release() {
		if (null != instance) {
			instance.clearListeners();
			instance = null;
		}
	}
	
	private void clearListeners() {
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
	}
	public static void removeListener(KeyChangeListener listener) {
		getInstance().detachListener(listener);
	}
	public static void loadAppInfo() {
		getInstance().loadAppInfoXml();
	}

	public static boolean isBrowserUseWideViewPort(boolean defValue) {
		return getBoolean("BrowserUseWideViewPort", defValue);
	}

	// Night mode uses the stored night brightness unless the checkbox is set; -1 means the default brightness
	public static int getScreenBrightness() {
		boolean nightMode = getBoolean("BrowserModeNight", false);
		boolean useDefault = getBoolean("BrightnessCheckbox", false);
		// Traced cases: night on and checkbox off gives the stored night value (35 if unset);
		// night on and checkbox on gives 35; night off and checkbox on gives -1; both off asks
		// BrightnessController for the system brightness.
		int brightness = 35;
		int nightBrightness = getInt("BrowserScreenBrightNight", 35);
		if (nightMode) {
			if (!useDefault) {
				brightness = nightBrightness;
			}
		} else {
			brightness = useDefault ? -1 : BrightnessController.getInstance().getSystemBrightness();
		}
		return brightness;
	}

	/**
	 * 用户配置管理器添加到配置被更改的监听队列中
	 */
	public void attachListener(KeyChangeListener listener) {
		// Ignored once release has nulled the set; a listener already present is not added twice.
		if ((this.listeners != null) && (!this.listeners.contains(listener))) {
			this.listeners.add(listener);
		}
	}
	
	public void detachListener(KeyChangeListener listener) {
		if ((this.listeners != null) && (this.listeners.contains(listener))) {
			this.listeners.remove(listener);
		}
	}
	
	/**
	 * Calls each listener on the calling thread with the key string; HashSet iteration order is
	 * unspecified.
	 */
	public void notifyKeyChanged(String key) {
		if (this.listeners != null) {
			Iterator<KeyChangeListener> it = this.listeners.iterator();
			while (it.hasNext()) {
				it.next().onKeyChanged(key);
			}
		}
	}
	
	public static boolean isAppFirst(boolean defValue) {
		return getBoolean("appfirst", defValue);
	}

	public static String getHomeUrlPref(String defValue) {
		return getString(AppConstants.homePageUrlKey, defValue);
	}
	/**
	 * 获取版本号
	 */
	public static int getVersionCode() {
		// packageInfo stays null on failure, so each call retries and 0 is returned meanwhile.
		if (null == getInstance().packageInfo) {
			getInstance().loadPackageInfo();
		}
		
		if (null != getInstance().packageInfo) {
			return getInstance().packageInfo.versionCode;
		} else {
			return 0;
		}
	}
	
	public static String getVersionName() {
		if (null == getInstance().packageInfo) {
			getInstance().loadPackageInfo();
		}
		
		if (null != getInstance().packageInfo) {
			return getInstance().packageInfo.versionName;
		} else {
			return null;
		}
	}
	
	/**
	 * Reads manifest metadata fetched with GET_META_DATA; Bundle.getInt gives 0 for a missing key,
	 * matching the 0 returned when the lookup failed.
	 */
	public static int getMetaDataInt(String key) {
		if (null == getInstance().applicationInfo) {
			getInstance().loadApplicationInfo();
		}
		
		if (null != getInstance().applicationInfo) {
			return getInstance().applicationInfo.metaData.getInt(key);
		} else {
			return 0;
		}
	}
	
	public static String getMetaDataString(String key) {
		if (null == getInstance().applicationInfo) {
			getInstance().loadApplicationInfo();
		}
		
		if (null != getInstance().applicationInfo) {
			return getInstance().applicationInfo.metaData.getString(key);
		} else {
			return null;
		}
	}
	
	/**
	 * packageName must be known, so package info is loaded first when needed; any failure is
	 * printed and leaves applicationInfo null.
	 */
	private void loadApplicationInfo() {
		try {
			if (null == packageName) {
				loadPackageInfo();
			}
			applicationInfo = context.getPackageManager().getApplicationInfo
					(packageName, PackageManager.GET_META_DATA);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	private void loadPackageInfo() {
		try {
			packageName = context.getPackageName();
			packageInfo = context.getPackageManager().getPackageInfo
					(packageName, 0);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	public static String getSearchEngine() {
		if (!getInstance().xmlLoaded) {
			getInstance().loadAppInfoXml();
		}
		// the stored engine wins, also when page info stores a new one after the XML has loaded
		return getString(AppConstants.searchEngineKey, getInstance().searchEngine);
	}

	/**
	 * Bit 16 counts as enabled when set, and any other mask counts as enabled when not all its
	 * bits are set. Example with feature 20: n 16 gives 20&16=16, true; n 4 gives 20&4=4, false; n
	 * 2 gives 0, true.
	 */
	public static boolean isFeatureEnabled(int n) {
		if (n == 16) {
			if ((getFeature() & n) == n) {
				return true;
			} else {
				return false;
			}
		} else {
			if ((getFeature() & n) == n) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	public static void setBrightnessCheckbox(boolean useDefault) {
		putBoolean("BrightnessCheckbox", useDefault);
	}
		
	public static void setBrowserEnableExit(boolean enableExit) {
		putBoolean("BrowserEnableExit", enableExit);
	}

	// Returns null when Build has no usable MELLARIO_A field
	private static String getMellarioA() {
		String tmp = null;
		// The result keeps the 1_ prefix that chose this path. Example: MELLARIO_A x and
		// MELLARIO_PROJECT y give 1_x_!y_, and with no project value just 1_x_.
		String ret = "1_";
		try {
			// Read by reflection, so a Build class without the field throws and is treated as
			// null.
			tmp = (String) Build.class.getField("MELLARIO_A").get(null);
		}catch(Exception e) {
			e.printStackTrace();
			tmp = null;
		}

		if (tmp != null && !tmp.equals("")) {
			ret += (tmp + "_");
			try {
				tmp = (String) Build.class.getField("MELLARIO_PROJECT").get(null);
			}catch(Exception e) {
				e.printStackTrace();
				tmp = null;
			}
			if (tmp != null && !tmp.equals("")) {
				ret += ("!" + tmp + "_");
			}		
		}else {
			return null;
		}
		return ret;
	}
	
	public static boolean isCreateShortcutAlready(boolean defValue) {
		return getBoolean("CREATE_SHORTCUT_ALREADY",defValue);
	}
	
	public static boolean isCreateShortcutFirstCreate(boolean defValue) {
		return getBoolean("CREATE_SHORTCUT_FIRST_CREATE", defValue);
	}
	public static int getCurrentTabId(int defValue) {
		return getInt("currentTabCount", defValue);
	}
	
	public static Boolean getSharedFlag() {
		return sharedFlag;
	}
	
	public static String getStaSwitch() {
		if (!getInstance().xmlLoaded) {
			getInstance().loadAppInfoXml();
		}
		return getInstance().staSwitch;
	}
	
	public static String getStaSpace() {
		if (!getInstance().xmlLoaded) {
			getInstance().loadAppInfoXml();
		}
		return getInstance().staSpace;
	}
	
	/**
	 * Each put opens its own editor, and commit() writes synchronously, so the value is stored
	 * when the call returns.
	 */
	public static void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = getInstance().preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static void putInt(String key, int value) {
		SharedPreferences.Editor editor = getInstance().preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void putLong(String key, long value) {
		SharedPreferences.Editor editor = getInstance().preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static void putString(String key, String value) {
		SharedPreferences.Editor editor = getInstance().preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static String getString(String key, String defValue) {
		return getInstance().preferences.getString(key, defValue);
	}
	
	public static long getLong(String key, long defValue) {
		return getInstance().preferences.getLong(key, defValue);
	}
	
	public static String getListPageUrl(String defValue) {
		return getString("listpage_url", defValue);
	}
	
	public static void setAppFirst(boolean value) {
		putBoolean("appfirst", value);
	}
	
}
