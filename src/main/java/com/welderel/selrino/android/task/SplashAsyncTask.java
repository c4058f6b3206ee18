/*
 * Unpacks the help emag archives bundled in the app's assets into numbered content folders off the
 * UI thread, then reports back through the callback. doInBackground lists the asset root and maps
 * each help name to a numeric id. It wipes that id's folder when the stored version code differs
 * from the current one. If the folder is then absent, it unzips the archive, opens its emag.db,
 * decrypts widget folders and writes page thumbnails before closing the database. The preference
 * holding the last unpacked version code is shared state: it is read once per run, removed by each
 * cleanup and rewritten after a successful unpack. The callback gets preTask before the work and
 * postTaskFinished after it, along with the help flag passed in.
 */
package com.welderel.selrino.android.task;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes one optional Boolean parameter, the help flag, and yields the result of the last unzip
 * performed in the run, or false if none was performed.
 */
public class SplashAsyncTask extends AsyncTask<Boolean, Void, Boolean> {

    private static final String LOG_TAG = SplashAsyncTask.class.getSimpleName();
    /**
     * Key under which the version code of the last successful unpack is stored; reads use -1 when
     * nothing is stored.
     */
    private static final String PREFERENCES_LAST_UNPACKED_HELP_EMAG = LOG_TAG + "_preferences_last_unpacked_help_emag";

    private final IAsyncTaskCallback mCallback;
    private final SharedPreferencesHelper mPreferences;
    /**
     * Carried from the task parameter to onPostExecute; the background work does not read it.
     */
    private boolean mShowHelpEmag = false;
    /**
     * Snapshot of the stored version code, taken at the start of doInBackground; -1 means nothing
     * was stored.
     */
    private long mLastVersionCode = -1;

    public SplashAsyncTask(IAsyncTaskCallback callback) {
        mCallback = callback;
        mPreferences = SelriNoApplication.getPreferences();
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        mCallback.preTask();
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        boolean successful = false;
        final AssetManager assetManager;

        if (params != null && params.length > 0) {
            mShowHelpEmag = params[0];
        }
        // The callback must also be an Activity; any other implementation fails here with a
        // ClassCastException.
        assetManager = ((Activity) mCallback).getAssets();
        final String[] names = getHelpEmagNames(assetManager);
        // Read once, so every emag is compared with the version stored before this run.
        mLastVersionCode = mPreferences.getLong(PREFERENCES_LAST_UNPACKED_HELP_EMAG, -1);

        for (int i = 0; i < names.length; i++) {

            final String helpEmagName = names[i];
            final long helpEmagId = getHelpEmagId(helpEmagName);

            // Asset names outside the help mapping give id 0 and are skipped, so other asset files
            // are ignored.
            if (helpEmagName.startsWith("help") && (helpEmagId != 0)) {

                final String unzipFolder = FileHelper.getFullPath("content/" + helpEmagId);
                SQLiteDatabase tmpDb = null;
                final int versionCode = getVersionCode();

                // Cleanup runs before the existence check, so a version change deletes the folder
                // and forces a fresh unpack below; with an unchanged version an existing folder is
                // left as is.
                deleteOldVersionIfNecessary(unzipFolder, versionCode);

                if (!new File(unzipFolder).exists()) {
                    successful = unzipFile(assetManager, helpEmagName, unzipFolder);
                    // The database is opened only after unzipping, since emag.db comes from the
                    // archive; a null result skips decryption and thumbnails.
                    tmpDb = openEmagDb(unzipFolder);
                    if (tmpDb != null) {
                        decryptWidgets(unzipFolder, tmpDb);
                        generatePageThumbnails(tmpDb, unzipFolder);
                        tmpDb.close();
                    }
                }
                // Records the current version code so the next run's comparison keeps the unpacked
                // folders.
                if (successful) {
                    mPreferences.putLong(PREFERENCES_LAST_UNPACKED_HELP_EMAG, versionCode);
                }
            }
        }
        return successful;
    }

