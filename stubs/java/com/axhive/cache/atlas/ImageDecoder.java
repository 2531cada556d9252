/*
 * Replacement for the axhive image cache library (not available): decodes image bytes into a
 * Bitmap, scaled to a given width (and height, or keeping the aspect ratio).
 */
package com.axhive.cache.atlas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageDecoder
{
	/** null when the bytes are not an image. */
	public Bitmap decode(byte[] data, Integer width, Integer height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width != null && width > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= width) {
				options.inSampleSize *= 2;
			}
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null || width == null || width <= 0 || bitmap.getWidth() == width) {
			return bitmap;
		}
		int h = height != null && height > 0 ? height : Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, width, h, true);
	}
}
