/*
 * Mutable holder for one push entry that PushService parses from the server's JSON and that
 * PushManager and PushHandler read.
 */
package com.qm.browser.push;

public class PushMessage {
	/**
	 * Must be non-empty to be shown. It is the duplicate key in the record table and, when
	 * numeric, the notification id.
	 */
	private String id;
	private String title;
	private String content;
	private String url;
	private String pushType;

	public String getContent() {
		return content;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPushType() {
		return pushType;
	}

	public String getUrl() {
		return url;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setPushTime(long pushTime) {
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPushType(String pushType) {
		this.pushType = pushType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
