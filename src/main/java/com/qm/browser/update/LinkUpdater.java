/*
 * Fetches recommended links from the server URL stored under recommendUrlKey and replaces all
 * type-2 input records with them. requestLinks() hands the LinkInit snapshot to ApiRequest.parse
 * and passes the returned string to importLinks(), which reads a JSON array of objects with
 * "linkName" and "linkUrl" fields.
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

public class LinkUpdater {
    
    private Context mContext;
    
    private LinkInit mInit;

    public LinkUpdater(Context ctx) {
        mContext = ctx;
        mInit = new LinkInit();
    }

    public void importLinks(String data) {
        try {
            JSONArray linkArray = new JSONArray(data);
            // record type 2 holds the recommended links
            InputRecordHelper.deleteByData(mContext.getContentResolver(), 2);
            // Old records are gone before the loop starts; if an item lacks a field, the items
            // added before it remain and the rest are skipped.
            for (int i = 0; i < linkArray.length(); i++) {
                JSONObject link = linkArray.getJSONObject(i);
                String name = link.getString("linkName");
                String url = link.getString("linkUrl");
                InputRecordHelper.addRecord(mContext.getContentResolver(), name, url, 2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestLinks() {
        ApiRequest request = ApiRequest.create(ConfigManager
                .getMetaDataString(AppConstants.recommendUrlKey));
        try {
            // A request failure is only logged, so importLinks() is not called and the stored
            // records stay.
            importLinks(request.parse(mInit, String.class, mContext));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Browser id, version and session id are captured once at construction, not per request.
     */
    private class LinkInit {
        private String browserId;
        private String version;
        private String sessionId;

        public LinkInit() {
            browserId = ConfigManager.getBrowserId();
            version = ConfigManager.getVersion();
            sessionId = SessionIdCache.getDefaultInstance().getSessionId();
        }
    }
}
