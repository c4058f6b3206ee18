/*
 * Shows one interactive widget from a magazine edition as a local HTML page in a WebView subclass.
 * All its parameters come from the launching intent. While the page loads, a blocking overlay is
 * shown; the toolbar lets the user close the screen, toggle a bookmark for the resource, or open
 * the sharing screen. Bookmark changes set mNotifyData, which makes close and back return a
 * distinct result code to the caller. A timed analytics event starts in onCreate and ends in
 * onStop.
 */
package com.welderel.selrino.android.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.reader.view.PmxScreenTakerView;
import com.welderel.selrino.android.shop.activity.SpecialSharingActivity;
import com.welderel.selrino.android.task.AddBookmarkTask;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.FlurryHelper;

import java.util.HashMap;

public class WidgetActivity extends BaseActivity {

	private static final String LOG_TAG = WidgetActivity.class.getSimpleName();

	public static final String INTENT_KEY_WIDGET_TYPE_ORDINAL = "extras_widget_type_ordinal";	
	public static final String INTENT_KEY_EMAG_ID = "extra_emag_id";
	public static final String INTENT_KEY_RESOURCE_ID = "extra_resource_id";
	public static final String INTENT_KEY_ROOT_FOLDER = "extra_root_folder";
	public static final String INTENT_KEY_RESOURCE_PATH = "extra_resource_path";
	public static final String INTENT_KEY_EDITION_TITLE = "extras_edition_title";
	public static final String INTENT_KEY_PAGE_ID = "extra_page_id";
	public static final String INTENT_KEY_PAGE_NUMBER = "extras_page_number";
	public static final String INTENT_KEY_SMALL_PAGE_IMAGE_PATH = "extra_small_page_image_path";

	/**
	 * This key fills mPageNumber. INTENT_KEY_PAGE_NUMBER is read separately, only when logging a
	 * new bookmark.
	 */
	public static final String INTENT_KEY_CURRENT_PAGE_NUMBER = "extra_current_page_number";

	private PmxScreenTakerView mScreenTakerView;
	private Button mBookmarkButton;
	private Button mSharingButton;

	//flag if something has changed (e.g. a bookmark has been set etc.)
	private boolean mNotifyData = false;

	private long mEmagId;
	private long mResourceId;
	private int mWidgetTypeOrdinal;

