package com.qm.browser.advertisement;

import java.util.List;

/**
 * The advert server's answer, read by Gson: the protocol tag, the result code (491: session
 * invalid, 500: nothing to do), the kind of adverts (1 image, 3 text), how long they stay valid
 * in ms, and the adverts.
 */
public class UpStreamAdvertResponse {
	/**
	 * Gson fills these fields by name, so renaming one stops it from being read. A field missing
	 * from the response stays null or 0.
	 */
	private String tag;
	private int code;
	private int type;
	private long expire;
	private List<AdvertItem> advs;

	public String getTag() {
		return tag;
	}

	public int getCode() {
		return code;
	}

	public int getType() {
		return type;
	}

	public long getExpire() {
		return expire;
	}

	public List<AdvertItem> getAdvs() {
		return advs;
	}
}
