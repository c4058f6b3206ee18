package com.welderel.selrino.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.util.io.EncryptionInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Helping class for bitmaps loading tasks.
 *
 */
public class BitmapLoader {
	
	/** Tag for logging. */
	private static final String LOG_TAG = "BitmapLoader";
	
	/** Bitmap factory options. Used to set the bitmap config and disable scaling. */
	private static final BitmapFactory.Options BITMAP_OPTIONS = new BitmapFactory.Options();
	
	/**
	 * Decrypt bitmap for a PageView.
	 * 
	 * @param pageUri
	 * A path of the decrypted bitmap.
	 * 
	 * @param options
	 * Options for decoding a bitmap.
	 * 
	 * @return The decoded bitmap.
	 */
	public static Bitmap getDecryptedBitmap(final String pageUri, BitmapFactory.Options options) {
		Bitmap decryptedBitmap = null;
		FileInputStream fileStream = null;
		try {
			// The file is read through EncryptionInputStream so the page is decrypted while it is
			// decoded; nothing is written to disk in plain form.
			fileStream = new FileInputStream(new File(pageUri));
			decryptedBitmap = BitmapFactory.decodeStream(new EncryptionInputStream( 
					fileStream), null, options);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found.", e);
		} catch (OutOfMemoryError oome) {
			Log.e(LOG_TAG, "OutOfMemoryError", oome);
			// Out of memory is caught here so callers get null instead of a crash, and the error
			// is reported to Flurry.
			FlurryHelper.logCatchError(LOG_TAG, "getScaledBitmap", oome.getMessage(), oome);
		} finally {
			closeQuietly(fileStream);
		}
		return decryptedBitmap;
	}
	
	
	/**
	 * Decrypt bitmap for a PageView.
	 * 
	 * @param pageUri
	 * A path of the decrypted bitmap.
	 * 
	 * @return The decoded bitmap, or null if the image data could not be decoded.
	 */
	public static Bitmap getDecryptedBitmap(final String pageUri) {
		Bitmap decryptedBitmap = null;
		FileInputStream fileStream = null;
		try {
			// These options are a shared static object that every call overwrites, so concurrent
			// callers all share one instance. RGB_565 uses 2 bytes per pixel instead of 4, which
			// halves memory: a 1000x1500 page needs about 3 MB instead of 6 MB.
			BITMAP_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
			BITMAP_OPTIONS.inScaled = false;
			BITMAP_OPTIONS.inPurgeable = true;
			fileStream = new FileInputStream(new File(pageUri));
			decryptedBitmap = BitmapFactory.decodeStream(new EncryptionInputStream( 
					fileStream), null, BITMAP_OPTIONS);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found.", e);
		} catch (OutOfMemoryError oome) {
			FlurryHelper.logCatchError(LOG_TAG, "getScaledBitmap", oome.getMessage(), oome);
		} finally {
			closeQuietly(fileStream);
		}
		return decryptedBitmap;
	}
	
	
	/**
	 * Reads only the image header (inJustDecodeBounds), so no pixel memory is allocated. Returns 0
	 * if the file is missing, and -1 (outWidth) if the data cannot be decoded.
	 */
	public static int getBitmapWidth(final String pageUri) {
		int result = 0;
		FileInputStream fileStream = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			fileStream = new FileInputStream(new File(pageUri));
			BitmapFactory.decodeStream(new EncryptionInputStream( 
					fileStream), null, opts);
			result = opts.outWidth;
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found.", e);
		} finally {
			closeQuietly(fileStream);
		}
		return result;
	}
	
	/** Closes the given stream if it is open, logging any error. */
	private static void closeQuietly(final FileInputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Could not close stream.", e);
			}
		}
	}
	
	/**
	 * Decrypting bitmap for a PageView (second try).
	 * 
	 * @param pageUri
	 * A path of the decrypted bitmap.
	 * 
	 * @return The decoded bitmap, or null if the image data could not be decoded in both tries.
	 */
	public static Bitmap getDecryptedBitmapDoubleTry(final String pageUri) {
		// A second attempt gives a failed decode one more chance, for example after an out of
		// memory error. A missing file fails both times.
		Bitmap decryptedBitmap = BitmapLoader.getDecryptedBitmap(pageUri);
		if (decryptedBitmap == null) {
			decryptedBitmap = BitmapLoader.getDecryptedBitmap(pageUri);
		}
		return decryptedBitmap;
	}
	
	
	/**
	 * Creates a new scaled bitmap.
	 * 
	 * @param srcBitmap
	 * The source bitmap.
	 * 
	 * @param newWidth
	 * The new bitmap's desired width.
	 * 
	 * @param newHeight
	 * The new bitmap's desired height.
	 * 
	 * @param filter
	 * True if the source should be filtered.
	 * 
	 * @return The scaled bitmap, or null if there was not enough memory.
	 */
	public static Bitmap getScaledBitmap(final Bitmap srcBitmap, final int newWidth, final int newHeight,
			final boolean filter) {
		Bitmap scaledBitmap = null;
		try {
			// Returns null on out of memory, so callers must check the result before using it.
			scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, newWidth, newHeight, filter);
		} catch (OutOfMemoryError oome) {
			FlurryHelper.logCatchError(LOG_TAG, "getScaledBitmap", oome.getMessage(), oome);
		}
		return scaledBitmap;
	}
	
	
	/**
	 * Get a bitmap to display as icon for bookmark item.
	 * 
	 * @param typeOrdinal
	 * The ordinal of the widget type for which the associated bookmark will display the icon.
	 * 
	 * @return The decoded bitmap representing the icon.
	 */
	public static Bitmap getTypedBookmarkIcon(final int typeOrdinal) {
		final Context applicationContext = SelriNoApplication.getApplicationInstance().getApplicationContext();
		// The ordinal must be a valid index into WidgetType; an ordinal out of range throws
		// ArrayIndexOutOfBoundsException. The mapping also breaks if the enum constants are
		// reordered.
		final ViewHotzone.WidgetType type = ViewHotzone.WidgetType.values()[typeOrdinal];
		Bitmap itemTypeBitmap = null;
		switch (type) {
		case TEXT:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_text);
			break;
		case IMAGE:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_photo);
			break;
		case VIDEO:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_movie);
			break;
		case AUDIO:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_audio);
			break;
		case CLASSIC:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_widget);
			break;
		case THREESIXTY:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_360);
			break;
		case EMAIL:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_email);
			break;
		case GAME:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_games);
			break;
		case MAPS:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_gmap);
			break;
		case GALLERY:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_imagegallery);
			break;
		case SHOP:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_shop);
			break;
		case URL:
		// URL and PAGE share the page icon; any type not listed falls back to the widget icon, the
		// same one CLASSIC uses.
		case PAGE:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_page);
			break;
		default:
			itemTypeBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.bookmark_item_type_widget);
			break;
		}
		return itemTypeBitmap;
	}
	
}
