package com.zenbetro.mp3;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Puts a drawable resource into an ImageView as a bitmap decoded no larger than it needs to be
 * for the screen, so a large background image does not use more memory than the display shows.
 */
final class ImageLoader {

	private ImageLoader() {
	}

	static void loadImage(ImageView view, Resources resources, int resId) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// This first pass reads only the image's size and allocates no pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, bounds);

		DisplayMetrics metrics = resources.getDisplayMetrics();
		// For example, a 2000x3000 image on a 480x800 screen gets 2: at 4 the height would be 750,
		// under 800, so the decoded bitmap is 1000x1500.
		int sampleSize = 1;
		// Halve the decoded size while both sides stay at least as large as the screen's.
		while (bounds.outWidth / (sampleSize * 2) >= metrics.widthPixels
				&& bounds.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
			sampleSize *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The value is always a power of two, starting at 1 for an image no larger than the
		// screen.
		options.inSampleSize = sampleSize;
		view.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
	}
}
