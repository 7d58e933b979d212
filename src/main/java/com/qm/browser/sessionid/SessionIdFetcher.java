/*
 * Requests a session id from the URL stored under the metadata key "sessionid_server" and passes a
 * usable id and its expiry to the listener. The request object is built once in the constructor
 * from DeviceInfo. requestSessionId runs synchronously and calls parseResponse with the raw reply.
 * Any failure is printed and swallowed, so the listener simply is not called.
 */
package com.qm.browser.sessionid;

import android.content.Context;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.DialogUtils;

import org.json.JSONObject;

public class SessionIdFetcher {
	private Context context;
	private SessionIdListener listener;
	private SessionIdRequest request;
	
	public SessionIdFetcher(Context context,SessionIdListener listener) {
		this.context=context;
		this.request=new SessionIdRequest();
		this.listener=listener;
	}
	
	
	
	private class SessionIdRequest{
		private String appId;

		public SessionIdRequest() {
			// Fills the shared appContext only when it is still unset, so other code that reads
			// DialogUtils.appContext has a context.
			if(DialogUtils.appContext==null){
				DialogUtils.appContext=context;
			}
			// Creating the DeviceInfo singleton here runs before any request, because the
			// request object is handed to ApiRequest.parse.
			DeviceInfo.getInstance(context);
			appId=DeviceInfo.peekInstance().toString();
		}
	}
	
	public void parseResponse(String response){
		try{
			if(response!=null&&!response.equals("")){
				JSONObject jsonObject=new JSONObject(response);
			    // code must be the JSON string "200"; JSONObject.get returns an Integer for a
			    // numeric 200, which never equals the string, so such replies are ignored.
			    if("SDFQ34RKL".equals(jsonObject.get("tag"))&&"200".equals(jsonObject.get("code"))){
			    	String sessionId=(String)jsonObject.get("sessionid");
			    	// A non-integer expire causes a ClassCastException that the catch below
			    	// absorbs.
			    	int expire=(Integer)jsonObject.get("expire");
			    	// Only a non-empty id with a positive expiry reaches the listener.
			    	if(sessionId!=null&&!sessionId.equals("")&&expire>0){
			    		this.listener.onSessionIdReceived(sessionId, expire);
			    	}
			    }
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void requestSessionId(){
		String url=ConfigManager.getMetaDataString("sessionid_server");
		ApiRequest apiRequest=ApiRequest.create(url);
		try{
			// Asking for String.class yields the raw reply text, which parseResponse then decodes.
			String jsonStr=apiRequest.parse(this.request, String.class, this.context);
			parseResponse(jsonStr);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
