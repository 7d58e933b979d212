package com.qm.browser.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in server (StandInServer): the session ids it has issued, with their expiry,
 * shared by every handler that checks a request's session (an unknown or expired id gets 491).
 */
public class Sessions {
	// lifetime of a new session, in seconds
	private int lifetime = 3600;

	private final Map<String, Long> expiry = new HashMap<String, Long>();
	private final Map<String, String> clients = new HashMap<String, String>();

	/** A new id for the client (its device string), valid for lifetime() seconds. */
	public synchronized String issue(String client) {
		String id = UUID.randomUUID().toString().replace("-", "");
		expiry.put(id, System.currentTimeMillis() + lifetime * 1000L);
		clients.put(id, client);
		return id;
	}

	public synchronized boolean isValid(String id) {
		Long until = id == null ? null : expiry.get(id);
		return until != null && System.currentTimeMillis() < until;
	}

	public synchronized int lifetime() {
		return lifetime;
	}

	/** Test hook: the lifetime in seconds of the ids issued from now on. */
	public synchronized void setLifetime(int seconds) {
		lifetime = seconds;
	}

	/** Test hook: how many ids have been issued. */
	public synchronized int issuedCount() {
		return expiry.size();
	}

	/** Test hook: ends a session now. */
	public synchronized void expire(String id) {
		if (expiry.containsKey(id)) {
			expiry.put(id, 0L);
		}
	}
}
