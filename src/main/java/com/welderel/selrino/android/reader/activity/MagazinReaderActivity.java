/*
 * Runs the magazine reader screen. It opens the edition's database under the document URI, builds
 * a Document from it, and shows the pages in a ViewPager: one page per item in portrait, and in
 * landscape a single first page followed by two-page spreads. A sliding drawer holds a horizontal
 * thumbnail strip whose adapter is swapped between pages, images, bookmarks and search results.
 * Item clicks and hotzone taps either call setCurrentPage or start other activities, whose results
 * come back through onActivityResult. The current page is saved in onPause and restored in
 * onResume.
 */
package com.welderel.selrino.android.reader.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.BaseFragmentActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.database.entity.ViewHotzone.WidgetType;
import com.welderel.selrino.android.database.entity.ViewImage;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.dom.DocumentFactory;
import com.welderel.selrino.android.reader.adapter.HorizontalBaseAdapter;
import com.welderel.selrino.android.reader.adapter.HorizontalBookmarkAdapter;
import com.welderel.selrino.android.reader.adapter.HorizontalImageAdapter;
import com.welderel.selrino.android.reader.adapter.HorizontalPageAdapter;
import com.welderel.selrino.android.reader.adapter.HorizontalSearchAdapter;
import com.welderel.selrino.android.reader.adapter.ReaderPageViewAdapter;
import com.welderel.selrino.android.reader.listener.OnInteractionChangedListener;
import com.welderel.selrino.android.reader.listener.OnInteractionChangedListener.ZoomMode;
import com.welderel.selrino.android.reader.listener.PmxAnimationListener;
import com.welderel.selrino.android.reader.listener.PmxGestureListener;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.reader.view.HorizontalListView.AdapterType;
import com.welderel.selrino.android.reader.view.HotzoneOverlayView;
import com.welderel.selrino.android.reader.view.ImageZoomView;
import com.welderel.selrino.android.reader.view.PageFragment;
import com.welderel.selrino.android.reader.view.PmxViewPager;
import com.welderel.selrino.android.reader.view.WrappingSlidingDrawer;
import com.welderel.selrino.android.shop.activity.SearchActivity;
import com.welderel.selrino.android.shop.activity.SpecialSharingActivity;
import com.welderel.selrino.android.task.AddBookmarkTask;
import com.welderel.selrino.android.task.PageBitmapWorkerTask;
import com.welderel.selrino.android.task.SearchResultDatabaseHelper;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.DialogHelper;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.Utils;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.util.search.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own pager listener, hotzone listener, layout listener and bitmap-loaded callback, so
 * all four kinds of event share the fields below directly instead of passing state between
 * objects.
 */
public class MagazinReaderActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, HotzoneOverlayView.OnHotzoneClickListener, ViewTreeObserver.OnGlobalLayoutListener, PageBitmapWorkerTask.Callback {

    /**
     * Besides logging, this name prefixes every INTENT_KEY_* constant, so each key reads like
     * "MagazinReaderActivity_reopen".
     */
    private static final String      LOG_TAG                       = MagazinReaderActivity.class.getSimpleName();

    /**
     * Values for INTENT_KEY_OPENED_FROM; initListViewAdapter picks the first thumbnail adapter,
     * and which toolbar button starts selected, from them.
     */
    public static final int          OPENED_NORMAL                 = 0;
    public static final int          OPENED_FROM_SEARCH            = 1;
    public static final int          OPENED_FROM_BOOKMARK          = 2;

    /**
     * Extras read once in initIntentExtras; callers building a launch intent must use these exact
     * keys.
     */
    public final static String       INTENT_KEY_REOPEN             = LOG_TAG + "_reopen";
    public final static String       INTENT_KEY_DOCUMENT_URI       = LOG_TAG + "_document_uri";
    public final static String       INTENT_KEY_DOCUMENT_ID        = LOG_TAG + "_document_id";
    public final static String       INTENT_KEY_PAGE_NUMBER        = LOG_TAG + "_page_number";
    public final static String       INTENT_KEY_HTML_CONTENT       = LOG_TAG + "_html_content";
    public final static String       INTENT_KEY_RESOURCE_ID        = LOG_TAG + "_resource_id";
    public final static String       INTENT_KEY_SOURCE_TYPE        = LOG_TAG + "_source_type";
    public final static String       INTENT_KEY_DIALOG_BUTTON_STATE= LOG_TAG + "_dialog_button_state";

    /**
     * Search extras: the list arrives as a serialized byte array and is decoded in
     * getSearchResultListFromIntent.
     */
    public final static String       INTENT_KEY_SEARCH_RESULT_LIST = LOG_TAG + "_search_result_list";
    public final static String       INTENT_KEY_SEARCH_RESULT_POSITION = LOG_TAG + "_search_result_position";
    public final static String       INTENT_KEY_SEARCH_PHRASE      = LOG_TAG + "_search_phrase";

    /**
     * Bookmark extras read by openBookmarkResource, both from the launch intent and from intents
     * built in-process by onClickBookmarkItem.
     */
    public final static String       INTENT_KEY_PAGE_ID        = LOG_TAG + "_page_id";
    public final static String       INTENT_KEY_WIDGET_TYPE_ORDINAL= LOG_TAG + "_widget_type_ordinal";
    public final static String       INTENT_KEY_CONTENT_PATH       = LOG_TAG + "_content_path";
    public final static String       INTENT_KEY_OPENED_FROM   = LOG_TAG + "_opened_from";

    /**
     * Adapter of the thumbnail strip; it is replaced, not reused, every time setListViewAdapter
     * switches mode, so other code checks mAdapterType before relying on a mode.
     */
    private HorizontalBaseAdapter    mAdapter;

    /**
     * Copies of the launch extras; they are filled only when the intent carries extras, so
     * otherwise the Java defaults (false, null, 0) stay in place.
     */
    private boolean                  mReopen;
    private String                   mDocumentUri;
    private long                     mEmagId;
    private String                   mHtmlContent;
    private long                     mResourceId;
    private int                      mPageNumber;
    private int                      mResourceType;

    /**
     * Index into the search result list that the strip scrolls to in search mode.
     */
    private int                      mSearchResultPosition;
    private long                     mPageId;
    /**
     * The launch intent; initListViewAdapter overwrites its opened-from extra, so later reads
     * through getIntent see OPENED_NORMAL.
     */
    private Intent                   mIntent;

    private DisplayMetrics           mDisplayMetrics;

    private View                     mHotzonesButton;
    private ImageView                mBookmarkButton;

    private HorizontalListView       mListView;

    private TextView                 mEmptyView;
    private String                   mSearchQuery;

    /**
     * Set by showSearchResult and openBookmarkResource; they decide the result code and whether
     * goBack restarts the search screen.
     */
    private boolean                  mOpenedBySearch             = false;
    private boolean                  mOpenedByBookmarks             = false;
    /**
     * Set when a bookmarked text needs animating but no page fragment exists yet; onGlobalLayout
     * consumes it once layout produces one.
     */
    private boolean                  mAnimateArticle             = false;

    private Animation                mAnimSlideInLeft;
    private Animation                mAnimSlideOutLeft;
    private Animation                mAnimSlideInTop;
    private Animation                mAnimSlideOutTop;

    /**
     * Screen coordinates of the page edges and the screen middle, used to place the top buttons;
     * -1 means "not yet computed" and is tested by isPagePositionsCalculated.
     */
    private int                      mPagePositionTop            = -1;
    private int                      mPagePositionLeft           = -1;
    private int                      mPagePositionRight          = -1;
    private int                      mPagePositionMiddle         = -1;

    /**
     * Remembers whether the last landscape item was the first or last one, so
     * isChangeTopButtonPositions can tell when buttons must move between edge and spread layouts.
     */
    private boolean                  mIsFirstOrLastPage          = true;
    ViewTreeObserver                 mViewTreeObserver;

    /**
     * Passed to setItemHighlighted to animate the strip; it becomes true when the user drags the
     * pager and false for programmatic jumps.
     */
    private boolean                  mShouldListViewAnimate      = false;
    private boolean                  mIsPortrait;

    private Document                 mCurrentDocument;

    private GestureDetector          mGestureDetector;

    private RelativeLayout           mMenuLayout;
    private int                      mMenuLayoutHeight;
    private WrappingSlidingDrawer    mSlidingDrawer;
    private ImageView                mJumpToStartImage;

    /**
     * Custom pager whose paging is turned off while a page is zoomed in and turned back on when
     * zoomed out.
     */
    private PmxViewPager       mPageReader;
    private ReaderPageViewAdapter    mViewPagerAdapter;

    /**
     * Blocks a second article or image launch until onActivityResult clears it;
     * launchArticleActivity checks it, launchImageActivity only sets it.
     */
    private boolean                  mIsActionPerformed            = false;
    /**
     * Records that the pager passed through the settling state since the last idle;
     * onPageScrollStateChanged reads and resets it.
     */
    private boolean                  mStateSettling                = false;

    /**
     * Only shown when the toolbar buttons are too wide for the screen; it then pages between two
     * button groups.
     */
    private ViewSwitcher             mToolbarViewSwitcher;
    /**
     * The toolbar button currently marked selected; toggleToolbarButton keeps at most one
     * selected.
     */
    private View                     mLastSelectedToolbarView;
    /**
     * Most recent delayed page action; startDelayedActions replaces it on every page change.
     */
    private TimerTask                mDelayedActionsTask;

    /**
     * The two listeners hand over to each other at the end of each toolbar switch animation, so
     * the in and out directions alternate.
     */
    private Animation.AnimationListener mToolbarAnimationListenerRight;
    private Animation.AnimationListener mToolbarAnimationListenerLeft;

    /**
     * Preferences and the per-edition database are both obtained in onCreate before any view setup
     * that reads them.
     */
    private SharedPreferencesHelper  mPreferences;
    private SQLiteDatabase           mEmagDb;

