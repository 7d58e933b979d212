package com.qm.browser.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders, created on first use. Each getter returns null when there is no context yet
 * or the folder can't be created.
 */
public class AppDirs {

	// image and page cache (index.dat)
	public static File getHomeDir() {
		Context ctx = DialogUtils.appContext;
		// Until appContext is set this is null, and so are the html, update and skin folders below
		// it.
		return ctx == null ? null : ensure(new File(ctx.getFilesDir(), "home"));
	}

	// list pages written as HTML files
	public static File getHtmlDir() {
		return ensure(getHomeDir(), "html");
	}

	// downloaded update APKs
	public static File getUpdateDir() {
		return ensure(getHomeDir(), "update");
	}

	// skin thumbnails and wallpapers
	public static File getSkinDir() {
		return ensure(getHomeDir(), "skin");
	}

	// downloads on external storage; null when it isn't mounted
	public static File getDownloadsDir() {
		Context ctx = DialogUtils.appContext;
		if (ctx == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		// getExternalFilesDir can itself return null; the ensure call passes that null on.
		return ensure(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
	}

	// downloads in the app's own storage, used when external storage is missing
	public static File getInternalDownloadsDir() {
		Context ctx = DialogUtils.appContext;
		return ctx == null ? null : ensure(new File(ctx.getFilesDir(), "downloads"));
	}

	private static File ensure(File parent, String name) {
		return parent == null ? null : ensure(new File(parent, name));
	}

	private static File ensure(File dir) {
		if (dir == null) {
			return null;
		}
		// A plain file already at this path makes both checks fail, so the result is null rather
		// than a file.
		return dir.isDirectory() || dir.mkdirs() ? dir : null;
	}
}
