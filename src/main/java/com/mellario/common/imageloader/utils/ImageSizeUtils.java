/*
 * Works out the size a bitmap should be decoded to for an ImageView. getImageViewSize picks a
 * target width and height through a chain of fallbacks, and computeImageSampleSize turns a source
 * size and that target into a subsampling factor of at least 1.
 */
package com.mellario.common.imageloader.utils;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import java.lang.reflect.Field;

public class ImageSizeUtils {
	/**
	 * 指定目标尺寸，计算出图片的缩放比例。
	 */
	public static int computeImageSampleSize(ImageSize imageSize, ImageSize viewImageSize, ViewScaleType viewScaleType,
			boolean scaleByHeight) {
		int srcWidth = imageSize.getWidth();
		int srcHeight = imageSize.getHeight();
		final int targetWidth = viewImageSize.getWidth();
		final int targetHeight = viewImageSize.getHeight();

		// Integer ratios used by the non-halving branches; e.g. source 1000x800 against target
		// 200x200 gives 5 and 4.
		final int widthScale = srcWidth / targetWidth;
		final int heightScale = srcHeight / targetHeight;

		int scale = 1;
		switch (viewScaleType) {
		case FIT_INSIDE:
			// 图片的宽度大于某个值，或者图片的高度大于某个值，将进行缩放
			if (scaleByHeight) {
				// Halves while either side is still at least twice its target, so the factor is a
				// power of two; 1000x800 against 200x200 stops at 4 once 250x200 is reached.
				while (srcWidth / 2 >= targetWidth || srcHeight / 2 >= targetHeight) {
					srcWidth /= 2;
					srcHeight /= 2;
					scale *= 2;
				}
			} else {
				// Largest ratio, so neither side ends up bigger than the target: 5 in the example.
				scale = Math.max(widthScale, heightScale);
			}
			break;
		case CROP:
			// 图片的宽度大于某个值，并且图片的高度大于某个值，才进行缩放
			if (scaleByHeight) {
				// Both sides must stay at least twice the target, so neither axis drops below it;
				// 1000x800 against 200x200 also gives 4.
				while (srcWidth / 2 >= targetWidth && srcHeight / 2 >= targetHeight) {
					srcWidth /= 2;
					srcHeight /= 2;
					scale *= 2;
				}
			} else {

				// Smallest ratio keeps both sides at or above the target: 4 in the example.
				scale = Math.min(widthScale, heightScale);
			}
			break;

		default:
			return 1;
		}

		// Ratios are 0 when the source is smaller than the target, so the result is floored at 1.
		return scale < 1 ? 1 : scale;
	}

	/**
	 * 获得ImageView的尺寸（宽度、高度）
	 */
	public static ImageSize getImageViewSize(ImageView imageView, final int defWidth, final int defHeight) {
		// 获得屏幕尺寸
		final DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();

		// null for a view built in code that has no layout parameters yet
		final ViewGroup.LayoutParams params = imageView.getLayoutParams();

		// 默认宽度
		int width = params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getWidth();
		// A fixed layout width is used when no measured width exists; MATCH_PARENT and
		// WRAP_CONTENT are negative constants and fall through.
		if (width <= 0 && params != null) {
			width = params.width;
		}
		if (width <= 0) {
			// Next come the ImageView's max width, then the caller's default, then the full screen
			// width.
			width = getMaxImageDimension(imageView, "mMaxWidth");
		}
		if (width <= 0) {
			width = defWidth;
		}
		if (width <= 0) {
			width = displayMetrics.widthPixels;
		}

		// 默认高度
		int height = params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getHeight();
		if (height <= 0 && params != null) {
			height = params.height;
		}
		if (height <= 0) {
			height = getMaxImageDimension(imageView, "mMaxHeight");
		}
		if (height <= 0) {
			height = defHeight;
		}
		if (height <= 0) {
			height = displayMetrics.heightPixels;
		}

		return new ImageSize(width, height);
	}

	/**
	 * Reads ImageView's private max-size field by reflection; Integer.MAX_VALUE, a non-positive
	 * value or any reflection failure yields 0, so the caller moves to its next fallback.
	 */
	private static int getMaxImageDimension(Object obj, String fieldName) {
		int result = 0;
		try {
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);

			int fieldValue = (Integer) field.get(obj);
			if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
				result = fieldValue;
			}
		} catch (Exception e) {
		}
		return result;
	}
}
