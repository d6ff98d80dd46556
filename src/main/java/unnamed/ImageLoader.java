/*
 * Both decoders run two passes: they read the size only, pick a sample size, then decode scaled;
 * any failure returns null.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes album art from a file path or from image bytes, shrunk by a power of two so that it is
 * not much larger than the given bounds (the service passes artworkSize for both). Returns null
 * when the image can't be read or decoded.
 */
public abstract class ImageLoader {

	public static Bitmap decodePath(String path, int maxWidth, int maxHeight) {
		if (path == null || path.length() == 0)
			return null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// This pass fills outWidth and outHeight without allocating pixels.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);
			// A fresh Options object is needed, since the first one would again decode bounds
			// only.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds, maxWidth, maxHeight);
			// decodeFile itself returns null for a file it can't decode.
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap decodeBytes(byte[] data, int maxWidth, int maxHeight) {
		if (data == null || data.length == 0)
			return null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds, maxWidth, maxHeight);
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The largest power of two that keeps both sides at or above the bounds, e.g. 1200x1200 into
	 * 300x300 gives 4. Unknown sizes or bounds give 1 (full size).
	 */
	public static int sampleSize(BitmapFactory.Options bounds, int maxWidth, int maxHeight) {
		int sample = 1;
		// Non-positive bounds must stop here: with a bound of 0 the loop below would keep doubling
		// until sample*2 overflows to zero.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || maxWidth <= 0 || maxHeight <= 0)
			return sample;
		// Both sides must stay at or above their bound, so the shorter side decides: 1000x500 into
		// 300x300 stays at 1, since 500/2 is 250.
		while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight)
			sample *= 2;
		return sample;
	}
}
