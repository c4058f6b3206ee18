/*
 * Shows a web page in a WebView whose address and sharing context come from the launching intent,
 * with back, forward, close and sharing controls. onCreate reads the extras, configures the
 * WebView, starts loading the URL and then looks up the two navigation buttons, which
 * ReaderWebViewClient restyles each time a page finishes. Load progress drives the
 * application-wide UI blocker, and a load error replaces the page with a bundled fallback chosen
 * by device language. The sharing control passes the held magazine id, page number and image path
 * on to SpecialSharingActivity.
 */
package com.welderel.selrino.android.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.Utils;

import java.util.Locale;

public class WebViewActivity extends BaseActivity {

    /**
     * Keys under which callers put the extras read by initIntentExtras; an absent key leaves the
     * matching field at 0, null or false.
     */
    public static final String INTENT_KEY_WEBVIEW_URL = "extra_webview_url";
    public static final String INTENT_KEY_PAGE_NUMBER = "extra_page_number";
    public static final String INTENT_KEY_EMAG_ID = "extra_emag_id";
    public static final String INTENT_KEY_SMALL_PAGE_IMAGE_PATH = "extra_small_page_image_path";
    public static final String INTENT_KEY_OPENED_FROM_SPECIAL_SHARING = "extra_opened_from_special_sharing";
    private static final String LOG_TAG = WebViewActivity.class.getSimpleName();

    /**
     * Fed every touch on the WebView by the listener set in initWebView; that listener returns
     * false, so the page still receives the touch.
     */
    private final GestureDetector mGestureDetector = new GestureDetector(
            new CustomGestureListener());
    private Button mGoForwardButton;
    private Button mGoBackwardButton;
    private WebView mWebView;
    /**
     * Taken from the extras and only forwarded to the sharing screen, apart from
     * mOpenedFromSpecialSharing, which hides the sharing button.
     */
    private int mPageNumber;
    private long mEmagId;
    private String mSmallPageImagePath;
    private String mWebviewUrl;
    private boolean mOpenedFromSpecialSharing;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        initIntentExtras(getIntent().getExtras());

        mWebView = (WebView) findViewById(R.id.activity_webview_web_view);
        initWebView();
        mWebView.loadUrl(mWebviewUrl);

        initButtons();

