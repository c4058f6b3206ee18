/*
 * Shows one text hotzone as HTML in a zoomable WebView that can take screenshots, with an optional
 * advert in a second WebView below it. onCreate reads the intent extras first, then sets up both
 * web views, loads the article, restores the bookmark button state, applies branding flags and
 * logs an analytics event. Adding or removing a bookmark sets mNotifyData, so closing or pressing
 * back returns RESULT_NOTIFY_DATA to the caller instead of RESULT_OK. When selectable text is off
 * on newer SDKs, a runnable posted on mHandler blocks long clicks every 500 ms until onPause
 * removes it.
 */
package com.welderel.selrino.android.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.reader.view.PmxScreenTakerView;
import com.welderel.selrino.android.shop.activity.SpecialSharingActivity;
import com.welderel.selrino.android.task.AddBookmarkTask;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.Utils;

import java.util.HashMap;

/**
 * Activity to view a hotzone which is represented with a text.
 */
public class ArticleActivity extends BaseActivity {

    /**
     * Intent extra keys read in initIntentExtras; the edition title and page number keys are
     * instead read straight from the intent by the analytics methods.
     */
    public static final String INTENT_KEY_PARSED_HTML_DATA = "extra_parsed_html_data";

    public static final String INTENT_KEY_EMAG_ID = "extra_emag_id";

    public static final String INTENT_KEY_CURRENT_PAGE_NUMBER = "extra_current_page_number";

    public static final String INTENT_KEY_SMALL_PAGE_IMAGE_PATH = "extra_small_page_image_path";

    public static final String INTENT_KEY_SOURCE_TYPE = "extra_source_type";

    public static final String INTENT_KEY_RESOURCE_PATH = "extra_resource_path";

    public static final String INTENT_KEY_RESOURCE_ID = "extra_resource_id";

    public static final String INTENT_KEY_PAGE_ID = "extra_key_page_id";

    public static final String INTENT_KEY_EDITION_TITLE = "extras_edition_title";

    public static final String INTENT_KEY_PAGE_NUMBER = "extras_page_number";

    /**
     * The article view, which also supplies the zoom scale kept across configuration changes and
     * the screenshot stored with a new bookmark.
     */
    private PmxScreenTakerView mScreenTakerView;

    /**
     * The WebView for text where the advert is loaded into.
     */
    private WebView mAdvertWebView;

    private Button mBookmarkButton;

    private Button mSharingButton;

    /**
     * The state of this flag defines, whether the action performed in current
     * activity can modify some data related to the current print object which
     * had been set on creating of the activity.
     * <p/>
     * The "dirty" flag will be set on the following actions:
     * Bookmarks adding
     * Bookmarks deletion
     */
    private boolean mNotifyData = false;

    /**
     * Edition id used for the advert lookup, bookmark queries, sharing and analytics; it stays 0
     * when no extras were passed.
     */
    private long mEmagId;

    private long mResourceId;

    private long mPageId;

    /**
     * The path to the resource.
     */
    private String mResourcePath;

    /**
     * The page number goes to the sharing screen as its page index; the source type is stored in
     * new bookmarks.
     */
    private int mCurrentPageNumber;
    private int mSourceType;

    /**
     * Stays null when selectable text mode is on or the SDK is GINGERBREAD_MR1 or lower.
     */
    private TouchListenerRunnable mTouchListenerRunnable;

    private String mPageImagePath;

    private String mContent;

    /**
     * Created with the activity, so it posts to the thread that built the activity.
     */
    private final Handler mHandler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        // Must run before the advert lookup and the content load below, which depend on mEmagId
        // and mContent.
        initIntentExtras(getIntent().getExtras());
        mScreenTakerView = (PmxScreenTakerView) findViewById(
                R.id.activity_article_screen_taker_view);

