/*
 * Settings screen where the user can log in, register, log out, redeem a voucher, choose a payment
 * method, switch three app preferences and view or cancel purchased subscriptions. onCreate sets
 * things up in a fixed order: it reads the preferences and the instant-response extra, takes the
 * shared LoginHelper, starts the billing service connection, looks up the widgets, restores the
 * spinner, attaches listeners, then shows or hides sections according to branding flags and login
 * type. Login, register and logout each raise a UI blocker and pass this activity to LoginHelper,
 * whose callbacks here update the visible sections and dismiss the blocker. Subscription rows are
 * added only after the billing service connects, and cancelling one runs a background task whose
 * listener drives that row's button.
 */
package com.welderel.selrino.android.shop.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.dom.Purchase;
import com.welderel.selrino.android.jsonentity.ServerError;
import com.welderel.selrino.android.jsonentity.Subscription;
import com.welderel.selrino.android.listener.CommunicationListener;
import com.welderel.selrino.android.task.ILoginHelperCallback;
import com.welderel.selrino.android.task.IabServerCommunicationTask;
import com.welderel.selrino.android.util.DialogHelper;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.InAppBillingHelper;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.Utils;

import java.util.ArrayList;

/**
 * One instance serves as key listener, checkbox listener and login callback, so onKey and
 * onCheckedChanged tell their sources apart by view id.
 */