    /**
     * Maps a trimmed asset name to a fixed id, for example "help_fr.emag" to 5, which becomes the
     * folder content/5; any other name returns 0.
     */
    private long getHelpEmagId(String helpEmagName) {
        long helpEmagId = 0;

        final String helpEmag = helpEmagName.trim();

        if (helpEmag.equals("help_de.emag")) {
            helpEmagId = 1; // DE
        } else if (helpEmag.equals("help_en.emag")) {
            helpEmagId = 2; // EN
        } else if (helpEmag.equals("help_pt.emag")) {
            helpEmagId = 3; // PT
        } else if (helpEmag.equals("help_es.emag")) {
            helpEmagId = 4; // ES
        } else if (helpEmag.equals("help_fr.emag")) {
            helpEmagId = 5; // FR
        } else if (helpEmag.equals("help_el.emag")) {
            helpEmagId = 6; // EL
        } else if (helpEmag.equals("help_ru.emag")) {
            helpEmagId = 7; // RU
        } else if (helpEmag.equals("help_it.emag")) {
            helpEmagId = 8; // IT
        } else if (helpEmag.equals("help_ja.emag")) {
            helpEmagId = 9; // JA
        } else if (helpEmag.equals("help_pl.emag")) {
            helpEmagId = 10; // PL
        } else if (helpEmag.equals("help_ro.emag")) {
            helpEmagId = 11; // RO
        } else if (helpEmag.equals("help_sv.emag")) {
            helpEmagId = 12; // SV
        } else if (helpEmag.equals("help_tr.emag")) {
            helpEmagId = 13; // TR
        } else if (helpEmag.equals("help_uk.emag")) {
            helpEmagId = 14; // UK
        } else if (helpEmag.equals("help_nl.emag")) {
            helpEmagId = 15; // NL
        } else if (helpEmag.equals("help_iw.emag")) {
            helpEmagId = 16; // IW
        }

        return helpEmagId;

    }

