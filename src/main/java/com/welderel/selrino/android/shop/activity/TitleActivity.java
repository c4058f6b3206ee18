/*
 * Runs the shop screen of a magazine kiosk. It builds a grid of editions from the local database,
 * filtered by the selected category and by the current Filter state. Taps on a cell open the
 * reader, show a details dialog, offer to cancel a download or, in delete mode, delete local
 * files. Purchases go through Amazon PurchasingManager, mInAppBillingHelper or a purchase URL
 * task, and a pull-down panel picks the category. mTitleMeta.mEditions is the same list the grid
 * adapter shows, and "UPDATE_UI" broadcasts plus onResume drive the reloads through
 * loadFromDbAndShowShop.
 */
package com.welderel.selrino.android.shop.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.internal.Category;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.jsonentity.Edition;
import com.welderel.selrino.android.jsonentity.TitleMeta;
import com.welderel.selrino.android.listener.CommunicationListener;
import com.welderel.selrino.android.reader.activity.BookmarksActivity;
import com.welderel.selrino.android.reader.activity.MagazinReaderActivity;
import com.welderel.selrino.android.shop.view.EditionDetailsDialog;
import com.welderel.selrino.android.shop.view.RotatedTextView;
import com.welderel.selrino.android.shop.view.SubscriptionDetailsDialog;
import com.welderel.selrino.android.task.AsyncDrawable;
import com.welderel.selrino.android.task.BitmapWorkerTask;
import com.welderel.selrino.android.task.DownloadEditionCoverTask;
import com.welderel.selrino.android.task.IAsyncTaskCallback;
import com.welderel.selrino.android.task.ParseArchiveUrlTask;
import com.welderel.selrino.android.task.ParseProfileTask;
import com.welderel.selrino.android.task.PrepareMagTask;
import com.welderel.selrino.android.task.SearchIndexingTask;
import com.welderel.selrino.android.task.SearchResultDatabaseHelper;
import com.welderel.selrino.android.task.SplashAsyncTask;
import com.welderel.selrino.android.util.AmazonPurchaseObserver;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.BroadcastHelper;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.DialogHelper;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.InAppBillingHelper;
import com.welderel.selrino.android.util.JsonHelper;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.Utils;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.widget.StackWidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the shop screen, the activity receives four kinds of callback: preTask and
 * postTaskFinished from SplashAsyncTask, onResponse from ParseArchiveUrlTask, and purchase clicks
 * from the edition and subscription dialogs.
 */
public class TitleActivity extends BaseActivity implements IAsyncTaskCallback, ParseArchiveUrlTask.Callback, EditionDetailsDialog.OnClickPurchaseEditionListener, SubscriptionDetailsDialog.OnClickPurchaseSubscriptionListener {

    private static final String LOG_TAG = TitleActivity.class.getSimpleName();
    private static final int DELAY_DURATION = 5000;
    /**
     * Duration in milliseconds handed to each PullDownAnimation that opens or closes the category
     * panel.
     */
    private static final int CATEGORIES_ANIMATION_DURATION = 500;

    /**
     * Cover alpha used for cells that are busy or not deletable; ALPHA_HIGH draws a cover at full
     * opacity.
     */
    private static final int ALPHA_LOW = 80;
    private static final int ALPHA_HIGH = 255;
    /**
     * Request codes passed into ParseArchiveUrlTask and handed back in onResponse, so the archive
     * list fetch can be told apart from the download URL fetch.
     */
    private static final int AUTH_REQUEST_ALL_ARCHIVED_EDITIONS = 101;
    private static final int AUTH_REQUEST_DOWNLOAD_URL = 102;


    /**
     * Selects which database rows loadFromDbAndShowShop keeps. ALL keeps rows from the profile URL
     * or fully downloaded ones, DOWNLOADED keeps only fully downloaded ones, and ARCHIVED keeps
     * rows with the archived flag.
     */
    enum Filter {ALL, ARCHIVED, DOWNLOADED}

    public DisplayMetrics mDisplayMetrics;

    /**
     * Keys of the Bundle built by getEmagAsBundle, which is handed to the details dialog's setUp
     * and saved across configuration changes.
     */
    public static final String INTENT_KEY_PRICE = "com.welderel.selrino.android.shop.activity.TitleActivity.price";
    public static final String INTENT_KEY_CURRENCY = "com.welderel.selrino.android.shop.activity.TitleActivity.currency";
    public static final String INTENT_KEY_EDITION_TITLE = "com.welderel.selrino.android.shop.activity.TitleActivity.editionTitle";
    public static final String INTENT_KEY_PUBLISHED_DATE = "com.welderel.selrino.android.shop.activity.TitleActivity.publishedDate";
    public static final String INTENT_KEY_EDITION_PREVIEW_URI = "com.welderel.selrino.android.shop.activity.TitleActivity.editionPreviewUri";
    public static final String INTENT_KEY_EDITION_CONTENT_HTML = "com.welderel.selrino.android.shop.activity.TitleActivity.contentHtml";
    public static final String INTENT_KEY_EDITION_AUTHORIZE_URL = "com.welderel.selrino.android.shop.activity.TitleActivity.authorize_url";
    public static final String INTENT_KEY_EDITION_FILE_SIZE = "com.welderel.selrino.android.shop.activity.TitleActivity.file_size";
    public static final String INTENT_KEY_PUSH_MESSAGE = "com.welderel.selrino.android.shop.activity.TitleActivity.pusch_message";

    /**
     * Purchase status strings; UpdateArchivedEditionsTask writes STATUS_EDITION_PURCHASED into
     * every edition it takes from the archive response.
     */
    public static final String STATUS_EDITION_OPEN = "Open";
    public static final String STATUS_EDITION_PURCHASED = "Yes";
    public static final String STATUS_EDITION_NOT_PURCHASED = "No";
    public static final int STATUS_EDITION_PUBLISHED = 1;
    public static final int STATUS_EDITION_NOT_PUBLISHED = 0;

    public static final int FILTER_ALL_EDITIONS = 0;
    public static final int FILTER_PURCHASED_EDITIONS = 1;

    /**
     * When set, startParseProfileTaskIfNecessary shows the UI blocker and then clears this flag.
     * Because the field is static, the cleared value outlives this activity instance for the rest
     * of the process unless other code sets it again.
     */
    public static boolean mShowUiBlocker = true;

    /**
     * Static, so it survives the reader round trip; onActivityResult reopens this edition when the
     * reader returns RESULT_REOPEN.
     */
    private static long mLastOpenedEmagId;

    /**
     * Maps an edition id to the grid cell holder currently showing its queued or running download.
     * applyDownloadViewsMap fills it and the UPDATE_UI receiver reads it. Soft references let the
     * garbage collector reclaim recycled cells under memory pressure, so a lookup can yield null.
     */
    private final HashMap<Long, SoftReference<EditionGridAdapter.ViewHolder>> mDownloadViewsMap = new HashMap<Long, SoftReference<EditionGridAdapter.ViewHolder>>();
    /**
     * Bundle keys for onSaveInstanceState and for the restore path in onCreate.
     */
    private final String SAVED_INSTANCE_KEY_STATE_FILTER = "STATE_FILTER";
    private final String SAVED_INSTANCE_KEY_EDIT_STATE_FILTER = "EDIT_STATE_FILTER";
    private final String SAVED_INSTANCE_KEY_MENU_VISIBILITY_FILTER = "MENU_VISIBILITY_FILTER";
    private final String SAVED_INSTANCE_KEY_DETAILS_DIALOG_FILTER = "DETAILS_DIALOG_FILTER";
    private final String SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_SHOWN = "DIALOG_WEBVIEW_SHOWN";
    private final String SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_URL = "DIALOG_WEBVIEW_URL";
    private final String SAVED_INSTANCE_KEY_DIALOG_BUNDLE = "DIALOG_BUNDLE";
    private final String SAVED_INSTANCE_KEY_SUBS_DIALOG_FILTER = "SUBS_DIALOG_FILTER";
    private final String SAVED_INSTANCE_KEY_CHILD_FILTER = "CHILD_FILTER";
    private final String SAVED_INSTANCE_KEY_BUNDLE_FILTER = "BUNDLE_FILTER";

    /**
     * Keeps the missing storage alert from stacking when loadFromDbAndShowShop runs again while
     * the alert is still open.
     */
    private boolean mAlertIsVisible = false;
    /**
     * True while an archive list request is pending. It blocks a second request in
     * startParseArchiveUrlTask and tells UpdateArchivedEditionsTask to reload the grid when it
     * finishes.
     */
    private boolean mReactOnResponse = false;
    /**
     * Read by loadCover. When true, each bound cell starts a cover loading task; when false, the
     * existing drawables are kept. It is written through setShouldLoadCover.
     */
    private boolean mShouldLoadCover = true;
    private boolean mDeleteMode;
    private Button mButtonEdit;
    private boolean mIsCategoryOpen = false;
    private boolean mHideTabbarText = true;

    private ImageView mHeaderShadow;
    private Button mCategoryGrip;
    private RelativeLayout mCategoryOuterLayout;
    private LinearLayout mCategoryInnerLayout;
    /**
     * Natural height of the category list, measured once after the first layout that has
     * categories. It serves as the end height of the animation and as the limit while dragging.
     */
    private int mCategoryInnerLayoutHeight;
    private TextView mChoosenCategory;

    private TextView mMenuBookmarks;
    private TextView mMenuSearch;
    private TextView mMenuSpecial;
    private TextView mMenuHelp;
    private TextView mMenuSettings;
    private TextView mMenuDebug;

    private Button mAllEditionsButton;
    private Button mArchivedEditionsButton;
    private Button mDownloadedEditionsButton;
    private Button mSubscriptionsButton;

    /**
     * Number of grid cells on screen, recomputed by setShouldLoadCover; loadCover compares a
     * cell's on-screen index against it.
     */
    private int mVisibleItems = 0;
    /**
     * Position of the chosen category row; -1 makes the adapter put the checkmark on row 0.
     */
    private int mSelectedCategoryPos = -1;

    private GridView mEditionGridView;
    private CategoriesAdapter mCategoryAdapter;
    private EditionGridAdapter mEditionGridAdapter;
    private LayoutInflater mInflater;
    private ImageView mTitleLogo;

	public Filter mCurrentState;
    private DatabaseAdapter mDatabaseAdapter;
	private SharedPreferencesHelper mPreferences;
    /**
     * Rebuilt on every loadFromDbAndShowShop. Its mEditions list is the same object the grid
     * adapter holds, so click positions match adapter positions, and deletions and pagination
     * results written here change the adapter's data too.
     */
    private TitleMeta mTitleMeta;
	private BroadcastReceiver mUpdateUIReceiver;
	/**
	 * Start time of the splash task, used by postTaskFinished to compute its remaining delay.
	 */
	private long mStartTime;
	private SharedPreferences.OnSharedPreferenceChangeListener mSpecialSharedPrefsListener;
	/**
	 * Set when the reader asks to be reopened. While it is true, startParseProfileTaskIfNecessary
	 * skips the profile download on the next resume; the default reader result clears it.
	 */
	private boolean mReopen;
    /**
     * Edition whose download URL is being fetched. It is set before
     * startParseArchiveUrlTask(AUTH_REQUEST_DOWNLOAD_URL) and read in that method and again in
     * onResponse.
     */
    private long mEmagIdForDownload = 0;

    private EditionDetailsDialog mDetailsDialog;
    private SubscriptionDetailsDialog mSubscriptionsDialog;
    private InAppBillingHelper mInAppBillingHelper;
    /**
     * Editions per server page, default 20. loadMoreEditions re-reads it before computing the next
     * page number.
     */
    private int mEditionsPerPaginationPage = 0;

