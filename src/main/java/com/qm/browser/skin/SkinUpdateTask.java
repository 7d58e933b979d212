/*
 * Syncs the skin table with the server skin list. It sends a tagged request built from
 * ConfigManager values and the cached session id, then reads the first element of the JSON array
 * reply. For each server entry it stamps or inserts the row whose wapaid is the server id plus 3,
 * leaving 0 to 2 to the built-in skins. Undownloaded rows absent from this reply keep an older
 * createdate, so deleteOutdated removes them. If anything was inserted or deleted, the shared
 * SkinManager reloads its list, and then the grid listener is told to refresh. cancel may come
 * from another thread and is checked between steps.
 */
package com.qm.browser.skin;

import android.content.Context;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.AppConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkinUpdateTask implements Runnable{

	/**
	 * 取消任务标识
	 */
	private volatile boolean cancelled = false;
	private Context context;
	private SkinDao dao;
	/**
	 * Set from deleteOutdated; together with changed it decides whether the manager reloads its
	 * list.
	 */
	private boolean refreshed = false;
	/**
	 * Read from the default locale when the task is built, and sent with the request.
	 */
	private String language = Locale.getDefault().getLanguage();
	/**
	 * Set once any server entry had no row and was inserted.
	 */
	private boolean changed = false;
	private SkinGridListener listener = null;

	public SkinUpdateTask(Context context, SkinDao dao, SkinGridListener listener){
		this.context = context;
		this.dao = dao;
		this.listener = listener;
	}

	/**
	 * 取消任务
	 */
	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
        // Example: a server entry with id 5 maps to wapaid 8. If that row exists it only gets the
        // new time; otherwise a row is inserted with no local paths, isdownload 0 and toolbartype
        // 1.
        ApiRequest request = null;
        String strResult = null;
        final long currentTime;
        RequestParams requestParams = new RequestParams("SDFQ34RKL", ConfigManager.getBrowserId(), ConfigManager.getVersion());
        final String url = ConfigManager.getMetaDataString(AppConstants.wallpaperUrlKey);
        request = ApiRequest.create(url);
        try {
            strResult = request.parse(requestParams, String.class, context);
            // Cancellation is checked after the network call, before each entry and before the
            // deletion, so a cancelled task makes no further writes past those points.
            if (cancelled)
                return;
            JSONObject resultJson = null;
            try {
                resultJson = new JSONArray(strResult).getJSONObject(0);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // A reply that is not a JSON array, or is an empty one, ends the run without changes.
            if(resultJson == null) return;
            String code = resultJson.getString("code");
            String tag = resultJson.getString("tag");
            // Replies with another tag or with code 500 are ignored; code 491 clears the cached
            // session id and ends the run.
            if(!"SDFQ34RKL".equals(tag) || "500".equals(code)){
                return;
            }
            if ("491".equals(code)) {
                SessionIdCache.getDefaultInstance().clearSessionId();
                return ;
            }
            String data = null;
            try {
                data = resultJson.getString("data");
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            if(data == null) return;
            // One timestamp serves the whole pass, so every listed row ends with exactly this
            // createdate and deleteOutdated drops rows stamped below it.
            currentTime = new Date().getTime();
            try
            {
                // Any error in an entry, such as a missing id or name, ends the run before the
                // deletion step, so no rows are removed after a partial pass.
                JSONArray json = new JSONArray(data);
                for (int position = 0; position < json.length(); position++)
                {
                    if (cancelled)
                        return;
                    Map<String, Object> map = parseJsonObject(json.getJSONObject(position).toString());
                    boolean ok = dao.updateCreateDate(Integer.parseInt(map.get("id").toString()) + 3, currentTime);
                    if (!ok)
                    {
                        changed = true;
                        dao.insertSkin(Integer.parseInt(map.get("id").toString()) + 3, map.get("name").toString(), map.get("micoImage").toString(), map.get("image").toString(), null, null, 0, 1,
                                currentTime);
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
            if (cancelled)
                return;
            refreshed = dao.deleteOutdated(currentTime);
            if (changed || refreshed) {
                SkinManager.getInstance().reloadSkinItems();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (cancelled)
            return;
        // Reached after every completed pass, even when nothing changed.
        if (listener != null) {
            listener.onRefreshGridView();
        }
	}

	/**
	 * Copies the top-level keys of a JSON object into a HashMap, with values as JSONObject.get
	 * returns them; returns null when the text is not a JSON object.
	 */
	public static Map<String, Object> parseJsonObject(String jsonStr) {

		JSONObject jsonObj;
		try {

			jsonObj = new JSONObject(jsonStr);
			Iterator<String> nameItr = jsonObj.keys();
			Map<String, Object> map = new HashMap<String, Object>();

			while (nameItr.hasNext()) {
				String name = nameItr.next();
				map.put(name, jsonObj.get(name));
			}
			return map;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

    /**
     * Values are fixed at construction; sessionId is read from SessionIdCache at that time, so a
     * session cleared by a 491 reply affects the next task, not this one.
     */
    private class RequestParams {
        private String tag;
        private String browserId;
        private String version;
        private String language;
        private String sessionId;

        public RequestParams(String tag, String browserId, String version) {
            super();
            this.tag = tag;
            this.browserId = browserId;
            this.version = version;
            this.language = SkinUpdateTask.this.language;
            sessionId = SessionIdCache.getDefaultInstance().getSessionId();
        }
    }

}