    /**
     * Lists the root of the assets; on IOException it returns an empty array, so doInBackground
     * unpacks nothing and returns false.
     */
    private String[] getHelpEmagNames(final AssetManager assetManager) {
        String[] files;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e(LOG_TAG, ":: getHelpEmagNames ::" + e, e);
            files = new String[0];
        }
        return files;
    }

    /**
     * Reads this package's versionCode from the PackageManager; if the lookup fails it returns 0.
     */
    private int getVersionCode() {
        int versionCode = 0;

        try {
            versionCode = SelriNoApplication.getApplicationInstance().getPackageManager().getPackageInfo(SelriNoApplication.getApplicationInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, ":: getVersionCode:: " + e.getMessage(), e);
        }

        return versionCode;
    }

    private SQLiteDatabase openEmagDb(String unzipFolder) {
        // Opens emag.db inside the unpacked folder; the first argument is passed to the database
        // adapter as is.
        return SelriNoApplication.getDatabaseAdapter().open(3, unzipFolder + "emag.db");
    }

    /**
     * For each widget resource row whose content is neither null nor the literal text "null",
     * toggles encryption on the files of the folder containing that path, then drops a .decrypted
     * marker there and removes encryption backups. The cursor is closed after the last row.
     */
    private void decryptWidgets(final String unzipFolder, final SQLiteDatabase tmpDb) {
        File parentFile;
        final Cursor cursor = SelriNoApplication.getDatabaseAdapter().getAllWidgetResources(tmpDb);
        if (cursor != null) {
            boolean ok;
            while (cursor.moveToNext()) {
                final String content = cursor.getString(cursor.getColumnIndex("content"));
                if ((content != null) && !content.equals("null")) {
                    ok = true;
                    final File baseFile = new File(unzipFolder + content);
                    parentFile = baseFile.getParentFile();
                    if (parentFile != null && parentFile.exists()) {
                        ok = EncryptionHelper.toggleEncryptionOnFolderContent(parentFile);
                    }

                    if (ok) {
                        try {
                            new File(parentFile, ".decrypted").createNewFile();
                            FileHelper.cleanUpEncryptionBackups(parentFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Compares against the snapshot, not the current preference, so cleanups earlier in the same
     * run do not change the outcome for later emags; a missing preference reads as -1 and triggers
     * cleanup for any other version code.
     */
    private void deleteOldVersionIfNecessary(String unzipFolder, int versionCode) {
        if (mLastVersionCode != versionCode) {
            cleanUpHelpEmag(unzipFolder);
        }
    }

    /**
     * Copies the asset into the target folder under its own name and extracts it there; an
     * IOException from opening the asset is logged and yields false.
     */
    private boolean unzipFile(final AssetManager assetManager, final String helpEmagName, final String unzipFolder) {
        boolean successful = false;
        try {
            final InputStream inputStream = assetManager.open(helpEmagName);
            successful = FileHelper.copyAndUnzipFile(inputStream, unzipFolder + helpEmagName, unzipFolder);
        } catch (IOException e) {
            Log.e(LOG_TAG, ":: unzipFile ::" + e, e);
        }
        return successful;
    }

    /**
     * Deletes the folder recursively if present and drops the stored version, so a failed unpack
     * afterwards leaves no version recorded.
     */
    private void cleanUpHelpEmag(String unzipFolder) {
        final File unzipFile = new File(unzipFolder);
        if (unzipFile.exists()) {
            FileHelper.deleteFile(unzipFile, true);
        }
        mPreferences.remove(PREFERENCES_LAST_UNPACKED_HELP_EMAG);
    }

    /**
     * Writes a scaled PNG for each page into generated/, named after the last path segment of the
     * page URI; a failure on one page is logged and the loop goes on to the next.
     */
    private void generatePageThumbnails(SQLiteDatabase tmpDb, String unzipFolder) {
        final String[] pagesUri = SelriNoApplication.getDatabaseAdapter().getPagesUri(tmpDb, unzipFolder);
        FileHelper.createDirectory(unzipFolder + "generated/");
        ByteArrayOutputStream baos = null;
        FileOutputStream fos = null;
        Bitmap originalPageBitmap = null;
        Bitmap scaledBitmap = null;
        for (final String pageUri : pagesUri) {
            try {
                final DisplayMetrics metrics = SelriNoApplication.getDisplayMetrics();

                originalPageBitmap = BitmapLoader.getDecryptedBitmap(pageUri);
                // Scales so the thumbnail is 225 units high, then multiplies by display density: a
                // 1000x1500 page at density 2 gives ratio 0.15 and a 300x450 pixel thumbnail.
                final float ratio = (float) 225 / (float) originalPageBitmap.getHeight();

                final int targetWidth = (int) (originalPageBitmap.getWidth() * ratio * metrics.density);
                final int targetHeight = (int) (originalPageBitmap.getHeight() * ratio * metrics.density);

                baos = new ByteArrayOutputStream();
                scaledBitmap = Bitmap.createScaledBitmap(originalPageBitmap, targetWidth, targetHeight, true);
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                File newBitmapFile = new File(unzipFolder + "generated/" + pageUri.substring(pageUri.lastIndexOf("/") + 1));
                fos = new FileOutputStream(newBitmapFile);
                fos.write((EncryptionHelper.decryptByteArray(baos.toByteArray())));
                fos.flush();
            } catch (Exception e) {
                Log.e(LOG_TAG, ":: generatePageThumbnails ::" + e, e);
            } finally {
                // Streams are closed and both bitmaps recycled after every page, whether it
                // succeeded or threw.
                closeOutputStream(fos);
                closeOutputStream(baos);
                recycleBitmap(originalPageBitmap);
                recycleBitmap(scaledBitmap);
            }
        }
    }

    /**
     * Null checks let the finally block call this when a step failed before the bitmap was
     * created.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Close failures are only logged, so cleanup of the remaining objects in the finally block
     * continues.
     */
    private void closeOutputStream(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, ":: closeOutputStream ::" + e, e);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        mCallback.postTaskFinished(successful, mShowHelpEmag);
    }
}
