/*
 * Fetches the statistics switch string and batch size from a config server and applies them.
 * fetchConfig sends the browser id, version and session id captured when the loader was built,
 * then hands the reply to applyResponse. applyResponse stores each value in ConfigManager only
 * when it is non-empty and differs from the stored one, and in that case pushes it into the
 * StatisticsManager singleton. Any failure is printed and leaves the current settings.
 */
package com.qm.browser.statistics;

import android.content.Context;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.AppConstants;

import org.json.JSONObject;

public class SwitchConfigLoader
{
    private Context context;
    private SwitchRequest request;

    public SwitchConfigLoader(Context ctx)
    {
        context = ctx;
        request = new SwitchRequest();
    }

    /**
     * Values are read once at construction, so later session changes are not sent by this loader.
     */
    private class SwitchRequest
    {
        private String browserId;
        private String version;
        private String sessionId;

        public SwitchRequest()
        {
            browserId = ConfigManager.getBrowserId();
            version = ConfigManager.getVersion();
            sessionId = SessionIdCache.getDefaultInstance().getSessionId();
        }
    }

    /**
     * Returns true only when param was stored; equal, null or empty values, or a failing put,
     * return false.
     */
    private boolean saveIfChanged(String param, String key, String oldValue)
    {
        boolean result = false;
        try
        {
            if (param != null && !param.equals("") && !param.equals(oldValue))
            {
                ConfigManager.putString(key, param);
                result = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public void applyResponse(String result)
    {
        try
        {
            JSONObject response = new JSONObject(result);
            String code = response.getString("code");
            String tag = response.getString("tag");
            // A different tag or code 500 ends processing with nothing changed.
            if (!"SDFQ34RKL".equals(tag) || "500".equals(code)) return;
            if ("491".equals(code))
            {
                // On 491 the cached session id is cleared and the config values are skipped.
                SessionIdCache.getDefaultInstance().clearSessionId();
                return;
            }

            // Both keys must be present; a missing one throws JSONException and neither value is
            // applied.
            String eSwitch = response.getString(AppConstants.swcKey);
            String eSpace = response.getString(AppConstants.spaceKey);

            // Only changed values reach the manager, which parses them itself.
            if (saveIfChanged(eSwitch, AppConstants.swcKey, ConfigManager.getStaSwitch()))
            {
                StatisticsManager.getDefaultInstance().setEnabledTypes(eSwitch);
            }

            if (saveIfChanged(eSpace, AppConstants.spaceKey, ConfigManager.getStaSpace()))
            {
                StatisticsManager.getDefaultInstance().setBatchSize(eSpace);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void fetchConfig()
    {
        String url = ConfigManager.getMetaDataString("statistics_switch_server");
        ApiRequest apiRequest = ApiRequest.create(url);
        String result = null;
        try
        {
            // Runs the request on the calling thread; if it throws, applyResponse is skipped.
            result = apiRequest.parse(request, String.class, context);
            applyResponse(result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
