package com.qm.browser.advertisement;

/**
 * 广告回调
 * 
 */
public interface AdvertCallback {
	/**
	 * 广告数据已经准备好
	 */
	void onAdvertReceived(int type, int position, String blockId, int count);

	/**
	 * 成功从服务器获取广告内容 true 成功 false 失败
	 */
	void onRefreshed(boolean result);

}
