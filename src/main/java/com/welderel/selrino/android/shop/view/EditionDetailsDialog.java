/*
 * Shows one edition's title, release date, description and cover in a dialog, with a row of
 * buttons that switches between pending, price, download and none states. setUp must run before
 * anything else: it stores the bundle that every later lookup reads, fills the views, and starts a
 * background ParseArchiveUrlTask. That task's onResponse callback then picks the button state. The
 * same callback handles the preview URL and the purchase URL, and the purchase URL opens an
 * embedded WebView; closing that view restores the price state. Clicks are routed by view id in
 * onClick, and buying is handed to the listener given to the constructor.
 */
package com.welderel.selrino.android.shop.view;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.shop.activity.TitleActivity;
import com.welderel.selrino.android.task.ParseArchiveUrlTask;
import com.welderel.selrino.android.task.PrepareMagTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.DialogHelper;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.ListTagHandler;
import com.welderel.selrino.android.util.Utils;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.HashMap;

public class EditionDetailsDialog extends Dialog implements View.OnClickListener, ParseArchiveUrlTask.Callback {
	
	public static final String INTENT_RESULT_KEY_EDITION_URI = 
			"com.welderel.selrino.android.shop.activity.EditionDetailsActivity.editionUri";
	
	public static final String INTENT_RESULT_KEY_EDITION_ID = 
			"com.welderel.selrino.android.shop.activity.EditionDetailsActivity.editionId";
	
	/**
	 * Request code that makes onResponse open the purchase WebView. It is public, unlike the other
	 * two codes, so code outside this class can start that request.
	 */
	public static final int AUTH_REQUEST_PURCHASE_URL = 2;
	
	/**
	 * Request codes passed to ParseArchiveUrlTask and returned to onResponse, so one callback can
	 * tell the preview, download and purchase responses apart.
	 */
	private static final int AUTH_REQUEST_PREVIEW_URL = 0;

	private static final int AUTH_REQUEST_DOWNLOAD_URL = 1;

	/**
	 * Button states applied by setButtonState, stored in mButtonState and read back through
	 * getButtonState.
	 */
	public static final int STATE_PRICE_BUTTON = 100;

	public static final int STATE_DOWNLOAD_BUTTON = 101;

	public static final int STATE_PURCHASE_OPEN = 102;
	
	public static final int STATE_NONE_BUTTON = 103;
	
	public static final int STATE_PENDING_BUTTON = 104;	
	
	/**
	 * Static, so its value is shared by every instance. setUp sets it from the preview URI, and
	 * setButtonState only re-shows the preview button in the price and download states when it is
	 * true.
	 */
	private static boolean mShowPreviewButton = false;
	
	private final TitleActivity mActivity;
	private final Button mPriceButton;
	private final Button mCloseButton;
	private final Button mDownloadButton;
	private final Button mPreviewButton;
	
	private final Button mSubscriptionsButton;
	
	private final WebView mWebView;
	
	/**
	 * Null until setUp runs; most helpers below read edition data from it, so they must not be
	 * called before setUp.
	 */
	private Bundle mSetUpBundle;
	
	private long mEmagId;
	
	/**
	 * Filled only by a successful download URL response; downloadEdition and the Wi-Fi alert pass
	 * it on as it is.
	 */
	private String mDownloadUrl = null;
	
	private int mButtonState;
	
	private OnClickPurchaseEditionListener mOnClickPurchaseEditionListener;
	
	public EditionDetailsDialog(Context context, OnClickPurchaseEditionListener onClickPurchaseEditionListener) {
		super(context);
		// Android requires window features to be requested before setContentView, so this call has
		// to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_edition_detail);
		setCanceledOnTouchOutside(false);
		// The context must be a TitleActivity, or this cast throws ClassCastException.
		mActivity = (TitleActivity) context;
		mOnClickPurchaseEditionListener = onClickPurchaseEditionListener;
		mPreviewButton = (Button) findViewById(R.id.edition_details_preview_button);
		mPriceButton = (Button) findViewById(R.id.edition_details_price_button);
		mCloseButton = (Button) findViewById(R.id.edition_details_close_button);
		mDownloadButton = (Button) findViewById(R.id.edition_details_download_button);
		mWebView = (WebView) findViewById(R.id.edition_details_purchase_web_view);
		mSubscriptionsButton = (Button) findViewById(R.id.edition_details_subscription_button);
		
		// initWebView hides the web view, so the dialog starts showing the details rather than the
		// purchase page.
		initWebView();
		setButtonListeners();
		setScrollViewTouchable();
		setServiceAdvantagesText();

	}

