package com.qm.browser.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.InputStream;

public class BitmapUtils {

	/**
	 * Decodes and closes the stream. Null for a null stream, an undecodable image or when memory
	 * runs out.
	 */
	public static Bitmap decodeSafely(InputStream is) {
		// A null stream is returned as null, so there is nothing to close.
		if (is == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(is);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The stream is closed even after a successful decode, so callers must not reuse
				// it.
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Null stays null; a size that isn't positive leaves the bitmap as it is.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Draws the view into a new bitmap of its size; null while it has no size or memory runs out.
	 */
	public static Bitmap captureView(View view) {
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		try {
			// ARGB_8888 takes 4 bytes per pixel. A 1080×1920 view needs 8,294,400 bytes, which is
			// why OutOfMemoryError is caught.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			return bitmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}
}
