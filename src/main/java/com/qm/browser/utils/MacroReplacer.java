/*
 * Expands {MOPO_...} placeholders in URLs with browser, configuration and device values.
 * replaceEncodedCid puts a Base64 form of the configured code in place of {MOPO_CID_E}.
 * replaceEncodedTi builds a query string of device details and encodes it for {MOPO_TI_E}.
 * replaceDeviceMacros substitutes plain values for several macros in turn on the same string. Each
 * replacer returns null for a null or empty URL and leaves a macro unreplaced when its value is
 * null or empty.
 */
package com.qm.browser.utils;

import android.content.Context;
import android.os.Build;

import com.qm.browser.config.ConfigManager;
import com.syravia.codec.EncoderException;

/**
 * 针对URL协议里宏的处理工具类。<br>
 */

public class MacroReplacer {
	
	/**
	 * Null or empty input gives false; any other URL gives true only if it contains the macro.
	 */
	public static boolean hasEncodedCid(String url) {
		if (url == null || url.equals("")) return false;
		
		int index = url.indexOf("{MOPO_CID_E}");
		if(index != -1){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Same test as hasEncodedCid, for the {MOPO_TI_E} macro.
	 */
	public static boolean hasEncodedTi(String url) {
		if (url == null || url.equals("")) return false;
		
		int index = url.indexOf("{MOPO_TI_E}");
		if(index != -1){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 去除字符串中的中文
	 * @param mac
	 * @return 去除中文后的字符串
	 */
	public static String removeChinese(String mac){
		if(mac == null || mac.equals("")) return mac;
		String str = mac;
		try {
			// Removes every character in the CJK range U+4E00 to U+9FA5, so "Mi小米5" becomes "Mi5".
			// If the replacement throws, the catch returns the input unchanged.
			str = str.replaceAll("[\\u4E00-\\u9FA5]", "");
		} catch (Exception e) {
		}
		return str;
	}
	
	/**
	 * 将CID宏替换成经BASE64转换的值
	 * @param url
	 * @return
	 */
	public static String replaceEncodedCid(String url){
		if(url == null || url.equals("")) return null;
		
		// String.replace substitutes every occurrence of the macro. The URL comes back untouched
		// when the macro is absent or the code is null or empty.
		int index = url.indexOf("{MOPO_CID_E}");
		if(index != -1){
			String cid = ConfigManager.getMellarioCode();
			
			if (cid != null && !cid.equals("")) {
				String cidEncode = it.sauronsoftware.base64.Base64.encode(cid);
				if(cidEncode != null && !cidEncode.equals("")){
					url = url.replace("{MOPO_CID_E}", cidEncode.trim());
				}
			}
		}
		
		return url;
	}
	
	/**
	 * 将TI宏替换成编码后的设备信息
	 * @param url
	 * @param context
	 * @return
	 */
	public static String replaceEncodedTi(String url, Context context){

		// Device details are gathered only when the macro is present, so other URLs skip every
		// DeviceInfo lookup.
		if(url == null || url.equals("")) return null;
		
		int index = url.indexOf("{MOPO_TI_E}");
		if(index != -1){
			// Ampersands become spaces so brand and model cannot split the &-joined pairs built
			// below.
			String hsman = android.os.Build.BRAND.replace("&", " ").trim(); // 硬件制造商
			String hstype = android.os.Build.MODEL.replace("&", " ").trim(); // 硬件型号
			String sim_code = DeviceInfo.peekInstance().getImsiCached(); // 获取sim卡的IMSI号
			String imei = DeviceInfo.peekInstance().getImeiCached(); // 获取手机的IMEI号
			int screen_width = DeviceInfo.peekInstance().getScreenWidthCached(); // 获取屏幕的宽度
			int screen_height = DeviceInfo.peekInstance().getScreenHeightCached(); // 获取屏幕的高度
			int screen_dpi = DeviceInfo.getDensityLevel(context); // 获取屏幕密度级别
			long rom_size = DeviceInfo.peekInstance().getTotalStorageCached(); // 硬件容量
			long ram_size = DeviceInfo.peekInstance().getTotalMemoryCached(); // 内存
			int sdk_ver = android.os.Build.VERSION.SDK_INT;; // 操作系统SDK版本
			int network_type = DeviceInfo.getActiveNetworkType(context); // 设备接入网络
			int net_identifier = DeviceInfo.getMobileNetworkType(context); // 网络标识
			int provider = DeviceInfo.peekInstance().getOperatorCached(); // 运营商
			int client_ver = DeviceInfo.peekInstance().getVersionCodeCached(); // 客户端版本
			
			// Brand is capped at 32 characters and model at 16 before CJK characters are removed.
			// The final values can therefore be shorter than the cap: a 40-character brand is cut
			// to 32, then loses any CJK characters.
			if (hsman.length() > 32) {
				hsman = hsman.substring(0, 32);
			}
			if (hstype.length() > 16) {
				hstype = hstype.substring(0, 16);
			}
			
			// Builds pairs in a fixed key order, such as
			// "hsman=Acme&hstype=X1&imsi=...&client_ver=12". IMSI and IMEI are concatenated as
			// they are, so a null value appears as the text "null".
			String ti = "hsman=" + removeChinese(hsman) + "&hstype=" + removeChinese(hstype) + "&imsi=" + sim_code + "&imei="
					+ imei + "&screen_width=" + screen_width + "&screen_height=" + screen_height + "&screen_dpi=" + screen_dpi
					+ "&rom_size=" + rom_size + "&ram_size=" + ram_size + "&sdk_ver=" + sdk_ver + "&network_type=" + network_type
					+ "&net_identifier=" + net_identifier + "&provider=" + provider + "&client_ver=" + client_ver;
			
			// If encoding throws, tiEncode stays empty and the check below leaves the macro in the
			// URL.
			com.syravia.codec.binary.Base64Encoder crypt = new com.syravia.codec.binary.Base64Encoder(new com.syravia.codec.binary.EncoderConfig(""));
			String tiEncode = "";
			try {
				tiEncode = crypt.encodeString(ti);
			} catch (EncoderException e) {
				e.printStackTrace();
			}
			
			if(tiEncode != null && !tiEncode.equals("")){
				url = url.replace("{MOPO_TI_E}", tiEncode.trim());
			}
		}
		
		return url;
	}
	
	/**
	 * 宏替换配置
	 * 
	 * @param url
	 * @return
	 */
	public static String replaceDeviceMacros(String url) {
		// Each step works on the URL left by the one before, so a value inserted earlier that
		// contains a later macro name is expanded too.
		if (url == null || url.equals("")) return null;

        String bid = null; // 浏览器ID
        String bver = null; // 浏览器版本
        String hsman = null; // 硬件制造商
        String hstype = null; // 硬件型号
        String sver = null; // 操作系统版本
        String cid = null; // CID
        String scrn = null; // 屏幕分辨率
		
		int index = url.indexOf("{MOPO_BID}");
		if(index != -1){
			// Appending "" makes a null id into the text "null", so the null check below cannot
			// fail for it.
			bid = ConfigManager.getBrowserId() + "";
			
			if (bid != null && !bid.equals("")) {
				url = url.replace("{MOPO_BID}", bid);
			}
		}
		
		index = url.indexOf("{MOPO_BVER}");
		if(index != -1){
			bver = ConfigManager.getVersion() + "";

			if (bver != null && !bver.equals("")) {
				url = url.replace("{MOPO_BVER}", bver);
			}
		}
		
		hsman = android.os.Build.MANUFACTURER;
		index = url.indexOf("{MOPO_HSM}");
		if(index != -1 && hsman != null && !hsman.equals("")){
			// trim() applies to the whole URL after replacement, while the manufacturer value
			// itself is inserted untrimmed. The same holds for the model below.
			url = url.replace("{MOPO_HSM}", hsman).trim();
		}
		
		hstype = android.os.Build.MODEL;
		index = url.indexOf("{MOPO_HST}");
		if(index != -1 && hstype != null && !hstype.equals("")){
			url = url.replace("{MOPO_HST}", hstype).trim();
		}
		
		index = url.indexOf("{MOPO_SVER}");
		if(index != -1){
			sver = android.os.Build.VERSION.RELEASE + "";

			if (sver != null && !sver.equals("")) {
				url = url.replace("{MOPO_SVER}", sver);
			}
		}
		
		index = url.indexOf("{MOPO_CID}");
		if(index != -1){
			cid = ConfigManager.getMellarioCode();

			if (cid != null && !cid.equals("")) {
				// The plain code is trimmed. The {MOPO_CID_E} step that follows repeats
				// replaceEncodedCid on the same URL.
				url = url.replace("{MOPO_CID}", cid.trim());
			}
		}
		
		index = url.indexOf("{MOPO_CID_E}");
		if(index != -1){
			cid = ConfigManager.getMellarioCode();
			
			if (cid != null && !cid.equals("")) {
				String cidEncode = it.sauronsoftware.base64.Base64.encode(cid);
				if(cidEncode != null && !cidEncode.equals("")){
					url = url.replace("{MOPO_CID_E}", cidEncode.trim());
				}
			}
		}
		
		index = url.indexOf("{MOPO_SCRN}");
		if(index != -1){
			scrn = DeviceInfo.peekInstance().getResolution();

			if (scrn != null && !scrn.equals("")) {
				url = url.replace("{MOPO_SCRN}", scrn);
			}
		}
		
		return url;
	}
}
