/*
 * Chooses a directory for cached images. CACHE_EXT tries the app's folder on external storage when
 * it is mounted, and CACHE_PRI tries a cacheimages folder under the internal files directory.
 * Either one falls back to Context.getCacheDir when its first choice returns null.
 */
package com.mellario.common.imageloader.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StorageUtils {
	public enum CacheType {
		CACHE_EXT, CACHE_PRI;
	}

	/**
	 * 获取缓存文件夹：CACHE_EXT优先使用外部存储，否则优先使用应用程序文件夹，都不可用时使用应用程序缓存文件夹
	 */
	public static File getCacheDirectory(Context context, CacheType type) {
		File appCacheDir = null;
		if (type == CacheType.CACHE_EXT) {// 外部存储
			if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				appCacheDir = getExternalCacheDirectory(context);
			}
			if (appCacheDir == null) {// 无法存到外部存储，就调用getCacheDir方法获取缓存文件夹
				appCacheDir = context.getCacheDir();
			}
		} else {// 优先存到程序的文件夹
			appCacheDir = getFilesCacheDirectory(context);
			if (appCacheDir == null) {// 存到程序文件夹失败，就调用getCacheDir方法获取缓存文件夹
				appCacheDir = context.getCacheDir();
			}
		}
		return appCacheDir;
	}

	private static File getExternalCacheDirectory(Context context) {
		// Builds <external storage>/Android/data/<package name>/cache by hand; returns null only
		// if it is missing and cannot be created.
		File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
		File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
		if (!appCacheDir.exists()) {
			if (!appCacheDir.mkdirs()) {
				return null;
			}
			try {
				// Marks a newly created folder with .nomedia for media scanners; a failure here is
				// ignored.
				new File(appCacheDir, ".nomedia").createNewFile();
			} catch (IOException e) {
			}
		}
		return appCacheDir;
	}

	private static File getFilesCacheDirectory(Context context) {
		if (context == null) {
			return null;
		}
		File dir = null;
		File directory = context.getFilesDir();
		// An unwritable files directory returns null, which sends the caller to getCacheDir.
		if (directory.canWrite()) {
			dir = new File(directory, "cacheimages");
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		return dir;
	}
}
