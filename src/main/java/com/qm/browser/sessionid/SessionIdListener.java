/*
 * Callback through which a fetched session id and its expiry value reach a receiver.
 */
package com.qm.browser.sessionid;

public interface SessionIdListener {
	public void onSessionIdReceived(String sessionId,int expire);
}
