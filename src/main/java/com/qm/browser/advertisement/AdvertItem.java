/*
 * One advert entry of an upstream response, filled by Gson from JSON and copied by AdvertManager
 * into the text or image table.
 */
package com.qm.browser.advertisement;

public class AdvertItem {
	private long adId;
	private String iconUrl;
	private String content;
	private String adUrl;
	private String color;

	public String getColor() {
		return color;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public long getAdId() {
		return adId;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getContent() {
		return content;
	}

}
