/*
 * Shows one image full screen with zoom, a caption from the database, and toolbar buttons for
 * bookmarking, sharing and closing. onCreate reads the intent extras into fields first, because
 * the bitmap source, the bookmark state and the caption all depend on them. A clipping source is
 * decoded synchronously on the main thread, either by decrypting a stored file or by cutting a
 * region out of the encrypted page bitmap. A remote source is downloaded in an AsyncTask that
 * shows a UI blocker and closes the activity if nothing decodes. Bookmark changes set mNotifyData,
 * which the close button and back press turn into the result code returned to the caller.
 */
package com.welderel.selrino.android.reader.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.reader.view.ImageZoomView;
import com.welderel.selrino.android.shop.activity.SpecialSharingActivity;
import com.welderel.selrino.android.task.AddBookmarkTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.io.EncryptionInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * The result codes set on close and back press only reach a caller that started this activity for
 * a result.
 */
public class ImageActivity extends BaseActivity {
    private static final String LOG_TAG                  = ImageActivity.class.getSimpleName();

    /**
     * Keys of the extras the caller fills in; an extra missing from the bundle leaves its field at
     * 0 or null.
     */
    public static final String  INTENT_KEY_PAGE_ID       = "extra_page_id";
    public static final String  INTENT_KEY_SOURCE_TYPE   = "extra_source_type";
    public static final String  INTENT_KEY_RESOURCE_PATH = "extra_resource_path";
    public static final String  INTENT_KEY_EMAG_ID       = "extra_emag_id";

    public static final String  INTENT_KEY_PAGE_NUMBER   = "extra_page_number";
    public static final String  INTENT_KEY_CURRENT_PAGE_NUMBER   = "extra_current_page_number";
    public static final String  INTENT_KEY_SMALL_PAGE_IMAGE_PATH = "extra_small_page_image_path";
    public static final String  INTENT_KEY_EDITION_TITLE         = "extra_edition_title";
    public static final String  INTENT_KEY_RESOURCE_ID           = "extra_resource_id";
    public static final String  INTENT_KEY_PAGE_BITMAP_URI       = "extra_page_bitmap_uri";
    public static final String  INTENT_KEY_PAGE_ZONE             = "extra_page_zone";


    /**
     * Path of the small page image, passed on to the sharing screen rather than used for display
     * here.
     */
    private String            mPageImagePath;
    private ImageZoomView     mImageView;
    private Button            mBookmarkButton;
     private Button            mSharingButton;
    /**
     * A file path for clipping images and a URL for remote images; it is cleared when a clipping
     * is bookmarked.
     */
    private String            mResPath;
    /**
     * The bitmap on screen and also the image handed to AddBookmarkTask, so it stays null while a
     * remote download is still running.
     */
    private Bitmap            mBitmap;
    /**
     * Set after any bookmark add or delete, so closing reports Constants.RESULT_NOTIFY_DATA
     * instead of RESULT_OK.
     */
    private boolean           mNotifyData = false;
    private long              mEmagId;
    private long              mPageId;
    private int               mCurrentPageNumber;
    private int               mSourceType;
    private long              mResourceId;
    private String            mPageBitmapUri;
    /**
     * Clipping rectangle in page-bitmap pixels as {left, top, width, height}; it is read only when
     * a clipping has no resource path.
     */
    int[]                     mPageZone;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // Must run before everything below, since the bookmark check, the bitmap source and the
        // caption query all read the fields it sets.
        initIntentExtras(getIntent().getExtras());

        mBookmarkButton = (Button) findViewById(R.id.activity_image_bookmark_button);
        mSharingButton = (Button) findViewById(R.id.sharing_button);


        // The initial toggle state comes from the database; here the button is only ever selected,
        // never cleared.
        if (SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(mEmagId, mResourceId)) {
            mBookmarkButton.setSelected(true);
        }

        mImageView = (ImageZoomView) findViewById(R.id.activity_image_image_view);
        mImageView.setImageFillParent(false);