	private long mPageId;
	private int mPageNumber;
	private String mSmallPageImagePath;
	private String mRootFolder;
	private String mResourcePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget);
		final Bundle extras = getIntent().getExtras();
		// Must run before initWebView, which builds the page URL from mRootFolder and
		// mResourcePath.
		initIntentExtras(extras);
		initWebView();
		mBookmarkButton = (Button) findViewById(R.id.activity_widget_bookmark_button);

		mSharingButton = (Button) findViewById(R.id.sharing_button);

		DatabaseAdapter db = SelriNoApplication.getDatabaseAdapter();
		// Sets the button's starting state from the database. onClickBookmark queries the database
		// again rather than reading this state.
		boolean isBookmarked = db.isResourceBookmarked(mEmagId, mResourceId);
		if (isBookmarked) {
			mBookmarkButton.setSelected(true);
		}
		checkBrandingSettingsOfToolbarButtons();
		logFlurryEvent();
	}

	private void initIntentExtras(Bundle extras) {
		// With null extras every field keeps its default of 0 or null.
		if (extras != null) {
			mEmagId = extras.getLong(INTENT_KEY_EMAG_ID);
			mResourceId = extras.getLong(INTENT_KEY_RESOURCE_ID);
			mRootFolder = extras.getString(INTENT_KEY_ROOT_FOLDER);
			mResourcePath = extras.getString(INTENT_KEY_RESOURCE_PATH);
			mSmallPageImagePath = extras.getString(INTENT_KEY_SMALL_PAGE_IMAGE_PATH);
			mPageId = extras.getLong(INTENT_KEY_PAGE_ID);
			mPageNumber = extras.getInt(INTENT_KEY_CURRENT_PAGE_NUMBER);
			mWidgetTypeOrdinal = extras.getInt(INTENT_KEY_WIDGET_TYPE_ORDINAL);
		}
	}

	private void initWebView() {
		mScreenTakerView = (PmxScreenTakerView) findViewById(R.id.activity_widget_screen_taker_view);
		final String widgetUrl = "file://" + mRootFolder
				+ mResourcePath;

		mScreenTakerView.getSettings().setBuiltInZoomControls(false);
		mScreenTakerView.getSettings().setJavaScriptEnabled(true);
		mScreenTakerView.getSettings().setUseWideViewPort(false);
		mScreenTakerView.getSettings().setDomStorageEnabled(true);
		mScreenTakerView.getSettings().setSupportZoom(false);
		// A scale of 100 shows the page at 100 percent, matching the disabled zoom and the
		// turned-off wide viewport.
		mScreenTakerView.setInitialScale(100);
		mScreenTakerView.setBackgroundColor(0 /* transparent */);
		mScreenTakerView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100. Any value below 100 shows the blocker once, if it
				// is not already visible, and reaching 100 dismisses it.
				if (newProgress >= 100) {
					SelriNoApplication.dismissUiBlocker();
				} else if (!SelriNoApplication.isUiBlockerVisible()) {
					SelriNoApplication.setUpUiBlocker(WidgetActivity.this);
					SelriNoApplication.showUiBlocker(true);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		mScreenTakerView.init();
		mScreenTakerView.loadUrl(widgetUrl);
	}

	private void logFlurryEvent() {
		Intent activityLaunchingIntent = getIntent();
		String editionTitle = activityLaunchingIntent.getStringExtra(WidgetActivity.INTENT_KEY_EDITION_TITLE);
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("editionId",
				FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId));
		params.put("pageNumber",
				FlurryHelper.concatenateValueParams(getString(R.string.app_name), editionTitle, mEmagId,
						"Seite " + mPageNumber));
		params.put("resourceId", String.valueOf(mResourceId));
		// The true flag starts a timed event; onStop ends it by the same name
		// "reader_open_widget".
		FlurryHelper.logEvent("reader_open_widget", FlurryHelper.collectParams(params), true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// Returning true consumes the search key. The back key falls through to the default
			// handling, which leads to onBackPressed.
			return true;
		case KeyEvent.KEYCODE_BACK:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onClickClose(View v) {
		// Tells the caller whether any bookmark was added or removed while this screen was open.
		final int resultCode = mNotifyData ? Constants.RESULT_NOTIFY_DATA : Activity.RESULT_OK;
		setResult(resultCode);
		finish();
	}

	public void onClickBookmark(View v) {
		final DatabaseAdapter db = SelriNoApplication.getDatabaseAdapter();
		final boolean isResourceBookmarked =
				db.isResourceBookmarked(mEmagId, mResourceId);
		// Adding runs asynchronously, so the button state and the flag change only in the task
		// callback. Removing is done in place, at once.
		if (!isResourceBookmarked) {
			addBookmark();
		} else {
			db.deleteResourceBookmark(mEmagId, mResourceId);
			mBookmarkButton.setSelected(false);

			mNotifyData = true;
		}
	}

	private void addBookmark() {
		// The screenshot is taken at click time, before the task runs, so it shows the widget as
		// currently displayed.
		final Bookmark bookmark = new Bookmark(mEmagId, mResourceId, mResourcePath, mWidgetTypeOrdinal,
				Constants.SOURCE_TYPE_LOCAL, mPageId);

		AddBookmarkTask addBookmarkTask = new AddBookmarkTask(bookmark,
				mScreenTakerView.takeScreenShot(), new AddBookmarkTask.Callback() {
					@Override
					public void bookmarkAddingFinished(boolean success) {
						final Toast toast = Toast.makeText(getBaseContext(),
								R.string.toast_bookmarks_added, Toast.LENGTH_SHORT);
						toast.show();
						mBookmarkButton.setSelected(true);
						mNotifyData = true;
						logFlurryEventSetBookmark();
					}
				});
		addBookmarkTask.execute();
	}

	private void logFlurryEventSetBookmark() {
		final Intent launchingIntent = getIntent();
		String editionTitle =
				launchingIntent.getStringExtra(WidgetActivity.INTENT_KEY_EDITION_TITLE);
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("editionId",
				FlurryHelper.concatenateValueParams(getString(R.string.app_name),
						editionTitle, mEmagId));
		String pageNumberString = String.valueOf(
				launchingIntent.getIntExtra(WidgetActivity.INTENT_KEY_PAGE_NUMBER, -1));
		params.put("pageNumber",
				FlurryHelper.concatenateValueParams(getString(R.string.app_name),
						editionTitle, mEmagId, "Seite " + pageNumberString));
		params.put("resourceId", String.valueOf(mResourceId));
		FlurryHelper.logEvent("reader_set_bookmark",
				FlurryHelper.collectParams(params));
	}

	public void onClickSharing(View v) {
		final Intent i = new Intent(this, SpecialSharingActivity.class);
		// The sharing screen receives the edition id, current page number and small page image,
		// tagged as widget content.
		i.putExtra(SpecialSharingActivity.INTENT_KEY_EMAG_ID, mEmagId);
		i.putExtra(SpecialSharingActivity.INTENT_KEY_PAGE_INDEX, mPageNumber);
		i.putExtra(SpecialSharingActivity.INTENT_KEY_IMAGE_PATH, mSmallPageImagePath);
		i.putExtra(SpecialSharingActivity.INTENT_KEY_CONTENT_TYPE,
				"contenttype_widget");
		startActivity(i);

		FlurryHelper.logEvent("kiosk_show_social_media",
				FlurryHelper.collectParams());
	}


	@Override
	public void onBackPressed() {
		// Sets the same result as onClickClose before the default back handling finishes the
		// activity.
		final int resultCode = mNotifyData ? Constants.RESULT_NOTIFY_DATA : Activity.RESULT_OK;
		setResult(resultCode);
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Ends the timed event started in logFlurryEvent before the activity stops.
		FlurryAgent.endTimedEvent("reader_open_widget");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the cache with true also removes disk-cached files. The view is destroyed last,
		// so it must not be used after this point.
		mScreenTakerView.clearCache(true);
		mScreenTakerView.destroy();
	}

	/**
	 * Checks if the toolbar buttons should be visible or not, depending on the
	 * app specific branding.
	 */
	private void checkBrandingSettingsOfToolbarButtons() {
		if (SelriNoApplication.getBooleanValue("disable_sharing")) {
			mSharingButton.setVisibility(View.GONE);
		}
		if (SelriNoApplication.getBooleanValue("disable_bookmarks")) {
			mBookmarkButton.setVisibility(View.GONE);
		}
	}
}
