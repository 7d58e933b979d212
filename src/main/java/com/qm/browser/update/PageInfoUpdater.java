/*
 * Fetches page settings from the "pageinfo_server" URL and applies them to ConfigManager.
 * parsePageInfo() acts only when the response tag equals a fixed value and the code is not "500".
 * Code "491" clears the cached session id; any other code stores the home URL, the search engine,
 * two logo URLs and the start and end times. A logo URL that differs from the stored one triggers
 * downloadLogo(), which saves the image through a temporary ".dt" file and then rescales it to the
 * screen size with compressImage().
 */
package com.qm.browser.update;

import android.content.Context;
import android.graphics.Bitmap;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.BitmapUtils;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONObject;

public class PageInfoUpdater {

    private Context mContext;
    
    private PageInfoInit mInit;
    
    public PageInfoUpdater(Context ctx) {
        mContext = ctx;
        mInit = new PageInfoInit();
    }
    
    /**
     * Rewrites the file in place as a PNG scaled to the cached screen width and height; PNG is
     * lossless, so the quality value 100 has no effect.
     */
    private void compressImage(File pic) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(pic.getPath());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        Bitmap b = BitmapUtils.decodeSafely(stream);
        int width = DeviceInfo.peekInstance().getScreenWidthCached();
        int height = DeviceInfo.peekInstance().getScreenHeightCached();

        b = BitmapUtils.scaleBitmap(b, width, height);
        try {
            FileOutputStream out = new FileOutputStream(pic);
            // The stream is flushed and closed only when compression reports success.
            if (b.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadLogo(String logoUrl, String name) {
        // Logos are kept under the app's private files directory.
        String root = mContext.getFilesDir().getPath() + "/maopaobrw/logo/";
        File rootPath = new File(root);
        if (!rootPath.exists()) {
            rootPath.mkdirs();
        }
        // Bytes go to the name plus ".dt" first and are renamed only after the whole image has
        // been read, so an interrupted transfer never replaces the current logo.
        File nDataFile = new File(root + name + ".dt");
        if (!nDataFile.exists()) {
            try {
                nDataFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            URL url = new URL(logoUrl);
            HttpURLConnection conn = null;
            if (NetworkUtils.getNetworkType(DialogUtils.appContext) == 1) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                        android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            String contentType = conn.getContentType();
            if (contentType != null) {
                // Only an exact "image/png" or "image/jpeg" matches, case ignored; a type with
                // parameters appended does not match, and nothing is saved.
                if (contentType.equalsIgnoreCase("image/png")
                        || contentType.equalsIgnoreCase("image/jpeg")) {
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(
                            nDataFile));
                    byte[] bs = new byte[4096];
                    int size = 0;
                    while ((size = bis.read(bs)) > 0) {
                        out.write(bs, 0, size);
                    }
                    bis.close();
                    out.close();
                    conn.disconnect();
                    File logo = new File(root + name);
                    if (logo.exists()) {
                        logo.delete();
                    }
                    // The rename happens before compressImage() so that scaling works on the final
                    // file.
                    nDataFile.renameTo(logo);
                    compressImage(logo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the value and returns true only when it is non-empty and differs from def; a missing
     * key makes getString throw, which counts as unchanged.
     */
    private boolean storeStringIfChanged(JSONObject parseJson, String key, String def) {
        try {
            String name = parseJson.getString(key);
            if (name != null && !name.equals("") && !name.equals(def)) {
                ConfigManager.putString(key, name);
                return true;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return false;
    }

    /**
     * Same test as storeStringIfChanged(), but the value is stored through
     * ConfigManager.setHomeUrl().
     */
    private boolean storeHomeUrlIfChanged(JSONObject parseJson, String key, String def) {
        try {
            String name = parseJson.getString(key);
            if (name != null && !name.equals("") && !name.equals(def)) {
                ConfigManager.setHomeUrl(name);
                return true;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return false;
    }
    
    public void parsePageInfo(String data) {

        try {
            JSONObject object = new JSONObject(data);
            // Both fields are required; if one is missing getString throws and nothing is applied.
            String code = object.getString("code");
            String tag = object.getString("tag");
            if ("SDFQ34RKL".equals(tag) && !"500".equals(code)) {
                if ("491".equals(code)) {
                    SessionIdCache.getDefaultInstance().clearSessionId();
                } else {
                    storeHomeUrlIfChanged(object, AppConstants.homePageUrlKey,
                            ConfigManager.getHomeUrl());
                    storeStringIfChanged(object, AppConstants.searchEngineKey,
                            ConfigManager.getSearchEngine());

                    // The new URL is saved before the download, so a later response with the same
                    // URL does not download the logo again.
                    if (storeStringIfChanged(object, ConfigManager.logoUrlKey,
                            ConfigManager.getLogoUrl())) {
                        String logoUrl = object.getString(ConfigManager.logoUrlKey);
                        downloadLogo(logoUrl, AppConstants.logoFileName);
                    }

                    // The stored value defaults to null here, so the first non-empty URL always
                    // counts as changed.
                    if (storeStringIfChanged(object, ConfigManager.limitWelcomeUrlKey,
                            ConfigManager.getString(ConfigManager.limitWelcomeUrlKey, null))) {
                        String logoUrl = object
                                .getString(ConfigManager.limitWelcomeUrlKey);
                        downloadLogo(logoUrl, AppConstants.limitLogoFileName);
                    }

                    // getLong throws when a time is missing; the catch then skips the remaining
                    // time and the timestamp, while the values stored above stay.
                    ConfigManager.putLong(AppConstants.limitStartTimeKey, object
                            .getLong(AppConstants.limitStartTimeKey));
                    ConfigManager.putLong(AppConstants.limitEndTimeKey,
                            object.getLong(AppConstants.limitEndTimeKey));
                    // Records when page info was last applied.
                    ConfigManager.putLong("pageinfoupdata",
                            System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void requestPageInfo() {
        ApiRequest request = ApiRequest.create(ConfigManager
                .getMetaDataString("pageinfo_server"));
        try {
            // Only a successful request reaches parsePageInfo(); failures are logged and leave the
            // settings as they were.
            parsePageInfo(request.parse(mInit, String.class, mContext));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Browser id, version and session id are taken once when the updater is built.
     */
    private class PageInfoInit {
        private String browserId;
        private String version;
        private String sessionId;

        public PageInfoInit() {
            browserId = ConfigManager.getBrowserId();
            version = ConfigManager.getVersion();
            sessionId = SessionIdCache.getDefaultInstance().getSessionId();
        }
    }
}