        DatabaseAdapter databaseAdapter = SelriNoApplication.getDatabaseAdapter();
        // Depends on mScreenTakerView being found first, because enableSelectableWebView sets
        // listeners on it; it must also run before loading so JavaScript and link handling are
        // already in place.
        initWebView(mScreenTakerView);
        initAdvertWebView(databaseAdapter.getAdvertTemplate(mEmagId));
        mScreenTakerView.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null);

        mBookmarkButton = (Button) findViewById(R.id.activity_article_bookmark_button);
        mSharingButton = (Button) findViewById(R.id.sharing_button);
        // The button starts unselected and is selected only when this edition and resource already
        // have a bookmark.
        if (databaseAdapter.isResourceBookmarked(mEmagId, mResourceId)) {
            mBookmarkButton.setSelected(true);
        }

        checkBrandingSettingsOfToolbarButtons();
        logFlurryEventOpenText(databaseAdapter.isAdvertEnabled(mEmagId));
    }

    private void initAdvertWebView(String advertTemplate) {
        mAdvertWebView = (WebView) findViewById(R.id.activity_article_advertisement_web_view);
        initWebView(mAdvertWebView);
        // An empty template hides the advert view; otherwise it is wrapped to be centered, so
        // "<img>" becomes "<html><center><img></center></html>".
        if (!advertTemplate.isEmpty()) {
            advertTemplate =
                    "<html><" + "center>" + advertTemplate + "</" + "center" + "></html>";
            mAdvertWebView.loadData(advertTemplate, "text/html", "utf-8");
            mAdvertWebView.setVisibility(View.VISIBLE);
        } else {
            mAdvertWebView.setVisibility(View.GONE);
        }
    }

    /**
     * Each parameter value joins the app name, edition title and edition id, plus more parts for
     * the page and advert values; without a page number extra the page part reads "Seite -1".
     */
    private void logFlurryEventOpenText(boolean isAdEnabled) {
        String editionTitle = getIntent().getStringExtra(INTENT_KEY_EDITION_TITLE);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("editionId", FlurryHelper.concatenateValueParams(getString(R.string.app_name),
                editionTitle, mEmagId));
        String pageNumber = String.valueOf(getIntent().getIntExtra(
                INTENT_KEY_PAGE_NUMBER, -1));
        params.put("pageNumber", FlurryHelper.concatenateValueParams(getString(R.string.app_name),
                editionTitle, mEmagId, "Seite " + pageNumber));
        params.put("resourceId",String.valueOf(mResourceId));
        params.put("advertEnabled", FlurryHelper.concatenateValueParams(getString(R.string.app_name),
                editionTitle, mEmagId, "Seite " + pageNumber, Boolean.toString(isAdEnabled)));
        FlurryHelper.logEvent("reader_open_text",
                FlurryHelper.collectParams(params));
    }

    /**
     * Same parameters as the open-text event, but without the advert flag.
     */
    private void logFlurryEventSetBookmark() {
        String editionTitle = getIntent().getStringExtra(INTENT_KEY_EDITION_TITLE);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("editionId", FlurryHelper.concatenateValueParams(getString(R.string.app_name),
                editionTitle, mEmagId));
        String pageNumber = String.valueOf(getIntent().getIntExtra(
                INTENT_KEY_PAGE_NUMBER, -1));
        params.put("pageNumber", FlurryHelper.concatenateValueParams(getString(R.string.app_name),
                editionTitle, mEmagId, "Seite " + pageNumber));
        params.put("resourceId",String.valueOf(mResourceId));
        FlurryHelper.logEvent("reader_set_bookmark",
                FlurryHelper.collectParams(params));
    }

    /**
     * Method initialize the data, which is necessary for current view.
     * All the required data is transmitted with {@link Intent} object of this action.
     */
    private void initIntentExtras(Bundle extras) {
        // Without extras every field keeps its default: zero ids and page values, null strings.
        if (extras != null) {
            mEmagId = extras.getLong(INTENT_KEY_EMAG_ID);
            mCurrentPageNumber = extras.getInt(INTENT_KEY_CURRENT_PAGE_NUMBER);
            mPageImagePath = extras.getString(INTENT_KEY_SMALL_PAGE_IMAGE_PATH);
            mContent = extras.getString(INTENT_KEY_PARSED_HTML_DATA);
            mSourceType = extras.getInt(INTENT_KEY_SOURCE_TYPE);
            mResourceId = extras.getLong(INTENT_KEY_RESOURCE_ID);
            mResourcePath = extras.getString(INTENT_KEY_RESOURCE_PATH);
            mPageId = extras.getLong(INTENT_KEY_PAGE_ID);
        }
    }

    /**
     * Checks the branding settings and hides sharing and bookmarks buttons on toolbar,
     * correspondingly to the current settings.
     */
    private void checkBrandingSettingsOfToolbarButtons() {

        // Branding flags come from application settings; hidden buttons cannot be clicked, so
        // their handlers are never reached.
        if (SelriNoApplication.getBooleanValue("disable_sharing")) {
            mSharingButton.setVisibility(View.GONE);
        }

        if (SelriNoApplication.getBooleanValue("disable_bookmarks")) {
            mBookmarkButton.setVisibility(View.GONE);
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        webView.setLongClickable(true);
        // An exact class match, so a subclass of PmxScreenTakerView would get the advert client
        // instead.
        if (webView.getClass().equals(PmxScreenTakerView.class)) {
            // Restores the percentage from onRetainNonConfigurationInstance, so a scale of 1.5
            // before rotation comes back as an initial scale of 150.
            if (getLastNonConfigurationInstance() != null) {
                webView.setInitialScale((Integer) getLastNonConfigurationInstance());
            }
            boolean isSelectableTextMode =
                    SelriNoApplication.getBooleanValue("enable_selectable_text_mode");
            enableSelectableWebView(isSelectableTextMode);
            ((PmxScreenTakerView) webView).init();

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Read on every link click, so a changed setting takes effect without
                    // recreating the activity.
                    boolean disableInternalBrowser = SelriNoApplication.getBooleanValue(
                            "disable_internal_browser");
                    if (disableInternalBrowser) {
                        Utils.openExternalBrowser(ArticleActivity.this, url);
                    } else {
                        Utils.openInternalBrowser(ArticleActivity.this, url, null);
                    }
                    // Returning true stops the article view from navigating away from its loaded
                    // content.
                    return true;
                }
            });
        } else {
            webView.setWebViewClient(new AdvertWebViewClient());
        }
    }

    private void enableSelectableWebView(boolean isSelectableTextMode) {
        // Long clicks are blocked only when selectable text is off; newer SDKs use the repeating
        // runnable, older ones get one listener that consumes the event.
        if (!isSelectableTextMode) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                mTouchListenerRunnable = new TouchListenerRunnable();
                mHandler.post(mTouchListenerRunnable);
            } else {
                mScreenTakerView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The float ratio is turned into a truncated percentage, for example 1.257 becomes 125.
        int scale = (int) (100 * mScreenTakerView.getScale());
        return scale;
    }

    /**
     * Ignores the search key.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // We disable the search key.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // Returning true consumes the key, so the system search never opens.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending repost, which ends the 500 ms loop started in
        // enableSelectableWebView.
        mHandler.removeCallbacks(mTouchListenerRunnable);
    }

    @Override
    protected void onStop() {
        // Ends the analytics event with the same name logged in onCreate.
        FlurryAgent.endTimedEvent("reader_open_text");
        super.onStop();
    }

    public void onClickClose(View view) {
        // The result code tells the caller whether bookmarks changed and its data needs
        // refreshing.
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA : RESULT_OK);
        finish();
    }


    public void onClickZoomIn(View view) {
        mScreenTakerView.zoomIn();
    }


    public void onClickZoomOut(View view) {
        mScreenTakerView.zoomOut();
    }


    /**
     * If the current resource has no bookmark added yet, that bookmark will be added.
     * If there is a relevant bookmark added, it will be deleted.
     *
     * @param view The pressed button.
     */
    public void onClickBookmark(View view) {
        // The toggle follows the database state, not the button's selected state.
        if (!SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(mEmagId, mResourceId))
            addBookmark();
        else {
            SelriNoApplication.getDatabaseAdapter().deleteResourceBookmark(mEmagId, mResourceId);
            mBookmarkButton.setSelected(false);
            mNotifyData = true;
        }
    }

    private void addBookmark() {
        // Bookmarks made here always carry the TEXT widget type ordinal.
        Bookmark bookmark = new Bookmark(mEmagId, mResourceId, mResourcePath,
                ViewHotzone.WidgetType.TEXT.ordinal(), mSourceType, mPageId);
        // The screenshot is taken on the UI thread before the task runs; the callback then sets
        // the button to the task's result and marks the data as changed.
        new AddBookmarkTask(bookmark, mScreenTakerView.takeScreenShot(),
                new AddBookmarkTask.Callback() {

                    @Override
                    public void bookmarkAddingFinished(boolean result) {
                        Toast.makeText(getBaseContext(), R.string.toast_bookmarks_added,
                                Toast.LENGTH_SHORT).show();
                        mBookmarkButton.setSelected(result);
                        mNotifyData = true;
                        logFlurryEventSetBookmark();
                    }
                }).execute();
    }

    public void onClickSharing(View view) {
        // The sharing screen gets the small page image and a fixed text content type, not the
        // article HTML.
        Intent intent = new Intent(this, SpecialSharingActivity.class);
        intent.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, mEmagId);
        intent.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, mCurrentPageNumber);
        intent.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE,
                "contenttype_text");
        intent.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH,
                mPageImagePath);
        startActivity(intent);

        // log Flurry Event
        FlurryHelper.logEvent("kiosk_show_social_media",
                FlurryHelper.collectParams());
    }

    @Override
    public void onBackPressed() {
        // Same result rule as onClickClose, so back and close report bookmark changes in the same
        // way.
        setResult(mNotifyData ? Constants.RESULT_NOTIFY_DATA : RESULT_OK);
        super.onBackPressed();

    }


    /**
     * Advert links always open in the internal browser and ignore the disable_internal_browser
     * flag.
     */
    private class AdvertWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Utils.openInternalBrowser(ArticleActivity.this, url, null);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Any resource URL containing "redirect" is opened in the internal browser, and
            // loading in the advert view is stopped.
            if (url.contains("redirect")) {
                Utils.openInternalBrowser(ArticleActivity.this, url, null);
                view.stopLoading();
            }
        }
    }

    /**
     * Replaces the view used by zoom, screenshots, scale saving and the long-click blocker.
     */
    public void setArticleWebView(PmxScreenTakerView articleWebView) {
        mScreenTakerView = articleWebView;
    }

    /**
     * Sets a long-click listener that consumes the event, then posts itself again after 500 ms, so
     * the block keeps being renewed until onPause removes it.
     */
    class TouchListenerRunnable implements Runnable {

        @Override
        public void run() {
            mScreenTakerView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            mHandler.postDelayed(mTouchListenerRunnable, 500);
        }

    }

}