    /**
	 * The onCreate method to instantiate the GUI.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The order of the steps below matters. Preferences must be loaded before initCategories
        // and initCustomMenu read them, and the grid adapter must exist before
        // loadFromDbAndShowShop hands it a list. initCategories also creates mCategoryOuterLayout,
        // which checkNetwork uses at the end.
        super.onCreate(savedInstanceState);
        useHardwareAcceleration();
        setContentView(R.layout.activity_title);

        mInflater = this.getLayoutInflater();
        // Created before loadFromDbAndShowShop, which calls setEditions and getCount on it.
        mEditionGridAdapter =  new EditionGridAdapter();

        mCurrentState = Filter.ALL;

        SelriNoApplication.setUpUiBlocker(this);

        mDisplayMetrics = this.getResources().getDisplayMetrics();

        setupBrandableBackgrounds();
        initInvisibleVersionButton();
        mReopen = false;
        // Needed by initCategories and initCustomMenu further down, which read preferences
        // directly.
        mPreferences = SelriNoApplication.getPreferences();
        mDatabaseAdapter = SelriNoApplication.getDatabaseAdapter();
        mEditionsPerPaginationPage = mPreferences.getInt("editions_per_pagination_page", 20);

		mButtonEdit = (Button) this.findViewById(R.id.title_edit_button);
        mTitleLogo = (ImageView) this.findViewById(R.id.title_grid_logo);

        initUpdateUIReceiver();


        // The logo opens an external browser only when a non-empty shop_logo_url is configured;
        // otherwise it has no click handler.
        if (SelriNoApplication.getStringValue("shop_logo_url") != null && SelriNoApplication.getStringValue("shop_logo_url").length() > 0) {
            mTitleLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openExternalBrowser(TitleActivity.this, SelriNoApplication.getStringValue("shop_logo_url"));
                }
            });
        }

        mChoosenCategory = (TextView) findViewById(R.id.category_choosen_text);
        initCategories();
        initCustomMenu();

        mEditionGridView = (GridView) this.findViewById(R.id.title_grid_view);

        // A details dialog exists from the start, so closeDetails and openEmag, which call it
        // without a null check, can run before any edition was tapped.
        mDetailsDialog = new EditionDetailsDialog(TitleActivity.this, TitleActivity.this);

        findViewById(R.id.connection_not_available_container).setVisibility(View.GONE);
        mAllEditionsButton = (Button) findViewById(R.id.title_grid_all_editions);
        mArchivedEditionsButton = (Button) findViewById(R.id.title_grid_archived_editions);
        mDownloadedEditionsButton = (Button) findViewById(R.id.title_grid_downloaded_editions);

        // Restores whichever dialog was open before recreation. The details dialog is rebuilt from
        // its saved bundle and URL; otherwise the subscriptions dialog is reopened as if its
        // button had been clicked.
        if(savedInstanceState != null) {
            if(savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_DETAILS_DIALOG_FILTER)) {
                reOpenDetails(savedInstanceState);
            } else if(savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_SUBS_DIALOG_FILTER)){
                onClickSubscriptionButton(null);
            }
        }
        // The grid list is filled before the adapter is attached to the grid.
        loadFromDbAndShowShop();
        mEditionGridView.setAdapter(mEditionGridAdapter);
        mEditionGridView.setOnScrollListener(new EditionGridOnScrollListener());
        mEditionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
            {
                navigateTo(position);
            }
        });

        // Long press is wired only when the edit button is not hidden by configuration. It enters
        // delete mode only if some edition is downloaded, and returning true consumes the press,
        // so no item click follows it.
        if(!SelriNoApplication.getBooleanValue("hide_edit_button")) {
            mEditionGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (isAnEmagDownloaded()) {
                        setDeleteMode(true);
                    } else {
                        setDeleteMode(false);
                    }
                    return true;
                }
            });
        }
        // Runs after the shop was loaded, so the offline placeholder appears only when there is
        // neither a network nor any stored edition.
        checkNetwork();
        initInAppBillingHelper();
        initSubscriptionButton();
    }

    @Override
    protected void onStart() {
        // A new Amazon purchase observer is registered on every start, and its listener routes
        // purchase progress into whichever dialog is showing.
        super.onStart();
        PurchasingManager.registerObserver(new AmazonPurchaseObserver(this, createCommunicationListener()));
    }

    /**
     * Shared by the Amazon observer and by mInAppBillingHelper when it reports a purchase to the
     * server. Start puts the button into a pending state, success updates the button, and any
     * failure shows an error toast and closes the subscription dialog.
     */
    private CommunicationListener createCommunicationListener() {
        return new CommunicationListener() {
            @Override
            public void onStart() {
                setPurchaseButtonStatePending();
            }

            @Override
            public void onResponseCodeSuccess() {
                updatePurchaseButtonState();
            }

            @Override
            public void onResponseCodeFail() {
                Toast.makeText(TitleActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                dismissSubscriptionDialog();
            }

            @Override
            public void onError() {
                Toast.makeText(TitleActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                dismissSubscriptionDialog();
            }
        };
    }

    /**
     * The details dialog takes precedence; the subscription dialog is touched only when no details
     * dialog is showing.
     */
    private void setPurchaseButtonStatePending() {
        if (mDetailsDialog != null && mDetailsDialog.isShowing()) {
            mDetailsDialog.setButtonStatePending();
        } else if (mSubscriptionsDialog != null && mSubscriptionsDialog.isShowing()) {
            mSubscriptionsDialog.setPurchaseButtonPending();
        }
    }

    /**
     * A successful subscription marks the button purchased, closes the dialog and restarts the
     * shared profile parse task. A successful edition purchase only refreshes the details dialog's
     * button.
     */
    private void updatePurchaseButtonState() {
        if(mDetailsDialog != null && mDetailsDialog.isShowing()) {
            mDetailsDialog.updateButtonState();
        } else if(mSubscriptionsDialog != null && mSubscriptionsDialog.isShowing()) {
            mSubscriptionsDialog.setPurchaseButtonPurchased();
            mSubscriptionsDialog.dismiss();
            SelriNoApplication.getParseProfileTask().startDownload();
        }
    }

    private void dismissSubscriptionDialog() {
        if (mSubscriptionsDialog != null && mSubscriptionsDialog.isShowing()) mSubscriptionsDialog.dismiss();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // Runs on every return to the screen. Branding is applied, the profile parse is started
        // when allowed, the archive button is re-checked, any push message is shown, categories
        // and editions are reloaded and the button states refreshed, and only then is a widget tap
        // handled.
        applyBrandingSettings();
        startParseProfileTaskIfNecessary();
        checkArchiveButtonState();
        handlePushNotificationIntent(getIntent());
        // When no splash runs and no category was ever chosen, 0 is stored; isEmagInCategory
        // treats 0 as "no category filter".
        if(!SelriNoApplication.showSplash() && !mPreferences.contains("selectedCategory")) {
            mPreferences.putLong("selectedCategory", 0L);
        }
        // setCategories can overwrite selectedCategory when only one category exists, so it must
        // run before loadFromDbAndShowShop reads that value.
        mCategoryAdapter.setCategories();
        loadFromDbAndShowShop();
        setupFilterButtons();
        setupTabbarButtons();
        handleWidgetIntent();
        super.onResume();
    }

    private void handleWidgetIntent() {
        // A widget tap carries an edition id. A downloaded edition opens straight in the reader,
        // and any other edition opens its details dialog.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            long emagId = extras.getLong("com.example.android.stackwidget.EXTRA_EMAG_ID");
            if (emagId != 0) {
                boolean isDownloaded = FileHelper.isEmagDownloaded(emagId, false);
                if (isDownloaded) {
                    openEmag(emagId, false, false);
                } else {
                    openDetails(getEmagAsBundle(emagId));
                }
                // The id is reset to 0 on the stored intent, so later resumes with the same intent
                // do not open the edition again.
                setIntent(getIntent().putExtra("com.example.android.stackwidget.EXTRA_EMAG_ID", 0L));
                logFlurryEventOpenAppFromScreenWidget(emagId);
            }
        }
    }

    /**
     * Logs an analytics event whose edition id value combines the app name, the edition title, or
     * "unknown" if the grid does not hold it, and the id.
     */
    private void logFlurryEventOpenAppFromScreenWidget(long emagId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("editionId", getFlurryEditionIdValue(emagId));
        FlurryHelper.logEvent("open_application_screenwidget", FlurryHelper.collectParams(params));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as this
        // activity instance, and releases the billing service binding.
        unregisterReceiver(mUpdateUIReceiver);
        if(mInAppBillingHelper != null) mInAppBillingHelper.unbindServiceConnection();
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so onResume, which runs afterwards, handles the push message
        // and widget extras of the new intent.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    private void handlePushNotificationIntent(Intent intent) {
        // A non-empty push message is shown once in a dialog and then removed from the stored
        // intent, so later resumes do not show it again.
        String pushMessage = intent.getStringExtra(INTENT_KEY_PUSH_MESSAGE);
        if(pushMessage != null && !pushMessage.isEmpty()) {
            openPushDialog(pushMessage);
            getIntent().removeExtra(INTENT_KEY_PUSH_MESSAGE);
        }
    }


    private void openPushDialog(String message) {
        DialogHelper.showSingleAlertDialog(TitleActivity.this, R.string.push_title, message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void checkNetwork() {
        // The offline view replaces the grid and the category bar only when there is no network
        // and no edition is loaded; with stored editions the shop stays usable offline.
        if(!SelriNoApplication.isNetworkAvailable() && (mTitleMeta == null || mTitleMeta.mEditions.isEmpty())) {
            mEditionGridView.setVisibility(View.GONE);
            findViewById(R.id.connection_not_available_container).setVisibility(View.VISIBLE);
            mCategoryOuterLayout.setVisibility(View.GONE);
        }
    }

    private void useHardwareAcceleration() {
        // The window flag is set only on API level 11 and above.
        if (Build.VERSION.SDK_INT > 10) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    public void initInvisibleVersionButton() {
        // A hidden control in the layout: a long press shows version, profile and server details
        // as a long toast.
        findViewById(R.id.title_invisible_version_button).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                Toast.makeText(TitleActivity.this, getClientInformationText(), Toast.LENGTH_LONG).show();
                return true;
            }
        });
    }

    private String getClientInformationText() {
        // The text is built in one append chain. If the package lookup throws, the first append
        // has already run, so the toast shows only "client version: ".
        StringBuilder clientInformation = new StringBuilder();
        try {
            clientInformation
                    .append("client version: ")
                        .append(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName)
                    .append("\nprofile id: ")
                        .append(SelriNoApplication.getIntegerValue("profile_id"))
                    .append("\nprofile token: ")
                        .append(SelriNoApplication.getStringValue("profile_token"))
                    .append("\nserver address: ")
                        .append(SelriNoApplication.getStringValue("server_address"))
                    .append("\nserver version: ")
                        .append(SelriNoApplication.getStringValue("server_version"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, ":: getClientInformationText ::" + e, e);
        }
        return clientInformation.toString();
    }

    private void initUpdateUIReceiver() {
		// The receiver keeps its working values in fields and reuses them per broadcast. A
		// progress id updates the matching cell, and a cancel flag removes that id from the map.
		// Then either the whole shop is reloaded, all covers are reloaded, or the grid is redrawn
		// without forcing cover reloads.
		mUpdateUIReceiver  = new BroadcastReceiver() {

            private SoftReference<EditionGridAdapter.ViewHolder> mReference;
            private long mTaskId;
            private EditionGridAdapter.ViewHolder mViews;

            @Override
            public void onReceive(Context context, Intent intent) {
                mTaskId = intent.getLongExtra("DOWNLOAD_PROGRESS_ID", -1);
                if(mTaskId != -1) {
                    mReference = mDownloadViewsMap.get(mTaskId);
                    if(mReference != null) {
                        mViews = mReference.get();
                        // Grid cells are recycled, so the holder is updated only if it still shows
                        // the edition the broadcast is about.
                        if(mViews != null && mViews.mId == mTaskId) {
                            updateDownloadViews(mViews);
                        }
                    }
                    if(intent.getBooleanExtra("DOWNLOAD_CANCELED", false)) {
                        mDownloadViewsMap.remove(mTaskId);
                    }
                }
                // RELOAD_SHOP re-reads the database and the archive URL; RELOAD_COVERS forces
                // covers to reload through the adapter's plain notifyDataSetChanged.
                if(intent.getBooleanExtra("RELOAD_SHOP", false)) {
                    loadFromDbAndShowShop();
                    checkArchiveButtonState();
                } else if(intent.getBooleanExtra("RELOAD_COVERS", false)) {
                    mEditionGridAdapter.notifyDataSetChanged();
                } else {
                    // notifyDataSetChanged(false) keeps the current cover drawables unless no grid
                    // cells are visible yet.
                    mEditionGridAdapter.notifyDataSetChanged(false);
                }
            }
        };
        // Registered for the whole life of the activity, including while it is in the background.
        this.registerReceiver(mUpdateUIReceiver, new IntentFilter("UPDATE_UI"));
	}

    private void initInAppBillingHelper() {
        // The helper binds its billing service here, and onDestroy unbinds it.
        mInAppBillingHelper = new InAppBillingHelper(this);
        mInAppBillingHelper.setUpServiceConnection(null);
    }

    public void retryNetworkConnection(View view) {
        // Wired to the retry button of the offline view. With a network, the blocker is shown, the
        // profile parse restarted and the grid and category bar brought back; without one, a toast
        // is shown and nothing changes.
        if(SelriNoApplication.isNetworkAvailable()) {
            SelriNoApplication.setUpUiBlocker(this);
            SelriNoApplication.showUiBlocker(true);
            startParseProfileTaskIfNecessary();
            mEditionGridView.setVisibility(View.VISIBLE);
            findViewById(R.id.connection_not_available_container).setVisibility(View.GONE);
            mCategoryOuterLayout.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection_shop), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Each brand color is applied only when its setting starts with "#"; other values leave the
     * layout's default. A value that starts with "#" but is not a valid color makes
     * Color.parseColor throw.
     */
    private void setupBrandableBackgrounds() {
        ImageView background = (ImageView) findViewById(R.id.kiosk_background);
        ImageView headerBackground = (ImageView) findViewById(R.id.kiosk_header_background);
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.title_header_layout);
        TextView logoText = (TextView) findViewById(R.id.title_logo_text_view);
        String settingValue = SelriNoApplication.getStringValue("color_shop_background");
        if (settingValue != null && settingValue.startsWith("#")) {
            // The background color replaces the image, which is cleared so the color shows
            // through.
            background.setBackgroundColor(Color.parseColor(settingValue));
            background.setImageDrawable(null);
        }
        settingValue = SelriNoApplication.getStringValue("color_shop_header_background");
        if (settingValue != null && settingValue.startsWith("#")) {
            headerLayout.setBackgroundColor(Color.parseColor(settingValue));
            headerBackground.setBackgroundDrawable(null);
        }
        settingValue = SelriNoApplication.getStringValue("color_shop_header_text");
        if (settingValue != null && settingValue.startsWith("#")) {
            logoText.setTextColor(Color.parseColor(settingValue));
        }
    }

	public void onClickMenuBookmarks(View view) {
        // Bookmarks open only after the bookmarks migration flag is set; until then a toast
        // explains why nothing happens.
        mPreferences = SelriNoApplication.getPreferences();
        if(mPreferences.getBoolean("bookmarks_migration_done", false)) {
    		Intent intent = new Intent(getBaseContext(), BookmarksActivity.class);
    		startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_BOOKMARKS);
    		FlurryHelper.logEvent("show_bookmarks", FlurryHelper.collectParams());
        } else {
            Toast.makeText(this, R.string.toast_bookmarks_not_migrated, Toast.LENGTH_LONG).show();
        }
	}

	public void onClickMenuSearch(View view) {
        // Search opens only once Utils.isSearchReady reports true.
        if (Utils.isSearchReady()) {
            onSearchRequested();
        } else {
            Toast.makeText(this, R.string.toast_search_not_initialized, Toast.LENGTH_LONG).show();
        }
	}

	public void onClickMenuSpecial(View view) {
		Intent specialInterestsIntent = new Intent(getBaseContext(), SpecialSharingActivity.class);
		startActivity(specialInterestsIntent);
		FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
	}

	public void onClickMenuHelp(View view) {
		// If the folder content/1 is missing, SplashAsyncTask runs behind the UI blocker first and
		// postTaskFinished later opens the help edition; otherwise the help edition opens at once.
		String helpEmagFolder = FileHelper.getFullPath("content/1");
        File helpEmag = new File(helpEmagFolder);
        if (!helpEmag.exists()) {
            SelriNoApplication.setUpUiBlocker(TitleActivity.this);
            SelriNoApplication.showUiBlocker(true);
            // Start time for the minimum splash delay computed in postTaskFinished.
            mStartTime = System.currentTimeMillis();
            new SplashAsyncTask((IAsyncTaskCallback)TitleActivity.this).execute(true);
        } else {
            openHelpEmag(false);
        }
		FlurryHelper.logEvent("show_help", FlurryHelper.collectParams());
	}

	public void onClickMenuSettings(View view) {
		Intent settingsIntent = new Intent(this, com.welderel.selrino.android.shop.activity.SettingsActivity.class);
		startActivity(settingsIntent);
		FlurryHelper.logEvent("kiosk_show_settings", FlurryHelper.collectParams());
	}

    public void onClickMenuDebug(View view) {
        Intent settingsIntent = new Intent(this, com.welderel.selrino.android.shop.activity.DebugSettingsActivity.class);
        startActivity(settingsIntent);
    }

    @Override
    public void onClickPurchaseEdition(long emagId) {
        // A purchase proceeds only when registration is not required or the login type is "normal"
        // (case-insensitive); otherwise the click is ignored without feedback. Without a network,
        // a toast is shown instead.
        if (!SelriNoApplication.getBooleanValue("user_registration_required") ||
                LoginHelper.getInstance().getLoginType().equalsIgnoreCase("normal")) {
            if (SelriNoApplication.isNetworkAvailable()) {
                handlePurchaseEdition(emagId);
            } else {
                Toast.makeText(this, getString(R.string.no_internet_connection_purchase), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handlePurchaseEdition(long emagId) {
        // An id missing from the database shows an error toast and nothing is bought or logged.
        Emag emag = SelriNoApplication.getDatabaseAdapter().getEmag(emagId);
        if (emag == null) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        } else {
            doPurchase(emag);
            logFlurryPurchaseEdition(emag);
        }
    }

    private void doPurchase(final Emag emag) {
        // Amazon devices buy through PurchasingManager with the edition's Amazon product id; all
        // others go through the payment method choice.
        if(Utils.isAmazonDevice()) {
            PurchasingManager.initiatePurchaseRequest(emag.amazonProductId);
        } else {
            googleOrPaypalPurchase(emag);
        }
    }

    private void googleOrPaypalPurchase(final Emag emag) {
        // disable_paypal forces "google" first. A stored "paypal" choice is used only when
        // isIABv3Supported reports true, any other stored value goes to googlePurchase, and with
        // nothing stored the user is asked.
        checkIsPaypalEnabled();
        if(mPreferences.contains("payment_method")) {
            if (mPreferences.getString("payment_method").equals("paypal")
                    && mInAppBillingHelper.isIABv3Supported()) {
                paypalPurchase(emag);
            } else {
                googlePurchase(emag);
            }
        } else {
            openChoosePaymentMethodDialog(emag);
        }
    }

    private void checkIsPaypalEnabled() {
        if(SelriNoApplication.getBooleanValue("disable_paypal")) {
            mPreferences.putString("payment_method", "google");
        }
    }

    private void googlePurchase(final Emag emag) {
        // The request code comes back in onActivityResult, where mInAppBillingHelper decides
        // whether the result is a valid purchase.
        mInAppBillingHelper.purchaseEdition(this, emag.googleProductId, 10001);
    }

    private void paypalPurchase(final Emag emag) {
        // The blocker covers the URL task. Its callback is the details dialog, not this activity,
        // so the result does not reach onResponse here.
        SelriNoApplication.setUpUiBlocker(this);
        SelriNoApplication.showUiBlocker(true);
        Utils.executeBackgroundTask(new ParseArchiveUrlTask(mDetailsDialog, 2), emag.purchase_url);
    }

    private void openChoosePaymentMethodDialog(final Emag emag) {
        // The choice is stored in payment_method before the purchase starts, so later purchases
        // skip this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.choose_payment_message).setTitle(R.string.choose_payment_title);
        builder.setPositiveButton(R.string.paypal, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mPreferences.putString("payment_method", "paypal");
                paypalPurchase(emag);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.google_wallet, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mPreferences.putString("payment_method", "google");
                googlePurchase(emag);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onClickPurchaseSubscription(String subscriptionId) {
        // Subscriptions use the same platform split as editions: Amazon devices by product id, all
        // others through mInAppBillingHelper with the shared request code.
        if(Utils.isAmazonDevice()) {
            PurchasingManager.initiatePurchaseRequest(subscriptionId);
        } else {
            mInAppBillingHelper.purchaseSubscription(this, subscriptionId, 10001);
        }
    }

    private void logFlurryPurchaseEdition(Emag emag) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The edition id value combines the app name, the edition title and its id.
        params.put("editionId", FlurryHelper.concatenateValueParams(getString(R.string.app_name), emag.titleName, emag.id));
        params.put("methode", "Paypal");
        FlurryHelper.logEvent("edition_purchase", FlurryHelper.collectParams(params));
    }

    private void initCustomMenu() {
        // The special interest button stays hidden while sharing is disabled and no
        // special_interests_timestamp exists. A preference listener shows it once that key is
        // written and then unregisters itself, so it fires at most once.
        mMenuBookmarks = (TextView) findViewById(R.id.menu_bookmarks_button);
        mMenuSearch = (TextView) findViewById(R.id.menu_search_button);
        mMenuSpecial = (TextView) findViewById(R.id.menu_spi_button);
        mMenuHelp = (TextView) findViewById(R.id.menu_help_button);
        mMenuSettings = (TextView) findViewById(R.id.menu_settings_button);
        mMenuDebug = (TextView) findViewById(R.id.menu_debug_button);
        if(!mPreferences.contains("special_interests_timestamp") &&
                SelriNoApplication.getBooleanValue("disable_sharing")) {
            mSpecialSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if(key.equalsIgnoreCase("special_interests_timestamp")) {
                        mMenuSpecial.setVisibility(View.VISIBLE);
                        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
                    }
                }
            };
            mPreferences.registerOnSharedPreferenceChangeListener(mSpecialSharedPrefsListener);
        } else {
            mMenuSpecial.setVisibility(View.VISIBLE);
        }
    }

    private void applyBrandingSettings() {
        // Runs on each resume and only hides controls. Two flags are copied into preferences only
        // when absent, so a value already stored there is not overwritten by the configuration.
        if (SelriNoApplication.getBooleanValue("disable_search")) mMenuSearch.setVisibility(View.GONE);
        if (SelriNoApplication.getBooleanValue("disable_settings")) mMenuSettings.setVisibility(View.GONE);
        if (isSharingAndSpecialInterestDisabeled()) mMenuSpecial.setVisibility(View.GONE);
        if (SelriNoApplication.getBooleanValue("hide_shop_help_button")) mMenuHelp.setVisibility(View.GONE);
        if (!mPreferences.contains("hide_tab_bar_titles")) mPreferences.putBoolean("hide_tab_bar_titles", SelriNoApplication.getBooleanValue("hide_tab_bar_titles"));
        if (!mPreferences.contains("disable_hotzones_button")) mPreferences.putBoolean("disable_hotzones_button", SelriNoApplication.getBooleanValue("hide_hotzones_button"));
        if (SelriNoApplication.getBooleanValue("disable_bookmarks")) mMenuBookmarks.setVisibility(View.GONE);
        if (!SelriNoApplication.isTestProfile()) mMenuDebug.setVisibility(View.GONE);
        if (SelriNoApplication.getBooleanValue("disable_shop_filter")) {
            mAllEditionsButton.setVisibility(View.INVISIBLE);
            mArchivedEditionsButton.setVisibility(View.INVISIBLE);
            mDownloadedEditionsButton.setVisibility(View.INVISIBLE);
        }
        mButtonEdit.setVisibility(SelriNoApplication.getBooleanValue("hide_edit_button") ? View.GONE : View.VISIBLE);
    }

    private boolean isSharingAndSpecialInterestDisabeled() {
        // Same condition initCustomMenu uses to hide the special interest button until its
        // timestamp appears.
        return !mPreferences.contains("special_interests_timestamp") && SelriNoApplication.getBooleanValue("disable_sharing");
    }

    @SuppressWarnings("deprecation")
    private void initCategories() {
        // Sets up the pull-down category panel: a grip that can be tapped or dragged, an outer
        // layout that swallows touches, an inner list measured once and then hidden, and a click
        // handler that stores the chosen category and reloads the shop.
        mHeaderShadow = (ImageView) findViewById(R.id.kiosk_header_shadow);
        mCategoryGrip = (Button) findViewById(R.id.category_grip);
        mCategoryInnerLayout = (LinearLayout) findViewById(R.id.category_inner_layout);
        mCategoryOuterLayout = (RelativeLayout) findViewById(R.id.category_outer_layout);
        // Restored row position; a stored category id is read separately by loadFromDbAndShowShop.
        mSelectedCategoryPos = mPreferences.getInt("selectedCategoryPos", 0);
        mCategoryGrip.setTextColor(getResources().getColor(android.R.color.transparent));
        // Empty listener to deactivate the click behind the categories
        mCategoryOuterLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Gestures drive the grip. A tap plays the full open or close animation, and a drag
        // resizes the panel directly. On finger lift after a drag, marked by mIsEventConsumed
        // being false, a partial animation finishes the move. Returning false lets the button see
        // the touch as well.
        final CategoryGestureListener categoryGestureListener = new CategoryGestureListener();
        final GestureDetector detector = new GestureDetector(categoryGestureListener);
        mCategoryGrip.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                if (!categoryGestureListener.isEventConsumed() && event.getAction() == MotionEvent.ACTION_UP) {
                    animateCategories(false);
                    categoryGestureListener.setIsEventConsumed(true);
                }
                return false;
            }
        });
        // The panel must be laid out with its categories to know its height. The listener stays
        // registered until categories exist, then stores the height, hides the panel and removes
        // itself.
        mCategoryInnerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(mCategoryAdapter.getCount() > 0) {
                    mCategoryInnerLayoutHeight = mCategoryInnerLayout.getHeight();
                    mCategoryInnerLayout.setVisibility(View.GONE);
                    mCategoryInnerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        ListView content = (ListView) findViewById(R.id.category_content);
        mCategoryAdapter = new CategoriesAdapter();
        content.setAdapter(mCategoryAdapter);
        content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The position, label and checkmark are updated and the panel closes. The category
                // id and row position are then persisted, an analytics event is logged, the
                // subscription button is refreshed and the grid reloaded for the new category.
                mSelectedCategoryPos = position;
                mChoosenCategory.setText(((Category)adapter.getItemAtPosition(position)).name);
                mCategoryAdapter.notifyDataSetInvalidated();
                closeCategories();
                Category cat = (Category)adapter.getItemAtPosition(position);
                mPreferences.putLong("selectedCategory", cat.id);
                mPreferences.putInt("selectedCategoryPos", mSelectedCategoryPos);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("categoryId", String.valueOf(cat.id));
                FlurryHelper.logEvent("kiosk_change_category", FlurryHelper.collectParams(params));
                initSubscriptionButton();
                loadFromDbAndShowShop();
            }

        });
    }

    private void setupTabbarButtons() {
        // When tab titles are hidden, each icon sits on the left with empty text; otherwise the
        // same icon sits on top above the text.
        mHideTabbarText = mPreferences.getBoolean("hide_tab_bar_titles", false);
        mMenuBookmarks.setText(mHideTabbarText ? "" : getString(R.string.button_text_bookmarks));
        mMenuBookmarks.setCompoundDrawablesWithIntrinsicBounds(mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_bookmark_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_bookmark_selector),
                null, null);
        mMenuSearch.setText(mHideTabbarText ? "" : getString(R.string.button_text_search));
        mMenuSearch.setCompoundDrawablesWithIntrinsicBounds(mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_search_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_search_selector),
                null, null);
        mMenuSpecial.setText(mHideTabbarText ? "" : getString(R.string.button_text_special));
        mMenuSpecial.setCompoundDrawablesWithIntrinsicBounds(mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_spi_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_spi_selector),
                null, null);
        mMenuHelp.setText(mHideTabbarText ? "" : getString(R.string.button_text_help));
        mMenuHelp.setCompoundDrawablesWithIntrinsicBounds(mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_help_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_help_selector),
                null, null);
        mMenuSettings.setText(mHideTabbarText ? "" : getString(R.string.button_text_settings));
        mMenuSettings.setCompoundDrawablesWithIntrinsicBounds(mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_settings_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_settings_selector),
                null, null);
        mMenuDebug.setText(mHideTabbarText ? "" : getString(R.string.debug));
        mMenuDebug.setCompoundDrawablesWithIntrinsicBounds(mHideTabbarText ? getResources().getDrawable(R.drawable.kiosk_tabbar_debug_selector) : null,
                mHideTabbarText ? null : getResources().getDrawable(R.drawable.kiosk_tabbar_debug_selector),
                null, null);
    }

    @Override
    public boolean onSearchRequested() {
        // With search disabled nothing opens, and true is still returned so the request counts as
        // handled.
        boolean searchRequested = true;
        if (!SelriNoApplication.getBooleanValue("disable_search")) {
            FlurryHelper.logEvent("show_search", FlurryHelper.collectParams());
            searchRequested = super.onSearchRequested();
        }
        return searchRequested;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the filter ordinal and delete mode, plus a flag for an open dialog. For the
        // details dialog, its web view state and setup bundle are saved too; the subscriptions
        // dialog is only flagged as open.
        savedInstanceState.putInt(SAVED_INSTANCE_KEY_STATE_FILTER, mCurrentState.ordinal());
        if(mDetailsDialog != null && mDetailsDialog.isShowing()) {
            saveDetailsDialogState(savedInstanceState);
        } else if(mSubscriptionsDialog != null && mSubscriptionsDialog.isShowing()) {
            savedInstanceState.putBoolean(SAVED_INSTANCE_KEY_SUBS_DIALOG_FILTER, true);
        }
        savedInstanceState.putBoolean(SAVED_INSTANCE_KEY_EDIT_STATE_FILTER, mDeleteMode);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void saveDetailsDialogState(Bundle savedInstanceState) {
        // The web view URL and setup bundle let reOpenDetails rebuild the dialog, including its
        // open purchase page.
        savedInstanceState.putBoolean(SAVED_INSTANCE_KEY_DETAILS_DIALOG_FILTER, true);
        savedInstanceState.putBoolean(SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_SHOWN, mDetailsDialog.getWebView().isShown());
        savedInstanceState.putString(SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_URL, mDetailsDialog.getWebView().getUrl());
        savedInstanceState.putBundle(SAVED_INSTANCE_KEY_DIALOG_BUNDLE, mDetailsDialog.getSetUpBundle());
    }

	public int getSelectedCategory() {
		return mSelectedCategoryPos;
	}

	public boolean isCategoryOpen() {
		return mIsCategoryOpen;
	}

    private void startParseProfileTaskIfNecessary() {
		// The profile task is shared application-wide. It is started only when no reopen is
		// pending, it is not already running and a network is available. Each call installs a new
		// callback that refreshes the subscription button, categories and grid.
		ParseProfileTask parseProfileTask = SelriNoApplication.getParseProfileTask();
        if (!mReopen && !parseProfileTask.getStatus().equals(AsyncTask.Status.RUNNING) && SelriNoApplication.isNetworkAvailable()) {
            // The blocker is shown at most once while mShowUiBlocker is true, and only if no
            // blocker is already visible.
            if(!SelriNoApplication.isUiBlockerVisible() && mShowUiBlocker) {
                SelriNoApplication.setUpUiBlocker(this);
                SelriNoApplication.showUiBlocker(false);
                mShowUiBlocker = false;
            }
            parseProfileTask.setCallback(new ParseProfileTask.Callback() {
                @Override
                public void onParseEditionsOnlyFinished(List<Edition> moreEditions) {}
                @Override
                public void onParseProfileFinished() {
                    initSubscriptionButton();
                }

                @Override
                public void onParseCategoriesFinished() {
                    // Adapter updates from this callback are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCategoryAdapter.setCategories();
                            mCategoryAdapter.notifyDataSetChanged();
                            mEditionGridAdapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onBadResponse(final int statusCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showStatusCodeToast(SelriNoApplication.getApplicationInstance(), statusCode);
                        }
                    });
                }
            });
            parseProfileTask.startDownload();
        }
	}

    private void initSubscriptionButton() {
        // Re-finds the button each time and shows it only when the database holds at least one
        // subscription.
        mSubscriptionsButton = (Button) findViewById(R.id.title_subscription_button);
        handleSubscriptionButtonVisibility();
    }

    private void handleSubscriptionButtonVisibility() {
        if (mDatabaseAdapter.getAllSubscriptions().size() > 0) {
            mSubscriptionsButton.setVisibility(View.VISIBLE);
        } else {
            mSubscriptionsButton.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Dispatches on request code. Valid billing results are forwarded to the server. Reader
        // results close details, fetch a download URL, open details or reopen an edition. Bookmark
        // results open details or fetch a download URL, and a settings result of OK sets the
        // details button to pending.
        if (isValidPurchaseIntent(requestCode, resultCode, intent)) {
            mInAppBillingHelper.sendPurchaseResponseDataToServer(intent, createCommunicationListener());
        } else if (requestCode == Constants.REQUEST_CODE_OPEN_EMAG) {
            // Results from the magazine reader.
            switch(resultCode) {
                case Constants.RESULT_CLOSE_DETAILS:
                    closeDetails();
                    break;
                case Constants.RESULT_DOWNLOAD_EDITION: {
                    // The id is stored first because startParseArchiveUrlTask and later onResponse
                    // read it from the field.
                    mEmagIdForDownload = intent.getLongExtra("com.welderel.android.selrino.DOCUMENT_ID", 0);
                    startParseArchiveUrlTask(AUTH_REQUEST_DOWNLOAD_URL);
                    break;
                }
                case Constants.RESULT_OPEN_DETAILS: {
                    long id = intent.getLongExtra("com.welderel.android.selrino.DOCUMENT_ID", 0);
                    openDetails(getEmagAsBundle(id));
                    break;
                }
                case Constants.RESULT_REOPEN: {
                    mReopen = true;
                    // Reopens the last opened edition; the preview flag decides between
                    // content/preview/<id> and content/<id>.
                    openEmag(mLastOpenedEmagId, false, FileHelper.isEmagDownloaded(mLastOpenedEmagId, true));
                    break;
                }
                case Constants.RESULT_HELP_EMAG:
                    mReopen = true;
                    openHelpEmag(true);
                    break;
                default:
                    // Any other reader result clears the reopen flag, so the next resume may start
                    // the profile download again.
                    mReopen = false;
                    break;
            }
        } else if(requestCode == Constants.REQUEST_CODE_OPEN_BOOKMARKS) {
            switch(resultCode) {
                case Constants.RESULT_OPEN_DETAILS:
                    long id = intent.getLongExtra("com.welderel.android.selrino.DOCUMENT_ID", 0);
                    openDetails(getEmagAsBundle(id));
                    break;
                case Constants.RESULT_DOWNLOAD_EDITION:
                    mEmagIdForDownload  = intent.getLongExtra("com.welderel.android.selrino.DOCUMENT_ID", 0);
                    startParseArchiveUrlTask(TitleActivity.AUTH_REQUEST_DOWNLOAD_URL);
                    break;
            }
        } else if(requestCode == Constants.REQUEST_CODE_SETTINGS) {
            switch(resultCode) {
                case Activity.RESULT_OK:
                    mDetailsDialog.setButtonStatePending();
                    break;
            }
        }
    }

    private boolean isValidPurchaseIntent(int requestCode, int resultCode, Intent intent) {
        // Only a RESULT_OK result can count as a purchase; the helper also checks the request code
        // and the intent.
        return resultCode == Activity.RESULT_OK && mInAppBillingHelper.isValidPurchaseIntent(requestCode, intent);
    }

    private void reOpenDetails(Bundle savedInstanceState) {
        // A fresh dialog replaces the one created in onCreate, is filled from the saved bundle,
        // and reopens the purchase page if it was visible when state was saved.
        boolean wasWebViewShown = savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_SHOWN);
        String tempWebViewUrl = savedInstanceState.getString(SAVED_INSTANCE_KEY_DIALOG_WEBVIEW_URL);
        Bundle tempBundle = savedInstanceState.getBundle(SAVED_INSTANCE_KEY_DIALOG_BUNDLE);
        mDetailsDialog = new EditionDetailsDialog(TitleActivity.this, TitleActivity.this);
        openDetails(tempBundle);
        if(wasWebViewShown) mDetailsDialog.openPurchaseWebView(tempWebViewUrl);
    }

    public void onClickAllEditions(View view) {
        // Each filter button logs its type and reloads the grid with the new filter.
        logFlurryEvent("All");
        setFilter(Filter.ALL);
    }

    public void onClickArchivedEditions(View view) {
        // The archive list is requested first, then local archived rows are shown at once; the
        // grid reloads again when the response has been stored.
        logFlurryEvent("Archived");
        startParseArchiveUrlTask(AUTH_REQUEST_ALL_ARCHIVED_EDITIONS);
        setFilter(Filter.ARCHIVED);
    }

    public void onClickDownloadedEditions(View view) {
        setFilter(Filter.DOWNLOADED);
    }

    private void logFlurryEvent(String type) {
        HashMap<String, String> eventParam = new HashMap<String, String>();
        eventParam.put("type", type);
        FlurryHelper.logEvent("kiosk_change_filter", FlurryHelper.collectParams(eventParam));
    }

    private void checkArchiveButtonState() {
        // The archive tab exists only while a non-empty archive_url is stored.
        String archiveUrl = mPreferences.getString("archive_url", "");
        if(archiveUrl.equalsIgnoreCase("")) {
            hideArchiveButton();
        } else {
            showArchiveButton();
        }
    }

    private void showArchiveButton() {
        // With the archive tab visible, the downloaded tab becomes a middle pill with no side
        // padding; hiding the archive tab makes it the right end pill and copies the side padding
        // from the all tab.
        if (mArchivedEditionsButton.getVisibility() != View.VISIBLE) {
            mArchivedEditionsButton.setVisibility(View.VISIBLE);
            mDownloadedEditionsButton.setBackgroundResource(R.drawable.kiosk_header_toolbar_navpills_middle_selector);
            mDownloadedEditionsButton.setPadding(0, mAllEditionsButton.getPaddingTop(), 0, mAllEditionsButton.getPaddingBottom());
        }
    }

    private void hideArchiveButton() {
        if (mArchivedEditionsButton.getVisibility() == View.VISIBLE) {
            mArchivedEditionsButton.setVisibility(View.GONE);
            mDownloadedEditionsButton.setBackgroundResource(R.drawable.kiosk_header_toolbar_navpills_right_selector);
            mDownloadedEditionsButton.setPadding(mAllEditionsButton.getPaddingLeft(), mAllEditionsButton.getPaddingTop(),
                    mAllEditionsButton.getPaddingRight(), mAllEditionsButton.getPaddingBottom());
        }
    }

    private void setupFilterButtons() {
        // Exactly one filter button is selected and gets a black text shadow; the other two get
        // the white shadow color.
        mArchivedEditionsButton.setSelected(mCurrentState == Filter.ARCHIVED);
        mDownloadedEditionsButton.setSelected(mCurrentState == Filter.DOWNLOADED);
        mAllEditionsButton.setSelected(mCurrentState == Filter.ALL);
        mArchivedEditionsButton.setShadowLayer(0.2f, 0, 1, mCurrentState == Filter.ARCHIVED
                ? getResources().getColor(R.color.black) : getResources().getColor(R.color.filter_button_shadow_white));
        mAllEditionsButton.setShadowLayer(0.2f, 0, 1, mCurrentState == Filter.ALL
                ? getResources().getColor(R.color.black) : getResources().getColor(R.color.filter_button_shadow_white));
        mDownloadedEditionsButton.setShadowLayer(0.2f, 0, 1, mCurrentState == Filter.DOWNLOADED
                ? getResources().getColor(R.color.black) : getResources().getColor(R.color.filter_button_shadow_white));
    }

	public void onClickEditButton(View view) {
		// Toggles delete mode while something is downloaded; otherwise a toast explains and delete
		// mode is switched off.
		if (isAnEmagDownloaded()) {
			setDeleteMode(mDeleteMode ? false : true);
		} else {
			Toast.makeText(this, getString(R.string.toast_no_emags_to_delete), Toast.LENGTH_SHORT).show();
			setDeleteMode(false);
		}
	}

    public void onClickSubscriptionButton(View view) {
        openSubscriptionDialog();
    }

    private void openSubscriptionDialog() {
        // The details dialog is closed first, so at most one purchase dialog is showing when
        // purchase callbacks decide which dialog to update.
        closeDetails();
        mSubscriptionsDialog = new SubscriptionDetailsDialog(TitleActivity.this, TitleActivity.this);
        mSubscriptionsDialog.show();
        initAmazonIAPForSubscriptions();
    }

    private void initAmazonIAPForSubscriptions() {
        // Amazon item data is requested only when the database holds Amazon subscription product
        // ids.
        Set<String> productIds = SelriNoApplication.getDatabaseAdapter().getAmazonSubscriptionProductIds();
        if(!productIds.isEmpty()) {
            PurchasingManager.initiateItemDataRequest(productIds);
        }
    }

    /**
     * @return True if at least one emag is downloaded, false otherwise.
     */
	private boolean isAnEmagDownloaded() {
		// Scans the folders under content/. A name that is neither a help edition id nor "preview"
		// means true at once. Reaching "preview" returns the extraction check of its first entry
		// and ends the scan. For example, if "preview" is listed before "123", the preview result
		// decides and "123" is never checked. File.listFiles gives no guaranteed order, and an
		// unreadable folder returns false.
		boolean isEmagDownloaded = false;
		File contentFolder = new File(FileHelper.getFullPath("content/"));
		File[] emagFolders = contentFolder.listFiles();
		if (emagFolders == null) {
			return isEmagDownloaded;
		}
		for (File emagFolder : emagFolders) {
			String emagFolderName = emagFolder.getName();
            boolean isPreviewFolder = emagFolderName.equals("preview");
			if (!Utils.isHelpEmag(Utils.convertToLong(emagFolderName, 2)) && !isPreviewFolder) {
				isEmagDownloaded = true;
				break;
			} else if (isPreviewFolder) {
                String[] previewFolders = emagFolder.list();
                // Only the first preview folder is checked for a running extraction.
                if(previewFolders != null && previewFolders.length > 0) return isFullyExtracted(previewFolders[0]);
            }
		}
		return isEmagDownloaded;
	}

    private boolean isFullyExtracted(String emagId) {
        // A preview counts as extracted only if no file in downloads/ ends with its id followed by
        // ".zip". If downloads/ cannot be listed, the result is false.
        boolean isFullyExtracted = false;
        File downloadFolder = new File(FileHelper.getFullPath("downloads/"));
        File[] downloadFiles = downloadFolder.listFiles();
        if(downloadFiles != null) {
            for(File file : downloadFiles) {
                if(file.getName().endsWith(emagId + ".zip")) {
                    return false;
                }
            }
            isFullyExtracted = true;
        }
        return isFullyExtracted;
    }

	private void setDeleteMode(boolean deleteMode) {
		// The button text changes only on extra large screens, while the selected state changes on
		// every screen; the grid redraw then shows or hides the delete markers.
		mDeleteMode = deleteMode;
		if (mDeleteMode) {
            if (Utils.isScreenXLarge()) {
                mButtonEdit.setText(R.string.button_text_finish_edit);
            }
			mButtonEdit.setSelected(true);
		} else {
            if (Utils.isScreenXLarge()) {
                mButtonEdit.setText(R.string.button_text_edit);
            }
			mButtonEdit.setSelected(false);
		}
		
		// Shows or hides delete indicator.
		mEditionGridAdapter.notifyDataSetChanged(false);
	}

    public void setLastOpenedEmagId(long id) {
        mLastOpenedEmagId = id;
    }

    private void navigateTo(final int clickPosition) {
		// Positions beyond the loaded list are ignored. A preview on disk makes the path
		// content/preview/<id>; otherwise it is content/<id>.
		if(clickPosition < mTitleMeta.mEditions.size()) {
			final Edition clickedEdition = mTitleMeta.mEditions.get(clickPosition);
			final boolean isPreviewDownloaded = FileHelper.isEmagDownloaded(clickedEdition.mId, true);
            final String editionFolder = FileHelper.getFullPath("content/" + (isPreviewDownloaded ? "preview/" : "") + clickedEdition.mId);
			// In delete mode only editions with a preview or a full download react. An unpublished
			// edition gets a message of its own, and confirming deletes it; after a preview is
			// deleted, the old_preview_emag_id preference is removed.
			if (mDeleteMode) {
				if (isPreviewDownloaded || FileHelper.isEmagDownloaded(clickedEdition.mId, false)) {
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								deleteEdition(clickedEdition, editionFolder);
                                if(isPreviewDownloaded) {
                                    SelriNoApplication.getPreferences().remove("old_preview_emag_id");
                                }
                            }
						}
					};
                    // Published editions get either a preview or an edition delete text;
                    // unpublished ones get the separate delete message.
                    if(clickedEdition.isPublished()) {
                       if (isPreviewDownloaded) {
                            DialogHelper.showAlertDialog(this, R.string.alert_dialog_delete_preview_title, R.string.alert_dialog_delete_preview_message, R.string.ok, R.string.cancel, onClickListener);
                        } else {
                            DialogHelper.showAlertDialog(this, R.string.alert_dialog_delete_emag_title, R.string.alert_dialog_delete_emag_message, R.string.ok, R.string.cancel, onClickListener);
                        }
                    } else {
                        DialogHelper.showAlertDialog(this, R.string.alert_dialog_delete_emag_title, R.string.alert_dialog_delete_emag_irreversible_message, R.string.ok, R.string.cancel, onClickListener);
                    }
				}
			} else {
				final DownloadManager downloadManager = DownloadManager.getInstance();
				// A queued download or running preview download offers cancellation. A running
				// preview is stopped, otherwise the queued entry is removed, and in both cases the
				// stored progress status for that id is cleared.
				if (downloadManager.isLowPrioDownloadInQueue(clickedEdition.mId) || downloadManager.isPreviewDownloadRunning(clickedEdition.mId)) {
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
                                if(downloadManager.isPreviewDownloadRunning(clickedEdition.mId)) {
                                    downloadManager.stopPreviewDownload();
                                } else {
                                    downloadManager.removeLowPrioDownload(clickedEdition.mId);
                                }
                                PrepareMagTask.removeProgressStatus(clickedEdition.mId);
							}
						}
					};
					DialogHelper.showAlertDialog(this, R.string.cancel_download_title, R.string.cancel_download_text, R.string.yes, R.string.no, onClickListener);
				} else if (FileHelper.isEmagDownloaded(clickedEdition.mId, false)) {
					// A fully downloaded edition opens in the reader and is remembered for a later
					// reopen; anything else opens its details dialog.
					mLastOpenedEmagId = clickedEdition.mId;
					openEmag(clickedEdition.mId, false, false);
				} else {
					openDetails(clickPosition);
				}
			}
		}
	}

    @SuppressLint("StaticFieldLeak")
    private void deleteEdition(final Edition clickedEdition,final String editionFolder) {
        // Runs behind the UI blocker. It cancels the search indexing task at the head of the queue
        // if it is running, deletes the edition's search rows, and then removes either its files
        // or, for unpublished editions, its database record. The grid and delete mode are updated
        // afterwards.
        new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
                SelriNoApplication.setUpUiBlocker(TitleActivity.this);
                SelriNoApplication.showUiBlocker(true);
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
                SearchIndexingTask searchIndexingTask = null;
                LinkedList<SearchIndexingTask> searchIndexingQueue = PrepareMagTask.getSearchIndexingQueue();
                if(!searchIndexingQueue.isEmpty()) {
                    searchIndexingTask = searchIndexingQueue.getFirst();
                }
                // Only the first queued indexing task is cancelled, and only while its status is
                // RUNNING.
                if(searchIndexingTask != null && searchIndexingTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    searchIndexingTask.cancel(true);
                }
				new SearchResultDatabaseHelper(TitleActivity.this).deleteRowsOfEmag(clickedEdition.mId);
				if (clickedEdition.isPublished()) {
					// Published editions keep their database row so they stay in the shop; only
					// the local folder goes.
					FileHelper.deleteFile(new File(editionFolder), true);
				} else {
					SelriNoApplication.getDatabaseAdapter().deleteCompleteEmag(clickedEdition.mId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the UI thread because the adapter shows this same list;
                            // removing the edition here removes its cell.
                            mTitleMeta.mEditions.remove(clickedEdition);
                            mEditionGridAdapter.notifyDataSetChanged(true);
                        }
                    });
				}

				// Free editions lose their purchased status
				if(clickedEdition.mPrice == 0) {
					SelriNoApplication.getDatabaseAdapter().setEmagPurchased(clickedEdition.mId, false);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				BroadcastHelper.updateUI();
                SelriNoApplication.dismissUiBlocker();
				// Leave delete mode if no emags are downloaded anymore
				if(isAnEmagDownloaded()) {
                    setDeleteMode(true);
                } else {
                    setDeleteMode(false);
                }
				super.onPostExecute(result);
			}
		}.execute();
    }

	private void setUpDetails(int clickPosition) {
        // Each call builds a new dialog and fills it from the database record of the edition at
        // that grid position.
        mDetailsDialog = new EditionDetailsDialog(this, this);
        final long emagId = mTitleMeta.mEditions.get(clickPosition).mId;
		mDetailsDialog.setUp(getEmagAsBundle(emagId));
	}

    private Bundle getEmagAsBundle(final long emagId) {
        // Expects the edition to exist in the database; a null record fails at the first field
        // read below.
        Emag emag = SelriNoApplication.getDatabaseAdapter().getEmag(emagId);
        Bundle extras = new Bundle();
        extras.putLong("com.welderel.android.selrino.DOCUMENT_ID", emagId);
        extras.putString(TitleActivity.INTENT_KEY_EDITION_TITLE, emag.titleName);
        extras.putString(TitleActivity.INTENT_KEY_PUBLISHED_DATE, emag.releaseDate);
        extras.putInt(TitleActivity.INTENT_KEY_PRICE, emag.price_value);
        extras.putString(TitleActivity.INTENT_KEY_CURRENCY, emag.price_currency);
        extras.putString(TitleActivity.INTENT_KEY_EDITION_PREVIEW_URI, emag.previewUri);
        extras.putString(TitleActivity.INTENT_KEY_EDITION_CONTENT_HTML, emag.contentHtml);
        extras.putString(TitleActivity.INTENT_KEY_EDITION_AUTHORIZE_URL, emag.authorizeUrl);
        extras.putLong(TitleActivity.INTENT_KEY_EDITION_FILE_SIZE, emag.fileSize);
        return extras;
    }

    private void loadFromDbAndShowShop() {
		// Requires storage access. It builds a new edition list from every database row, first
		// dropping rows of other categories and then applying the current Filter, and hands the
		// list to the grid. Without storage, one alert is shown and its OK button finishes the
		// activity.
		if(FileHelper.ensureSdcardAccess()) {
			try {
                Cursor c = SelriNoApplication.getDatabaseAdapter().getAllEmags();

                mTitleMeta = new TitleMeta();
                mTitleMeta.mEditions = new ArrayList<Edition>();
                // For example, selectedCategory 0 keeps every row and 5 keeps only rows whose
                // category_id is 5. The -1 fallback is used only before any category was stored.
                long categoryId = mPreferences.getLong("selectedCategory", -1);
                while(c != null && c.moveToNext()) {
                    if(!isEmagInCategory(c, categoryId)) {
                        Edition e = createEditionFromCursor(c);
                        switch(mCurrentState) {
                            case ALL:
                                if(e.mIsFromProfileUrl || FileHelper.isEmagDownloaded(e.mId, false)) mTitleMeta.mEditions.add(e);
                                break;
                            case DOWNLOADED:
                                if(FileHelper.isEmagDownloaded(e.mId, false)) mTitleMeta.mEditions.add(e);
                                break;
                            case ARCHIVED:
                                if(e.mArchive) mTitleMeta.mEditions.add(e);
                                break;
                            default:
                                mCurrentState = Filter.ALL;
                                c = SelriNoApplication.getDatabaseAdapter().getAllEmags();
                        }
                    }
                }
                // Covers reload only when the number of editions changed or no cells are visible.
                // For example, 12 before and 12 after keeps the current drawables, while 12 before
                // and 15 after reloads them.
                setShouldLoadCover(mEditionGridAdapter.getCount() == mTitleMeta.mEditions.size() ? false : true);
                mEditionGridAdapter.setEditions(mTitleMeta.mEditions);
                if(c != null) c.close();
			} catch(Exception e) {
				Log.e(LOG_TAG, "::loadFromDbAndShowShop:: " + e.getMessage(), e);
			}
			mEditionGridAdapter.notifyDataSetChanged();
		} else if(!mAlertIsVisible){
			// Set before showing the alert and cleared in its button handler, so repeated calls
			// while it is open show no second alert.
			mAlertIsVisible  = true;
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(R.string.no_sd_card_title);
			alertBuilder.setMessage(R.string.no_sd_card_message);
			alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mAlertIsVisible  = false;
					dialog.dismiss();
					finish();
				}
			});
			alertBuilder.show();
		}
	}

    private void startParseArchiveUrlTask(int authReqestTo) {
        // The download URL request runs behind the UI blocker using the edition's stored authorize
        // URL. The archive list request runs without a blocker, uses the stored archive_url and is
        // skipped while an earlier archive request is pending.
        String archiveUrl = null;
        if(authReqestTo == AUTH_REQUEST_DOWNLOAD_URL) {
            SelriNoApplication.setUpUiBlocker(this);
            SelriNoApplication.showUiBlocker(true);
            archiveUrl = SelriNoApplication.getDatabaseAdapter().getEmag(mEmagIdForDownload).authorizeUrl;
            ParseArchiveUrlTask originalBuyArchiveTask = new ParseArchiveUrlTask(this, authReqestTo);
            originalBuyArchiveTask.execute(archiveUrl);
        } else if(authReqestTo == AUTH_REQUEST_ALL_ARCHIVED_EDITIONS && !mReactOnResponse) {
            archiveUrl = mPreferences.getString("archive_url");
            Utils.executeBackgroundTask(new ParseArchiveUrlTask(this, authReqestTo), archiveUrl);
            mReactOnResponse = true;
        }
    }

    @Override
    public void onResponse(int request, String responseEntity) {
        // Archive list responses are stored by UpdateArchivedEditionsTask. Download URL responses
        // dismiss the blocker: a null response opens the details of a paid edition, and a URL
        // starts the download, subject to the Wi-Fi setting.
        if(request == AUTH_REQUEST_ALL_ARCHIVED_EDITIONS) {
            new UpdateArchivedEditionsTask().execute(responseEntity);
        } else if (request == AUTH_REQUEST_DOWNLOAD_URL) {
            SelriNoApplication.dismissUiBlocker();
            if(responseEntity == null) {
                // No download url was returned.
                Emag emag = SelriNoApplication.getDatabaseAdapter().getEmag(mEmagIdForDownload);
                if(emag != null && emag.price_value > 0) {
                    // Paid editions show their details dialog instead.
                    openDetails(getEmagAsBundle(emag.original_id));
                }
            } else {
                // When downloads are allowed only over Wi-Fi and no Wi-Fi is connected, a dialog
                // receives the id and URL instead of the download starting.
                if (!SelriNoApplication.isConnectedToWifi() && isOnlyDownloadViaWifiAllowed()) {
                    DialogHelper.showAlertDialogDownloadWithoutWifi(this, mEmagIdForDownload, responseEntity);
                } else {
                    DownloadManager.getInstance().downloadEdition(this, mEmagIdForDownload, responseEntity);
                }
            }
        }
    }

    private boolean isOnlyDownloadViaWifiAllowed() {
        // Defaults to false, so downloads run on any connection until the setting is stored.
        return SelriNoApplication.getPreferences().getBoolean("download_only_via_wifi", false);
    }

    private boolean isEmagInCategory(Cursor c, long categoryId) {
        // Returns true when a category filter is set (non-zero) and the row belongs to another
        // category; the caller skips such rows. For example, filter 3 with a row in category 3
        // returns false and the row is kept.
        return categoryId != 0 &&
                c.getInt(c.getColumnIndex("category_id")) != categoryId;
    }

    private Edition createEditionFromCursor(Cursor c) {
        // release_date is stored as text and parsed as a long, and the archive and source flags
        // count as true only when stored as 1.
        Edition e = new Edition();
        e.mId =		        c.getLong(c.getColumnIndex("original_id"));
        e.mToken =		    c.getString(c.getColumnIndex("token"));
        e.mTitle = 		    c.getString(c.getColumnIndex("title_name"));
        e.mPublishedAt =    Long.valueOf(c.getString(c.getColumnIndex("release_date")));
        e.mPrice =          c.getInt(c.getColumnIndex("price_value"));
        e.mCurrency =		c.getString(c.getColumnIndex("price_currency"));
        e.mAuthorizeUrl =	c.getString(c.getColumnIndex("authorize_url"));
        e.mPurchaseUrl =    c.getString(c.getColumnIndex("purchase_url"));
        e.mPreviewUrl = 	c.getString(c.getColumnIndex("preview_uri"));
        e.mCoverUrl = 		c.getString(c.getColumnIndex("cover_url"));
        e.mPreview =		c.getString(c.getColumnIndex("content_html"));
        e.mCategoryId = 	c.getString(c.getColumnIndex("category_id"));
        e.mArchive =        c.getInt(c.getColumnIndex("archived")) == 1 ? true : false;
        e.mIsFromProfileUrl = c.getInt(c.getColumnIndex("is_from_profile_url")) == 1 ? true : false;
        e.mIsFromArchiveUrl = c.getInt(c.getColumnIndex("is_from_archive_url")) == 1 ? true : false;
        return e;
    }

	public void setFilter(Filter filter) {
		// Leaving delete mode first makes sure the delete markers are gone before the grid reloads
		// under the new filter.
		if(mDeleteMode) setDeleteMode(false);
		mCurrentState = filter;
		loadFromDbAndShowShop();
        setupFilterButtons();
	}

	@Override
	public void onBackPressed() {
		// Delete mode is turned off before the normal back handling runs.
		if(mDeleteMode) {
			setDeleteMode(false);
		}
		super.onBackPressed();
	}
	
	public void closeDetails() {
		// Re-checks the archive button after the dialog closes and redraws the grid without
		// forcing cover reloads.
		mDetailsDialog.dismiss();
		checkArchiveButtonState();
		mEditionGridAdapter.notifyDataSetChanged(false);
	}

    private void closeCategories() {
        animateCategories(true);
    }

    public void openDetails(int clickPosition) {
        // The position refers to mTitleMeta.mEditions. Amazon item data is requested first, and
        // then a new dialog is built and shown.
        long editionId = mTitleMeta.mEditions.get(clickPosition).mId;
        initAmazonIAPForEdition(editionId);
        setUpDetails(clickPosition);
        mDetailsDialog.show();
    }

    public void openDetails(Bundle setupBundle) {
        // Unlike the position variant, this one reuses the current dialog and fills it from the
        // given bundle.
        long editionId = setupBundle.getLong("com.welderel.android.selrino.DOCUMENT_ID");
        initAmazonIAPForEdition(editionId);
        mDetailsDialog.setUp(setupBundle);
        mDetailsDialog.show();
    }

    private void initAmazonIAPForEdition(long editionId) {
        // Amazon item data is requested only when the database returns a non-empty product id.
        String productId = SelriNoApplication.getDatabaseAdapter().getAmazonProductId(editionId);
        if(!productId.isEmpty()) {
            Set<String> productIds = new HashSet<String>();
            productIds.add(productId);
            PurchasingManager.initiateItemDataRequest(productIds);
        }
    }

    public void openEmag(long id, boolean reopen, boolean isPreview) {
        // The reader opens only after the page thumbnail migration has run; before that a hint
        // dialog is shown instead.
        if(mPreferences.getBoolean("page_thumbnails_migration_done", false)) {
            Intent enterEmag = new Intent(getBaseContext(), MagazinReaderActivity.class);
            enterEmag.putExtra(MagazinReaderActivity.INTENT_KEY_REOPEN, reopen);
            String unzipFolder = FileHelper.getFullPath("content/" + (isPreview ? "preview/" : "") + id);
            enterEmag.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI, unzipFolder);
            enterEmag.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, id);
            // Passes the details dialog's button state along, which relies on mDetailsDialog
            // having been created in onCreate.
            enterEmag.putExtra(MagazinReaderActivity.INTENT_KEY_DIALOG_BUTTON_STATE, mDetailsDialog.getButtonState());
            // For a preview whose generated/ folder check does not return -1, GeneratePagesTask
            // produces the pages and opens the reader when done; all other cases log the open
            // event and start the reader directly.
            if(isPreview && FileHelper.exists((unzipFolder + "generated/")) != -1) {
                new GeneratePagesTask(unzipFolder, enterEmag).execute();
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("editionId", getFlurryEditionIdValue(id));
                FlurryHelper.logEvent("edition_open_reader", FlurryHelper.collectParams(params));
                startActivityForResult(enterEmag, Constants.REQUEST_CODE_OPEN_EMAG);
            }
        } else {
            DialogHelper.showSingleAlertDialog(this, R.string.title_hint, R.string.alert_dialog_emag_migration_message);
        }
    }

    private String getFlurryEditionIdValue(long emagId) {
        // Looks the title up in the grid adapter and falls back to "unknown" when the edition is
        // not in the current list.
        Edition e = mEditionGridAdapter.getEditionById(emagId);
        String title = e != null ? e.mTitle : "unknown";
        return FlurryHelper.concatenateValueParams(getString(R.string.app_name), title, emagId);
    }

    // Writes scaled-down copies of the preview pages into the "generated/" folder, then opens the reader.
    private class GeneratePagesTask extends AsyncTask<Void, Void, Void> {

        private final String mUnzipFolder;
        private final Intent mIntent;

        /**
         * Receives the unzip folder path with its trailing separator and the fully built reader
         * intent to start when the pages are done.
         */
        GeneratePagesTask(String unzipFolder, Intent intent) {
            mUnzipFolder = unzipFolder;
            this.mIntent = intent;
        }

        @Override
        protected void onPreExecute() {
            // The blocker stays up while pages are generated; onPostExecute dismisses it.
            SelriNoApplication.setUpUiBlocker(TitleActivity.this);
            SelriNoApplication.showUiBlocker(true);
            super.onPreExecute();
        }
        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... params) {
            // Opens the edition's own emag.db inside the unzip folder to read the page paths; the
            // database is closed after the loop.
            SQLiteDatabase db = SelriNoApplication.getDatabaseAdapter().open(3, mUnzipFolder + "emag.db");
            String[] pagesUri = SelriNoApplication.getDatabaseAdapter().getPagesUri(db, mUnzipFolder);
            if (FileHelper.ensureSdcardAccess()) {
                FileHelper.createDirectory((mUnzipFolder + "generated/"));
                for(String uri : pagesUri) {
                    Bitmap scalebitMap;
                    Bitmap bitMap = BitmapLoader.getDecryptedBitmap(uri);
                    // Each page is shrunk to 15 percent of its size, truncated to whole pixels;
                    // for example, 1000 by 1400 becomes 150 by 210.
                    float scaleWidth = bitMap.getWidth() * 0.15F;
                    float scaleHeight = bitMap.getHeight() * 0.15F;
                    scalebitMap = Bitmap.createScaledBitmap(bitMap, (int)scaleWidth, (int)scaleHeight, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    scalebitMap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    // The output keeps the page's file name, the part after the last "/", inside
                    // generated/.
                    int index = uri.lastIndexOf("/");
                    File newBitmapFile = new File(mUnzipFolder + "generated/" + uri.substring(index+1));
                    try {
                        FileOutputStream fos = new FileOutputStream(newBitmapFile);
                        fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
                        fos.flush();
                        fos.close();
                        baos.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
                    }
                    // Both bitmaps are recycled after each page, so only one page at a time is
                    // held in memory.
                    bitMap.recycle();
                    scalebitMap.recycle();
                }
            }
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The reader is started only if the blocker is still visible; if something else
            // dismissed it meanwhile, the reader does not open.
            if(SelriNoApplication.isUiBlockerVisible()) {
                SelriNoApplication.dismissUiBlocker();
                startActivityForResult(mIntent, Constants.REQUEST_CODE_OPEN_EMAG);
            }
            super.onPostExecute(result);
        }
    }

    private void openHelpEmag(boolean reopen) {
		// Picks the help edition by device language, for example "de" gives 1 and "fr" gives 5;
		// any language not listed opens edition 2.
		String defaultLanguage = Locale.getDefault().getLanguage();
		if (defaultLanguage.equals("de")) {
			openHelpEmag(1L, reopen);
		} else if (defaultLanguage.equals("pt")) {
			openHelpEmag(3L, reopen);
		} else if (defaultLanguage.equals("es")) {
			openHelpEmag(4L, reopen);
		} else if (defaultLanguage.equals("fr")) {
			openHelpEmag(5L, reopen);
		} else if (defaultLanguage.equals("el")) {
			openHelpEmag(6L, reopen);
		} else if (defaultLanguage.equals("ru")) {
			openHelpEmag(7L, reopen);
		} else if (defaultLanguage.equals("it")) {
			openHelpEmag(8L, reopen);
		} else if (defaultLanguage.equals("ja")) {
			openHelpEmag(9L, reopen);
		} else if (defaultLanguage.equals("pl")) {
			openHelpEmag(10L, reopen);
		} else if (defaultLanguage.equals("ro")) {
			openHelpEmag(11L, reopen);
		} else if (defaultLanguage.equals("sv")) {
			openHelpEmag(12L, reopen);
		} else if (defaultLanguage.equals("tr")) {
			openHelpEmag(13L, reopen);
		} else if (defaultLanguage.equals("uk")) {
			openHelpEmag(14L, reopen);
		} else if (defaultLanguage.equals("nl")) {
			openHelpEmag(15L, reopen);
		} else if (defaultLanguage.equals("iw")) {
			openHelpEmag(16L, reopen);
		} else {
			openEmag(2L, reopen, false);
		}
    }

	private void openHelpEmag(long helpEmagLanguage, boolean reopen) {
		// Chooses between the language's edition and edition 2 depending on what FileHelper.exists
		// returns for content/<id>.
		String helpEmag = FileHelper.getFullPath("content/" + helpEmagLanguage);
		if(FileHelper.exists(helpEmag) == -1) {
            openEmag(helpEmagLanguage, reopen, false);
        } else {
			openEmag(2L, reopen, false);
		}
	}

    private void updateDownloadViews(EditionGridAdapter.ViewHolder views) {
        // Maps the edition's preparation status onto the cell. Waiting, connecting and extracting
        // show a spinner and a status text, and downloading shows the progress bar, percentage and
        // remaining text. Any other status restores the original title and keeps the spinner only
        // until the cover file exists.
        PrepareMagTask.PreperationStatus status = PrepareMagTask.getProgressStatus(views.mId);
        String coverPath = FileHelper.getFullPath("downloads/" + views.mId + ".png");
        boolean isCoverDownloaded = FileHelper.exists(coverPath) == 1;
        switch (status) {
            case WAITING:
                views.mEditionTitleText.setText(R.string.waiting_for_download_magazine);
                views.mProgressBar.setVisibility(View.INVISIBLE);
                views.mProgressCircle.setVisibility(View.VISIBLE);
                break;
            case CONNECTING:
                views.mEditionTitleText.setText(R.string.connecting);
                views.mProgressBar.setVisibility(View.INVISIBLE);
                views.mProgressCircle.setVisibility(View.VISIBLE);
                break;
            case DOWNLOADING: {
                PrepareMagTask.DownloadValues downloadValues = PrepareMagTask.getDowloadValues(views.mId);
                // Download values can be absent for this id; the bar and text then keep their last
                // values.
                if (downloadValues != null) {
                    views.mProgressBar.setProgress(downloadValues.mDownloadPercent);
                    views.mDownloadProgressText.setText(downloadValues.mDownloadRemainingText);
                }
                views.mEditionTitleText.setText(R.string.downloading_magazine);
                views.mOverlay.setImageDrawable(getResources().getDrawable(R.drawable.title_activity_grid_item_overlay_download));
                views.mProgressBar.setVisibility(View.VISIBLE);
                views.mProgressCircle.setVisibility(View.INVISIBLE);
                break;
            }
            case EXTRACTING:
                views.mEditionTitleText.setText(R.string.extracting_magazine);
                views.mOverlay.setImageDrawable(getResources().getDrawable(R.drawable.title_activity_grid_item_overlay_unzip));
                views.mProgressBar.setVisibility(View.INVISIBLE);
                views.mProgressCircle.setVisibility(View.VISIBLE);
                break;
            default:
                views.mEditionTitleText.setText(views.mOriginalTitle);
                views.mProgressBar.setVisibility(View.INVISIBLE);
                views.mProgressCircle.setVisibility(isCoverDownloaded ? View.INVISIBLE : View.VISIBLE);
                break;
        }
        // Only status NONE draws the cover at full alpha and hides the overlay; every other status
        // dims it.
        boolean isIdle = status.equals(PrepareMagTask.PreperationStatus.NONE);
        views.mCover.setAlpha(isIdle ? ALPHA_HIGH : ALPHA_LOW);
        views.mOverlay.setVisibility(isIdle ? View.INVISIBLE : View.VISIBLE);
        views.mDownloadProgressText.setVisibility(status.equals(PrepareMagTask.PreperationStatus.DOWNLOADING) ? View.VISIBLE : View.INVISIBLE);
    }

    private void animateCategories(boolean isFullAnimation) {
        // Direction 0 closes an open panel and 1 opens a closed one. isFullAnimation is true for
        // taps and category picks and false when finishing a drag; the listener flips
        // mIsCategoryOpen when the animation ends.
        int direction = mIsCategoryOpen ? 0 : 1;
        PullDownAnimation animation = new PullDownAnimation(mCategoryInnerLayout, CATEGORIES_ANIMATION_DURATION, direction, isFullAnimation);
        animation.setEndHeight(mCategoryInnerLayoutHeight);
        animation.setAnimationListener(new CategoryAnimationListener());
        mCategoryInnerLayout.startAnimation(animation);
    }

    private class CategoriesAdapter extends BaseAdapter {

		private final ArrayList<Category> mCategories = new ArrayList<Category>();
		private ViewHolder mHolder;

		public void setCategories() {
			// With exactly one category, that category is selected, the category bar hidden and
			// the header shadow shown, and the list stays empty. With any other count, every row
			// is added and the shadow hidden. For example, zero rows leave an empty list with the
			// bar still visible.
			mCategories.clear();
			Category cat;
			Cursor c = SelriNoApplication.getDatabaseAdapter().getSortedCategories();
            if(c != null) {
                if(c.getCount() == 1) {
                    if(c.moveToNext()) {
                        mPreferences.putLong("selectedCategory", c.getInt(c.getColumnIndex("id")));
                        mCategoryOuterLayout.setVisibility(View.GONE);
                        mHeaderShadow.setVisibility(View.VISIBLE);
                    }
                } else {
                    while(c.moveToNext()) {
                        cat = new Category();
                        cat.id = c.getLong(c.getColumnIndex("id"));
                        cat.name = c.getString(c.getColumnIndex("name"));
                        cat.cover_url = c.getString(c.getColumnIndex("cover_url"));
                        cat.weight = c.getInt(c.getColumnIndex("weight"));
                        mCategories.add(cat);
                    }
                    mHeaderShadow.setVisibility(View.GONE);
                }
                c.close();
	        }
		}

		@Override
		public int getCount() {
			return mCategories.size();
		}

		@Override
		public Object getItem(int position) {
			return mCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the position; the category id is read from the item itself.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_title_category_item, null);
				mHolder = new ViewHolder();
				mHolder.mTextName = (TextView) convertView.findViewById(R.id.poi_category_item_name);
				mHolder.mImageCheckmark = (ImageView) convertView.findViewById(R.id.poi_category_item_checkmark);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.mTextName.setText(mCategories.get(position).name);
			// The checkmark goes on row 0 while nothing is selected (-1), otherwise on the
			// selected row.
			mHolder.mImageCheckmark.setVisibility(mSelectedCategoryPos == -1 && position == 0 || mSelectedCategoryPos == position ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}

		private class ViewHolder {
			TextView mTextName;
			ImageView mImageCheckmark;
		}
	}

    public class EditionGridAdapter extends BaseAdapter {

        /**
         * Snapshot of the visible cover drawables, used only on API levels below 11 so cells can
         * get their old cover back without starting a new load.
         */
        private final ArrayList<Drawable> mTempDrawables = new ArrayList<Drawable>();
        private final int mDateTextColor, mTitleTextColor, mProgressTextColor;
        private final Bitmap mDefaultBitmap;
        private ViewHolder mHolder;

        private List<Edition> mEditions;

        private EditionGridAdapter() {
            // Brand colors are parsed only when configured; otherwise the resource colors apply.
            String brandingEditionGridTitleText = SelriNoApplication.getStringValue("color_shop_edition_title");
            String brandingEditionGridDateText = SelriNoApplication.getStringValue("color_shop_edition_date");
            String brandingEditionGridProgressText = SelriNoApplication.getStringValue("color_shop_edition_progress");
            mDateTextColor = brandingEditionGridDateText != null ? Color.parseColor(brandingEditionGridDateText) : getResources().getColor(R.color.white);
            mTitleTextColor = brandingEditionGridTitleText != null ? Color.parseColor(brandingEditionGridTitleText) : getResources().getColor(R.color.font);
            mProgressTextColor = brandingEditionGridProgressText != null ? Color.parseColor(brandingEditionGridProgressText) : getResources().getColor(R.color.white);
            mDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cover_default);
        }

        @Override
        public int getCount() {
            // Zero until setEditions has been called.
            return mEditions == null ? 0 : mEditions.size();
        }

        @Override
        public Object getItem(int position) {
            return mEditions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public Edition getEditionById(long id) {
            // Linear scan of the current list; returns null when the id is not shown.
            Edition edition = null;
            for(Edition e : mEditions) {
                if(e.mId == id) {
                    edition = e;
                    break;
                }
            }
            return edition;
        }

        // Inflates the views, sets the texts and pics.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Binding order matters: the id goes on the holder first, and the cover, texts,
            // download map entry, progress views, download badge and delete markers follow. The
            // later steps override alpha and visibility that earlier steps set.
            if(convertView == null) {
                convertView = inflateViews();
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.mId = mEditions.get(position).mId;
            loadCover(position);
            setTextes(position);
            applyDownloadViewsMap();
            updateDownloadViews(mHolder);
            applyEditionDownloadState();
            checkDeleteMode();
            return convertView;
        }

        private View inflateViews() {
            // Builds the cell, stores all its views in a new holder and tags the view with it, so
            // recycled views skip the lookups.
            View convertView = mInflater.inflate(R.layout.activity_title_grid_item, null);
            mHolder = new ViewHolder();
            mHolder.mCover = (ImageView) convertView.findViewById(R.id.grid_item_cover);
            mHolder.mPublicationDateText = (TextView) convertView.findViewById(R.id.grid_item_publication_date_text_view);
            mHolder.mEditionTitleText = (TextView) convertView.findViewById(R.id.grid_item_edition_title_text_view);
            mHolder.mDownloadProgressText = (TextView) convertView.findViewById(R.id.grid_item_download_progress_text_view);
            mHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.grid_item_edition_progress_bar);
            mHolder.mProgressCircle = (ProgressBar) convertView.findViewById(R.id.grid_item_edition_progress_circle);
            mHolder.mDeleteIndicator = (ImageView) convertView.findViewById(R.id.grid_item_overlay_delete);
            mHolder.mOverlay = (ImageView) convertView.findViewById(R.id.grid_item_edition_overlay);
            mHolder.mEditionLoaded = (ImageView) convertView.findViewById(R.id.grid_item_edition_loaded);
            mHolder.mEditionPreviewText = (RotatedTextView) convertView.findViewById(R.id.grid_item_preview_text);
            convertView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
            convertView.setTag(mHolder);
            return convertView;
        }

        private void setTextes(int position) {
            // The original title is kept on the holder because the title text is replaced by
            // status texts during downloads and restored later.
            mHolder.mOriginalTitle = mEditions.get(position).mTitle;
            mHolder.mPublicationDateText.setTextColor(mDateTextColor);
            mHolder.mEditionTitleText.setTextColor(mTitleTextColor);
            mHolder.mDownloadProgressText.setTextColor(mProgressTextColor);
            mHolder.mPublicationDateText.setText(Utils.convertUnixTimeToFullDateString(mEditions.get(position).mPublishedAt));
        }

        private void applyDownloadViewsMap() {
            // The holder is registered while the edition has a queued or running preview download,
            // so progress broadcasts can find the cell; otherwise any earlier entry is removed.
            DownloadManager downloadManager = DownloadManager.getInstance();

            if (downloadManager.isLowPrioDownloadInQueue(mHolder.mId) || downloadManager.isPreviewDownloadRunning(mHolder.mId)) {
                mDownloadViewsMap.put(mHolder.mId, new SoftReference<ViewHolder>(mHolder));
            } else { // Download done
                if (mDownloadViewsMap.containsKey(mHolder.mId)) {
                    mDownloadViewsMap.remove(mHolder.mId);
                }
            }
        }

		private void loadCover(int position) {
			// The cell's index on screen comes from its position minus the first visible position.
			// When the last visible cell is bound and it is not the first, loading is re-enabled
			// and the snapshot cleared. For example, with 6 visible cells starting at position 10,
			// binding position 15 gives index 5 and resets both.
			int firstVisblePos = mEditionGridView.getFirstVisiblePosition(); 
			int visiblePos = position - firstVisblePos;
			if(mShouldLoadCover) {
                startCoverLoadingTask();
			} else if(Build.VERSION.SDK_INT < 11) {
				reloadCoverDrawables(visiblePos);
			}
		
			// Covers are loaded again once the last visible cell has been bound.
			if(visiblePos == mVisibleItems -1 && visiblePos != 0) {
				mShouldLoadCover = true;
				mTempDrawables.clear();
			}
		}

        private void startCoverLoadingTask() {
            // Starts work only when cancelPotentialWork reports that no matching task already
            // serves this view. The cell shows the default cover until the task finishes; a
            // missing file is downloaded first, otherwise the file is decoded straight away.
            String bitmapPath = FileHelper.getFullPath("downloads/" + mHolder.mId + ".png");
            if(BitmapWorkerTask.cancelPotentialWork(bitmapPath, mHolder.mCover)) {
                BitmapWorkerTask bitmapTask = new BitmapWorkerTask(mHolder.mCover, mHolder.mCover.getMeasuredWidth(), mHolder.mCover.getMeasuredHeight(), false, false);
                AsyncDrawable asyncDrawable = new AsyncDrawable(TitleActivity.this.getResources(), mDefaultBitmap, bitmapTask);
                mHolder.mCover.setImageDrawable(asyncDrawable);
                DownloadManager downloadManager = DownloadManager.getInstance();
                File coverFile = new File(bitmapPath);
                if(!coverFile.exists()) {
                    downloadCover(bitmapTask, downloadManager);
                } else {
                    Utils.executeBackgroundTask(bitmapTask, bitmapPath);
                }
            }
        }

        private void downloadCover(final BitmapWorkerTask bitmapTask, DownloadManager downloadManager) {
            // Queues a high priority cover download when the edition exists in the database. When
            // the download finishes, the still pending decode task is started, the spinner hidden
            // and the home screen widget told to update.
            Emag emag = SelriNoApplication.getDatabaseAdapter().getEmag(mHolder.mId);
            DownloadEditionCoverTask.Callback c = new DownloadEditionCoverTask.Callback() {
                @Override
                public void onCoverDownloadFinished(String coverPath) {
                    if (bitmapTask != null && bitmapTask.getStatus() == AsyncTask.Status.PENDING) {
                        bitmapTask.execute(coverPath);
                        mHolder.mProgressCircle.setVisibility(View.INVISIBLE);
                    }
                    // Send the broadcast, this updates the widget list
                    Intent intent = new Intent(TitleActivity.this, StackWidgetProvider.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    TitleActivity.this.sendBroadcast(intent);
                }
            };
            if (emag != null) {
                downloadManager.addHighPrioDownload(new DownloadEditionCoverTask(emag.coverUrl, String.valueOf(emag.original_id), "downloads/",  c));
            }
        }

        private void reloadCoverDrawables(int visiblePos) {
            // When the snapshot is empty it is filled from the current visible cells. When the
            // index equals the child count, the stored drawable at that index is reused if the
            // index is in range.
            if(mEditionGridView.getChildCount() - visiblePos == 0) {
                if(visiblePos >= 0 && visiblePos < mTempDrawables.size()) mHolder.mCover.setImageDrawable(mTempDrawables.get(visiblePos));
            } else {
                if(mTempDrawables.isEmpty()) {
                    for(int i = 0; i < mVisibleItems; i++) {
                        View view = mEditionGridView.getChildAt(i);
                        if(view != null) {
                            ImageView tempImageView = (ImageView) view.findViewById(R.id.grid_item_cover);
                            mTempDrawables.add(tempImageView.getDrawable());
                        }
                    }
                }
            }
        }

		private void applyEditionDownloadState() {
            // A full download shows the loaded badge; otherwise a downloaded preview shows the
            // preview badge and its rotated label, and anything else shows the shine image.
            if (FileHelper.isEmagDownloaded(mHolder.mId, false)) {
                mHolder.mEditionLoaded.setImageDrawable(getResources().getDrawable(R.drawable.cover_loaded));
                mHolder.mEditionPreviewText.setVisibility(View.INVISIBLE);
            } else {
                if(FileHelper.isEmagDownloaded(mHolder.mId, true)) {
                    mHolder.mEditionLoaded.setImageDrawable(getResources().getDrawable(R.drawable.magazin_preview_downloaded));
                    mHolder.mEditionPreviewText.setVisibility(View.VISIBLE);
                } else {
                    mHolder.mEditionLoaded.setImageDrawable(getResources().getDrawable(R.drawable.cover_shine));
                    mHolder.mEditionPreviewText.setVisibility(View.INVISIBLE);
                }
            }
		}

		private void checkDeleteMode() {
			// In delete mode, deletable cells (preview or full download) are drawn at full alpha
			// with the delete marker, and others are dimmed. Outside delete mode, the marker is
			// hidden and the badge image gets full alpha.
			if(mDeleteMode) {
                if (FileHelper.isEmagDownloaded(mHolder.mId, false) || FileHelper.isEmagDownloaded(mHolder.mId, true)) {
                    mHolder.mCover.setAlpha(ALPHA_HIGH);
                    mHolder.mDeleteIndicator.setVisibility(View.VISIBLE);
                } else {
                    mHolder.mCover.setAlpha(ALPHA_LOW);
                    mHolder.mDeleteIndicator.setVisibility(View.INVISIBLE);
                }
			} else {
                mHolder.mDeleteIndicator.setVisibility(View.INVISIBLE);
                mHolder.mEditionLoaded.setAlpha(ALPHA_HIGH);
            }
		}

		/**
		 * Per-cell views plus the id of the edition the cell is showing; the UPDATE_UI receiver
		 * compares mId before touching a recycled cell.
		 */
		public class ViewHolder {	
			private ImageView mCover;
			private TextView mPublicationDateText;
			private TextView mEditionTitleText;
			private TextView mDownloadProgressText;
			private ProgressBar mProgressBar;
            public ProgressBar mProgressCircle;
            public long mId;
			private ImageView mDeleteIndicator, mOverlay;
			private ImageView mEditionLoaded;
            private RotatedTextView mEditionPreviewText;
            private String mOriginalTitle;
		}

		public void setEditions(List<Edition> editions) {
			// Stores the list itself, not a copy, which is what lets mTitleMeta.mEditions changes
			// show up in the grid.
			mEditions = editions;
		}

		public void notifyDataSetChanged(final boolean shouldReloadAllCovers) {
            // Safe to call from background code because it posts to the UI thread; the cover
            // loading decision is set right before the redraw.
            TitleActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setShouldLoadCover(shouldReloadAllCovers);
                    mEditionGridAdapter.notifyDataSetChanged();
                }
            });
		}
	}

	/**
	 * Tracks whether the last gesture on the grip ended as a tap (consumed) or a drag (not
	 * consumed), and shows a notice when no categories are loaded.
	 */
	private class CategoryGestureListener extends GestureDetector.SimpleOnGestureListener {

		private boolean mIsDialogShowing = false;
		private boolean mIsEventConsumed = true;

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap plays the full animation when categories exist and marks the gesture consumed.
            if(mCategoryAdapter.getCount() > 0) {
                animateCategories(true);
            } else {
                showCategoriesNotInitializedDialog();
            }
			mIsEventConsumed = true;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The new panel height follows the finger. With the panel closed it is the touch's y
            // position, and with it open the full height plus that y. For example, full height 300
            // with the panel open and the finger at y = -100 gives 200. Heights at or above the
            // full height are ignored.
            if(mCategoryAdapter.getCount() > 0) {
                int newHeight = 0;
                if(mIsCategoryOpen) {
                    newHeight = mCategoryInnerLayoutHeight + (int) e2.getY();
                } else {
                    newHeight = (int) e2.getY();
                }
                if (newHeight < mCategoryInnerLayoutHeight) {
                    ViewGroup.LayoutParams params = mCategoryInnerLayout.getLayoutParams();
                    params.height = newHeight;
                    mCategoryInnerLayout.setLayoutParams(params);
                    mCategoryInnerLayout.setVisibility(View.VISIBLE);
                }
            } else {
                showCategoriesNotInitializedDialog();
            }
			// Marked as not consumed so the grip's touch listener finishes the move with a partial
			// animation on finger lift.
			mIsEventConsumed = false;
			return false;
		}

		public void setIsEventConsumed(boolean isEventConsumed) {
			this.mIsEventConsumed = isEventConsumed;
		}

		public boolean isEventConsumed() {
			return mIsEventConsumed;
		}

        private void showCategoriesNotInitializedDialog() {
            // Only one notice at a time. The categories are reloaded right away, so the next
            // gesture may work once they arrive.
            if(!mIsDialogShowing) {
                DialogHelper.showSingleAlertDialog(TitleActivity.this, R.string.alert_dialog_categories_title, R.string.alert_dialog_categories_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsDialogShowing = false;
                    }
                });
                mIsDialogShowing = true;
                mCategoryAdapter.setCategories();
            }
        }
	}

	private class CategoryAnimationListener implements Animation.AnimationListener {

		/**
		 * Screen width read once per listener; each animation creates a new listener, so it is
		 * current per animation.
		 */
		private final int SCREEN_WIDTH = getWindowManager().getDefaultDisplay().getWidth();

		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Flips the open state only when the animation has finished, then moves the grip to
			// match.
			mIsCategoryOpen = !mIsCategoryOpen;
			applyCategoryGripPosition();
		}

		private void applyCategoryGripPosition() {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams)mCategoryGrip.getLayoutParams());
			// Centers the grip horizontally and places it just below the open panel, or at the top
			// when closed. For example, a 1080 wide screen and a 200 wide grip give a left margin
			// of 440.
			int left = SCREEN_WIDTH / 2 - mCategoryGrip.getWidth() / 2;
			params.setMargins(left, mIsCategoryOpen ? mCategoryInnerLayoutHeight : 0, 0, 0);
			mCategoryGrip.setLayoutParams(params);
		}
	}

    private class EditionGridOnScrollListener implements AbsListView.OnScrollListener {

        /**
         * How many cells before the end of the list the last visible position must reach to
         * trigger loading the next page.
         */
        private static final int EDITIONS_BEFORE_LAST_VISIBLE = 1;

        private boolean mIsLoadingMore = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        /**
         * More editions load only when scrolling comes to rest near the end, the ALL filter is
         * active, no page request is pending, and the server reports more entries than are loaded.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Load more editions when we have scrolled all the way down.
            if (!mIsLoadingMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && shouldLoadMoreEditions()
                    && mCurrentState == Filter.ALL) {
                    findViewById(R.id.activity_title_more_editions_progress_bar).setVisibility(View.VISIBLE);
                    loadMoreEditions();
            }
        }

        private boolean shouldLoadMoreEditions() {
            // For example, 20 loaded editions, 45 total entries and last visible position 19 gives
            // 19 >= 19 and 20 < 45, so another page is fetched.
            int totalPaginationEntries = mPreferences.getInt("total_pagination_entries", 0);
            int editionsCount = mTitleMeta.mEditions.size();
            return mEditionGridView.getLastVisiblePosition() >= editionsCount - EDITIONS_BEFORE_LAST_VISIBLE
                    && editionsCount < totalPaginationEntries;
        }

        private void loadMoreEditions() {
            // The next page follows from the loaded count; for example, 20 editions at 20 per page
            // gives page 2, and so does 30. Any of the callbacks ends the loading state and hides
            // the progress bar.
            mEditionsPerPaginationPage = mPreferences.getInt("editions_per_pagination_page", 20);
            int currentPaginationPage = (mTitleMeta.mEditions.size() / mEditionsPerPaginationPage) + 1;
            mIsLoadingMore = true;
            new ParseProfileTask(new ParseProfileTask.Callback() {
                @Override
                public void onParseEditionsOnlyFinished(List<Edition> moreEditions) {
                    // The new editions are appended to the same list the grid adapter shows.
                    mTitleMeta.mEditions.addAll(moreEditions);
                    mIsLoadingMore = false;
                    findViewById(R.id.activity_title_more_editions_progress_bar).setVisibility(View.GONE);
                }
                @Override
                public void onParseCategoriesFinished() {}
                @Override
                public void onParseProfileFinished() {
                    mIsLoadingMore = false;
                    findViewById(R.id.activity_title_more_editions_progress_bar).setVisibility(View.GONE);
                }

                @Override
                public void onBadResponse(int statusCode) {
                    mIsLoadingMore = false;
                    findViewById(R.id.activity_title_more_editions_progress_bar).setVisibility(View.GONE);
                }
            }).execute(currentPaginationPage);
        }
    }

    private void setShouldLoadCover(boolean shouldLoadCover) {
		// Counts the visible cells from the grid's first and last visible positions; for example,
		// positions 4 to 9 give 6. When no cells are laid out the count is 0 or less, which forces
		// cover loading.
		mVisibleItems = mEditionGridView.getLastVisiblePosition() - mEditionGridView.getFirstVisiblePosition() + 1;
		if(mVisibleItems <= 0 || shouldLoadCover) this.mShouldLoadCover = true; else this.mShouldLoadCover = false;
	}

	@Override
	public void preTask() {
		// Start time for the minimum splash delay; onClickMenuHelp sets it too.
		mStartTime = System.currentTimeMillis();
	}

	@Override
	public void postTaskFinished(Boolean success, final boolean goAhead) {
        // The runnable waits until at least 4000 ms have passed since mStartTime; for example,
        // 1500 ms elapsed gives a 2500 ms delay and 5000 ms gives none. It then stores a default
        // category if none exists and shows the blocker when the profile is still loading or the
        // user is not logged in while online.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if(!mPreferences.contains("selectedCategory")) {
                    mPreferences.putLong("selectedCategory", 0L);
                    loadFromDbAndShowShop();
                }
                if((SelriNoApplication.getParseProfileTask().getStatus().equals(AsyncTask.Status.RUNNING)
                        || !LoginHelper.getInstance().isLoggedIn()) && SelriNoApplication.isNetworkAvailable()) {
                    SelriNoApplication.showUiBlocker(true);
                }
            }
        }, Math.max((4000L - (System.currentTimeMillis() - mStartTime)), 0L));
		// Everything below runs at once, without the delay: the splash is marked done, listeners
		// are told to update, and the help edition opens if extraction succeeded.
		SelriNoApplication.setShowSplash(false);
		BroadcastHelper.updateUI();
        if(goAhead) {
            if(success) {
                openHelpEmag(false);
            } else {
                Toast.makeText(TitleActivity.this, R.string.error_zip_extraction_failed, Toast.LENGTH_LONG).show();
            }
        }
	}

	/**
	 * Stores the archive list response. Each edition is upserted as purchased and as coming from
	 * the archive URL, and its cover is queued if missing. Archived rows absent from the response
	 * are then deleted, or only unflagged when downloaded.
	 */
	private class UpdateArchivedEditionsTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			JSONArray jEditions = null;
            // A null or unparsable response leaves jEditions null, so nothing is stored and
            // nothing is pruned.
            if (params[0] != null) {
                try {
                    JSONObject jObject = new JSONObject(params[0]);
                    JSONObject jTitleMeta = jObject.getJSONObject("title_meta");
                    jEditions = jTitleMeta.getJSONArray("editions");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "::onResponse:: " + e.getMessage(), e);
                }
            }
            List<Long> archivedIds = new ArrayList<Long>();
            if (jEditions != null) {
                for(int i = 0; i < jEditions.length(); i++) {
                    JSONObject jObject = jEditions.optJSONObject(i);
                    JSONObject jEdition = JsonHelper.opt(jObject, "edition", JSONObject.class);

                    Emag emag = null;
                    try {
                        emag = SelriNoApplication.getDatabaseAdapter().getEmag(JsonHelper.opt(jEdition, "id", Long.class));
                    } catch(NumberFormatException e) {
                        Log.e(LOG_TAG, "emag id not parsable to int...", e);
                    }
                    // An edition not yet in the database gets a new record, which upsertEmag then
                    // inserts.
                    if(emag == null) emag = new Emag(); // We need an emag for new stuff.
                    emag.authorizeUrl = 		JsonHelper.opt(jEdition, "authorize_url", String.class);
                    emag.emagToken =	        JsonHelper.opt(jEdition, "token", String.class);
                    emag.previewUri =	        JsonHelper.opt(jEdition, "preview_url", String.class);
                    emag.titleName =	        JsonHelper.opt(jEdition, "title", String.class);
                    emag.original_id =	        JsonHelper.opt(jEdition, "id", Long.class);
                    emag.releaseDate =			String.valueOf(JsonHelper.opt(jEdition, "published_at", Long.class));
                    emag.coverUrl = 			JsonHelper.opt(jEdition, "cover_url", String.class);
                    emag.price_value =	        JsonHelper.opt(jEdition, "price", Integer.class);
                    emag.price_currency =	    JsonHelper.opt(jEdition, "currency", String.class);
                    emag.purchase_url =			JsonHelper.opt(jEdition, "purchase_url", String.class);
                    emag.contentHtml = 		    JsonHelper.opt(jEdition, "preview", String.class);
                    emag.archived =	            JsonHelper.opt(jEdition, "archive", Boolean.class);
                    emag.purchased =			STATUS_EDITION_PURCHASED;
                    emag.isFromArchiveUrl = 	true;
                    String categoryIdAsString = JsonHelper.opt(jEdition, "category_id", String.class);
                    // An empty category id becomes 0; any other value is parsed as an integer.
                    emag.category_id = 			categoryIdAsString.equalsIgnoreCase("") ? 0 : Integer.valueOf(categoryIdAsString);

                    // The cover download is queued only when FileHelper.exists does not return 1
                    // for the stored cover file.
                    if(FileHelper.exists(FileHelper.getFullPath("downloads/" + emag.original_id + ".png")) != 1){
                        DownloadEditionCoverTask downloadEditionCoverTask =
                                new DownloadEditionCoverTask(emag.coverUrl, String.valueOf(emag.original_id), "downloads/");
                        DownloadManager.getInstance().addHighPrioDownload(downloadEditionCoverTask);
                    }
                    archivedIds.add(emag.original_id);
                    SelriNoApplication.getDatabaseAdapter().upsertEmag(emag);
                }
                // Archived emags missing from the response are deleted unless downloaded;
                // downloaded ones only lose their archive url flag.
                Cursor allArchivedEmags = SelriNoApplication.getDatabaseAdapter().getArchivedEmags();
                // For example, an archived row with id 7 that is missing from the response is
                // deleted when not downloaded; if it is downloaded, only its archive URL flag is
                // cleared.
                while (allArchivedEmags.moveToNext()) {
                    long currentId = allArchivedEmags.getInt(allArchivedEmags.getColumnIndex("original_id"));
                    boolean isEmagInJsonAnswer = archivedIds.contains(currentId);
                    if(!isEmagInJsonAnswer && !FileHelper.isEmagDownloaded(currentId, false)) {
                        SelriNoApplication.getDatabaseAdapter().deleteCompleteEmag(currentId);
                    } else if(!isEmagInJsonAnswer && (FileHelper.isEmagDownloaded(currentId, false))) {
                        SelriNoApplication.getDatabaseAdapter().setEmagIsFromArchiveUrl(currentId, false);
                    }
                }
            }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The grid reloads only if the request is still marked pending, and the flag is
			// cleared so the next archive click can fetch again.
			if(mReactOnResponse) {
				mReactOnResponse = false;
				TitleActivity.this.loadFromDbAndShowShop();
			}
		}
	}
}