	public void setUp(Bundle setUpBundle) {
		mSetUpBundle = setUpBundle;
		// Bundle.getLong returns 0 when the key is absent, so a missing id becomes edition 0.
		mEmagId = mSetUpBundle.getLong("com.welderel.android.selrino.DOCUMENT_ID");
		
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("editionId", getFlurryEditionIdValue());
		FlurryHelper.logEvent("edition_details_view", FlurryHelper.collectParams(flurryParams));
		
		setEditionTitle();
		setEditionGeneralInfo();
		setEditionDiscription();
		
		// Shows the pending state right away; the real state arrives later through onResponse.
		updateButtonState();
		// The preview button appears only when the preview URI is present and not empty.
		if ((setUpBundle.getString("com.welderel.selrino.android.shop.activity.TitleActivity.editionPreviewUri") != null) && (!setUpBundle.getString("com.welderel.selrino.android.shop.activity.TitleActivity.editionPreviewUri").equalsIgnoreCase(""))) {
			mShowPreviewButton  = true;
			mPreviewButton.setVisibility(View.VISIBLE);
		} else {
			mShowPreviewButton  = false;
			mPreviewButton.setVisibility(View.GONE);
		}
		
		setCoverBitmap(getCoverBitmap());
		setWebViewClient();
		
		// The preview label reflects whether the edition's files are already stored locally.
		if (FileHelper.isEmagDownloaded(mEmagId, true)) {
			mPreviewButton.setText(R.string.preview_loaded);
		} else {
			mPreviewButton.setText(R.string.preview);
		}
		
		initSubscriptionButton();
	}

	private void initSubscriptionButton() {
		// The subscription button is shown only when at least one subscription is stored in the
		// database.
		if (SelriNoApplication.getDatabaseAdapter().getAllSubscriptions().size() > 0) {
			mSubscriptionsButton.setVisibility(View.VISIBLE);
		} else {
			mSubscriptionsButton.setVisibility(View.GONE);
		}
	}
	
	public void setButtonStatePending() {
		setButtonState(STATE_PENDING_BUTTON);
	}
	
	/**
	 * Shows "please wait" first, then asks for the download URL in the background; the
	 * AUTH_REQUEST_DOWNLOAD_URL branch of onResponse replaces the pending state.
	 */
	public void updateButtonState() {
		setButtonState(STATE_PENDING_BUTTON);
		Utils.executeBackgroundTask(new ParseArchiveUrlTask(this, AUTH_REQUEST_DOWNLOAD_URL), getAuthorizeUrl());	
	}

	private String getAuthorizeUrl() {
		return mSetUpBundle.getString("com.welderel.selrino.android.shop.activity.TitleActivity.authorize_url");
	}

	@Override
	public void onResponse(int requestCode, String responseEntity) {
		switch (requestCode) {
		case AUTH_REQUEST_PREVIEW_URL:
			if (responseEntity == null) {
				Toast.makeText(mActivity, mActivity.getString(R.string.error_download_failed), Toast.LENGTH_LONG).show();
			} else {
				DownloadManager.getInstance().startPreviewDownload(new PrepareMagTask(true, responseEntity, mEmagId, false));
			}
			break;
		case AUTH_REQUEST_DOWNLOAD_URL:
			// A non-null URL means the edition can be downloaded now. Null falls back to showing
			// the price.
			if (responseEntity != null) {
				mDownloadUrl = responseEntity;
				setButtonState(STATE_DOWNLOAD_BUTTON);
				setCostsText(true);
			} else {
				setPriceOnButton();
			}
			break;
		// This case has no break, so it runs on into the default branch, which only breaks.
		case AUTH_REQUEST_PURCHASE_URL:
			if (responseEntity != null) {
				openPurchaseWebView(responseEntity);
			}
			
		default:
			break;
		}
	}

