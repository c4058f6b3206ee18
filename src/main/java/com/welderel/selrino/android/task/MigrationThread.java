/*
 * Runs one-time data migrations on a background thread, in fixed order: it copies the old external
 * folder into the app folder, then deletes preview files, resets last page numbers, rescales page
 * thumbnails, moves bookmarks over with thumbnails, and builds search result databases. Each step
 * after the file-system copy is guarded by a preference flag written when it finishes, so it runs
 * once. The copy has no flag and acts whenever the old folder exists. Some bookmark thumbnails are
 * decoded directly on this thread. Others are queued as HTML screenshots on a view through the
 * activity's UI thread, and the bookmark flag is written only there.
 */
package com.welderel.selrino.android.task;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.reader.view.PmxScreenTakerView;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.Utils;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The thread for migrating data from previous app versions
 */
public class MigrationThread extends Thread {

	private final String LOG_TAG = MigrationThread.class.getSimpleName();
	private final Activity mActivity;

	/**
	 * Set only by migrateFileSystem, where it decides whether the old or the new folder is
	 * deleted.
	 */
	private boolean mError = false;
	private final SharedPreferencesHelper mPreferences = SelriNoApplication.getPreferences();
	private final DatabaseAdapter mDatabaseAdapter = SelriNoApplication.getDatabaseAdapter();

	/**
	 * The activity must contain the screen-taker view looked up in createBookmarkThumbnails, and
	 * it is used to post work to the UI thread.
	 */
	public MigrationThread(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		// Runs first so that later steps find the copied data in the folder FileHelper.getFullPath
		// resolves.
		migrateFileSystem();
		migrateNewPreviewBehavior();
		migrateLastPageNumbers();
		migratePageThumbnails();
		migrateBookmarks();
		migrateSearchResultDatabase();
		super.run();
	}

