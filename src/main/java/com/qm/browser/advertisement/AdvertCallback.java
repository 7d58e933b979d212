package com.qm.browser.advertisement;

/**
 * 广告回调
 * 
 */
public interface AdvertCallback {
	/**
	 * 广告被点击：统计事件类型、广告区域、广告链接和次数
	 */
	void onAdvertClicked(int type, int zoneId, String adUrl, int count);

	/**
	 * 用户关闭了广告位（参数总是 true）
	 */
	void onAdvertClosed(boolean closed);

}
