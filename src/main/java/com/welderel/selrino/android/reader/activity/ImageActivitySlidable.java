/*
 * Shows an edition's images in a swipeable pager, with a caption, a bookmark button and a share
 * button that refer to the image currently selected. onCreate reads the starting resource id, and
 * onResume moves the pager to that image. Each page selection then replaces mResourceId and
 * refreshes the caption and bookmark state, so the field tracks the visible image. Paging starts
 * from an application flag and afterwards follows the zoom state reported by the pager adapter.
 * loadBitmap decodes a path into an ImageView in the background behind a placeholder, and each way
 * out returns a result telling the caller whether bookmarks changed.
 */
package com.welderel.selrino.android.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welderel.selrino.android.BaseFragmentActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.reader.adapter.ImagePagerAdapter;
import com.welderel.selrino.android.reader.listener.OnInteractionChangedListener;
import com.welderel.selrino.android.reader.view.ImageFragment;
import com.welderel.selrino.android.reader.view.ImageZoomView;
import com.welderel.selrino.android.reader.view.PmxViewPager;
import com.welderel.selrino.android.shop.activity.SpecialSharingActivity;
import com.welderel.selrino.android.task.AddBookmarkTask;
import com.welderel.selrino.android.task.AsyncDrawable;
import com.welderel.selrino.android.task.BitmapWorkerTask;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.Utils;

import java.util.HashMap;

public class ImageActivitySlidable extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {
    /**
     * Only the emag id, resource id and source type are read into fields; a missing extra leaves
     * its field at 0.
     */
    public static final String  INTENT_KEY_EMAG_ID      = "extra_emag_id";
    public static final String  INTENT_KEY_RESOURCE_ID  = "extra_resource_id";
    public static final String  INTENT_KEY_SOURCE_TYPE  = "extra_source_type";
    public static final String  INTENT_KEY_PAGE_NUMBER  = "extra_page_number";
    public static final String  INTENT_KEY_EDITION_TITLE         = "extra_edition_title";

    /**
     * Set after any bookmark add or delete, so each way out reports Constants.RESULT_NOTIFY_DATA
     * instead of RESULT_OK.
     */
    private boolean             mNotifyData             = false;
    private PmxViewPager        mPager;
    private ImagePagerAdapter   mImagePagerAdapter;
    private Button              mBookmarkButton;
    private Button              mSharingButton;
    private long                mEmagId;
    private long                mResourceId;
    private int                 mSourceType;
	/**
	 * Screen size, used as the target size for background bitmap decoding in loadBitmap.
	 */
	private DisplayMetrics 		mDisplayMetrics;
    /**
     * Placeholder drawn while a page bitmap loads; it is decoded once in onCreate and shared by
     * every load.
     */
    private Bitmap              mPlaceHolderBitmap;


    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware acceleration exists only from API 11 on, so older devices skip the flag.
        if (Build.VERSION.SDK_INT > 10) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        setContentView(R.layout.activity_image_slidable);

        mDisplayMetrics = SelriNoApplication.getDisplayMetrics();

        initIntentExtras(getIntent().getExtras());
        // Runs after the extras are read, because it queries the caption for mResourceId.
        setImageDesciption();

        mPlaceHolderBitmap = BitmapFactory.decodeResource(SelriNoApplication.getApplicationInstance().getResources(), R.drawable.empty_image);

        mBookmarkButton = (Button) findViewById(R.id.activity_image_bookmark_button);
        if (SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(mEmagId, mResourceId)) {
            mBookmarkButton.setSelected(true);
        } else {
            mBookmarkButton.setSelected(false);
        }

        mSharingButton = (Button) findViewById(R.id.sharing_button);


