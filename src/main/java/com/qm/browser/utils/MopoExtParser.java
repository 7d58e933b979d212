package com.qm.browser.utils;

import com.qm.browser.navigation.NavigationTile;

/**
 * mopoext URL协议解析工具类。<br>
 */

public class MopoExtParser {
	
	/**
	 * Parses "mopoext:flags:extra:url..." where flags are "|"-separated; returns null for
	 * null, empty or non-"mopoext:" input. Example: "mopoext:ad|top:p:a:b" gives kind "ad", slot
	 * "top", extra "p", url "a:b".
	 */
	public static NavigationTile parse(String mopoext){
		NavigationTile nt = null;
		
		if(mopoext == null || mopoext.equals("")) return null;
		
		mopoext = mopoext.trim();
		if(!mopoext.startsWith("mopoext:")) return null;
		
		// String.split drops trailing empty parts, so "mopoext:f:e:a:" yields url "a". With fewer
		// than four parts, the url stays null.
		String[] params = mopoext.split(":");
		
		nt = new NavigationTile();
		
		int i = 0;
		for (String param : params) {
			if (i == 1) {
				// 解析url类型
				String[] urls = param.split("\\|");
				for (String str : urls) {
					// Unknown flags are ignored. When several flags set the same field the last
					// one wins, so "ad|list" yields kind "list".
					if (str.equals("ad")) {
						nt.setKind("ad");
					} else if (str.equals("list")) {
						nt.setKind("list");
					} else if (str.equals("image")) {
						nt.setDescription("image");
					} else if (str.equals("text")) {
						nt.setDescription("text");
					} else if (str.equals("bottom")) {
						nt.setSlot("bottom");
					} else if (str.equals("top")) {
						nt.setSlot("top");
					} else if (str.equals("mid")) {
						nt.setSlot("mid");
					} else if (str.equals("hotword")) {
						nt.setKind("hotword");
					}
				}
			} else if (i == 2) {
				nt.setExtra(param);
			} else if (i != 0) {
				// Rejoining with ":" restores colons that the split removed from the URL itself.
				if (nt.getUrl() == null) {
					nt.setUrl(param);
				} else{
					nt.setUrl(nt.getUrl() + ":" + param);
				}
			}
			i++;
		}
		
		return nt;
	}
}