	private void migrateNewPreviewBehavior() {
		SharedPreferencesHelper preferences = SelriNoApplication
				.getPreferences();
		// When the content folder is missing, listFiles gives null, and the flag is still set.
		if (!preferences.getBoolean("preview_migration_done", false)) {
			File[] files = new File(FileHelper.getFullPath("content/"))
					.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.getName().startsWith("preview_")) {
						file.delete();
					}
				}
			}
			preferences.putBoolean("preview_migration_done", true);
		}
	}

	private void migrateLastPageNumbers() {
		// Uses contains rather than the stored value, so any saved value counts as done.
		boolean done = mPreferences.contains("last_page_number_migration_done");
		if (!done) {
			Cursor cursor = mDatabaseAdapter.getAllEmags();
			while (cursor != null && cursor.moveToNext()) {
				long emag_id = cursor.getLong(cursor.getColumnIndex("original_id"));
				Emag emag = mDatabaseAdapter.getEmag(emag_id);
				// Only a stored 1 is rewritten to 0 and saved; for example, 5 stays 5.
				if (emag.lastOpenedPageNumber == 1) {
					emag.lastOpenedPageNumber = 0;
					mDatabaseAdapter.upsertEmag(emag);
				}
			}
			cursor.close();
			mPreferences.putBoolean("last_page_number_migration_done", true);
		}

	}

	private void migrateBookmarks() {
		boolean done = mPreferences.contains("bookmarks_migration_done");
		if (!done) {
			// The database step runs before thumbnails; the done flag is not written here but in
			// executeRemainingScreenShotTasks.
			mDatabaseAdapter.migrateBookmarks();
			createBookmarkThumbnails();
		}
	}

	/**
	 * Migrates bookmark. Method insures that thumbnail image is created for
	 * widget bookmark widget
	 */
	private void createBookmarkThumbnails() {

		// The view is looked up on this thread, but its setup and tasks are posted to the UI
		// thread.
		PmxScreenTakerView screenTakerView = (PmxScreenTakerView) mActivity.findViewById(R.id.activity_splashscreen_screen_taker_view);
		initScreenShotTakerView(screenTakerView);

		ArrayList<List<Bookmark>> listOfBookmarks = mDatabaseAdapter.getBookmarks(-1L);

		for (List<Bookmark> list : listOfBookmarks) {

			// The emag root comes from the first bookmark of each list and is used for every
			// bookmark in it.
			String emag_root = FileHelper.getFullPath("content/" + list.get(0).emag_id);
			// open an emag-specific database
			SQLiteDatabase mBookmarkMigrationDatabase = mDatabaseAdapter.open(1, emag_root + "emag.db");

			for (Bookmark bookmark : list) {

				Bitmap bitmap = null;

				// The stored ordinal indexes WidgetType.values(), so it depends on the enum's
				// declaration order.
				ViewHotzone.WidgetType type = ViewHotzone.WidgetType.values()[bookmark.widget_type_ordinal];
				// IMAGE, PAGE, AUDIO and VIDEO produce a bitmap here, while CLASSIC, URL, HTML and
				// TEXT queue an HTML screenshot named by the bookmark id.
				switch (type) {
				case IMAGE: {
					bitmap = createBitmapFromSourceType(bookmark, emag_root);
					break;
				}
				case PAGE: {
					bitmap = BitmapLoader.getDecryptedBitmap(emag_root + bookmark.content_path);
					break;
				}
				case CLASSIC: {
					String content = Utils.getWidgetContent(emag_root + bookmark.content_path);
					addScreenShotTask(screenTakerView, content, String.valueOf(bookmark.id));
					break;
				}
				case URL: {
					String content = Utils.prepareUrlAsHtmlContent(bookmark.content_path);
					addScreenShotTask(screenTakerView, content, String.valueOf(bookmark.id));
					break;
				}
				case AUDIO:
				case VIDEO: {
					bitmap = createClippedBitmap(bookmark, emag_root);
					break;
				}
				case HTML:
				case TEXT: {
					String content = EncryptionHelper.getDecryptedFileContent(emag_root + bookmark.content_path);
					content = Utils.prepareHtmlContent(content, emag_root);
					addScreenShotTask(screenTakerView, content, String.valueOf(bookmark.id));
					break;
				}
				}
				if (bitmap != null) {
					// Saved under the bookmark id in the bookmark folder, the same name the
					// screenshot tasks use.
					FileHelper.saveBitmapOnDisk(String.valueOf(bookmark.id), FileHelper.getFullPath(Constants.BOOKMARK_FOLDER), bitmap, 200);
				}

			}
			mBookmarkMigrationDatabase.close();
		}
		executeRemainingScreenShotTasks(screenTakerView);
	}

	/**
	 * Clipping sources are cropped from their page, remote sources are downloaded (any failure is
	 * logged and leaves null), and all others are decrypted from the emag folder.
	 */
	private Bitmap createBitmapFromSourceType(Bookmark bookmark, String emag_root) {
		Bitmap bitmap = null;
		if (bookmark.source_type == Constants.SOURCE_TYPE_CLIPPING) {
			bitmap = createClippedBitmap(bookmark, emag_root);
		} else if (bookmark.source_type == Constants.SOURCE_TYPE_REMOTE) {
			try {
				bitmap = BitmapFactory.decodeStream((InputStream) new URL(bookmark.content_path).getContent());
			} catch (Exception e) {
				Log.e(LOG_TAG, "::createBitmapFromSourceType:: " + e.getMessage(), e);
			}
		} else {
			bitmap = BitmapLoader.getDecryptedBitmap(emag_root + bookmark.content_path);
		}

		return bitmap;
	}

	private Bitmap createClippedBitmap(Bookmark bookmark, String emag_root) {

		Bitmap bitmap = null;
		ArrayList<ViewHotzone> hotzones = mDatabaseAdapter.getHotzones(bookmark.resource_id, bookmark.page_id);
		if (!hotzones.isEmpty()) {
			// check for hotzones, because a bookmark can also
			// be attached to a content type, that was not
			// purchased. in that case its only partial data,
			// with nothing else, so that no thumbnails can be
			// depicted for the bookmarkwidget
			final ViewHotzone clippingHotzone = hotzones.get(0);
			final String contentPath = mDatabaseAdapter.getPageResourceContentPath(bookmark.page_id);
			final Bitmap bitmapToClipp = BitmapLoader.getDecryptedBitmapDoubleTry(emag_root + contentPath);
			if (bitmapToClipp != null) {
				// Crops the first hotzone's rectangle from the page image; for example, a hotzone
				// at (10, 20) with size 100×50 yields a 100×50 bitmap.
				bitmap = Bitmap.createBitmap(bitmapToClipp,
						clippingHotzone.mX,
						clippingHotzone.mY,
						clippingHotzone.mWidth,
						clippingHotzone.mHeight);
			}
		}
		return bitmap;
	}

	private void initScreenShotTakerView(final PmxScreenTakerView screenTakerView) {
		// View calls must run on the UI thread; posts run in order, so init runs before any task
		// is added and before executeRemainingScreenShotTasks.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				screenTakerView.init();
				screenTakerView.setSavingPath(FileHelper.getFullPath(Constants.BOOKMARK_FOLDER));
			}
		});
	}

	private void addScreenShotTask(final PmxScreenTakerView screenTakerView, final String htmlContent, final String fileName) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				screenTakerView.addScreenShotTask(htmlContent, fileName);
			}
		});
	}

	private void executeRemainingScreenShotTasks(final PmxScreenTakerView screenTakerView) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The flag is written only when the view has no tasks left; otherwise the
				// remaining tasks run and the flag is not written here.
				if (screenTakerView.hasTasks()) {
					screenTakerView.executeRemainingTasks();
				} else {
					mPreferences.putBoolean("bookmarks_migration_done", true);
				}
			}
		});
	}

	/**
	 * Migrates the file system from the old app folder on external storage
	 * to the new app folder
	 */
	private void migrateFileSystem() {

		// The old location is the external storage root plus the lower-cased app name.
		File oldFolder = new File(Environment.getExternalStorageDirectory(),
				SelriNoApplication.getApplicationInstance().getResources().getString(R.string.app_name)
						.toLowerCase());

		if (oldFolder.exists()) {

			try {
				copy(oldFolder, new File(FileHelper.getFullPath("")));
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				mError = true;
			}
		}

		// If the old folder is absent, mError stays false and its deletion is still called. A
		// failed copy deletes the new folder and keeps the old one, so a later run copies again.
		if (!mError) {
			FileHelper.deleteFile(oldFolder, true);
		} else {
			// error - delete the new folder if there was an error
			FileHelper.deleteFile(new File(FileHelper.getFullPath("")), true);
		}
	}

	private void migrateSearchResultDatabase() {
		Context context = SelriNoApplication.getApplicationInstance().getApplicationContext();
		if (!mPreferences.getBoolean("search_migration_done", false)) {
			Cursor emags = mDatabaseAdapter.getAllEmags();
			while (emags != null && emags.moveToNext()) {
				long emag_id = emags.getLong(emags.getColumnIndex("original_id"));
				// Search data is built only for downloaded emags, and the flag is written after
				// the loop.
				if (FileHelper.isEmagDownloaded(emag_id, false)) {
					String emagRoot = FileHelper.getFullPath("content/" + String.valueOf(emag_id));
					new SearchResultDatabaseHelper(context).createAndInsertSearchResultInDb(emag_id, emagRoot);
				}
			}
			mPreferences.putBoolean("search_migration_done", true);
			emags.close();
		}
	}

	private void migratePageThumbnails() {
		if (!mPreferences.getBoolean("page_thumbnails_migration_done", false)) {
			Cursor emags = mDatabaseAdapter.getAllEmags();
			while (emags != null && emags.moveToNext()) {
				long emag_id = emags.getLong(emags.getColumnIndex("original_id"));
				if (FileHelper.isEmagDownloaded(emag_id, false)) {
					// Thumbnails under content/<id>/generated/ are rewritten in place.
					String pageThumbPath = FileHelper.getFullPath("/content/" + emag_id + "/generated/");
					String[] allfiles = FileHelper.getAllFiles(pageThumbPath);
					generateScaledPageImages(pageThumbPath, allfiles);
				}
			}
			mPreferences.putBoolean("page_thumbnails_migration_done", true);
			emags.close();
		}
	}

	private void generateScaledPageImages(String thumbPath, String[] page_img_paths) {
		if (page_img_paths != null) {
			for (String str : page_img_paths) {
				DisplayMetrics metrics = SelriNoApplication.getDisplayMetrics();
				Bitmap b = BitmapLoader.getDecryptedBitmapDoubleTry(thumbPath + "/" + str);
				// resize the bitmaps to the right format
				if (b != null) {
					// Scales each image to a height of 225 times the display density. For example,
					// a 450×900 image at density 2.0 gives inScale 0.25, so 225×450.
					float inScale = (float) 225 / b.getHeight();
					int displayWidth = (int) (inScale * b.getWidth() * metrics.density);
					int displayHeight = (int) (inScale * b.getHeight() * metrics.density);
					ByteArrayOutputStream bitMapStream = new ByteArrayOutputStream();
					Bitmap newBitmap = Bitmap.createScaledBitmap(b, displayWidth, displayHeight, true);
					// compress the new bitmap
					newBitmap.compress(Bitmap.CompressFormat.PNG, 100, bitMapStream);
					// save the new bitmap to disk

					try {
						// Overwrites the source file with the PNG bytes after they pass through
						// EncryptionHelper.decryptByteArray.
						File bitmapFile = new File(thumbPath + "/" + str);
						FileOutputStream fileOutputStream = new FileOutputStream(bitmapFile);
						fileOutputStream.write(EncryptionHelper
								.decryptByteArray(bitMapStream.toByteArray()));
						fileOutputStream.flush();
						fileOutputStream.close();
						bitMapStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Frees the pixel memory of both bitmaps before the next file is loaded.
					b.recycle();
					newBitmap.recycle();
				}

			}
		}
	}

	/**
	 * Deep copy method for the migration of the file system
	 * 
	 * @param sourceLocation
	 * @param targetLocation
	 * @throws IOException
	 */
	private void copy(File sourceLocation, File targetLocation) throws IOException {
		// Recurses through directories, creating each one with mkdirs and streaming files through
		// copyAndClose; the first IOException aborts the whole copy.
		if (sourceLocation.isDirectory()) {
			targetLocation.mkdirs();
			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copy(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			FileHelper.copyAndClose(in, out, false);
		}
	}

}