        // The same flag also hides the go-to-article button in
        // checkBrandingSettingsOfToolbarButtons.
        boolean isSwipeable = SelriNoApplication.getBooleanValue("enable_swipeable_image_gallery");
        mImagePagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), getBaseContext(), mEmagId, mResourceId);
        // Once a zoom change arrives it replaces the isSwipeable setting applied below: zooming
        // out enables paging, and any other mode disables it.
        mImagePagerAdapter.setOnInteractionChangedListener(new OnInteractionChangedListener() {
            @Override
            public void onZoomChanged(ZoomMode zoomMode) {
                // paging only while the image is not zoomed in
                mPager.setPagingEnabled(zoomMode.equals(ZoomMode.ZOOMED_OUT));
            }
        });
        mPager = (PmxViewPager) findViewById(R.id.pager);

        mPager.setAdapter(mImagePagerAdapter);
        mPager.setOnPageChangeListener(this);
        // Initial paging state only; the adapter's zoom callback may change it later.
        mPager.setPagingEnabled(isSwipeable);

        checkBrandingSettingsOfToolbarButtons();
        logFlurryEvent();
    }

    private void logFlurryEvent() {
        Intent intent = getIntent();
        String editionTitle = intent.getStringExtra(INTENT_KEY_EDITION_TITLE);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("editionId", FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId));
        String pageNumber = String.valueOf(intent.getIntExtra(INTENT_KEY_PAGE_NUMBER, -1));
        params.put("pageNumber",
                FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId, "Seite " + pageNumber));
        params.put("resourceId", String.valueOf(mResourceId));
        FlurryHelper.logEvent("reader_open_image", FlurryHelper.collectParams(params), true);
    }

    private void initIntentExtras(Bundle intentExtras) {
		if (intentExtras != null) {
            mEmagId = intentExtras.getLong(INTENT_KEY_EMAG_ID);
            mResourceId = intentExtras.getLong(INTENT_KEY_RESOURCE_ID);
            mSourceType = intentExtras.getInt(INTENT_KEY_SOURCE_TYPE);
		}
	}

    private void checkBrandingSettingsOfToolbarButtons() {
        if (SelriNoApplication.getBooleanValue("disable_bookmarks")) {
            mBookmarkButton.setVisibility(View.GONE);
        }
        if (SelriNoApplication.getBooleanValue("disable_sharing")) {
            mSharingButton.setVisibility(View.GONE);
        }
        if (!SelriNoApplication.getBooleanValue("enable_swipeable_image_gallery")) {
            View goToArticle = findViewById(R.id.go_to_article);
            goToArticle.setVisibility(View.GONE);
        }
    }

    private void setImageDesciption() {
        Cursor cursor = SelriNoApplication.getDatabaseAdapter().getImageDetails(mResourceId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                TextView title = (TextView) findViewById(R.id.activity_image_title);
                String description = cursor.getString(cursor.getColumnIndex("description"));

                if (description == null || description.equals("null")) {
                    description = "";
                }
                title.setText(description);
                cursor.close();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; because onPageSelected keeps mResourceId current, the pager
        // returns to the last selected image rather than the one first opened.
        mPager.setCurrentItem(mImagePagerAdapter.getItemPositionByResourceId(mResourceId));
    }

    /**
     * Returns the current fragment's page number minus one, so page 5 is sent back as 4, together
     * with the bookmark-change result code.
     */
    public void goToArticle(View view) {
        Intent result = new Intent();
        result.putExtra("com.welderel.selrino.android.reader.activity.ImageBoardActivity.pageNumber", mImagePagerAdapter.getCurrentFragment().mPageNumber - 1);
        // 905 tells the caller that bookmark data changed
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA : RESULT_OK, result);
        finish();
    }

    public void onCloseButton(View view) {
        goBack();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Both the close button and back press end here, so each reports whether bookmarks changed.
     */
    private void goBack() {
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA : RESULT_OK);
        finish();
    }

    /**
     * Deletion happens at once, and the return value of deleteResourceBookmark sets the button,
     * which stays selected only when it is 0. Adding selects the button straight away, before the
     * background task finishes.
     */
    public void onBookmark(View view) {
        boolean isBookmarked = SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(mEmagId, mResourceId);
        if (isBookmarked) {
            long deletedBookmark = SelriNoApplication.getDatabaseAdapter().deleteResourceBookmark(mEmagId, mResourceId);
            mBookmarkButton.setSelected(deletedBookmark == 0);
            mNotifyData = true;
        } else {
            SelriNoApplication.setUpUiBlocker(this);
            SelriNoApplication.showUiBlocker(false);
            executeAddBookmarkTask();
            mBookmarkButton.setSelected(true);
        }
    }

    /**
     * Builds the bookmark from the current fragment's page id with no resource path, using the
     * pixels captured from that fragment's zoom view as the image.
     */
    private void executeAddBookmarkTask() {
        ImageFragment fragment = mImagePagerAdapter.getCurrentFragment();
        Bookmark bookmark = new Bookmark(mEmagId, mResourceId, null, ViewHotzone.WidgetType.IMAGE.ordinal(), mSourceType, fragment.mPageId);
        Bitmap bitmap = getImageViewBitmap(fragment);

        AddBookmarkTask task = new AddBookmarkTask(bookmark, bitmap, new AddBookmarkTask.Callback() {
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
     * Takes the view's drawing cache, so the bookmark image is the view as rendered and sized to
     * the view, not the decoded source bitmap.
     */
    private Bitmap getImageViewBitmap(ImageFragment fragment) {
        ImageZoomView view = fragment.getImageView();
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * Passes the current fragment's page number unchanged, whereas goToArticle subtracts one.
     */
    public void onShare(View v) {
        Intent sharingIntent = new Intent(this, SpecialSharingActivity.class);
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, mEmagId);
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, mImagePagerAdapter.getCurrentFragment().mPageNumber);
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE, "contenttype_image");
        sharingIntent.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH, mImagePagerAdapter.getCurrentFragment().getImagePath());
        startActivity(sharingIntent);
        FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Reads the resource id from the selected item's arguments and refreshes the caption and
     * bookmark state for it; getCurrentResourceId returns this id from then on.
     */
    @Override
    public void onPageSelected(int pos) {
        mResourceId = mImagePagerAdapter.getImageInfoBy(pos).mArgs.getLong("resourceId");
        setImageDesciption();
        if (SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(mEmagId, mResourceId)) {
            mBookmarkButton.setSelected(true);
        } else {
            mBookmarkButton.setSelected(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * When cancelPotentialWork returns false, no new task is started for this view. Otherwise the
     * AsyncDrawable shows the placeholder and holds the new task, so a later call for the same
     * view can find that task.
     */
    public void loadBitmap(String resPath, ImageView imageView) {
        if (BitmapWorkerTask.cancelPotentialWork(resPath, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels, false, true);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(SelriNoApplication.getApplicationInstance().getResources(), mPlaceHolderBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            // measure(0, 0) has the view compute its size with unspecified constraints before the
            // background decode starts.
            imageView.measure(0, 0);
            Utils.executeBackgroundTask(task, new String[]{resPath});
        }
    }

    /**
     * Id of the image currently selected in the pager, kept current by onPageSelected.
     */
    public long getCurrentResourceId() {
        return mResourceId;
    }
}
