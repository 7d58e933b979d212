/*
 * Fetches hot words from the server URL stored under hotwordUrlKey and replaces all type-3 input
 * records with them. requestHotWords() hands the HotWordInit snapshot to ApiRequest.parse and
 * passes the returned string to importHotWords(), which reads a JSON array of objects with
 * "hotWord" and "url" fields.
 */
package com.qm.browser.update;

import android.content.Context;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.input.InputRecordHelper;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.AppConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotWordUpdater {
    
    private Context mContext;
    
    private HotWordInit mInit;

    public HotWordUpdater(Context ctx) {
        mContext = ctx;
        mInit = new HotWordInit();
    }

    public void importHotWords(String data) {

        try {
            JSONArray hotwordsArray = new JSONArray(data);
            // record type 3 holds the hot words
            InputRecordHelper.deleteByData(mContext.getContentResolver(), 3);
            // Old records are removed before any item is read; if an item lacks a field, the items
            // stored before it remain and the rest are skipped.
            for (int i = 0; i < hotwordsArray.length(); i++) {
                JSONObject hotword = hotwordsArray.getJSONObject(i);
                String word = hotword.getString("hotWord");
                String url = hotword.getString("url");
                InputRecordHelper.addRecord(mContext.getContentResolver(), word, url, 3);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestHotWords() {
        ApiRequest request = ApiRequest.create(ConfigManager
                .getMetaDataString(AppConstants.hotwordUrlKey));
        try {
            // A request failure is only logged, so importHotWords() is not called and the stored
            // records stay.
            importHotWords(request.parse(mInit, String.class, mContext));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Browser id, version and session id are captured once when the updater is built; later
     * session changes are not seen by it.
     */
    private class HotWordInit {
        private String browserId;
        private String version;
        private String sessionId;

        public HotWordInit() {
            browserId = ConfigManager.getBrowserId();
            version = ConfigManager.getVersion();
            sessionId = SessionIdCache.getDefaultInstance().getSessionId();
        }
    }
}