public class SettingsActivity extends BaseActivity implements View.OnKeyListener,
		ILoginHelperCallback, CompoundButton.OnCheckedChangeListener {
	/**
	 * Boolean intent extra; when true, a successful login finishes the activity instead of
	 * switching the screen to its logged-in state.
	 */
	public static final String INTENT_KEY_INSTANT_RESPONSE = "intent_key_instant_response";

	private LoginHelper mLoginHelper;
	private boolean mInstantResponse;
	private SharedPreferencesHelper mPreferences;

	private View mRegisterContainer;
	private View mRegisterSeperator;
	private View mLoginContainer;
	private View mLoginSeperator;
	private View mLogoutContainer;
	private View mVoucherSeperator;
	private View mVoucherContainer;
	private View mSubscriptionSeperator;
	private View mSubscriptionContainer;
	private View mPaymentContainer;
	private Spinner mPaymentSpinner;

	private InputMethodManager mInputMethodManager;
	private TextView mTextViewLoggedInName;
	private EditText mTextLoginMail;
	private EditText mTextLoginPassword;
	private EditText mTextRegisterMail;
	private EditText mTextRegisterPassword;
	private EditText mTextRegisterPasswordConfirm;
	private EditText mTextVoucher;
	private CheckBox mTabBarTitlesCheckBox;
	private CheckBox mOnlyViaWifiCheckBox;
	private CheckBox mHotzoneHighlightCheckBox;

	private InAppBillingHelper mInAppBillingHelper;
	/**
	 * Set after a successful registration so the automatic follow-up login does not show a second
	 * toast; onPostLogin clears it again.
	 */
	boolean mHideLoginToast = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		mPreferences = SelriNoApplication.getPreferences();
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mInstantResponse = getIntent().getBooleanExtra(
				INTENT_KEY_INSTANT_RESPONSE, false);

		setLoginHelper(LoginHelper.getInstance());
		initInAppBillingHelper();
		// The widget fields are assigned here, and initPaymentSpinner, setListeners and
		// applyBrandingSettings dereference them, so those calls must stay after this one.
		initWidgets();
		initPaymentSpinner();
		setListeners();
		applyBrandingSettings();
	}

	@Override
	protected void onDestroy() {
		// The helper is only created when subscriptions are not hidden by branding, so it can be
		// null here.
		if (mInAppBillingHelper != null) {
			mInAppBillingHelper.unbindServiceConnection();
		}
		super.onDestroy();
	}

	private void initPaymentSpinner() {
		// Position 0 means "google" and position 1 means "paypal". Any stored value other than
		// "google" selects position 1, and a missing key selects 0; for example, a stored "paypal"
		// gives position 1.
		if (mPreferences.contains("payment_method")) {
			if (mPreferences.getString("payment_method")
					.equals("google")) {
				mPaymentSpinner.setSelection(0);
			} else {
				mPaymentSpinner.setSelection(1);
			}
		} else {
			mPaymentSpinner.setSelection(0);
		}

		mPaymentSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// Writes the method name for the chosen position back to preferences; any
						// position other than 0 or 1 leaves the stored value unchanged.
						switch (position) {
						case 0:
							mPreferences
									.putString("payment_method",
											"google");
							break;
						case 1:
							mPreferences
									.putString("payment_method",
											"paypal");
							break;
						default:
							break;
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	private void initInAppBillingHelper() {
		// With the "hide_subscriptions" branding flag set, no billing helper is created and no
		// subscription rows are ever built.
		if (!SelriNoApplication
				.getBooleanValue("hide_subscriptions")) {
			mInAppBillingHelper = new InAppBillingHelper(this);

			mInAppBillingHelper
					.setUpServiceConnection(new InAppBillingHelper.ConnectionCallback() {
						public void onServiceConnected() {
							// Rows are built only after the service has connected and reports v3
							// support; otherwise the subscription section stays hidden.
							if (mInAppBillingHelper.isIABv3Supported()) {
								initSubscriptionRows();
							}

						}
					});
		}
	}

	private void initSubscriptionRows() {
		// Subscriptions come from the local database, not from the billing service. An empty list
		// leaves the section hidden because showSubscriptions is never reached.
		DatabaseAdapter databaseAdapter = SelriNoApplication
				.getDatabaseAdapter();
		ArrayList<Subscription> purchasedSubscriptions = databaseAdapter
				.getPurchasedSubscriptions();

		if (!purchasedSubscriptions.isEmpty()) {
			ViewGroup subscriptionTable = (ViewGroup) findViewById(R.id.activity_settings_section_subscription_table);
			LayoutInflater inflater = getLayoutInflater();

			View subscriptionRow;
			TextView title;
			TextView expirationDate;
			for (final Subscription subscription : purchasedSubscriptions) {
				// Each subscription gets a freshly inflated row, filled in below and appended to
				// the table.
				subscriptionRow = inflater.inflate(
						R.layout.activity_settings_subscription_row, null);
				title = (TextView) subscriptionRow
						.findViewById(R.id.activity_settings_subscription_title);
				expirationDate = (TextView) subscriptionRow
						.findViewById(R.id.activity_settings_expiration_date);

				// Check if subscription was purchased by amazon or google
				if (Utils.isAmazonDevice()
						|| TextUtils.isEmpty(subscription.mGoogleProductId)) {
					// Cancelling needs a Google product id, so rows on Amazon devices or rows
					// without one only get a read-only state label.
					initStateTextView(subscription, subscriptionRow);
				} else {
					initCancelButton(subscription, subscriptionRow);
				}

				title.setText(subscription.mTitle);
				// The stored expiration value is a Unix time, which Utils turns into a display
				// date.
				expirationDate.setText(Utils
						.convertUnixTimeToFullDateString(subscription.mExpirationDate));
				subscriptionTable.addView(subscriptionRow);
			}
			showSubscriptions();
		}

	}

	private void initStateTextView(Subscription subscription, View subscriptionLine) {
		TextView textView = (TextView) subscriptionLine.findViewById(R.id.activity_settings_subscription_state_text_view);
		// The state view is revealed only on read-only rows; cancellable rows show the button
		// instead.
		textView.setVisibility(View.VISIBLE);
		
		// Purchase state 2 marks a canceled subscription
		if(subscription.mPurchaseState == 2) {
			textView.setText(getString(R.string.subscription_expires));
		} else {
			textView.setText(getString(R.string.subscription_valid));
		}		
	}

	private void initCancelButton(Subscription subscription,
			View subscriptionLine) {
		Button cancelButton = (Button) subscriptionLine
				.findViewById(R.id.activity_settings_cancel_subscription_button);
		cancelButton.setVisibility(View.VISIBLE);

		// Uses the same canceled state value 2 as initStateTextView. An already canceled
		// subscription gets a disabled button, and any other gets a click handler that asks for
		// confirmation first.
		if (subscription.mPurchaseState == 2) {
			setCancelButtonToCanceled(cancelButton);
		} else {
			setSubscriptionCancelListener(subscription, cancelButton);
		}

	}

	private void setCancelButtonToCanceled(Button cancelButton) {
		cancelButton.setText(getString(R.string.subscription_canceled));
		// The pressed-gray background and disabled state make the canceled button inert, so no
		// second cancel can start from it.
		cancelButton.setBackgroundResource(R.drawable.button_gray_light_pressed);
		cancelButton.setTextColor(getResources().getColor(R.color.font));
		cancelButton.setEnabled(false);
	}

	private void setCancelButtonToPending(Button cancelButton) {
		cancelButton.setText(getString(R.string.please_wait));
		// Disabling the button while the request runs stops repeated taps from starting duplicate
		// cancel tasks.
		cancelButton.setEnabled(false);
	}

	private void setSubscriptionCancelListener(
			final Subscription subscription, final Button cancelButton) {

		// If subscription is not canceled we need an listener for this button
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive dialog button starts the cancel; the other button or
						// dismissing the dialog does nothing.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							String packageName = SelriNoApplication
									.getApplicationInstance()
									.getPackageName();
							// The purchase is rebuilt from the subscription's Google product id,
							// this app's package name and the stored purchase token, and the task
							// sends it with the CANCEL_SUBSCRIPTION type.
							Purchase purchase = Purchase
									.createGooglePurchase(
											subscription.mGoogleProductId,
											packageName,
											subscription.mPurchaseToken);

							IabServerCommunicationTask task = new IabServerCommunicationTask(
									purchase,
									IabServerCommunicationTask.Type.CANCEL_SUBSCRIPTION);

							// The listener ties task progress to this one row's button, so each
							// row reports its own result.
							task.setCommunicationListener(createCommunicationListener(cancelButton));

							Utils.executeBackgroundTask(task);
						}
					}
				};

				DialogHelper
						.showAlertDialog(
								SettingsActivity.this,
								R.string.alert_dialog_cancel_subscription_title,
								R.string.alert_dialog_cancel_subscription_message,
								R.string.ok, R.string.cancel, onClickListener);
			}
		});
	}

	/**
	 * Maps task events to button states: pending on start, canceled on success. Failure and error
	 * both restore the cancel label and show a generic error toast.
	 */
	public CommunicationListener createCommunicationListener(
			final Button cancelButton) {
		return new CommunicationListener() {
			@Override
			public void onStart() {
				setCancelButtonToPending(cancelButton);
			}

			@Override
			public void onResponseCodeSuccess() {
				setCancelButtonToCanceled(cancelButton);
			}

			@Override
			public void onResponseCodeFail() {
				cancelButton.setText(getString(R.string.cancel_subscription_button));
				Toast.makeText(SettingsActivity.this,
						getString(R.string.error), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError() {
				cancelButton.setText(getString(R.string.cancel_subscription_button));
				Toast.makeText(SettingsActivity.this,
						getString(R.string.error), Toast.LENGTH_LONG).show();
			}
		};
	}

	public void setLoginHelper(LoginHelper loginHelper) {
		mLoginHelper = loginHelper;
	}

	public ILoginHelperCallback getCallback() {
		return this;
	}

	/**
	 * showLoginAndRegister runs before showLogout, and showLogout hides both forms again. As a
	 * result, a user with login type "normal" sees only the logout section whatever the form flags
	 * say.
	 */
	private void applyBrandingSettings() {
		if (SelriNoApplication.getBooleanValue("disable_voucher")) {
			hideVoucher();
		}

		showLoginAndRegister();

		// Only the login type "normal", compared without regard to case, counts as logged in for
		// showing the logout section.
		if (mLoginHelper.getLoginType().equalsIgnoreCase("normal")) {
			showLogout();
		}

		if (SelriNoApplication
				.getBooleanValue("hide_hotzones_button")) {
			mHotzoneHighlightCheckBox.setVisibility(View.GONE);
		}

		// The payment section is hidden on Amazon devices or when PayPal is disabled; the stored
		// payment_method preference is left as it is.
		if (Utils.isAmazonDevice()
				|| SelriNoApplication
						.getBooleanValue("disable_paypal")) {
			hidePaymentMethods();
		}

		if (Utils.isAmazonDevice()) {
			findViewById(R.id.activity_settings_restore_button).setVisibility(
					View.GONE);
		}
	}

	private void setListeners() {
		// Only the last field of each form gets the key listener, so pressing Enter there submits
		// that form.
		mTextLoginPassword.setOnKeyListener(this);
		mTextRegisterPasswordConfirm.setOnKeyListener(this);
		mTextVoucher.setOnKeyListener(this);
		mTabBarTitlesCheckBox.setOnCheckedChangeListener(this);
		mOnlyViaWifiCheckBox.setOnCheckedChangeListener(this);
		mHotzoneHighlightCheckBox.setOnCheckedChangeListener(this);
	}

	/**
	 * Handles the enter key in the login, register and voucher fields
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean returnValue = false;

		// Only Enter key releases are handled. Key-down events and other keys return false, so the
		// system's default handling continues.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
			if (v.getId() == R.id.activity_settings_login_password) {
				performLogin();
				returnValue = true;

			} else if (v.getId() == R.id.activity_settings_register_password_confirm) {
				// Enter in the confirm field registers only when the voucher feature is disabled;
				// otherwise the key is not consumed.
				if (SelriNoApplication.getBooleanValue("disable_voucher")) {
					performRegister();
					returnValue = true;
				}
			} else if (v.getId() == R.id.activity_settings_voucher_code) {
				// An empty voucher code is ignored and the Enter key is not consumed.
				if (!mTextVoucher.getText().toString().equalsIgnoreCase("")) {
					SelriNoApplication.setUpUiBlocker(this);
					SelriNoApplication.showUiBlocker(true);
					mLoginHelper.redeemVoucher(mTextVoucher.getText()
							.toString());
					returnValue = true;
				}
			}

			// The keyboard is hidden only when an action was actually triggered.
			if (returnValue) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		return returnValue;
	}

	private void initWidgets() {
		mRegisterContainer = findViewById(R.id.activity_settings_register_container);
		mRegisterSeperator = findViewById(R.id.activity_settings_under_register_seperator);
		mLoginContainer = findViewById(R.id.activity_settings_login_container);
		mLoginSeperator = findViewById(R.id.activity_settings_under_login_seperator);
		mLogoutContainer = findViewById(R.id.activity_settings_logout_container);
		mVoucherSeperator = findViewById(R.id.activity_settings_under_voucher_seperator);
		mVoucherContainer = findViewById(R.id.activity_settings_voucher_container);
		mSubscriptionSeperator = findViewById(R.id.activity_settings_under_subscription_seperator);
		mSubscriptionContainer = findViewById(R.id.activity_settings_subscription_container);
		mPaymentContainer = findViewById(R.id.activity_settings_payment_container);
		mPaymentSpinner = (Spinner) findViewById(R.id.payment_spinner);

		mTextViewLoggedInName = (TextView) findViewById(R.id.activity_settings_logout_logged_in_name);
		mTextLoginMail = (EditText) findViewById(R.id.activity_settings_login_mailaddress);
		mTextLoginPassword = (EditText) findViewById(R.id.activity_settings_login_password);
		mTextRegisterMail = (EditText) findViewById(R.id.activity_settings_register_mailaddress);
		mTextRegisterPassword = (EditText) findViewById(R.id.activity_settings_register_password);
		mTextRegisterPasswordConfirm = (EditText) findViewById(R.id.activity_settings_register_password_confirm);
		mTextVoucher = (EditText) findViewById(R.id.activity_settings_voucher_code);
		mTabBarTitlesCheckBox = (CheckBox) findViewById(R.id.toggle_menu_title_button);
		mOnlyViaWifiCheckBox = (CheckBox) findViewById(R.id.toggle_download_only_via_wifi);
		mHotzoneHighlightCheckBox = (CheckBox) findViewById(R.id.toggle_hotzone_highlighting);

		// Checkboxes are set from preferences before setListeners attaches onCheckedChanged, so
		// these setChecked calls do not write back to preferences.
		mTabBarTitlesCheckBox.setChecked(mPreferences.getBoolean("hide_tab_bar_titles", false));
		mOnlyViaWifiCheckBox.setChecked(mPreferences.getBoolean("download_only_via_wifi", false));
		// The hotzone checkbox is stored under "disable_hotzones_button", so checked means true
		// under that key.
		mHotzoneHighlightCheckBox.setChecked(mPreferences.getBoolean("disable_hotzones_button", false));
	}

	private void showLogin() {
		mLoginContainer.setVisibility(View.VISIBLE);
		mLoginSeperator.setVisibility(View.VISIBLE);
	}

	private void showRegister() {
		mRegisterContainer.setVisibility(View.VISIBLE);
		mRegisterSeperator.setVisibility(View.VISIBLE);
	}

	private void showSubscriptions() {
		mSubscriptionSeperator.setVisibility(View.VISIBLE);
		mSubscriptionContainer.setVisibility(View.VISIBLE);
	}

	private void showLoginAndRegister() {
		if (SelriNoApplication.getBooleanValue("show_registration_form")) {
			showRegister();
		}

		if (SelriNoApplication.getBooleanValue("show_login_form")) {
			showLogin();
		}
	}

	private void showLogout() {
		// Shows the logged-in name and the logout section, then hides the login and register
		// forms.
		mTextViewLoggedInName.setText(mLoginHelper.getLoginName());

		mLogoutContainer.setVisibility(View.VISIBLE);
		mVoucherSeperator.setVisibility(View.VISIBLE);

		hideLoginAndRegister();
	}

	private void showPaymentMethods() {
		mPaymentContainer.setVisibility(View.VISIBLE);
	}

	private void hidePaymentMethods() {
		mPaymentContainer.setVisibility(View.GONE);
	}

	private void hideLogin() {
		mLoginContainer.setVisibility(View.GONE);
		mLoginSeperator.setVisibility(View.GONE);
	}

	private void hideRegister() {
		mRegisterContainer.setVisibility(View.GONE);
		mRegisterSeperator.setVisibility(View.GONE);
	}

	private void hideLoginAndRegister() {
		hideLogin();
		hideRegister();
	}

	private void hideVoucher() {
		mVoucherContainer.setVisibility(View.GONE);

		// The register separator is hidden together with the voucher section, in addition to the
		// voucher's own separator.
		mRegisterSeperator.setVisibility(View.GONE);
		mVoucherSeperator.setVisibility(View.GONE);
	}

	private void hideLogout() {
		mLogoutContainer.setVisibility(View.GONE);
		mVoucherSeperator.setVisibility(View.GONE);
	}

	@SuppressWarnings("unused")
	private void hideAppSettings() {
		findViewById(R.id.activity_settings_app_settings_container)
				.setVisibility(View.GONE);
		mSubscriptionSeperator.setVisibility(View.GONE);
	}

	private void performLogin() {
		// The blocker goes up before the asynchronous login; onPostLogin dismisses it on both
		// success and failure.
		SelriNoApplication.setUpUiBlocker(this);
		SelriNoApplication.showUiBlocker(true);
		mLoginHelper.loginUser(mTextLoginMail.getText().toString(),
				mTextLoginPassword.getText().toString(), this);
	}

	private void performRegister() {
		// On success the blocker stays up through the follow-up login and is dismissed in
		// onPostLogin; on failure onPostRegister dismisses it.
		SelriNoApplication.setUpUiBlocker(this);
		SelriNoApplication.showUiBlocker(true);
		mLoginHelper.registerUser(mTextRegisterMail.getText().toString(),
				mTextRegisterPassword.getText().toString(),
				mTextRegisterPasswordConfirm.getText().toString(), this);
	}

	/**
	 * Public methods taking a single View have the signature Android requires for handlers named
	 * in a layout's onClick attribute.
	 */
	public void onClickLogin(View view) {
		performLogin();
		mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void onClickRegister(View view) {
		performRegister();
		mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void onClickLogout(View view) {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button logs out; LoginHelper reports the result to
				// onPostLogout, which dismisses the blocker.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					SelriNoApplication.setUpUiBlocker(SettingsActivity.this);
					SelriNoApplication.showUiBlocker(false);
					mLoginHelper.logOut(SettingsActivity.this);
				}
			}
		};

		DialogHelper
				.showAlertDialog(
						this,
						R.string.alert_dialog_deleting_emags_after_logout_title,
						R.string.alert_dialog_deleting_emags_after_logout_message,
						R.string.ok, R.string.no, onClickListener);
	}

	public void onClickSendVoucher(View view) {
		// Unlike the Enter-key path, the keyboard is hidden here even when the code is empty.
		if (!mTextVoucher.getText().toString().equalsIgnoreCase("")) {
			SelriNoApplication.setUpUiBlocker(this);
			SelriNoApplication.showUiBlocker(true);
			mLoginHelper.redeemVoucher(mTextVoucher.getText().toString());
		}
		mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void onClickRestore(View view) {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Purchased editions are taken from the billing helper and sent in a single
					// RESTORE task. No communication listener is set, so this screen shows no
					// progress or result.
					ArrayList<Purchase> purchases = mInAppBillingHelper
							.getPurchasedEditions();
					IabServerCommunicationTask task = new IabServerCommunicationTask(
							purchases, IabServerCommunicationTask.Type.RESTORE);

					Utils.executeBackgroundTask(task);
				}
			}
		};

		DialogHelper
				.showAlertDialog(this,
						R.string.alert_dialog_restore_purchases_title,
						R.string.alert_dialog_restore_purchases_message,
						R.string.restore, R.string.cancel, onClickListener);
	}

	/**
	 * On success, low-priority downloads are cancelled and the profile download is started. The
	 * activity then either switches to its logged-in view or finishes when it was opened with the
	 * instant-response extra.
	 */
	public void onPostLogin(boolean loginSuccessful, ServerError serverError) {
		if (loginSuccessful) {
			if (!mHideLoginToast) {
				Toast.makeText(this, getString(R.string.toast_login_success),
						Toast.LENGTH_SHORT).show();
			}

			DownloadManager.getInstance().cancelAllLowPrioDownloads();
			SelriNoApplication.getParseProfileTask().startDownload();

			if (!mInstantResponse) {
				hideLoginAndRegister();
				showLogout();
			} else {
				finish();
			}
		} else {
			// A message from the server takes precedence over the generic failure toast.
			if (serverError != null) {
				Toast.makeText(this, serverError.mErrorMessage,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getString(R.string.toast_login_failed),
						Toast.LENGTH_SHORT).show();
			}
		}
		
		// The flag is cleared on both outcomes, so the suppressed toast applies only to the one
		// login that follows a registration.
		mHideLoginToast = false;
		SelriNoApplication.dismissUiBlocker();
	}

	public void onPostRegister(boolean registerSuccessful) {
		if (registerSuccessful) {
			mHideLoginToast = true;
			Toast.makeText(this, getString(R.string.toast_register_success),
					Toast.LENGTH_SHORT).show();
			// Logs in again with the registration mail and password, passing this activity, so the
			// outcome arrives in onPostLogin.
			mLoginHelper.loginUser(mTextRegisterMail.getText().toString(),
					mTextRegisterPassword.getText().toString(), this);
		} else {
			Toast.makeText(this, getString(R.string.toast_register_failed),
					Toast.LENGTH_SHORT).show();
			SelriNoApplication.dismissUiBlocker();
		}
	}

	public void onPostLogout(boolean logoutSuccessful) {
		if (logoutSuccessful) {
			TitleActivity.mShowUiBlocker = true;
			// The forms come back according to the branding flags, then the logout section and its
			// separator are hidden; a failed logout leaves the screen unchanged.
			showLoginAndRegister();
			hideLogout();
		}
		SelriNoApplication.dismissUiBlocker();
	}

	/**
	 * Each checkbox id maps to its own preference key and is saved immediately; changes from any
	 * other view are ignored.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.toggle_menu_title_button) {
			mPreferences.putBoolean("hide_tab_bar_titles", isChecked);
		} else if (buttonView.getId() == R.id.toggle_download_only_via_wifi) {
			mPreferences.putBoolean("download_only_via_wifi",
					isChecked);
		} else if (buttonView.getId() == R.id.toggle_hotzone_highlighting) {
			mPreferences.putBoolean("disable_hotzones_button",
					isChecked);
		}
	}
}