    /**
     * Order matters here: intent extras before the database (the path uses mDocumentUri), the
     * gesture detector before the pager adapter that receives it, toolbar setup before
     * initToolbarButtons (checkPoiButtonVisibility reads the switcher's visibility), and the pager
     * before initListViewAdapter, which can change pages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_HARDWARE_ACCELERATED exists only from API level 11, hence the version check against
        // 10.
        if (Build.VERSION.SDK_INT > 10) {
            // Turn on Hardware-Acceleration
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        setContentView(R.layout.activity_magazin_reader);

        initIntentExtras();

        // The edition database file sits directly under the document URI, so mDocumentUri is
        // expected to end with a path separator.
        mEmagDb = SelriNoApplication.getDatabaseAdapter().open(1, mDocumentUri + "emag.db");
        mCurrentDocument = DocumentFactory.getInstance().createDocument(mEmagDb, mEmagId, mDocumentUri);
        mDisplayMetrics = SelriNoApplication.getDisplayMetrics();

        mPreferences = SelriNoApplication.getPreferences();

        mJumpToStartImage = (ImageView) findViewById(R.id.jump_to_first_site);
        mListView = (HorizontalListView) findViewById(R.id.list_view);
        mSlidingDrawer = (WrappingSlidingDrawer) findViewById(R.id.sliding_drawer);

        mMenuLayout = (RelativeLayout) findViewById(R.id.reader_activity_menu_layout);
        // Consuming every touch stops taps on the menu area from falling through to the page views
        // underneath it.
        mMenuLayout.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // lock the view!
                return true;
            }
        });

        // Both buttons may be removed from the layout and their fields set to null, which is why
        // every later use of them checks for null first.
        initHotzoneButton();
        initBookmarkButton();

        // The empty view's text is reset per adapter mode and during a search, so one view serves
        // every mode.
        mEmptyView = (TextView) findViewById(R.id.empty_view);
        mListView.setEmptyView(mEmptyView);

        // Initialize the Gesture Detector
        // check for up or down swipes to
        // open the quickmenubar!
        mGestureDetector = new GestureDetector(this, new PmxGestureListener() {
            @Override
            public void onTopToBottom() {
                closePageSlider();
            }

            @Override
            public void onBottomToTop() {
                openPageSlider();
            }
        });

        initAnimations();

        initViewPager();

        setupToolbarButtons();
        initToolbarButtons();
        // Captured before initListViewAdapter because setCurrentPage, reached through it, branches
        // on orientation.
        mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        initListViewAdapter();

        // Registered with the system SearchManager so cancelling the search dialog returns the
        // strip to search-result mode.
        setOnSearchCancelListener();

        // Register listener for the layout to animate a pending article
        // once the current page is available
        mPageReader.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // A preview edition opens with the thumbnail drawer already showing.
        if (isPreviewEdition()) {
            openPageSlider();
        }
    }

    /**
     * Guarded so the analytics event is only logged when the drawer actually changes from closed
     * to open.
     */
    private void openPageSlider() {

        if (!mSlidingDrawer.isOpened()) {
            mSlidingDrawer.animateOpen();
            logFlurryEvent("reader_navigation_show_silder", 0);
        }
    }

    private void closePageSlider() {
        if (mSlidingDrawer.isOpened()) {
            mSlidingDrawer.animateClose();
        }
    }

