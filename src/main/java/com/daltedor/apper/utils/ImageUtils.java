/*
 * Makes thumbnails and crops bitmaps around their centre, either to the screen's height-to-width
 * ratio or to a square. Screen size comes from the MainApplication instance that is read once when
 * the class loads. Both crop methods recycle the input bitmap whenever they return a different
 * one, so callers must drop their reference to the original.
 */
package com.daltedor.apper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.daltedor.apper.MainApplication;

public class ImageUtils {
	/**
	 * Captured during class initialisation, so the application instance must already exist when
	 * ImageUtils is first used.
	 */
	private static MainApplication mainApplication = MainApplication
			.getInstance();

	public static Bitmap extractThumbnail(String path, int maxWidth,
			int maxHeight) {
		// ThumbnailUtils scales and centre-crops the decoded image to exactly maxWidth by
		// maxHeight.
		return ThumbnailUtils.extractThumbnail(
				BitmapFactory.decodeFile(path), maxWidth, maxHeight);
	}

	public static Bitmap cropBitmapForRectangular(Context context,
			Bitmap originalBitmap) {
		float rectangularRatio = (float) mainApplication.getDeviceHeight()
				/ mainApplication.getDeviceWidth();
		int bitmapHeight = originalBitmap.getHeight();
		int bitmapWidth = originalBitmap.getWidth();

		// This is the width that matches the screen ratio at full bitmap height. For a 1920x1080
		// portrait screen (ratio 1.777), a bitmap 1000 wide and 800 tall gives a crop width of 450
		// and an x offset of 275.
		int cropPixelWidth = (int) (bitmapHeight / rectangularRatio);

		int cropOffsetX = (bitmapWidth - cropPixelWidth) / 2;
		int cropOffsetY = 0;
		int cropHeight = bitmapHeight;
		int cropWidth = cropPixelWidth;

		// If the bitmap is too narrow, it keeps the full width and cuts height instead: a bitmap
		// 400 wide and 800 tall gives a height of 711 and a y offset of 44.
		if (cropPixelWidth > bitmapWidth) {
			cropHeight = (int) (bitmapWidth * rectangularRatio);
			cropWidth = bitmapWidth;
			cropOffsetX = 0;
			cropOffsetY = (bitmapHeight - cropHeight) / 2;
		}

		Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap,
				cropOffsetX, cropOffsetY, cropWidth, cropHeight);

		// clear original image, unless it is the crop itself
		if (croppedBitmap != originalBitmap)
			originalBitmap.recycle();

		return croppedBitmap;
	}

	public static Bitmap cropBitmapForsquare(Context context,
			Bitmap originalBitmap) {
		int bitmapHeight = originalBitmap.getHeight();
		int bitmapWidth = originalBitmap.getWidth();

		int cropOffsetX = 0;
		int cropOffsetY = 0;

		// The longer side is trimmed equally from both ends: a bitmap 600 wide and 800 tall gives
		// a y offset of 100 and a 600x600 crop. A square input is returned uncropped.
		if (bitmapHeight > bitmapWidth) {
			cropOffsetY = (bitmapHeight - bitmapWidth) / 2;
		} else {
			cropOffsetX = (bitmapWidth - bitmapHeight) / 2;
		}

		int cropHeight = bitmapHeight;
		int cropWidth = bitmapWidth;

		if (bitmapHeight > bitmapWidth) {
			cropHeight = bitmapWidth;
		} else {
			cropWidth = bitmapHeight;
		}

		Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap,
				cropOffsetX, cropOffsetY, cropWidth, cropHeight);

		// clear original image, unless it is the crop itself
		if (croppedBitmap != originalBitmap)
			originalBitmap.recycle();

		return croppedBitmap;
	}
}