        try {
            // source type 3: local encrypted image or clipping of the page bitmap
            if (mSourceType == Constants.SOURCE_TYPE_CLIPPING) {
                if (mResPath != null) {
                    // A clipping with a stored file is decrypted whole.
                    mBitmap = BitmapLoader.getDecryptedBitmap(mResPath);
                } else {
                    // Without a stored file, only the mPageZone region is cut out of the encrypted
                    // page bitmap.
                    mBitmap = getClippingBitmap();
                }
                // Decoding has already finished synchronously at this point, so the UI blocker is
                // dismissed right away.
                SelriNoApplication.dismissUiBlocker();
            // source type 2: image loaded from a URL in the background
            } else if (mSourceType == Constants.SOURCE_TYPE_REMOTE) {
                // Network access may not run on the main thread, so the download happens in
                // doInBackground while onPreExecute and onPostExecute handle the UI.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        SelriNoApplication.setUpUiBlocker(ImageActivity.this);
                        SelriNoApplication.showUiBlocker(true);
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        try {
                            if (mResPath != null) {
                                // The URL's content is decoded straight from the stream; a failed
                                // decode returns null and leaves mBitmap null.
                                mBitmap = BitmapFactory.decodeStream((InputStream) new URL(mResPath).getContent());
                            }
                        } catch (MalformedURLException e) {
                            Log.e(LOG_TAG, e.getMessage(), e);

                        } catch (IOException e) {
                            Log.e(LOG_TAG, e.getMessage(), e);
                        } catch (OutOfMemoryError e) {
                            FlurryHelper.logCatchError(LOG_TAG, "ImageActivity - decodeImage", e.getMessage(), e);
                            finish();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // A failed download or decode leaves mBitmap null, so the activity closes
                        // instead of showing an empty view.
                        if (mBitmap != null) {
                            mImageView.setImageBitmap(mBitmap);
                        } else {
                            finish();
                        }
                        SelriNoApplication.dismissUiBlocker();
                        super.onPostExecute(result);
                    }
                }.execute();
            }
        } catch (OutOfMemoryError e) {
            FlurryHelper.logCatchError(LOG_TAG, "ImageActivity - decodeImage", e.getMessage(), e);
            finish();
        }

        // For remote images mBitmap is still null here, so only the clipping result is shown at
        // this point; onPostExecute sets the remote one later.
        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
        }

        Cursor cursor = SelriNoApplication.getDatabaseAdapter().getImageDetails(mResourceId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                TextView title = (TextView) findViewById(R.id.activity_image_title);
                String description = cursor.getString(cursor.getColumnIndex("description"));
                // A literal "null" string in the column is treated like a missing description and
                // shown as empty text.
                if (description == null || description.equals("null")) {
                    description = "";
                }

                title.setText(description);
                cursor.close();
            }
        }

        checkBrandingSettingsOfToolbarButtons();
        // Starts a timed analytics event, which onStop ends.
        logFlurryEventOpenImage();
    }

    /**
     * Decodes only the mPageZone region of the page bitmap, so the full page never has to be held
     * in memory. The file is read through EncryptionInputStream, and an IOException makes the
     * method return null, which onCreate then leaves unshown.
     */
    private Bitmap getClippingBitmap() {
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        BitmapRegionDecoder decoder = null;
        try {
            File imageFile = new File(mPageBitmapUri);
            inputStream = new FileInputStream(imageFile);
            decoder = BitmapRegionDecoder.newInstance(new EncryptionInputStream(inputStream), false);

            // The zone holds x, y, width and height; for example {10, 20, 100, 50} gives Rect(10,
            // 20, 110, 70).
            Rect rect = new Rect(mPageZone[0], mPageZone[1], mPageZone[0] + mPageZone[2], mPageZone[1] + mPageZone[3]);
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = decoder.decodeRegion(rect, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The decoder and the stream are released whether or not decoding succeeded; the
            // decoded region is a separate bitmap from the decoder.
            if (decoder != null) {
                decoder.recycle();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * With no extras, every field keeps its default, so the source type is 0, which matches
     * neither branch in onCreate, and no image is loaded.
     */
    private void initIntentExtras(Bundle intentExtras) {
		if (intentExtras != null){
            mEmagId = intentExtras.getLong(INTENT_KEY_EMAG_ID);
            mPageId = intentExtras.getLong(INTENT_KEY_PAGE_ID);
            mCurrentPageNumber = intentExtras.getInt(INTENT_KEY_CURRENT_PAGE_NUMBER);
			mPageImagePath = intentExtras.getString(INTENT_KEY_SMALL_PAGE_IMAGE_PATH);
            mSourceType = intentExtras.getInt(INTENT_KEY_SOURCE_TYPE);
            mResPath = intentExtras.getString(INTENT_KEY_RESOURCE_PATH);
            mResourceId = intentExtras.getLong(INTENT_KEY_RESOURCE_ID);
            mPageBitmapUri = intentExtras.getString(INTENT_KEY_PAGE_BITMAP_URI);
            mPageZone = intentExtras.getIntArray(INTENT_KEY_PAGE_ZONE);
		}
	}

    /**
     * Both analytics events build the same three parameters; the page number extra defaults to -1,
     * so a missing extra is logged as "Seite -1".
     */
    private void logFlurryEventOpenImage() {
        Intent intent = getIntent();
        String editionTitle = intent.getStringExtra(INTENT_KEY_EDITION_TITLE);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("editionId", FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId));
        String pageNumber = String.valueOf(intent.getIntExtra(INTENT_KEY_PAGE_NUMBER, -1));
        params.put("pageNumber",
                FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId, "Seite " + pageNumber));
        params.put("resourceId", String.valueOf(mResourceId));
        // Logged with the true flag; onStop ends the timed event of this name.
        FlurryHelper.logEvent("reader_open_image", FlurryHelper.collectParams(params), true);
    }

    /**
     * Logged once a bookmark task reports back, with the same parameters as the open event but
     * untimed.
     */
    private void logFlurryEventSetBookmark() {
        Intent intent = getIntent();
        String editionTitle = intent.getStringExtra(INTENT_KEY_EDITION_TITLE);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("editionId", FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId));
        String pageNumber = String.valueOf(intent.getIntExtra(INTENT_KEY_PAGE_NUMBER, -1));
        params.put("pageNumber",
                FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId, "Seite " + pageNumber));
        params.put("resourceId", String.valueOf(mResourceId));
        FlurryHelper.logEvent("reader_set_bookmark", FlurryHelper.collectParams(params));
    }

    /**
     * Application flags can remove the sharing and bookmark buttons from the toolbar; GONE also
     * frees the space they take in the layout.
     */
    private void checkBrandingSettingsOfToolbarButtons() {
        if (SelriNoApplication.getBooleanValue("disable_sharing")) {
            mSharingButton.setVisibility(View.GONE);
        }
        if (SelriNoApplication.getBooleanValue("disable_bookmarks")) {
            mBookmarkButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        FlurryAgent.endTimedEvent("reader_open_image");
        super.onStop();
    }

    /**
     * Uses the same result logic as onBackPressed, so both ways out report bookmark changes.
     */
    public void onClickClose(final View view) {
        // 905 tells the caller that bookmark data changed
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA : RESULT_OK);
        finish();
    }

    /**
     * Toggles the bookmark: adding runs asynchronously behind a UI blocker, while deleting happens
     * at once and clears the button immediately.
     */
    public void onClickBookmark(final View view) {
        if (!SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(mEmagId, mResourceId)) {
            SelriNoApplication.setUpUiBlocker(ImageActivity.this);
            SelriNoApplication.showUiBlocker(false);

            switch (mSourceType) {
                // For the clipping source the path is dropped, so the bookmark records no path and
                // depends on the bitmap passed to AddBookmarkTask; mResPath stays null for the
                // rest of the activity.
                case 3:
                    mResPath = null;
                    break;
            }

            addBookmark();
        } else {
            SelriNoApplication.getDatabaseAdapter().deleteResourceBookmark(mEmagId, mResourceId);
            mBookmarkButton.setSelected(false);
            mNotifyData = true;
        }
    }

    /**
     * Builds the bookmark with the ordinal of the image widget type and passes the on-screen
     * bitmap along with it. Unlike deletion, the button is only selected once the task's callback
     * arrives.
     */
    private void addBookmark() {
        final Bookmark bookmark = new Bookmark(mEmagId, mResourceId, mResPath, ViewHotzone.WidgetType.IMAGE.ordinal(),
                mSourceType, mPageId);
        AddBookmarkTask task = new AddBookmarkTask(bookmark, mBitmap, new AddBookmarkTask.Callback() {
            @Override
            public void bookmarkAddingFinished(boolean success) {
                Toast.makeText(getBaseContext(), R.string.toast_bookmarks_added, Toast.LENGTH_SHORT).show();
                mBookmarkButton.setSelected(true);
                mNotifyData = true;
                logFlurryEventSetBookmark();
            }
        });

        task.execute();
    }


    /**
     * Shares the small page image with mCurrentPageNumber, which comes from its own extra,
     * separate from the page number used in analytics.
     */
    public void onClickSharing(final View view) {
        Intent intent = new Intent(this, SpecialSharingActivity.class);
        intent.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, mEmagId);
        intent.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, mCurrentPageNumber);
        intent.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE, "contenttype_image");
        intent.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH, mPageImagePath);
        startActivity(intent);
        FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed, which finishes the activity.
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA : RESULT_OK);
        super.onBackPressed();
    }
}