    /**
     * Honours the "disable_hotzones_button" preference by removing the view from the root layout
     * entirely rather than hiding it.
     */
    private void initHotzoneButton() {

        mHotzonesButton = findViewById(R.id.show_hotzone_button);

        if (mPreferences.getBoolean("disable_hotzones_button", false)) {

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.magazin_reader);
            layout.removeView(mHotzonesButton);
            mHotzonesButton = null;
        }
    }

    /**
     * Same removal as the hotzone button, but driven by the application value "disable_bookmarks"
     * instead of a preference.
     */
    private void initBookmarkButton() {

        mBookmarkButton = (ImageView) findViewById(R.id.take_page_bookmark_button);

        if (SelriNoApplication.getBooleanValue("disable_bookmarks")) {

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.magazin_reader);
            layout.removeView(mBookmarkButton);
            mBookmarkButton = null;
        }
    }

    /**
     * Fits the drawable into the view, by width in portrait and by height in landscape, and
     * derives where the page edges land. Portrait example: a 1080x1920 view with a 540x800
     * drawable gives scale 2, page height 1600 and top (1920-1600)/2 = 160. Landscape example:
     * 1920x1080 with 600x900 gives scale 1.2, width 720, left 600 and right 1320.
     */
    private void calculatePagePositions(final ImageZoomView pageImage) {

        // The drawable's bounds stand in for the page's pixel size: right is its width and bottom
        // its height.
        final Rect imageBounds = pageImage.getDrawable().getBounds();
        final int imageViewWidth = pageImage.getWidth();
        final int imageViewHeight = pageImage.getHeight();
        float scale = 0f;

        if (mIsPortrait) {
            scale = ((float) imageViewWidth / (float) imageBounds.right);
            float pageHeight = imageBounds.bottom * scale;
            // The cast applies to the difference before dividing, so the result is an integer
            // division.
            mPagePositionTop = (int) (imageViewHeight - pageHeight) / 2;
            mPagePositionLeft = 0;
            mPagePositionRight = imageViewWidth;
        } else {
            scale = ((float) imageViewHeight / (float) imageBounds.bottom);
            float pageWidth = imageBounds.right * scale;
            mPagePositionTop = 0;
            mPagePositionLeft = (int) ((imageViewWidth - pageWidth) / 2);
            mPagePositionRight = imageViewWidth - (int) ((imageViewWidth - pageWidth) / 2);
        }
        // The middle comes from the display width rather than the view width; it marks the spine
        // between the two pages of a spread.
        mPagePositionMiddle = mDisplayMetrics.widthPixels / 2;
    }

    /**
     * The two top animations are shared by both top buttons, and the two left animations by the
     * jump-to-start image.
     */
    private void initAnimations() {
        mAnimSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);
        mAnimSlideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left);
        mAnimSlideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
        mAnimSlideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);

        setAnimationListeners();
    }

    private void setAnimationListeners() {

        // One listener serves both top animations and tells them apart by identity, so the button
        // visibility changes only after the slide finishes.
        AnimationListener animationListener = new AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {

                // set the visibility state according the animation.
                // this is hacky, but we dont want to set the visibility before the animation starts.
                if (animation == mAnimSlideInTop) {
                    setVisibility(View.VISIBLE);
                } else if (animation == mAnimSlideOutTop) {
                    setVisibility(View.GONE);
                }
            }

            // Each removed (null) button is skipped.
            private void setVisibility(int visibility) {

                if (mBookmarkButton != null)
                    mBookmarkButton.setVisibility(visibility);

                if (mHotzonesButton != null)
                    mHotzonesButton.setVisibility(visibility);
            }
        };

        mAnimSlideInTop.setAnimationListener(animationListener);
        mAnimSlideOutTop.setAnimationListener(animationListener);
    }

    private void initViewPager() {

        mPageReader = (PmxViewPager) findViewById(R.id.pager);

        // The adapter receives the page URIs and ids plus the current orientation, which decides
        // how pages are grouped per pager item.
        mViewPagerAdapter =
                new ReaderPageViewAdapter(getSupportFragmentManager(), this.getBaseContext(), mCurrentDocument.mPageUris,
                        mCurrentDocument.mPageIds, mDocumentUri, getResources().getConfiguration().orientation);

        mViewPagerAdapter.setOnHotzoneClickListener(this);
        mViewPagerAdapter.setGestureDetector(mGestureDetector);

        // Zooming in slides the top buttons out and freezes paging, so a pan gesture cannot turn
        // the page; zooming out reverses both.
        mViewPagerAdapter.setOnInteractionChangedListener(new OnInteractionChangedListener() {

            @Override
            public void onZoomChanged(ZoomMode zoomMode) {
                animateTopButtons(zoomMode);
                mPageReader.setPagingEnabled(zoomMode.equals(ZoomMode.ZOOMED_OUT));
            }
        });
        mPageReader.setAdapter(mViewPagerAdapter);
        mPageReader.setOnPageChangeListener(this);
    }

    /**
     * Stays registered on every layout pass until a pending article animation has run, then
     * removes itself; when mAnimateArticle is false it does nothing.
     */
    public void onGlobalLayout() {

        if (mAnimateArticle) {
            mViewPagerAdapter.getCurrentFragment().animateSearchResult(mResourceId);
            mAnimateArticle = false;
            mPageReader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Toolbar handler that replays the hotzone and widget highlight animations on the page
     * currently shown.
     */
    public void onClickShowHotzones(final View view) {

        PageFragment fragment = mViewPagerAdapter.getCurrentFragment();
        fragment.animateHotzones();
        fragment.animateWidgets();

        logFlurryEvent("reader_hotzone_button_tapped", 0);
    }

    /**
     * clearAnimation first so a new slide replaces one that is still running instead of stacking
     * on it.
     */
    private void animateTopButtons(ZoomMode zoomMode) {

        if (mHotzonesButton != null) {
            mHotzonesButton.clearAnimation();
            mHotzonesButton.startAnimation(zoomMode == ZoomMode.ZOOMED_OUT ? mAnimSlideInTop : mAnimSlideOutTop);
        }

        if (mBookmarkButton != null) {
            mBookmarkButton.clearAnimation();
            mBookmarkButton.startAnimation(zoomMode == ZoomMode.ZOOMED_OUT ? mAnimSlideInTop : mAnimSlideOutTop);
        }

    }

    public void onClickTakePageBookmark(final View view) {
        takePageBookmark();
    }

    /**
     * Toggles the bookmark for the current page. An existing bookmark is deleted at once; a new
     * one is saved by an AddBookmarkTask, with the button marked selected before the task finishes
     * and set again from its success flag.
     */
    private void takePageBookmark() {

        long pageId = mCurrentDocument.getPageId(mCurrentDocument.getCurrentPageNumber());

        if (!SelriNoApplication.getDatabaseAdapter().isPageBookmarked(mEmagId, pageId)) {

            String imagePath = mCurrentDocument.getSmallPageImagePath();
            // Uses the current page id twice and the small page image as the thumbnail; the two
            // literal arguments are passed as they stand.
            Bookmark bookmark = new Bookmark(mEmagId, pageId, imagePath, 6, 6, pageId);

            setBookmarkButtonSelected(true);

            AddBookmarkTask.Callback callback = new AddBookmarkTask.Callback() {

                @Override
                public void bookmarkAddingFinished(boolean success) {

                    Toast.makeText(getBaseContext(), R.string.toast_bookmarks_added, Toast.LENGTH_SHORT).show();
                    setBookmarkButtonSelected(success);

                    // The strip is refreshed only if it is currently listing bookmarks; other
                    // modes do not show them.
                    if (mAdapter.mAdapterType.equals(AdapterType.BOOKMARK)) {
                        mAdapter.notifyDataSetChanged();
                    }
                    
                    // log the bookmark event
                    logFlurryEvent("reader_set_bookmark", pageId);
                }
            };

            // The decrypted bitmap is produced here on the calling thread before the task starts.
            new AddBookmarkTask(bookmark, BitmapLoader.getDecryptedBitmap(imagePath), callback).execute();
        } else {

            setBookmarkButtonSelected(false);
            SelriNoApplication.getDatabaseAdapter().deleteResourceBookmark(mEmagId, mCurrentDocument.getPageId(mCurrentDocument.getCurrentPageNumber()));

            if (mAdapter.mAdapterType.equals(AdapterType.BOOKMARK)) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * No-op when the bookmark button was removed.
     */
    private void setBookmarkButtonSelected(boolean bookmark) {
        if (mBookmarkButton != null) {
            mBookmarkButton.setSelected(bookmark);
        }
    }

    private void setOnSearchCancelListener() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
            public void onCancel() {
                setListViewAdapter(AdapterType.SEARCH);
            }
        });
    }

    /**
     * Dismisses a UI blocker that launchImageActivity may have shown, refreshes the strip, and
     * jumps to the page stored in onPause, so returning from any child activity restores the
     * position.
     */
    @Override
    protected void onResume() {
        if (SelriNoApplication.isUiBlockerVisible()) {
            SelriNoApplication.dismissUiBlocker();
        }
        mAdapter.notifyDataSetChanged();

        // Restoring the page is a programmatic jump, so the strip should not animate.
        mShouldListViewAnimate = false;
        mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? true : false;

        // setCurrentPage does nothing when this equals the document's current page.
        setCurrentPage(SelriNoApplication.getDatabaseAdapter().getLastOpenedPage(mEmagId));

        super.onResume();
    }

    /**
     * Intentionally left empty, so no view state is written to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Persists the current page for onResume and ends the timed page-view event begun in
     * onPageSelected.
     */
    @Override
    protected void onPause() {

        SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mEmagId, mCurrentDocument.getCurrentPageNumber());

        logFlurryEndTimedEventShowPage();

        super.onPause();
    }
    
    @Override
    protected void onDestroy() {

        // track the reading of a document
        logFlurryEventReaderClosed();
        super.onDestroy();
    }
    
    /**
     * Logs a preview or a full edition close, depending on isPreviewEdition.
     */
    private void logFlurryEventReaderClosed() {
        HashMap<String, String> paramsReader = new HashMap<String, String>();
        paramsReader.put("editionId", getFlurryEditionIdValue());
        FlurryHelper.logEvent(isPreviewEdition() ? "preview_close_reader" : "edition_close_reader", FlurryHelper.collectParams(paramsReader));
    }
    
    /**
     * Combines the app name, edition title and edition id into one value through FlurryHelper.
     */
    private String getFlurryEditionIdValue() {
        String titleName = mCurrentDocument.getTitleName();
        return FlurryHelper.concatenateValueParams(getString(R.string.app_name), titleName, mEmagId);
    }

    /**
     * Back first closes the drawer if it is open; only a second press leaves the reader.
     */
    @Override
    public void onBackPressed() {

        if (mSlidingDrawer.isOpened()) {
            closePageSlider();
        } else {
            goBack();
        }
    }

    /**
     * Reads every launch extra in one pass; missing keys leave 0, false or null.
     */
    private void initIntentExtras() {
        mIntent = getIntent();
        Bundle extras = mIntent.getExtras();
        if (extras != null) {
            mReopen = extras.getBoolean(INTENT_KEY_REOPEN);
            mDocumentUri = extras.getString(INTENT_KEY_DOCUMENT_URI);
            mEmagId = extras.getLong(INTENT_KEY_DOCUMENT_ID);
            mPageNumber = extras.getInt(INTENT_KEY_PAGE_NUMBER);
            mHtmlContent = extras.getString(INTENT_KEY_HTML_CONTENT);
            mResourceId = extras.getLong(INTENT_KEY_RESOURCE_ID);
            mResourceType = extras.getInt(INTENT_KEY_SOURCE_TYPE);
            mPageId = extras.getLong(INTENT_KEY_PAGE_ID);

            mSearchResultPosition = extras.getInt(INTENT_KEY_SEARCH_RESULT_POSITION);
            mSearchQuery = extras.getString(INTENT_KEY_SEARCH_PHRASE);
            mOpenedFrom = extras.getInt(INTENT_KEY_OPENED_FROM);
        }
    }

    /**
     * How the reader was launched, one of the OPENED_* values; any other value selects no initial
     * adapter in initListViewAdapter.
     */
    private int mOpenedFrom;

    /**
     * Picks the first strip mode from the launch source. Search first opens the matching article,
     * and bookmark first reopens the bookmarked resource, which happens after its adapter is in
     * place.
     */
    private void initListViewAdapter() {

        switch (mOpenedFrom) {
            case OPENED_FROM_SEARCH:
                showSearchResult(mPageNumber, String.valueOf(mEmagId));
                setListViewAdapter(AdapterType.SEARCH);
                toggleToolbarButton(findViewById(R.id.activity_reader_toolbar_search_button));
                break;
            case OPENED_FROM_BOOKMARK:
                setListViewAdapter(AdapterType.BOOKMARK);
                toggleToolbarButton(findViewById(R.id.activity_reader_toolbar_bookmark_button));
                openBookmarkResource(mIntent);
                break;
            case OPENED_NORMAL:
                setListViewAdapter(AdapterType.PAGE);
                toggleToolbarButton(findViewById(R.id.activity_reader_toolbar_slider_button));
                break;
        }

        // Resets the flag on the held intent so this initial routing is not repeated from the same
        // intent.
        mIntent.putExtra(INTENT_KEY_OPENED_FROM, OPENED_NORMAL);
    }

    /**
     * Builds a new adapter for the chosen mode and rewires the click listeners to match; only the
     * bookmark mode installs a long-click (delete) listener.
     */
    private void setListViewAdapter(AdapterType adapterType) {

        switch (adapterType) {
            case PAGE:
                mAdapter = new HorizontalPageAdapter(this, mCurrentDocument.mRootFolder);
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(new OnHorizontalListItemClickListener(AdapterType.PAGE));
                mListView.setOnItemLongClickListener(null);
                // The page strip scrolls to and highlights the current document page without
                // animating.
                mListView.mScrollToPosition = mCurrentDocument.getCurrentPageNumber();
                mListView.setItemHighlighted(mListView.mScrollToPosition, false);
                mListView.setJumpToStartActive(true);
                break;
            case IMAGEBOARD:
                mAdapter = new HorizontalImageAdapter(mEmagId);
                mListView.setAdapter(mAdapter);
                mEmptyView.setText(R.string.images_empty_title);
                mListView.setOnItemClickListener(new OnHorizontalListItemClickListener(AdapterType.IMAGEBOARD));
                mListView.setOnItemLongClickListener(null);
                mListView.setJumpToStartActive(false);
                break;
            case BOOKMARK:
                mAdapter = new HorizontalBookmarkAdapter(this, mEmagId);
                mListView.setAdapter(mAdapter);
                mEmptyView.setText(R.string.bookmarks_empty_title);
                mListView.setOnItemClickListener(new OnHorizontalListItemClickListener(AdapterType.BOOKMARK));
                mListView.setOnItemLongClickListener(new OnHorizontalListItemLongClickListener(AdapterType.BOOKMARK));
                mListView.setJumpToStartActive(false);
                break;
            // Search mode takes its query from mSearchQuery, so callers set the query before
            // switching.
            case SEARCH:
                mAdapter = new HorizontalSearchAdapter(mSearchQuery);
                mListView.setAdapter(mAdapter);
                mEmptyView.setText(R.string.no_results_found);
                mListView.setOnItemClickListener(new OnHorizontalListItemClickListener(AdapterType.SEARCH));
                mListView.setOnItemLongClickListener(null);
                // The saved result position is only a scroll target; initSearchResultList either
                // fills the list from the intent or starts a new search.
                mListView.mScrollToPosition = mSearchResultPosition;
                mListView.setJumpToStartActive(false);
                initSearchResultList();
                break;
            default:
                break;
        }
    }

    /**
     * When launched from search, the results already travel in the intent and are reused;
     * otherwise a database search runs.
     */
    private void initSearchResultList() {
        if (mOpenedBySearch) {
            mAdapter.setResultList(getSearchResultListFromIntent());
            mListView.mScrollToPosition = mSearchResultPosition;

        } else {
            executeSearchTask();
        }
    }

    /**
     * Shows a progress text, searches the edition database off the UI thread, then installs the
     * results or a no-results text. An empty or null query skips the query and ends as "no
     * results".
     */
    private void executeSearchTask() {

        mEmptyView.setText(R.string.search_progress);
        new AsyncTask<Void, Void, Boolean>() {

            final ArrayList<SearchResult> resultList = new ArrayList<SearchResult>();

            @Override
            protected Boolean doInBackground(Void... params) {

                if (mSearchQuery != null && !mSearchQuery.isEmpty()) {
                    resultList.addAll(new SearchResultDatabaseHelper(MagazinReaderActivity.this).searchInEmag(mSearchQuery, mCurrentDocument.mId));
                }
                return !resultList.isEmpty();
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    mAdapter.setResultList(resultList);
                } else {
                    mEmptyView.setText(R.string.no_results_found);
                }
                // Invalidating rather than just notifying makes the strip rebuild its views,
                // including switching to or from the empty view.
                mAdapter.notifyDataSetInvalidated();
            }
        }.execute();

    }

    /**
     * The byte array holds a serialized ArrayList of SearchResult; the unchecked cast relies on
     * the sender having serialized exactly that type.
     */
    private ArrayList<SearchResult> getSearchResultListFromIntent() {
        byte[] byteArray = mIntent.getByteArrayExtra(INTENT_KEY_SEARCH_RESULT_LIST);
        @SuppressWarnings("unchecked")
        ArrayList<SearchResult> searchResultList = (ArrayList<SearchResult>) FileHelper.deserializeData(byteArray);
        return searchResultList;
    }

    /**
     * Visibility is set before the slide-in starts so the image is drawn during the animation.
     */
    public void slideInJumpToStartImage() {

        if (mJumpToStartImage.getVisibility() == View.GONE) {
            mJumpToStartImage.setVisibility(View.VISIBLE);
            mJumpToStartImage.startAnimation(mAnimSlideInLeft);
        }
    }

    /**
     * Here the animation starts before GONE is set, and the check keeps it from replaying when the
     * image is already hidden.
     */
    public void slideOutJumpToStartImage() {

        if (mJumpToStartImage.getVisibility() == View.VISIBLE) {
            mJumpToStartImage.startAnimation(mAnimSlideOutLeft);
            mJumpToStartImage.setVisibility(View.GONE);
        }
    }

    public ImageView getJumpToStartImage() {
        return mJumpToStartImage;
    }

    /**
     * Hides toolbar buttons according to application flags; help and sharing are also hidden when
     * the edition itself is the help edition.
     */
    private void initToolbarButtons() {

        if (SelriNoApplication.getBooleanValue("disable_bookmarks")) {
            findViewById(R.id.activity_reader_toolbar_bookmark_button).setVisibility(View.GONE);
        }
        if (SelriNoApplication.getBooleanValue("hide_image_gallery")) {
            findViewById(R.id.activity_reader_toolbar_gallery_button).setVisibility(View.GONE);
        }

        if (Utils.isHelpEmag(mEmagId) || SelriNoApplication.getBooleanValue("hide_reader_help_button")) {
            findViewById(R.id.activity_reader_toolbar_help_button).setVisibility(View.GONE);
        }

        if (SelriNoApplication.getBooleanValue("disable_search")) {
            findViewById(R.id.activity_reader_toolbar_search_button).setVisibility(View.GONE);
        }

        if (Utils.isHelpEmag(mEmagId) || SelriNoApplication.getBooleanValue("disable_sharing")) {
            findViewById(R.id.activity_reader_toolbar_interests_button).setVisibility(View.GONE);
        }

        checkPoiButtonVisibility();
    }

    /**
     * The POI button is looked up inside whichever toolbar container is showing, the switcher or
     * the plain button area, and shown only when POIs are activated.
     */
    private void checkPoiButtonVisibility() {

        View buttonPoiView = (mToolbarViewSwitcher.getVisibility() == View.VISIBLE) ? mToolbarViewSwitcher : findViewById(R.id.activity_reader_toolbar_buttons_area);
        Button buttonPoi = (Button) buttonPoiView.findViewById(R.id.activity_reader_toolbar_poi_button);

        if (Utils.isPoiActivated(this, false)) {
            buttonPoi.setVisibility(View.VISIBLE);
        } else {
            buttonPoi.setVisibility(View.GONE);
        }
    }

    /**
     * Search opens only once the search index reports ready; the analytics event is logged in both
     * cases.
     */
    public void onClickToolbarSearch(View view) {

        if (Utils.isSearchReady()) {

            toggleToolbarButton(view);
            onSearchRequested();
        } else {
            Toast.makeText(this, R.string.toast_search_not_initialized, Toast.LENGTH_LONG).show();
        }
        
        HashMap<String, String> searchParams = new HashMap<String, String>();
        searchParams.put("editionId", getFlurryEditionIdValue());

        FlurryHelper.logEvent("reader_show_search", FlurryHelper.collectParams(searchParams));
    }

    /**
     * Re-reads the preferences, then only switches to bookmarks after the bookmark migration flag
     * is set; otherwise it shows a toast.
     */
    public void onClickToolbarBookmark(View view) {

        mPreferences = SelriNoApplication.getPreferences();

        if (mPreferences.getBoolean("bookmarks_migration_done", false)) {

            toggleToolbarButton(view);
            setListViewAdapter(AdapterType.BOOKMARK);
        } else {

            Toast.makeText(this, R.string.toast_bookmarks_not_migrated, Toast.LENGTH_LONG).show();
        }
        
        logFlurryEvent("reader_show_bookmarks", 0);
    }

    public void onClickToolbarGallery(View view) {
        toggleToolbarButton(view);
        setListViewAdapter(AdapterType.IMAGEBOARD);
        logFlurryEvent("reader_show_image_gallery",0);
    }

    public void onClickToolbarPage(View view) {
        toggleToolbarButton(view);
        setListViewAdapter(AdapterType.PAGE);
    }

    /**
     * Returns a dedicated result code so the caller can open help, then closes the reader.
     */
    public void onClickToolbarHelp(View view) {
        setResult(Constants.RESULT_HELP_EMAG);
        
        logFlurryEvent("reader_show_help", 0);
        finish();
    }

    public void onClickToolbarPoi(View view) {
        Intent poiListIntent = new Intent(this.getBaseContext(), PoiActivity.class);
        startActivity(poiListIntent);
    }

    /**
     * Passes the edition id and the path of the edition's cover image in downloads to the sharing
     * screen.
     */
    public void onClickToolbarSpecialInterests(View view) {
        mSlidingDrawer.animateClose();
        Intent specialSharing = new Intent(this, SpecialSharingActivity.class);
        specialSharing.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, mEmagId);
        specialSharing.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH, FileHelper.getFullPath("downloads/" + mEmagId + ".png"));
        startActivity(specialSharing);
        
        FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
    }

    public void onClickToolbarClose(View view) {
        mSlidingDrawer.animateClose();
    }

    public void onClickToolbarHome(View view) {
        goBack();       
    }

    public void onClickToolbarOpen(View view) {
        mSlidingDrawer.animateClose();
    }

    /**
     * If the document is already on page 0 only the strip scrolls back; otherwise setCurrentPage
     * moves the pager and the strip follows through onPageSelected.
     */
    public void onClickJumpToFirstPage(View view) {

        mShouldListViewAnimate = false;

        if (mCurrentDocument.getCurrentPageNumber() == 0) {
            mListView.scrollToPosition(0, true);
        } else {
            setCurrentPage(0);
        }

        slideOutJumpToStartImage();
    }

    /**
     * Preview editions must pass through the buy/download dialog. Otherwise the result code tells
     * the caller how the reader was reached: bookmarks yields RESULT_NOTIFY_DATA, and a normal
     * launch yields RESULT_REOPEN or RESULT_OK depending on the reopen extra.
     */
    private void goBack() {

        if (isPreviewEdition()) {
            showBuyFullEditionDialog(true);
        } else {
            // A search launch also restarts the search screen with the same query before this
            // activity finishes.
            if (mOpenedBySearch) {
                reOpenSearch();
            }
            if (mOpenedByBookmarks) {
                setResult(Constants.RESULT_NOTIFY_DATA);
                finish();
            } else {
                setResult(mReopen ? Constants.RESULT_REOPEN : RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Preview status is derived from FileHelper.isEmagDownloaded called with true for this
     * document's id.
     */
    private boolean isPreviewEdition() {
        return FileHelper.isEmagDownloaded(mCurrentDocument.mId, true);
    }

    /**
     * Rebuilds an ACTION_SEARCH intent with the stored query so the search screen shows the same
     * results again.
     */
    private void reOpenSearch() {
        Intent search = new Intent(this, SearchActivity.class);
        search.setAction(Intent.ACTION_SEARCH);
        search.putExtra(SearchManager.QUERY, mSearchQuery);
        startActivity(search);
        finish();
    }

    /**
     * Offers buying or downloading the full edition. goBack selects a two-button dialog for
     * leaving the reader or a three-button one at the last page. The positive button returns
     * RESULT_DOWNLOAD_EDITION with the document id; the other buttons close with codes that depend
     * on how the reader was opened.
     */
    public void showBuyFullEditionDialog(final boolean goBack) {

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent();
                    intent.putExtra("com.welderel.android.selrino.DOCUMENT_ID", mCurrentDocument.mId);
                    setResult(Constants.RESULT_DOWNLOAD_EDITION, intent);
                    finish();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    setResult(mOpenedByBookmarks ? Constants.RESULT_CLOSE_BOOKMARKS : Constants.RESULT_CLOSE_DETAILS);
                    finish();
                } else if (which == DialogInterface.BUTTON_NEGATIVE && goBack) {
                    if (mOpenedBySearch) {
                        reOpenSearch();
                    } else {
                        setResult(mOpenedByBookmarks ? Constants.RESULT_NOTIFY_DATA : Constants.RESULT_CLOSE_DETAILS);
                        finish();
                    }
                }
            }
        };

        // Reads the dialog state extra from the launch intent, which must carry extras here; only
        // the value 100 selects the buy message.
        boolean isForSale = getIntent().getExtras().getInt(INTENT_KEY_DIALOG_BUTTON_STATE) == 100 ? true : false;

        int alertMessage = isForSale ? R.string.alert_dialog_preview_buy_message : R.string.alert_dialog_preview_download_message;

        if (goBack) {
            DialogHelper.showAlertDialog(this, R.string.alert_dialog_preview_title, alertMessage, R.string.ok, R.string.no_thanks, clickListener);
        } else {
            DialogHelper.showAlertDialog(this, R.string.alert_dialog_preview_title, alertMessage, R.string.ok, R.string.go_to_shop, R.string.close_hint, clickListener);
        }
    }

    /**
     * Keeps a single selected toolbar button; re-selecting the same id leaves it selected.
     */
    private void toggleToolbarButton(View v) {

        if (mLastSelectedToolbarView != null && v.getId() != mLastSelectedToolbarView.getId()) {
            mLastSelectedToolbarView.setSelected(false);
        }

        v.setSelected(true);
        mLastSelectedToolbarView = v;
    }

    // ------------- Switch Button Handling -----------------------

    private void setupToolbarButtons() {

        // When the summed button widths exceed the screen width, the two button groups are shown
        // one at a time in a ViewSwitcher with left and right switch buttons; otherwise both
        // groups show directly.
        mToolbarViewSwitcher = (ViewSwitcher) this.findViewById(R.id.activity_reader_toolbar_switcher_buttons);

        boolean showSwitchableButtons = calculateButtonsWidth() > getResources().getDisplayMetrics().widthPixels;

        setToolbarButtonSwitcherVisibility(showSwitchableButtons);
        checkToolbarHomeButton();

        if (showSwitchableButtons) {
            // Init switch Buttons
            final Button toolbarButtonSwitchLeft = (Button) this.findViewById(R.id.activity_reader_toolbar_button_switch_left);
            final Button toolbarButtonSwitchRight = (Button) this.findViewById(R.id.activity_reader_toolbar_button_switch_right);

            // Init Animation Listeners
            mToolbarAnimationListenerRight = new PmxAnimationListener() {

                /**
                 * Change all the relevant view settings, when the slide animations ends
                 */
                public void onAnimationEnd(Animation animation) {

                    // Change the Slide Animations
                    setSwitcherAnimations(R.anim.view_reader_toolbar_left_in, R.anim.view_reader_toolbar_right_out);
                    // setSwitcherAnimations loads fresh Animation objects, so the listener has to
                    // be attached again to the new out-animation or the next switch would not swap
                    // the buttons.
                    mToolbarViewSwitcher.getOutAnimation().setAnimationListener(mToolbarAnimationListenerLeft);

                    // Swap the switch buttons
                    toolbarButtonSwitchRight.setSelected(false);
                    toolbarButtonSwitchRight.setVisibility(View.GONE);
                    toolbarButtonSwitchLeft.setVisibility(View.VISIBLE);
                }
            };

            // Mirror of the right listener: after switching to the second group it prepares the
            // reverse animations and shows the right switch button.
            mToolbarAnimationListenerLeft = new PmxAnimationListener() {

                /**
                 * Change all the relevant view settings, when the slide animations ends
                 */
                public void onAnimationEnd(Animation animation) {

                    // Change the Slide Animations
                    setSwitcherAnimations(R.anim.view_reader_toolbar_right_in, R.anim.view_reader_toolbar_left_out);
                    mToolbarViewSwitcher.getOutAnimation().setAnimationListener(mToolbarAnimationListenerRight);

                    // Swap the switch buttons
                    toolbarButtonSwitchLeft.setSelected(false);
                    toolbarButtonSwitchLeft.setVisibility(View.GONE);
                    toolbarButtonSwitchRight.setVisibility(View.VISIBLE);
                }
            };

            // Set the start-animation, and the animation listener
            mToolbarViewSwitcher.setDisplayedChild(0);
            // Initial state shows group 0, with animations and listener prepared for the first
            // switch to group 1.
            mToolbarViewSwitcher.setOutAnimation(this, R.anim.view_reader_toolbar_right_out);
            mToolbarViewSwitcher.setInAnimation(this, R.anim.view_reader_toolbar_left_in);
            mToolbarViewSwitcher.getOutAnimation().setAnimationListener(mToolbarAnimationListenerLeft);
        }
    }

    /**
     * A reader opened in reopen mode gets a back-style home button, in a wide variant on
     * extra-large screens.
     */
    private void checkToolbarHomeButton() {

        if (mReopen) {
            int buttonResourceId = Utils.isScreenXLarge() ? R.drawable.reader_toolbar_button_back_wide_selector : R.drawable.reader_toolbar_button_back_selector;
            findViewById(R.id.activity_reader_toolbar_kiosk_button).setBackgroundResource(buttonResourceId);
        }
    }

    /**
     * Estimates the toolbar width from the minimum widths of button backgrounds: home and close,
     * plus every visible child of the left and right groups. It runs before initToolbarButtons
     * hides buttons by flag, so those buttons still count here.
     */
    private int calculateButtonsWidth() {

        int combinedWidth = 0;
        ViewGroup buttonLeftView = ((ViewGroup) findViewById(R.id.activity_reader_toolbar_buttons_left));
        ViewGroup buttonRightView = ((ViewGroup) findViewById(R.id.activity_reader_toolbar_buttons_right));

        // add home and close button widths
        combinedWidth += findViewById(R.id.activity_reader_toolbar_kiosk_button).getBackground().getMinimumWidth();
        combinedWidth += findViewById(R.id.activity_reader_toolbar_close_button).getBackground().getMinimumWidth();

        int buttonCount = buttonLeftView.getChildCount();
        for (int i = 0; i < buttonCount; i++) {
            if (buttonLeftView.getChildAt(i).getVisibility() == View.VISIBLE) {
                combinedWidth += buttonLeftView.getChildAt(i).getBackground().getMinimumWidth();
            }
        }
        buttonCount = buttonRightView.getChildCount();
        for (int i = 0; i < buttonCount; i++) {
            if (buttonRightView.getChildAt(i).getVisibility() == View.VISIBLE) {
                combinedWidth += buttonRightView.getChildAt(i).getBackground().getMinimumWidth();
            }
        }
        return combinedWidth;
    }

    private void setSwitcherAnimations(int animIn, int animOut) {
        mToolbarViewSwitcher.setOutAnimation(this, animOut);
        mToolbarViewSwitcher.setInAnimation(this, animIn);
    }

    /**
     * Both switch buttons are set up together: only the left one starts visible, and the plain
     * groups are hidden whenever the switcher is shown.
     */
    private void setToolbarButtonSwitcherVisibility(boolean visible) {

        // Switcher View
        mToolbarViewSwitcher.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Switch Buttons
        findViewById(R.id.activity_reader_toolbar_button_switch_left).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.activity_reader_toolbar_button_switch_right).setVisibility(View.GONE);

        // Non-Switch Buttons
        findViewById(R.id.activity_reader_toolbar_buttons_left).setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.activity_reader_toolbar_buttons_right).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Marks the tapped switch button and shows group 1; the out-animation listener then swaps
     * which switch button is visible.
     */
    public void onClickSwitchLeft(View view) {

        view.setSelected(true);
        mToolbarViewSwitcher.setDisplayedChild(1);
    }

    public void onClickSwitchRight(View view) {

        view.setSelected(true);
        mToolbarViewSwitcher.setDisplayedChild(0);
    }

    /**
     * A search started from inside the reader arrives here; the query is stored first because the
     * search adapter is built from it.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mSearchQuery = intent.getStringExtra(SearchManager.QUERY);
            setListViewAdapter(AdapterType.SEARCH);
            executeSearchTask();
        }

        super.onNewIntent(intent);
    }

    /**
     * Saves the page as last opened, so onResume lands on it, and opens the article from the
     * launch extras.
     */
    private void showSearchResult(int page, String emagId) {
        mOpenedBySearch = true;
        SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(Long.valueOf(emagId), page);

        long pageId = mCurrentDocument.getPageId(page);

        launchArticleActivity(mHtmlContent, mResourceId, mResourceType, pageId);
    }

    /**
     * Hotzones without a WidgetType carry only the older numeric resource type and go through the
     * constant-based switch.
     */
    public void onHotzoneClicked(ViewHotzone hotZone) {

        if (hotZone.mWidgetType == null) {
            handleOldWidgetType(hotZone);
        } else {
            handleNewWidgetType(hotZone);
        }
    }

    /**
     * Maps numeric resource types to the same handlers as the enum path; widget, map and gallery
     * types all open WidgetActivity as CLASSIC.
     */
    private void handleOldWidgetType(final ViewHotzone hotZone) {

        switch (hotZone.mOldWidgetType) {

            case Constants.RESOURCE_TYPE_VIDEO:

                launchMediaPlayer(hotZone.mResourceId, hotZone.mContent, hotZone.mSourceId, "video/mp4");
                break;
            case Constants.RESOURCE_TYPE_AUDIO:

                launchMediaPlayer(hotZone.mResourceId, hotZone.mContent, hotZone.mSourceId, "audio/mp3");
                break;
            case Constants.RESOURCE_TYPE_JPEG:
                launchImageActivity(hotZone);
                break;
            case Constants.RESOURCE_TYPE_HTML:
            case Constants.RESOURCE_TYPE_TEXT:

                launchArticleActivity(hotZone.mContent, hotZone.mResourceId, hotZone.mSourceId, hotZone.mPageId);
                break;
            case Constants.RESOURCE_TYPE_WIDGET:
            case Constants.RESOURCE_TYPE_MAPS:
            case Constants.RESOURCE_TYPE_GALLERY:
                launchWidgetActivity(hotZone.mContent, hotZone.mResourceId, WidgetType.CLASSIC.ordinal());
                break;
            case Constants.RESOURCE_TYPE_PAGE:
                handlePageLink(hotZone);
                break;
            case Constants.RESOURCE_TYPE_URL:
            case Constants.RESOURCE_TYPE_YOUTUBE:
                handleUrlWidget(hotZone);
                break;
            case Constants.RESOURCE_TYPE_EMAIL:
                Utils.launchMailActivity(this, hotZone.mContent);
                break;
            default:
                launchDefault(hotZone.mContent, hotZone.mResourceId, WidgetType.CLASSIC.ordinal());
                break;
        }
    }

    /**
     * Enum-based routing; CLASSIC, GALLERY and MAPS pass their own ordinal on to WidgetActivity.
     */
    private void handleNewWidgetType(final ViewHotzone hotZone) {

        switch (hotZone.mWidgetType) {
            case VIDEO:
                launchMediaPlayer(hotZone.mResourceId, hotZone.mContent, hotZone.mSourceId, "video/mp4");
                break;
            case AUDIO:
                launchMediaPlayer(hotZone.mResourceId, hotZone.mContent, hotZone.mSourceId, "audio/mp3");
                break;
            case IMAGE:
                launchImageActivity(hotZone);
                break;
            case TEXT:
                launchArticleActivity(hotZone.mContent, hotZone.mResourceId, hotZone.mSourceId, hotZone.mPageId);
                break;
            case CLASSIC:
            case GALLERY:
            case MAPS:
                launchWidgetActivity(hotZone.mContent, hotZone.mResourceId, hotZone.mWidgetType.ordinal());
                break;
            case URL:
            case YOUTUBE:
                handleUrlWidget(hotZone);
                break;
            case EMAIL:
                Utils.launchMailActivity(this, hotZone.mContent);
                break;
            case PAGE:
                handlePageLink(hotZone);
                break;
            default:
                launchDefault(hotZone.mContent, hotZone.mResourceId, hotZone.mWidgetType.ordinal());
                break;
        }
    }

    /**
     * The hotzone content holds a page id; the index returned for it is shifted down by one before
     * use, and the jump happens only if that position exists.
     */
    private void handlePageLink(final ViewHotzone hotZone) {
        int pageNumber = SelriNoApplication.getDatabaseAdapter().getPageIndex(Long.valueOf(hotZone.mContent));

        logFlurryEvent("reader_open_pagelink", hotZone.mResourceId);

        if (mCurrentDocument.pageExists(pageNumber - 1)) {
            mShouldListViewAnimate = false;
            setCurrentPage(pageNumber - 1);
        }
    }

    /**
     * A source id of 2 opens the link with an external ACTION_VIEW intent; any other source id
     * uses the in-app browser.
     */
    private void handleUrlWidget(final ViewHotzone hotZone) {

        logFlurryEvent("reader_open_weblink", hotZone.mResourceId);

        if (hotZone.mSourceId == 2) {
            // open the a webpage link in a bowser
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(hotZone.mContent));
            startActivity(i);
        } else {
            // otherwise open it in the local browser
            Utils.openInternalBrowser(this, hotZone.mContent, mCurrentDocument);
        }
    }

    /**
     * Fallback for unknown types: a valid URL opens in the in-app browser, a path ending in
     * index.html opens as a widget, and anything else only shows a toast.
     */
    private void launchDefault(String hotzoneContent, long resourceId, int ordinal) {

        if (URLUtil.isValidUrl(hotzoneContent)) {
    
            Utils.openInternalBrowser(this, hotzoneContent, mCurrentDocument);
        } else if (isPathToIndexHtml(hotzoneContent)) {
    
            launchWidgetActivity(hotzoneContent, resourceId, ordinal);
        } else {
            Toast.makeText(this, R.string.toast_widget_not_handable, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isPathToIndexHtml(String hotzoneContent) {
        return hotzoneContent.endsWith("index.html") ? true : false;
    }

    /**
     * Local media resolves to a file URI under the document's root folder; remote content is used
     * as the URI directly. For any other source id the intent has no data or type.
     */
    private void launchMediaPlayer(long resourceId, final String content, final int sourceId, final String action) {

        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);

        switch (sourceId) {
            case Constants.SOURCE_TYPE_LOCAL:
                mediaIntent.setDataAndType(Uri.parse("file://" + mCurrentDocument.mRootFolder + content), action);
                break;
            case Constants.SOURCE_TYPE_REMOTE:
                mediaIntent.setDataAndType(Uri.parse(content), action);
                break;
        }

        startActivity(mediaIntent);

        if (SelriNoApplication.isUiBlockerVisible()) {
            SelriNoApplication.dismissUiBlocker();
        }
        
        // The MIME type decides whether the event is logged as audio or video.
        logFlurryEvent(action.equals("audio/mp3")? "reader_open_audio" : "reader_open_video", resourceId);
    }

    /**
     * Passes the page context a widget needs: ids, root folder, current page number, page id and
     * small page image.
     */
    private void launchWidgetActivity(final String resourcePath, final long hotzoneId, final int widgetType) {

        Intent intent = new Intent(this.getBaseContext(), WidgetActivity.class);
        intent.putExtra("extra_emag_id", mCurrentDocument.mId);
        intent.putExtra("extra_resource_path", resourcePath);
        intent.putExtra("extra_resource_id", hotzoneId);
        intent.putExtra("extras_widget_type_ordinal", widgetType);
        intent.putExtra("extra_current_page_number", mCurrentDocument.getCurrentPageNumber());
        intent.putExtra("extra_root_folder", mCurrentDocument.mRootFolder);
        intent.putExtra("extra_small_page_image_path", mCurrentDocument.getSmallPageImagePath());
        intent.putExtra("extra_page_id", mCurrentDocument.getPageId(mCurrentDocument.getCurrentPageNumber()));
        intent.putExtra("extras_edition_title", mCurrentDocument.getTitleName());
        startActivity(intent);
    }

    /**
     * Wraps a bare resource id and source type in a ViewHotzone so bookmark reopening can share
     * the main image launcher.
     */
    private void launchImageActivity(long resourceId, int sourceType) {
        ViewHotzone hotZone = new ViewHotzone();
        hotZone.mResourceId = resourceId;
        hotZone.mSourceId = sourceType;

        launchImageActivity(hotZone);
    }

    /**
     * Starts one of three image screens by source type. Clipping shows a UI blocker and passes the
     * hotzone rectangle with the page bitmap. Local opens the slidable image screen. Anything else
     * passes the resource path and the small page image.
     */
    public void launchImageActivity(final ViewHotzone hotzone) {

        mIsActionPerformed = true;

        Intent intent = null;
        int sourceType = hotzone.mSourceId;

        if (sourceType == Constants.SOURCE_TYPE_CLIPPING) {

            SelriNoApplication.setUpUiBlocker(this);
            SelriNoApplication.showUiBlocker(true);

            // Zone order is x, y, width, height, taken as they stand from the hotzone.
            int[] zone = { hotzone.mX, hotzone.mY, hotzone.mWidth, hotzone.mHeight };
            intent = new Intent(this.getBaseContext(), ImageActivity.class);
            intent.putExtra("extra_emag_id", mCurrentDocument.mId);
            intent.putExtra("extra_resource_id", hotzone.mResourceId);
            intent.putExtra("extra_source_type", hotzone.mSourceId);
            intent.putExtra("extra_page_id", hotzone.mPageId);
            intent.putExtra("extra_page_bitmap_uri", mCurrentDocument.getPage(mCurrentDocument.getPagePosition(hotzone.mPageId)).getBitmapUri());
            intent.putExtra("extra_page_zone", zone);

        } else if (sourceType == Constants.SOURCE_TYPE_LOCAL) {

            intent = new Intent(this.getBaseContext(), ImageActivitySlidable.class);
            intent.putExtra("extra_emag_id", mEmagId);
            intent.putExtra("extra_resource_id", hotzone.mResourceId);
            intent.putExtra("extra_source_type", hotzone.mSourceId);

        } else {

            intent = new Intent(this.getBaseContext(), ImageActivity.class);
            intent.putExtra("extra_emag_id", mEmagId);
            intent.putExtra("extra_resource_id", hotzone.mResourceId);
            intent.putExtra("extra_source_type", hotzone.mSourceId);
            intent.putExtra("extra_page_id", hotzone.mPageId);
            intent.putExtra("extra_resource_path", hotzone.mContent);
            intent.putExtra("extra_small_page_image_path", mCurrentDocument.getSmallPageImagePath());
        }

        intent.putExtra("extra_current_page_number", mCurrentDocument.getCurrentPageNumber());
        intent.putExtra("extra_edition_title", mCurrentDocument.getTitleName());

        startActivityForResult(intent, Constants.REQUEST_CODE_IMAGE_ACTIVITY);
    }

    /**
     * Opens the text view of an article unless text mode is disabled or another launch is pending.
     * Local sources are read through EncryptionHelper from the root folder, inline sources are
     * used as given, and any other source type starts from an empty string.
     */
    public void launchArticleActivity(String htmlContent, long resourceId, int resourceType, long pageId) {

        if (!SelriNoApplication.getBooleanValue("disable_reader_text_mode") && !mIsActionPerformed) {

            mIsActionPerformed = true;

            String parsedHtmlData = "";

            switch (resourceType) {
                case Constants.SOURCE_TYPE_LOCAL:
                    parsedHtmlData = EncryptionHelper.getDecryptedFileContent(mCurrentDocument.mRootFolder + htmlContent);
                    break;
                case Constants.SOURCE_TYPE_INLINE:
                    parsedHtmlData = htmlContent;
                    break;
            }

            // The prepared HTML gets the root folder so the content can resolve relative
            // resources.
            parsedHtmlData = Utils.prepareHtmlContent(parsedHtmlData, mCurrentDocument.mRootFolder);

            Intent intent = new Intent(this.getBaseContext(), ArticleActivity.class);
            intent.putExtra("extra_parsed_html_data", parsedHtmlData);
            intent.putExtra("extras_edition_title", mCurrentDocument.getTitleName());
            intent.putExtra("extra_resource_id", resourceId);
            intent.putExtra("extra_source_type", resourceType);
            intent.putExtra("extra_resource_path", htmlContent);
            intent.putExtra("extra_current_page_number", mCurrentDocument.getCurrentPageNumber());
            intent.putExtra("extra_key_page_id", pageId);
            intent.putExtra("extra_emag_id", mEmagId);

            // Preview editions pass the full image of the article's page, found by matching
            // pageId; the last match wins and index 0 is used when none matches.
            if (isPreviewEdition()) {

                int articleIndex = 0;
                for (int i = 0; i < mCurrentDocument.mPageIds.length; i++) {
                    if (mCurrentDocument.mPageIds[i] == pageId) {
                        articleIndex = i;
                    }
                }
                intent.putExtra("extra_small_page_image_path", mCurrentDocument.getPageImagePath(articleIndex));
            } else {
                intent.putExtra("extra_small_page_image_path", mCurrentDocument.getSmallPageImagePath());
            }

            startActivityForResult(intent, Constants.REQUEST_CODE_ARTICLE_ACTIVITY);
        }
    }
    
    private void logFlurryEvent(String flurryEvent, long resourceId) {
        logFlurryEvent(flurryEvent, resourceId, false);
    }
    
    /**
     * Attaches the edition id and a "Seite N" page value built from the current page; resourceId 0
     * means "none" and is left out.
     */
    private void logFlurryEvent(String flurryEvent, long resourceId, boolean timed) {
        HashMap<String, String> paramsReader = new HashMap<String, String>();
        paramsReader.put("editionId", FlurryHelper.concatenateValueParams(getString(R.string.app_name), mCurrentDocument.getTitleName(), mCurrentDocument.mId));
        paramsReader.put("pageNumber", FlurryHelper.concatenateValueParams(getString(R.string.app_name), mCurrentDocument.getTitleName(), mCurrentDocument.mId, "Seite " + String.valueOf(mCurrentDocument.getCurrentPageNumber())));
        if (resourceId != 0) {
            paramsReader.put("resourceId", String.valueOf(resourceId));
        }
        FlurryHelper.logEvent(flurryEvent, FlurryHelper.collectParams(paramsReader), timed);
    }

    /**
     * Reopens a bookmarked resource from intent extras: it stores the bookmarked page as last
     * opened, jumps there, then dispatches on the widget-type ordinal. The ordinal must lie within
     * WidgetType's range, and a missing extra defaults to the first constant.
     */
    private void openBookmarkResource(final Intent intent) {

        mOpenedByBookmarks = true;

        final DatabaseAdapter databaseAdapter = SelriNoApplication.getDatabaseAdapter();

        String contentPath = intent.getStringExtra(INTENT_KEY_CONTENT_PATH);
        long resourceId = intent.getLongExtra(INTENT_KEY_RESOURCE_ID, 0);
        int sourceType = intent.getIntExtra(INTENT_KEY_SOURCE_TYPE, 0);
        int pageNumber = mCurrentDocument.getPagePosition(intent.getLongExtra(INTENT_KEY_PAGE_ID, 0));
        int widgetTypeOrdinal = intent.getIntExtra(INTENT_KEY_WIDGET_TYPE_ORDINAL, 0);
        WidgetType widgetType = WidgetType.values()[widgetTypeOrdinal];

        // sets the bookmarked page as new last opend page
        databaseAdapter.setLastOpenedPage(mEmagId, pageNumber);
        setCurrentPage(pageNumber);

        switch (widgetType) {
            case TEXT:
                if (!SelriNoApplication.getBooleanValue("disable_reader_text_mode")) {
                    // The page id of the bookmarked page is passed, as the other callers do.
                    launchArticleActivity(contentPath, resourceId, sourceType, mCurrentDocument.getPageId(pageNumber));
                } else {
                    // In text-mode-disabled case the page fragment may not exist yet right after
                    // the jump, so the highlight is deferred to onGlobalLayout.
                    if (mViewPagerAdapter.getCurrentFragment() == null) {
                        mAnimateArticle = true;
                    } else {
                        mViewPagerAdapter.getCurrentFragment().animateSearchResult(resourceId);
                    }
                }
                break;
            case VIDEO:
                launchMediaPlayer(resourceId, contentPath, sourceType, "video/mp4");
                break;
            case AUDIO:
                launchMediaPlayer(resourceId, contentPath, sourceType, "audio/mp3");
                break;
            case IMAGE:
                // An image bookmark is located through its hotzone on the bookmarked page; the
                // first match is opened with full hotzone data.
                ArrayList<ViewHotzone> hotzoneList = databaseAdapter.getHotzones(resourceId, mCurrentDocument.getPageId(pageNumber));

                // No hotzone on that page means the bookmark points one page too far: the reader
                // steps back one page, opens the image from its id alone, and rewrites the stored
                // bookmark to that page.
                if (hotzoneList.isEmpty()) {
                    pageNumber = pageNumber - 1;
                    databaseAdapter.setLastOpenedPage(mEmagId, pageNumber);
                    setCurrentPage(pageNumber);

                    launchImageActivity(resourceId, sourceType);
                    repareBookmark(databaseAdapter, pageNumber, resourceId);
                } else {
                    launchImageActivity(hotzoneList.get(0));
                }
                break;
            case PAGE:
                break;
            default:
                launchDefault(contentPath, resourceId, widgetTypeOrdinal);
                break;
        }

        Log.i(LOG_TAG, " :: openBookmarkResource finished :: ");
    }

    /**
     * Removes the bookmark by resource id and clears the toolbar bookmark state only if the
     * bookmark belonged to the page being shown.
     */
    private void deleteBookmark(int position) {

        final Bookmark bookmark = (Bookmark) mAdapter.getItem(position);
        SelriNoApplication.getDatabaseAdapter().deleteResourceBookmark(mEmagId, bookmark.resource_id);

        if (bookmark.page_id == mCurrentDocument.getPageId(mCurrentDocument.getCurrentPageNumber())) {
            setBookmarkButtonSelected(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    // moves the stored bookmark to the given page if it points to another one
    private void repareBookmark(final DatabaseAdapter databaseAdapter, int pageNumber, long resourceId) {

        Bookmark bookmark = databaseAdapter.getBookmark(mEmagId, resourceId);
        // Negative page numbers are clamped to 0 before the lookup, e.g. -1 becomes page 0.
        long newPageId = mCurrentDocument.getPageId(pageNumber <= 0 ? 0 : pageNumber);

        if (bookmark != null && bookmark.page_id != newPageId) {

            bookmark.page_id = newPageId;

            databaseAdapter.updateBookmark(bookmark);
        }
    }

    /**
     * Only OK and RESULT_NOTIFY_DATA results refresh the strip and clear the pending-launch guard;
     * an image screen may also return a page to jump to.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Constants.RESULT_NOTIFY_DATA || resultCode == RESULT_OK) {
            mAdapter.notifyDataSetChanged();

            switch (requestCode) {
                case Constants.REQUEST_CODE_ARTICLE_ACTIVITY:
                    mIsActionPerformed = false;
                    break;
                case Constants.REQUEST_CODE_IMAGE_ACTIVITY:
                    if (data != null) {
                        // The current page is the fallback, so a result without the page extra
                        // leaves the position unchanged.
                        int pageNumber = data.getIntExtra("com.welderel.selrino.android.reader.activity.ImageBoardActivity.pageNumber", mCurrentDocument.getCurrentPageNumber());
                        SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mEmagId, pageNumber);
                        setCurrentPage(pageNumber);
                    }
                    mIsActionPerformed = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the pager to a single-page index. In landscape, item k > 0 shows pages 2k-1 and 2k:
     * page 4 goes to item 2 and page 3 also goes to item 2, with the document's current page
     * recorded as 3 in both cases. Page 0 is item 0.
     */
    private void setCurrentPage(int pageNumber) {

        // Page 0 schedules the delayed actions directly, since the pager may already be on item 0
        // and then no selection callback would schedule them.
        if (pageNumber == 0) {
            startDelayedActions(pageNumber);
        }

        if (pageNumber != mCurrentDocument.getCurrentPageNumber()) {

            // A zoomed page is reset first and paging re-enabled, or the pager would stay locked
            // after the jump.
            resetImageZoomViewZooming();

            if (mIsPortrait) {

                mPageReader.setCurrentItem(pageNumber);
                mCurrentDocument.setCurrentPageNumber(pageNumber);
            } else {
                // The buttons are moved before the item changes, using the target page index.
                if (isChangeTopButtonPositions(pageNumber))
                    changeTopButtonPositions(pageNumber);

                if (pageNumber == 0) {
                    mPageReader.setCurrentItem(pageNumber);
                    mCurrentDocument.setCurrentPageNumber(pageNumber);
                } else if (pageNumber % 2 == 0) {
                    // For an even page the spread's left page, pageNumber - 1, becomes the current
                    // page.
                    mCurrentDocument.setCurrentPageNumber(pageNumber - 1);
                    mPageReader.setCurrentItem(pageNumber / 2);
                } else {
                    mCurrentDocument.setCurrentPageNumber(pageNumber);
                    mPageReader.setCurrentItem((pageNumber / 2) + 1);
                }
            }
        }
    }

    /**
     * Swaps in a placeholder drawable tied to a new PageBitmapWorkerTask and runs the task on the
     * given paths. It proceeds only when cancelPotentialWork allows it for the first path, which
     * imagePath must therefore contain.
     */
    public void loadBitmap(final ImageZoomView imageView, final int sampleSize, final boolean animate, final PageBitmapWorkerTask.Callback callback, final String... imagePath) {

        if (PageBitmapWorkerTask.cancelPotentialWork(imagePath[0], imageView)) {

            // Orientation is re-read because the task decodes differently for portrait and
            // landscape.
            mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            final PageBitmapWorkerTask task = new PageBitmapWorkerTask(imageView, sampleSize, animate, mIsPortrait);
            task.setCallback(callback);

            Bitmap placeHolderBitmap = null;

            // The placeholder is the view's current rendering, so the old image stays visible
            // while the new one decodes.
            if (imageView.getDrawable() != null) {

                imageView.setDrawingCacheEnabled(true);
                // Before API 11 the drawing cache has to be built explicitly before it can be
                // read.
                if (Build.VERSION.SDK_INT > 10) {
                    placeHolderBitmap = imageView.getDrawingCache(true);
                } else {
                    imageView.buildDrawingCache(true);
                    placeHolderBitmap = imageView.getDrawingCache();
                }

                // If no cache is available the view is drawn into a new RGB_565 bitmap; if memory
                // runs out the error is logged and the placeholder stays null.
                if (placeHolderBitmap == null) {
                    try {
                        placeHolderBitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(placeHolderBitmap);
                        imageView.draw(canvas);

                    } catch (OutOfMemoryError oom) {
                        FlurryHelper.logCatchError(LOG_TAG, "loadBitmap", oom.getMessage(), oom);
                    }
                }
            }

            // The AsyncDrawable links the view to its task, which is what cancelPotentialWork
            // checks on the next call.
            final PageBitmapWorkerTask.AsyncDrawable asyncDrawable = new PageBitmapWorkerTask.AsyncDrawable(SelriNoApplication.getApplicationInstance().getResources(), placeHolderBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            // Measuring with 0, 0 makes the view re-measure with unspecified size against the new
            // drawable.
            imageView.measure(0, 0);

            Utils.executeBackgroundTask(task, imagePath);
        }
    }

    /**
     * Uses the ViewPager states: 0 idle, 1 dragging, 2 settling.
     */
    public void onPageScrollStateChanged(int state) {

        // state is idle
        if (state == 0) {
            // if not state.SETTLING
            if (!mStateSettling && mCurrentDocument.getCurrentPageNumber() > 0) {

                // Reaching idle with no settling phase since the last idle, past page 0, raises
                // the preview dialog for previews; full editions open the drawer and log an
                // end-of-edition event.
                if (isPreviewEdition()) {
                    showBuyFullEditionDialog(false);
                } else {
                    openPageSlider();
                    logFlurryEvent("edition_end_reader", 0);
                }
            }
            // Cleared on every idle so the next gesture is judged on its own.
            mStateSettling = false;
        } else if (state == 2) {
            mStateSettling = true;
        } else if (state == 1) {
            // A drag by the user makes the next strip highlight animate.
            mShouldListViewAnimate = true;
        }
    }

    public void onPageScrolled(int pageNumber, float pageOffset, int pageOffsetPixels) {
    }

    /**
     * Receives a pager item index, not a page index. In landscape the strip highlights thumbnail
     * 2k and the current page becomes 2k-1, so item 3 highlights 6 and records page 5. It then
     * refreshes the bookmark button, schedules delayed actions and starts a timed page-view event.
     */
    public void onPageSelected(int pageNumber) {

        // The previous page's timed event ends before a new one starts below.
        logFlurryEndTimedEventShowPage();
        
        if (mIsPortrait) {

            if (mAdapter.mAdapterType.equals(AdapterType.PAGE)) {
                mListView.setItemHighlighted(pageNumber, mShouldListViewAnimate);
            }
            mCurrentDocument.setCurrentPageNumber(pageNumber);
        } else {
            if (pageNumber == 0) {
                if (mAdapter.mAdapterType.equals(AdapterType.PAGE)) {
                    mListView.setItemHighlighted(pageNumber, mShouldListViewAnimate);
                }
                mListView.setItemHighlighted(pageNumber * 2, mShouldListViewAnimate);
            } else {
                if (mAdapter.mAdapterType.equals(AdapterType.PAGE)) {
                    mListView.setItemHighlighted(pageNumber * 2, mShouldListViewAnimate);
                }
            }

            if (isChangeTopButtonPositions(pageNumber))
                changeTopButtonPositions(pageNumber);

            // Inverse of the mapping in setCurrentPage: item 0 maps to page 0, item k to its left
            // page 2k-1.
            mCurrentDocument.setCurrentPageNumber(pageNumber == 0 ? 0 : pageNumber * 2 - 1);
        }

        setBookmarkButtonSelected(SelriNoApplication.getDatabaseAdapter().isPageBookmarked(mEmagId, mCurrentDocument.getPageId(mCurrentDocument.getCurrentPageNumber())));

        startDelayedActions(pageNumber);
        logFlurryEvent("reader_show_page", mResourceId, true);
    }

    private void logFlurryEndTimedEventShowPage() {
        FlurryAgent.endTimedEvent("reader_show_page");
    }

    /**
     * Only the first successfully loaded bitmap computes the button positions; after that the -1
     * sentinels are gone and later loads skip this.
     */
    public void onPageBitmapLoaded(ImageZoomView pageImage, boolean failed) {

        if (!isPagePositionsCalculated() && !failed) {
            calculatePagePositions(pageImage);
            applyTopButtonsPositions();
            setBookmarkButtonSelected(SelriNoApplication.getDatabaseAdapter().isPageBookmarked(mEmagId, mCurrentDocument.getPageId(mCurrentDocument.getCurrentPageNumber())));
            animateTopButtons(ZoomMode.ZOOMED_OUT);
        }
    }

    // --------------------------------------top button positioning---------------------------------------

    private boolean isChangeTopButtonPositions(final int pageNumber) {
        // Decides whether landscape buttons must move when going to pagerItem. The first item
        // always moves them, the last item only when the single-page count is even, and an inner
        // item only when leaving the first or last item. Returns false until positions are
        // calculated.
        boolean isChange = false;
        final int currentPageNum = mCurrentDocument.getCurrentPageNumber();
        final int lastPage = mViewPagerAdapter.getCount() - 1;
        final boolean singlePagesOdd = mViewPagerAdapter.getSinglePagesCount() % 2 != 0;

        if (isPagePositionsCalculated()) {
            if (pageNumber == 0) {
                isChange = mIsFirstOrLastPage = true;
            } else if (pageNumber == lastPage) {
                mIsFirstOrLastPage = true;

                if (singlePagesOdd)
                    isChange = false;
                else
                    isChange = true;
            } else if (pageNumber != 0 && pageNumber != lastPage) {
                // With an odd page count the item reached from page count-2 keeps the current
                // layout.
                if (singlePagesOdd && currentPageNum == mViewPagerAdapter.getSinglePagesCount() - 2)
                    isChange = false;
                else
                    isChange = mIsFirstOrLastPage ? true : false;

                mIsFirstOrLastPage = false;
            }
        }
        return isChange;
    }

    /**
     * Returns true if the top-button-position positions were calculated
     * 
     * @return Boolean - True if positions were calculated, false otherwise
     */
    private boolean isPagePositionsCalculated() {
        // All four values start at -1 and are set together by calculatePagePositions.
        return mPagePositionLeft != -1 && mPagePositionRight != -1 && mPagePositionTop != -1 && mPagePositionMiddle != -1;
    }

    /**
     * Hides both buttons, moves them to the edges of the current layout, and slides them back in;
     * the slide-in listener makes them visible at its end. On the first item the single page sits
     * right of the middle; on the last it sits left.
     */
    private void changeTopButtonPositions(final int pageNumber) {

        if (mHotzonesButton != null) {
            mHotzonesButton.setVisibility(View.INVISIBLE);
        }

        // Width 0 when the bookmark button was removed, so its right alignment offsets by nothing.
        int bookmarkButtonWidth = 0;

        if (mBookmarkButton != null) {
            mBookmarkButton.setVisibility(View.INVISIBLE);
            bookmarkButtonWidth = mBookmarkButton.getWidth();
        }
        if (pageNumber == 0) {
            // The 2-pixel lift is applied to every top margin, in both placement methods.
            Utils.setViewMargin(mHotzonesButton, mPagePositionMiddle, mPagePositionTop - 2, 0, 0);
            Utils.setViewMargin(mBookmarkButton, mPagePositionRight - bookmarkButtonWidth, mPagePositionTop - 2, 0, 0);
        } else if (pageNumber == (mViewPagerAdapter.getCount() - 1)) {

            Utils.setViewMargin(mHotzonesButton, mPagePositionLeft, mPagePositionTop - 2, 0, 0);
            Utils.setViewMargin(mBookmarkButton, mPagePositionMiddle - bookmarkButtonWidth, mPagePositionTop - 2, 0, 0);
        } else {
            Utils.setViewMargin(mHotzonesButton, mPagePositionLeft, mPagePositionTop - 2, 0, 0);
            Utils.setViewMargin(mBookmarkButton, mPagePositionRight - bookmarkButtonWidth, mPagePositionTop - 2, 0, 0);
        }

        animateTopButtons(ZoomMode.ZOOMED_OUT);
    }

    /**
     * Runs page follow-up work one second later on the UI thread: replaying widget animations and
     * reloading the page at full resolution if it was shown sampled. Each call schedules a new
     * task on a new Timer.
     */
    private void startDelayedActions(final int position) {
        // The earlier task is cancelled only while its scheduledExecutionTime reports 0.
        if (mDelayedActionsTask != null && mDelayedActionsTask.scheduledExecutionTime() == 0) {
            mDelayedActionsTask.cancel();
        }

        mDelayedActionsTask = new TimerTask() {

            @Override
            public void run() {

                // TimerTask runs on the timer's own thread, while the fragment and its views must
                // be touched on the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        PageFragment pageFragment = mViewPagerAdapter.getCurrentFragment();

                        if (pageFragment != null) {
                            
                            pageFragment.animateWidgets();
                            
                            // setToHighQuality is set before loading, and sample size 1 loads the
                            // full-resolution bitmap for both image paths.
                            if(!pageFragment.mImageView.mIsHighQuality) {
                                pageFragment.mImageView.setToHighQuality();
                                loadBitmap(pageFragment.mImageView, 1, false, null, pageFragment.mPrimeImagePath, pageFragment.mSecondImagePath);
                            }
                            
                        }
                    }
                });
            }
        };

        Timer timer = new Timer();
        timer.schedule(mDelayedActionsTask, 1000);
    }

    /**
     * Places the buttons after the first bitmap load. Portrait keeps the bookmark button's current
     * left position. Landscape uses the middle on page 0 and, for an even page count, on the last
     * page: with 10 pages and current page 9 the bookmark sits at the middle.
     */
    private void applyTopButtonsPositions() {
        if (mIsPortrait) {
            Utils.setViewMargin(mHotzonesButton, 0, mPagePositionTop - 2, 0, 0);
            Utils.setViewMargin(mBookmarkButton, mBookmarkButton != null ? mBookmarkButton.getLeft() : 0, mPagePositionTop - 2, 0, 0);
        } else {
            final int singlePages = mViewPagerAdapter.getSinglePagesCount();
            final boolean singlePagesOdd = singlePages % 2 != 0;
            final int posLeft = mCurrentDocument.getCurrentPageNumber() == 0 ? mPagePositionMiddle : mPagePositionLeft;
            final int posRight = mCurrentDocument.getCurrentPageNumber() == (singlePages - 1) && !singlePagesOdd ? mPagePositionMiddle : mPagePositionRight;

            Utils.setViewMargin(mHotzonesButton, posLeft, 0, 0, 0);
            Utils.setViewMargin(mBookmarkButton, posRight - (mBookmarkButton != null ? mBookmarkButton.getWidth() : 0), 0, 0, 0);
        }
    }

    // ---------------------------------------------- zoom reset ---------------------------------------------
    private void resetImageZoomViewZooming() {
        // Nothing changes when no fragment exists yet or the page is not zoomed.
        PageFragment fragment = mViewPagerAdapter.getCurrentFragment();

        if (fragment != null && fragment.mImageView.isZoomed()) {
            fragment.mImageView.zoomOut();
            mPageReader.setPagingEnabled(true);
        }
    }

    public Document getCurrentDocument() {
        return mCurrentDocument;
    }

    public HorizontalBaseAdapter getHorizontalListAdapter() {
        return mAdapter;
    }

    public View getLastSelectedToolbarView() {
        return mLastSelectedToolbarView;
    }

    public HorizontalListView getHorizontalListView() {
        return mListView;
    }
    // ---------------------------------------------- OnClickListener---------------------------------------------

    private class OnHorizontalListItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Fixed at construction; it must match the adapter installed in the same
         * setListViewAdapter call, because the handlers cast items to that mode's type.
         */
        private final AdapterType mType;

        public OnHorizontalListItemClickListener(AdapterType type) {
            this.mType = type;
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            switch (mType) {
                case BOOKMARK:
                    onClickBookmarkItem(parent, view, position, id);
                    break;
                case IMAGEBOARD:
                    onClickImageItem(parent, view, position, id);
                    break;
                case PAGE:
                    onClickPageItem(parent, view, position, id);
                    break;
                case SEARCH:
                    onClickSearchItem(parent, view, position, id);
                    break;
                default:
                    break;
            }
        }

        /**
         * Page thumbnails jump straight to their position, with the strip animating the highlight.
         */
        private void onClickPageItem(final AdapterView<?> parent, final View view, final int position, final long id) {

            mShouldListViewAnimate = true;
            mListView.setItemHighlighted(position, true);
            setCurrentPage(position);
            
            logFlurryEvent("reader_navigation_open_page", 0);
        }

        /**
         * Search results carry a list of fields: position 0 holds the resource id, 1 the source
         * type, 8 the content and 9 the page id, read with the casts shown.
         */
        private void onClickSearchItem(AdapterView<?> parent, View view, int position, long id) {

            SearchResult result = (SearchResult) mAdapter.getItem(position);
            final long resourceId = (Long) result.getArticles().get(0);
            final long pageId = (Long) result.getArticles().get(9);
            
            setCurrentPage(mCurrentDocument.getPagePosition(pageId));
            
            // With text mode disabled the article is highlighted on the page just shown; otherwise
            // its text view opens.
            if(SelriNoApplication.getBooleanValue("disable_reader_text_mode")) {
                mViewPagerAdapter.getCurrentFragment().animateSearchResult(resourceId);
            } else {
                launchArticleActivity((String) result.getArticles().get(8), (Long) result.getArticles().get(0), (Integer) result.getArticles().get(1), pageId);
            }
        }

        /**
         * Gallery images open through a hotzone built from the item, with source id 1, and the
         * reader also moves to the page that holds the image.
         */
        private void onClickImageItem(AdapterView<?> parent, View view, int position, long id) {

            ViewImage imageValues = (ViewImage) mAdapter.getItem(position);

            ViewHotzone hotzone = new ViewHotzone();
            hotzone.mContent = imageValues.mImagePath;
            hotzone.mResourceId = imageValues.mResourceId;
            hotzone.mSourceId = 1;

            launchImageActivity(hotzone);

            setCurrentPage(mCurrentDocument.getPagePosition(imageValues.mPageId));
        }

        /**
         * Copies the bookmark's fields into a fresh intent under the launch keys so
         * openBookmarkResource treats it like a launch from bookmarks.
         */
        private void onClickBookmarkItem(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            Bookmark bookmark = (Bookmark) ((HorizontalBookmarkAdapter) mAdapter).getItem(position);

            intent.putExtra(MagazinReaderActivity.INTENT_KEY_PAGE_ID, bookmark.page_id);
            intent.putExtra(MagazinReaderActivity.INTENT_KEY_WIDGET_TYPE_ORDINAL, bookmark.widget_type_ordinal);
            intent.putExtra(MagazinReaderActivity.INTENT_KEY_CONTENT_PATH, bookmark.content_path);
            intent.putExtra(MagazinReaderActivity.INTENT_KEY_RESOURCE_ID, bookmark.resource_id);
            intent.putExtra(MagazinReaderActivity.INTENT_KEY_SOURCE_TYPE, bookmark.source_type);

            openBookmarkResource(intent);
        }
    }

    // ---------------------------------------------- OnLongClickListener---------------------------------------------

    private class OnHorizontalListItemLongClickListener implements AdapterView.OnItemLongClickListener {

        /**
         * Only the bookmark mode installs this listener; the other modes' handlers are empty.
         */
        private final AdapterType mType;

        public OnHorizontalListItemLongClickListener(AdapterType type) {
            this.mType = type;
        }

        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            switch (mType) {
                case BOOKMARK:
                    onLongClickBookmarkItem(parent, view, position, id);
                    break;
                case IMAGEBOARD:
                    onLongClickImageItem(parent, view, position, id);
                    break;
                case PAGE:
                    onLongClickPageItem(parent, view, position, id);
                    break;
                case SEARCH:
                    onLongClickSearchItem(parent, view, position, id);
                    break;
                default:
                    break;
            }

            // Returns false in every mode, so the long press is never reported as consumed.
            return false;
        }

        private void onLongClickPageItem(final AdapterView<?> parent, final View view, final int position, final long id) {

        }

        private void onLongClickSearchItem(AdapterView<?> parent, View view, int position, long id) {
        }

        private void onLongClickImageItem(AdapterView<?> parent, View view, int position, long id) {
        }

        /**
         * Asks for confirmation; only the positive button deletes, using the position captured at
         * long-press time.
         */
        private void onLongClickBookmarkItem(AdapterView<?> parent, View view, final int position, long id) {

            DialogHelper.showAlertDialog(MagazinReaderActivity.this, R.string.alert_dialog_delete_bookmark_title, R.string.alert_dialog_delete_bookmark_message, R.string.ok, R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteBookmark(position);
                    }
                }
            });
        }
    }
}
