package com.welderel.selrino.android.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.io.EncryptionInputStream;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Decodes an encrypted image from disk, or takes it from the memory cache, and binds it to an
 * ImageView only if that view still points at this task.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

	private static final String LOG_TAG = BitmapWorkerTask.class.getSimpleName();

	/**
	 * Sample sizes are divisors per side, so LOW decodes a quarter of the width and height; NONE
	 * means compute it from the preview bounds.
	 */
	public static int IN_SIZE_NONE = -1;

	public static int IN_SIZE_LOW = 4;

	public static int IN_SIZE_MEDIUM = 2;

	public static int IN_SIZE_FULL = 1;

	/**
	 * We need the name of the image for caching it.
	 */
	private String mImagePath = null;

	/**
	 * Determines whether the image should be faded after it was decoded
	 */
	private final boolean mFade;

	/**
	 * The ImageView that should hold the bitmap.
	 */
	private final WeakReference<ImageView> mImageViewReference;

	/**
	 * Used to distinguish the cache keys of different image views.
	 */
	private final String mKeyPrefix;

	private final int mPreviewWidth;

	private final int mPreviewHeight;

	private final boolean mCropToSquare;

	private final int mInSampleSize;

	public BitmapWorkerTask(ImageView imageView, final int previewWidth, final int previewHeight, boolean cropToSquare, boolean fade) {
		mImageViewReference = new WeakReference<ImageView>(imageView);
		// The view id is part of the cache key, so the same file shown in two views with different
		// ids is cached twice.
		mKeyPrefix = String.valueOf(imageView.getId());
		mPreviewWidth = previewWidth;
		mPreviewHeight = previewHeight;
		mCropToSquare = cropToSquare;
		mFade = fade;
		mInSampleSize = BitmapWorkerTask.IN_SIZE_NONE;
	}

	/**
	 * Matrix used to center the decoded image inside the image view.
	 */
	final Matrix mMatrix = new Matrix();

	Rect mBounds = null;

	private final float[] mMatrixValues = new float[9];

	/**
	 * Loads the bitmap from the memory cache or decodes it from the encrypted
	 * file on disk.
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		mImagePath = params[0];
		// A trailing separator is dropped so "a/b/" and "a/b" give the same key.
		if (mImagePath
				.endsWith(File.separator)) {
			mImagePath = mImagePath
					.substring(
							0,
							mImagePath
									.lastIndexOf(File.separator));
		}
		// Key example: prefix "7", path under the root "x/y.png" becomes "7_x_y.png" once the root
		// and separators are replaced.
		final String key = mKeyPrefix
				+ (mImagePath
						.replace(FileHelper.getFullPath(""), "_"))
						.replace(File.separator, "_");
		try {
			bitmap = FileHelper.getBitmapFromCache(key);
			if (bitmap == null) {
				bitmap = decodeSampledBitmapFromDisk(mImagePath);
			}
		} catch (FileNotFoundException e) {
			FlurryHelper.logCatchError(LOG_TAG, "doInBackground", e.getMessage(), e);
		} catch (OutOfMemoryError e) {
			FlurryHelper.logCatchError(LOG_TAG, "doInBackground", e.getMessage(), e);
		}

		// cache the bitmap
		if (bitmap != null) {
			FileHelper.addBitmapToCache(key, bitmap);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap.recycle();
			bitmap = null;
		}

		if (mImageViewReference != null && bitmap != null) {
			final ImageView imageView = mImageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			// The view may have been recycled for another image; only the task still bound to it
			// may set the bitmap.
			if (this == bitmapWorkerTask && imageView != null) {
				setImageBitmap(imageView, bitmap);
				/**
				 * Center the image inside the image view.
				 */
				if (imageView.getScaleType() == ImageView.ScaleType.MATRIX) {
					mBounds = imageView.getDrawable().getBounds();
					mMatrix.getValues(mMatrixValues);
					// Offsets of half the view minus half the drawable center it, e.g. view 800
					// wide, drawable 600 gives a 100 pixel shift.
					mMatrixValues[2] = imageView.getWidth() / 2 - mBounds.right / 2;
					mMatrixValues[5] = imageView.getHeight() / 2 - mBounds.bottom / 2;
					mMatrix.setValues(mMatrixValues);
					imageView.setImageMatrix(mMatrix);
				}
			}
		}
	}

	/**
	 * Sets the bitmap on the image view, fading it in if requested.
	 * 
	 * @param imageView
	 * @param bitmap
	 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFade) {
			final Drawable[] layers = new Drawable[2];
			layers[0] = new ColorDrawable(android.R.color.transparent);
			layers[1] = new BitmapDrawable(SelriNoApplication.getApplicationInstance().getResources(), bitmap);
			final TransitionDrawable crossfader = new TransitionDrawable(layers);
			imageView.setImageDrawable(crossfader);
			crossfader.startTransition(200);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * This method decodes the bitmap with the calculated sample size.
	 * 
	 * @param pageUri
	 * @return
	 */
	private Bitmap decodeSampledBitmapFromDisk(String pageUri) throws FileNotFoundException {
		int size;
		Bitmap bitmap = null;

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass only reads dimensions; the stream is reopened because the first one has been
		// consumed.
		decodeFromFile(pageUri, options);

		// Calculate inSampleSize
		options.inSampleSize = mInSampleSize == IN_SIZE_NONE ? calculateInSampleSize(options) : mInSampleSize;
		options.inJustDecodeBounds = false;
		// RGB_565 halves memory per pixel compared with ARGB_8888 but drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		/**
		 * Try to decode the bitmap. If it fails due to lack of memory the
		 * memory cache will be cleared and the decoding will be tried again
		 */
		try {
			bitmap = decodeFromFile(pageUri, options);
		} catch (final OutOfMemoryError e) {
			FlurryHelper.logCatchError(LOG_TAG, "decodeSampledBitmapFromDisk", e.getMessage(), e);
			// One retry after clearing the cache; a second out of memory propagates to the caller.
			FileHelper.clearMemoryCache();
			bitmap = decodeFromFile(pageUri, options);
		}
		/**
		 * If the photo needs to be cropped, crop it to a centered square.
		 */
		if (mCropToSquare && bitmap != null) {
			size = Math.min(bitmap.getHeight(), bitmap.getWidth());
			// Example: 300x200 gives size 200, x 50, y 0.
			final int x = bitmap.getWidth() / 2 - size / 2;
			final int y = bitmap.getHeight() / 2 - size / 2;
			bitmap = Bitmap.createBitmap(bitmap, x, y, size, size);
		}
		return bitmap;
	}

	/**
	 * Decodes the encrypted file with the given options and closes its stream.
	 */
	static Bitmap decodeFromFile(String pageUri, BitmapFactory.Options options) throws FileNotFoundException {
		final FileInputStream fileStream = new FileInputStream(pageUri);
		try {
			return BitmapFactory.decodeStream(new EncryptionInputStream(fileStream), null, options);
		} finally {
			try {
				fileStream.close();
			} catch (IOException e) {
				FlurryHelper.logCatchError(LOG_TAG, "decodeFromFile", e.getMessage(), e);
			}
		}
	}

	/**
	 * Calculates an inSample size for a bitmap to fit the preview bounds,
	 * based on the longer side of the image.
	 * 
	 * @param options
	 * @return
	 */
	private int calculateInSampleSize(BitmapFactory.Options options) {
		// Raw height and width of image
		final int photoHeight = options.outHeight;
		final int photoWidth = options.outWidth;
		int inSampleSize = 1;

		// A zero or negative preview size disables downsampling.
		if ((photoHeight > mPreviewHeight || photoWidth > mPreviewWidth) && mPreviewHeight > 0 && mPreviewWidth > 0) {

			// Calculate ratios of height and width to requested height and width
			if (photoWidth > photoHeight) {
				// Photo is Landscape
				inSampleSize = Math.round((float) photoWidth / (float) mPreviewWidth + 0.5f);
			} else {
				inSampleSize = Math.round((float) photoHeight / (float) mPreviewHeight + 0.5f);
			}
		}
		return inSampleSize;
	}

	/**
	 * The method retrieves the bitmap worker task from the imagView and handles
	 * the possible null pointer exceptions.
	 * 
	 * @param imageView
	 * @return
	 */
	public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Cancels the task already bound to the image view if it loads other data.
	 * 
	 * @param data
	 * @param imageView
	 * @return
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.mImagePath;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData == null ? data != null : !bitmapData.equals(data)) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}
}