	private void setPriceOnButton() {
		String priceText = getPriceAsString();
		// A formatted price containing "0.00" counts as free and gets the download button instead
		// of a price.
		if (priceText.contains("0.00")) {//Download mode for free editions
			setButtonState(STATE_DOWNLOAD_BUTTON);
			setCostsText(true);
		} else {
			mPriceButton.setText(priceText);
			setButtonState(STATE_PRICE_BUTTON);
			setCostsText(false);
		}
	}

	private String getPriceAsString() {
		String currency = mSetUpBundle.getString("com.welderel.selrino.android.shop.activity.TitleActivity.currency");
		// The price is stored in whole cents, so 499 becomes 4.99 before formatting.
		double priceValue = ((double) mSetUpBundle.getInt("com.welderel.selrino.android.shop.activity.TitleActivity.price"))/100;
		return Utils.formatPrice(priceValue, currency);
	}

	@Override
	public void onBackPressed() {
		// While the purchase page is shown, Back first steps through its history. Only when the
		// history is empty does it close the page, and only then does it close the dialog.
		if(mWebView.isShown()) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				closePurchaseWebView();
			}
		} else {
			closeDetailsDialog();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.edition_details_close_button) {
			// Close hides the purchase page first if it is open; otherwise it closes the dialog.
			if (mWebView.getVisibility() == View.VISIBLE) {
				closePurchaseWebView();
			} else {
				closeDetailsDialog();
			}
			
		} else if (view.getId() == R.id.edition_details_download_button) {
			// If the user allows downloads only over Wi-Fi and Wi-Fi is not connected, an alert is
			// shown instead of downloading.
			if (!SelriNoApplication.isConnectedToWifi() && isOnlyDownloadViaWifiAllowed()) {
				DialogHelper.showAlertDialogDownloadWithoutWifi(mActivity, mEmagId, mDownloadUrl);
			} else {
				downloadEdition();
			}
		} else if (view.getId() == R.id.edition_details_price_button) {
			purchaseEdition();
		} else if (view.getId() == R.id.edition_details_preview_button) {
			downloadOrOpenPreview();
		} else if (view.getId() == R.id.edition_details_subscription_button) {
			mActivity.onClickSubscriptionButton(null);
		}
	}

	private boolean isOnlyDownloadViaWifiAllowed() {
		return SelriNoApplication.getPreferences().getBoolean("download_only_via_wifi", false);
	}

	public void openPurchaseWebView(String purchaseUrl) {
		// SCREEN_ORIENTATION_BEHIND keeps the orientation of the activity beneath this one in the
		// stack while the purchase page is shown.
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		
		// A true tag tells onPageFinished to clear history once the first page loads, so Back
		// cannot return past the purchase start page.
		mWebView.setTag(purchaseUrl != null);
		
		if (purchaseUrl != null) {
			// The padding is removed so the web view fills the dialog; closePurchaseWebView puts
			// back 30 on each side.
			findViewById(R.id.edition_details_main_layout).setPadding(0, 0, 0, 0);
			mWebView.loadUrl(purchaseUrl);
			mWebView.setVisibility(View.VISIBLE);
		}
		
		setButtonState(STATE_NONE_BUTTON);
	}

	public WebView getWebView() {
		return mWebView;
	}

	public Bundle getSetUpBundle() {
		return mSetUpBundle;
	}

	public int getButtonState() {
		return mButtonState;
	}

	private void initWebView() {
		WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        
        // Requests focus on press and release so fields inside the page can take input. Returning
        // false lets the WebView still handle the touch.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
			public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });
        mWebView.setVisibility(View.GONE);
	}

	private void setButtonListeners() {
		mPreviewButton.setOnClickListener(this);
		mPriceButton.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);
		mDownloadButton.setOnClickListener(this);
		mSubscriptionsButton.setOnClickListener(this);
	}

	private void setEditionTitle() {
		((TextView) findViewById(R.id.edition_details_edition_title_text_view)).setText(mSetUpBundle.getString("com.welderel.selrino.android.shop.activity.TitleActivity.editionTitle"));
	}

	private void setEditionGeneralInfo() {
		TextView generalInfoTextView = (TextView) findViewById(R.id.edition_details_general_info_text_view);
		String generalInfo = mActivity.getResources().getString(R.string.released_on);
		// publishedDate is a string of Unix time; Long.valueOf throws NumberFormatException if it
		// is not a number.
		generalInfo += Utils.convertUnixTimeToFullDateString(Long.valueOf(mSetUpBundle.getString("com.welderel.selrino.android.shop.activity.TitleActivity.publishedDate")));
		generalInfo+="\n";
		generalInfoTextView.setText(generalInfo);
		
	}

	/**
	 * A new client is installed on every setUp call.
	 */
	private void setWebViewClient() {
		mWebView.setWebViewClient(new WebViewClient() {
	    	
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
	            webView.loadUrl(url);
	            return true;
	        }

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The blocker is set up and shown only if it is not already visible, so redirects
				// do not stack it.
				if (!SelriNoApplication.isUiBlockerVisible()) {
					SelriNoApplication.setUpUiBlocker(mActivity);
					SelriNoApplication.showUiBlocker(true);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The flag set by openPurchaseWebView is used once: history is cleared, then the
				// tag is reset to false.
				if ((Boolean) view.getTag()) {
					view.clearHistory();
					view.setTag(false);
				}
				if (SelriNoApplication.isUiBlockerVisible()) {
					SelriNoApplication.dismissUiBlocker();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// A failed page is reloaded only while a network is available; otherwise the error
				// stays on screen.
				if (SelriNoApplication.isNetworkAvailable()) {
					view.reload();
				}				
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
	        
	    });
	}
	
	private void setEditionDiscription() {
		TextView tv = (TextView) findViewById(R.id.edition_details_edition_text_view);
		String html = mSetUpBundle.getString("com.welderel.selrino.android.shop.activity.TitleActivity.contentHtml").trim();
		tv.setText(Html.fromHtml(html));
	}
	
	private Bitmap getCoverBitmap() {
		Bitmap bmp;
		// If decoding runs out of memory, the same load is tried once more; a second
		// OutOfMemoryError propagates.
		try {
			bmp = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("downloads/" + mEmagId + ".png"));
		} catch (OutOfMemoryError e) {
			bmp = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("downloads/" + mEmagId + ".png"));
		}
		return bmp;
	}
	
	private void setCoverBitmap(Bitmap coverBmp) {
		ImageView coverImageView = ((ImageView) findViewById(R.id.edition_details_edition_cover_image_view));
		
		// A null bitmap, for example when no cover file is stored, shows the default cover.
		if (coverBmp != null) {
			coverImageView.setImageBitmap(coverBmp);
		} else {
			coverImageView.setImageResource(R.drawable.cover_default);
		}
	}
	
	private void setButtonState(int buttonState) {
		mButtonState = buttonState;
		// Each case sets the visibility of the buttons. The preview button is only made visible
		// again when mShowPreviewButton allows it.
		switch (buttonState) {
		case STATE_PRICE_BUTTON:
			mPriceButton.setVisibility(View.VISIBLE);
			mPriceButton.setEnabled(true);
			mDownloadButton.setVisibility(View.GONE);
			if (mShowPreviewButton) {
				mPreviewButton.setVisibility(View.VISIBLE);
			}
			break;
		case STATE_DOWNLOAD_BUTTON:
			mPriceButton.setVisibility(View.GONE);
			mPriceButton.setEnabled(true);
			mDownloadButton.setVisibility(View.VISIBLE);
			mSubscriptionsButton.setVisibility(View.GONE);
			
			if (mShowPreviewButton) {
				mPreviewButton.setVisibility(View.VISIBLE);
			}
			break;
		case STATE_NONE_BUTTON:
			mPriceButton.setVisibility(View.GONE);
			mPriceButton.setEnabled(true);
			mDownloadButton.setVisibility(View.GONE);
			mPreviewButton.setVisibility(View.GONE);
			mSubscriptionsButton.setVisibility(View.GONE);
			break;
		case STATE_PENDING_BUTTON:
			mPriceButton.setVisibility(View.VISIBLE);
			mPriceButton.setText(R.string.please_wait);
			mPriceButton.setEnabled(true);
			// In the pending state the price button stays visible and enabled but does not react
			// to clicks while "please wait" is shown.
			mPriceButton.setClickable(false);
			mDownloadButton.setVisibility(View.GONE);
			mPreviewButton.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// Every state except pending makes the price button clickable again.
		if (buttonState!= STATE_PENDING_BUTTON) {
			mPriceButton.setClickable(true);
		}
	}
	
	private void setScrollViewTouchable() {
		View scrollViewContent = (View) findViewById(R.id.edition_details_edition_content_scrollview);
		if (scrollViewContent != null) {
			scrollViewContent.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
		}
	}
	
	private void setCostsText(boolean isForFree) {
	    // The costs label is changed only when the app's configuration enables it.
	    if (SelriNoApplication.getBooleanValue("show_edition_details_price_label")) {
	          int stringResId = (isForFree) ?
	                  R.string.details_dialog_costs_for_free : R.string.details_dialog_costs_charged;
	          ((TextView) findViewById(R.id.edition_details_edition_costs)).setText(stringResId);
	    }
	}
	
	private void setServiceAdvantagesText() {
	    if (SelriNoApplication.getBooleanValue("show_edition_details_benefits")) {
			Resources res = SelriNoApplication.getApplicationInstance().getResources();
			
			String title = res.getString(R.string.edition_detail_view_benefits_headline);
			String firstListItem = res.getString(R.string.edition_detail_view_benefits_point_1);
			String secondListItem = res.getString(R.string.edition_detail_view_benefits_point_2);
			String thirdListItem = res.getString(R.string.edition_detail_view_benefits_point_3);
			// The headline and three points are inserted into an HTML template, and ListTagHandler
			// handles the list tags.
			String unparsedHtml = res.getString(R.string.details_dialog_service_advantages,
			                                    title,firstListItem,secondListItem,thirdListItem);
			
			Spanned htmlText = Html.fromHtml(unparsedHtml, null, new ListTagHandler());
			((TextView) findViewById(R.id.edition_details_service_advantages)).setText(htmlText);
		}
	}

	private void closeDetailsDialog() {
		// Hides the purchase page and resets the buttons to the price state before dismissing.
		closePurchaseWebView();
		dismiss();
	}

	private void downloadEdition() {
		DownloadManager.getInstance().downloadEdition(mActivity, mEmagId, mDownloadUrl);
	}

	private void purchaseEdition() {
		mOnClickPurchaseEditionListener.onClickPurchaseEdition(mEmagId);
    }

	private void downloadOrOpenPreview() {

		// With no local preview, the preview URL is requested and the details are closed at once.
		// With a stored preview, the reader opens directly.
		if (!FileHelper.isEmagDownloaded(mEmagId, true)) {
			if (SelriNoApplication.isNetworkAvailable()) {

				// Mark the preview as waiting for its download
				PrepareMagTask.setPreperationStatus(PrepareMagTask.PreperationStatus.WAITING, mEmagId);
				Utils.executeBackgroundTask(new ParseArchiveUrlTask(this, AUTH_REQUEST_PREVIEW_URL), mSetUpBundle.getString("com.welderel.selrino.android.shop.activity.TitleActivity.editionPreviewUri"));
				mActivity.closeDetails();

			} else {

				Toast.makeText(mActivity, mActivity.getString(R.string.no_internet_connection_short), Toast.LENGTH_SHORT).show();
			}
		} else {

			mActivity.setLastOpenedEmagId(mEmagId);
			mActivity.openEmag(mEmagId, false, true);
			
			HashMap<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("editionId", getFlurryEditionIdValue());
			FlurryHelper.logEvent("preview_open_reader", FlurryHelper.collectParams(flurryParams));
		}
	}
	
	private void closePurchaseWebView() {
		mWebView.setVisibility(View.GONE);
		findViewById(R.id.edition_details_main_layout).setPadding(30, 30, 30, 30);
		// Always returns to the price state, whatever state was shown before the web view opened.
		setButtonState(STATE_PRICE_BUTTON);
	}
	
	public interface OnClickPurchaseEditionListener {
		void onClickPurchaseEdition(long editionId);
	}

	/**
	 * Builds the analytics value from the app name, the edition title and the edition id.
	 */
	private String getFlurryEditionIdValue() {
		return FlurryHelper.concatenateValueParams(mActivity.getString(R.string.app_name), 
												   mSetUpBundle.getString("com.welderel.selrino.android.shop.activity.TitleActivity.editionTitle"), 
												   mEmagId);
	}
	
	public Button getPriceButton() {
		return mPriceButton;
	}
}