        // Sharing is hidden when this page was itself opened from the sharing screen or when the
        // application flag "disable_sharing" is true.
        if (mOpenedFromSpecialSharing || SelriNoApplication.getBooleanValue("disable_sharing")) {
            findViewById(R.id.sharing_button)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Initializes the activity based on the intent extras.
     * 
     * @param intentExtras
     *            Bundle of extras passed from another activity.
     */
    private void initIntentExtras(final Bundle intentExtras) {
        // With no extras bundle every field keeps its Java default, including a null URL for the
        // loadUrl call in onCreate.
        if (intentExtras != null) {
            mWebviewUrl = intentExtras.getString(INTENT_KEY_WEBVIEW_URL);
            mEmagId = intentExtras.getLong(INTENT_KEY_EMAG_ID);
            mPageNumber = intentExtras.getInt(INTENT_KEY_PAGE_NUMBER);
            mSmallPageImagePath = intentExtras.getString(INTENT_KEY_SMALL_PAGE_IMAGE_PATH);
            mOpenedFromSpecialSharing = intentExtras.getBoolean(INTENT_KEY_OPENED_FROM_SPECIAL_SHARING);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Short-circuit order matters: SEARCH is always consumed, and BACK is consumed only when
        // goBack actually stepped back; on the first page canGoBack is false, so the key falls
        // through to super.onKeyDown.
        return keyCode == KeyEvent.KEYCODE_SEARCH
                || (keyCode == KeyEvent.KEYCODE_BACK && goBack()) || super.onKeyDown(keyCode, event);
    }

    public void onClickClose(View v) {
        finish();
    }

    public void onClickSharing(View v) {
        // Content type "contenttype_link" is sent together with the page image path held from the
        // extras.
        Intent i = new Intent(this, SpecialSharingActivity.class);
        i.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, mEmagId);
        i.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, mPageNumber);
        i.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE, "contenttype_link");
        i.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH, mSmallPageImagePath);
        startActivity(i);
        // Logged after startActivity, once per tap on the sharing control.
        FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
    }

    public void onClickGoBack(View v) {
        // Return value is ignored; with no history the tap does nothing.
        goBack();
    }

    public void onClickGoForward(View v) {
        goForward();
    }

    private void initButtons() {
        mGoBackwardButton = (Button) findViewById(R.id.activity_webview_go_backward_button);
        mGoForwardButton = (Button) findViewById(R.id.activity_webview_go_forward_button);
    }

    /**
     * Navigates back in the web view history.
     * 
     * @return Was it possible to go back.
     */
    private boolean goBack() {
        boolean canGoBack = mWebView.canGoBack();
        if (canGoBack) {
            mWebView.goBack();
        }
        return canGoBack;
    }

    /**
     * Navigates forward in the web view history.
     * 
     * @return Was it possible to go forward.
     */
    private boolean goForward() {
        boolean canGoForward = mWebView.canGoForward();
        if (canGoForward) {
            mWebView.goForward();
        }
        return canGoForward;
    }

    /**
     * Initializes the {@link #mWebView WebView} and its
     * {@link WebSettings}.
     * 
     * @throws IllegalArgumentException
     */
    private void initWebView() throws IllegalArgumentException {
        WebSettings webViewSettings = mWebView.getSettings();
        // JavaScript and DOM storage are on; wide viewport and zoom are off, and the page starts
        // at 100 percent scale.
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setUseWideViewPort(false);
        webViewSettings.setSupportZoom(false);
        mWebView.setInitialScale(100);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent me) {
                mGestureDetector.onTouchEvent(me);
                return false;
            }
        });
        // A page's progress callbacks drive the shared UI blocker owned by SelriNoApplication.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Delegates to the default alert handling.
                return super.onJsAlert(view, url, message, result);
            }

            /**
             * Shows the UI blocker while loading and dismisses it when done.
             */
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100; for updates such as 10, 40 and 70 the blocker is
                // set up and shown only on the first, because later calls see it visible, and 100
                // dismisses it.
                if (newProgress >= 100) {
                    SelriNoApplication.dismissUiBlocker();
                }
                else if (!SelriNoApplication.isUiBlockerVisible()) {
                    SelriNoApplication.setUpUiBlocker(WebViewActivity.this);
                    SelriNoApplication.showUiBlocker(true);
                }
                super.onProgressChanged(view, newProgress);

            }

        });

        mWebView.setWebViewClient(new ReaderWebViewClient());
    }

    /**
     * initWebView is not rerun here, so the given view keeps whatever settings and clients it
     * already has.
     */
    public void setWebView(final WebView webview) {
        mWebView = webview;
    }

    public class ReaderWebViewClient extends WebViewClient {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Every link is loaded in this same WebView, and returning true marks the navigation
            // as handled here instead of by another app.
            view.loadUrl(url);
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after each finished load so the button images follow the current history.
            setNavigationButtonsState();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Locale.GERMAN only supplies the language code to compare; any other language gets
            // the English fallback page.
            String language = Locale.getDefault().getLanguage();

            if (language.equals(Locale.GERMAN.getLanguage())) {
                // Loads into the activity's mWebView field rather than the view passed to the
                // callback.
                mWebView.loadUrl("file:///android_asset/backup_de.html");
            }
            else {
                mWebView.loadUrl("file:///android_asset/backup_en.html");
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        };

        /**
         * Chooses one of four images per button: wide or normal by screen size, times active
         * selector or transparent arrow by whether history allows that direction. For example, on
         * an extra-large screen at the first page with no forward history, both buttons get the
         * transparent wide arrows.
         */
        private void setNavigationButtonsState() {
            int backwardDrawableId = 0;
            int forwardDrawableId = 0;

            if (Utils.isScreenXLarge()) {
                if (mWebView.canGoBack()) {
                    backwardDrawableId = R.drawable.button_webview_go_backward_wide_selector;
                }
                else {
                    backwardDrawableId = R.drawable.widget_browser_arrow_left_transparent_wide;
                }

                if (mWebView.canGoForward()) {
                    forwardDrawableId = R.drawable.button_webview_go_forward_wide_selector;
                }
                else {
                    forwardDrawableId = R.drawable.widget_browser_arrow_right_transparent_wide;
                }
            }
            else {
                if (mWebView.canGoBack()) {
                    backwardDrawableId = R.drawable.button_webview_go_backward_selector;
                }
                else {
                    backwardDrawableId = R.drawable.widget_browser_arrow_left_transparent;
                }

                if (mWebView.canGoForward()) {
                    forwardDrawableId = R.drawable.button_webview_go_forward_selector;
                }
                else {
                    forwardDrawableId = R.drawable.widget_browser_arrow_right_transparent;
                }
            }

            // Only the appearance changes; the buttons stay clickable, and goBack and goForward
            // check history themselves.
            mGoBackwardButton.setBackgroundResource(backwardDrawableId);
            mGoForwardButton.setBackgroundResource(forwardDrawableId);
        }
    }

    /**
     * Both overrides only call the superclass; onSingleTapConfirmed returns false, so a confirmed
     * tap is reported as not handled.
     */
    private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            super.onSingleTapConfirmed(event);
            return false;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            super.onLongPress(e);
        }
    }
}
