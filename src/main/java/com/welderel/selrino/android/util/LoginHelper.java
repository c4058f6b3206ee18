/*
 * Manages the account session against the server. Login, registration, logout and voucher
 * redemption each run as an AsyncTask that builds a JSON request (a GET for logout) and sends it
 * through PmxHttpClient. Each reports its outcome on the UI thread through an
 * ILoginHelperCallback, or through a toast for vouchers. Session state lives in the preferences
 * under login_type, loginName and hash, where hash holds the token from a successful login and is
 * reused in later URLs and bodies. The singleton also acts as its own callback to chain a
 * temporary-user registration into a login, after which the login type is set to temp. Logout
 * clears the session and deletes edition folders only once the server confirms it.
 */
package com.welderel.selrino.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.jsonentity.DeviceToken;
import com.welderel.selrino.android.jsonentity.MobileUser;
import com.welderel.selrino.android.jsonentity.ServerError;
import com.welderel.selrino.android.task.ILoginHelperCallback;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.util.io.PmxHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Logs users in and out, registers them and redeems vouchers.
 */
public class LoginHelper implements ILoginHelperCallback {
	private static final String LOG_TAG = "LoginHelper";
	/**
	 * Created eagerly when the class loads, so the application instance and its preferences must
	 * already exist by then; setInstance replaces what every later getInstance call returns.
	 */
	private static LoginHelper mInstance = new LoginHelper();

	private final Context mContext;
	private final SharedPreferencesHelper mPreferences;
	/**
	 * Email for the temporary user, derived from the device identifier, so it stays the same as
	 * long as that identifier does; e.g. an identifier abc123 gives abc123 followed by the fixed
	 * suffix.
	 */
	private final String mDefaultEmailConstruction;
	private String mUniqueDeviceIdentifier;
	private String mCustomLoginUrl;
	/**
	 * Error body from the last 401 login response, passed to onPostLogin; it keeps its value until
	 * another 401 replaces it.
	 */
	private ServerError mServerError;
	/**
	 * Caller waiting on the temp-user chain, set by registerAndLogInTempUser and cleared in
	 * onPostLogin after it is notified once.
	 */
	private ILoginHelperCallback mReturnCallback;
	private String mVoucherCode;

	private LoginHelper() {
		mContext = SelriNoApplication.getApplicationInstance();
		mPreferences = SelriNoApplication.getPreferences();

		TelephonyManager tx = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		mUniqueDeviceIdentifier = tx.getDeviceId();

		if (mUniqueDeviceIdentifier == null) {
			// if the app runs on a tablet, it doesn't have a device_id
			mUniqueDeviceIdentifier = Settings.Secure.getString(
					mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		mDefaultEmailConstruction = mUniqueDeviceIdentifier
				+ ".android_default@mail.example";
	}

	public static LoginHelper getInstance() {
		return mInstance;
	}

	public static void setInstance(LoginHelper loginHelperMock) {
		mInstance = loginHelperMock;
	}

	/**
	 * Escapes a value for use inside a quoted JSON string.
	 */
	private static String escapeJson(String value) {
		// A null value passes through, and String.format then prints it as the text null inside
		// the quotes.
		if (value == null) {
			return null;
		}
		// Gson writes the value as a quoted JSON literal with special characters escaped; cutting
		// the first and last character keeps only the escaped content, e.g. input a"b becomes
		// a\"b.
		String quoted = new Gson().toJson(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	public void loginUser(final String email, final String password,
			final ILoginHelperCallback callback) {
		// Rebuilt on every call so the URL follows the current locale language; the task reads the
		// field later on its background thread.
		createLoginUrl();
		AsyncTask<Void, Void, Boolean> asyncLoginTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean returnValue = false;
				try {
					HttpPost httpPost = new HttpPost(mCustomLoginUrl);
					// For a temp session the stored hash goes into the body as the fifth
					// MobileUser argument; otherwise that argument is null.
					if (getLoginType().equalsIgnoreCase("temp")) {
						MobileUser user = new MobileUser(
								SelriNoApplication
										.getIntegerValue("profile_id"),
								email, password, null,
								mPreferences.getString("hash"));
						httpPost.setEntity(new StringEntity(new Gson()
								.toJson(user)));
					} else {
						MobileUser user = new MobileUser(
								SelriNoApplication
										.getIntegerValue("profile_id"),
								email, password, null, null);
						httpPost.setEntity(new StringEntity(new Gson()
								.toJson(user)));
					}

					httpPost.addHeader("Content-Type", "application/json");
					httpPost.addHeader("Accept", "application/json");

					PmxHttpClient httpClient = new PmxHttpClient();
					HttpResponse response = httpClient.execute(httpPost);

					// The body is read before the status switch because both the 200 and 401
					// branches parse it.
					String contentString = EntityUtils.toString(response
							.getEntity());

					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						DeviceToken dt = new Gson().fromJson(contentString,
								DeviceToken.class);
						// Storing the token and name and setting login_type to normal makes
						// isLoggedIn return true.
						mPreferences.putString("hash", dt.mToken);
						mPreferences.putString("loginName", email);
						setLoginType("normal");
						returnValue = true;
						break;
					// A 401 body is parsed into mServerError for the callback while returnValue
					// stays false.
					case HttpStatus.SC_UNAUTHORIZED:
						mServerError = new Gson().fromJson(contentString,
								ServerError.class);
						Log.d("DEBUG", " :: doInBackground :: "
								+ mServerError.mErrorMessage);
						break;
					// Any other status returns false and leaves mServerError as it was.
					default:
						return returnValue;
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage(), e);
				}
				return returnValue;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the UI thread after doInBackground, so the callback may touch views.
				callback.onPostLogin(result, mServerError);
				super.onPostExecute(result);
			}
		};
		asyncLoginTask.execute();
	}

	/**
	 * custom_login_url is used as a format string that receives the language code of the default
	 * locale, e.g. de, and the result is appended to server_address.
	 */
	private void createLoginUrl() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String url = String.format(
				SelriNoApplication.getStringValue("custom_login_url"),
				language);
		String serverAddress = SelriNoApplication
				.getStringValue("server_address");
		mCustomLoginUrl = serverAddress + url;
	}

	public void registerUser(final String email, final String password,
			final String passwordConfirmation,
			final ILoginHelperCallback callback) {
		AsyncTask<Void, Void, Boolean> asyncLoginTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean returnValue = false;
				try {
					// The endpoint is server_address plus mobile/auth, without the server_version
					// segment that the logout URL uses.
					String url = SelriNoApplication
							.getStringValue("server_address")
							+ "mobile/auth";

					HttpPost httpPost = new HttpPost(url);

					// The JSON is assembled by hand; escapeJson keeps quotes in the input from
					// ending the string literals early, and profile_id is sent as a quoted string.
					if (getLoginType().equalsIgnoreCase("temp")) {
						httpPost.setEntity(new StringEntity(String.format(
								"{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":\"%s\",\"password\":\"%s\",\"password_confirmation\":\"%s\",\"original_user_token\":\"%s\"}}",
								SelriNoApplication
										.getIntegerValue("profile_id"),
								escapeJson(email), escapeJson(password),
								escapeJson(passwordConfirmation),
								escapeJson(mPreferences.getString("hash")))));
					} else {
						httpPost.setEntity(new StringEntity(String.format(
								"{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":\"%s\",\"password\":\"%s\",\"password_confirmation\":\"%s\"}}",
								SelriNoApplication
										.getIntegerValue("profile_id"),
								escapeJson(email), escapeJson(password),
								escapeJson(passwordConfirmation))));
					}
					httpPost.addHeader("Content-Type", "application/json");
					httpPost.addHeader("Accept", "application/json");
					PmxHttpClient httpClient = new PmxHttpClient();
					HttpResponse response = httpClient.execute(httpPost);

					// Only 200 counts as success; the response body is not read.
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						returnValue = true;
						break;
					default:
						returnValue = false;
						break;
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage(), e);
				}

				return returnValue;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// In the temp-user chain the callback is this helper, whose onPostRegister starts
				// the login.
				callback.onPostRegister(result);
				super.onPostExecute(result);
			}
		};
		asyncLoginTask.execute();
	}

	public void logOut(final ILoginHelperCallback callback) {
		AsyncTask<Void, Void, Boolean> asyncLogoutTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Local data is deleted only after the server confirms the logout, so a failed
				// request keeps the stored session and downloaded content.
				boolean isLoggedOut = logoutFromServer();
				if (isLoggedOut) {
					deleteUserData();
				}
				return isLoggedOut;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				callback.onPostLogout(result);
				super.onPostExecute(result);
			}
		};
		asyncLogoutTask.execute();
	}

	/**
	 * Runs on the logout background thread. Removing login_type makes isLoggedIn false. The method
	 * then cancels low-priority downloads, resets the emags in the database and removes numbered
	 * edition folders.
	 */
	private void deleteUserData() {
		mPreferences.remove("login_type");
		mPreferences.remove("loginName");
		mPreferences.remove("hash");
		mPreferences.remove("server_version_hash");

		// cancel all low priority downloads
		DownloadManager.getInstance().cancelAllLowPrioDownloads();

		// reset all emags in DB
		SelriNoApplication.getDatabaseAdapter().resetAllEmags();

		// search all directory including sub directories
		String parentPath = FileHelper.getFullPath("content/");
		// get all files (and folders)
		String[] allFiles = FileHelper.getAllFiles(parentPath, true);
		// The listing is recursive, so every path is checked by its last name segment; e.g.
		// content/123 is deleted unless 123 is a help emag, while content/poi is kept.
		for (String path : allFiles) {
			// get the name of the file without full path
			String pureFileName = path.substring(path.lastIndexOf("/") + 1);
			// Names that do not parse as numbers become -1: they are not editions (poi, preview).
			long magId = Utils.convertToLong(pureFileName, -1L);
			// the editions' folders are deleted, but for the help emags; the rest is kept
			if (magId != -1L && !Utils.isHelpEmag(magId)) {
				FileHelper.deleteFile(new File(path), true);
			}
		}
	}

	/**
	 * Returns true only for HTTP 200; other statuses and the three caught exception types give
	 * false, while exceptions of other types are not caught here.
	 */
	private boolean logoutFromServer() {
		boolean isLoggedOut = false;
		try {
			PmxHttpClient httpClient = new PmxHttpClient();
			HttpResponse response = httpClient.execute(getHttpPost());

			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				isLoggedOut = true;
				break;
			default:
				break;
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isLoggedOut;
	}

	private HttpGet getHttpPost() throws URISyntaxException,
			UnsupportedEncodingException {
		// Builds a GET request with the auth token in the query string from getServerUrl, so there
		// is no body.
		HttpGet httpPost = new HttpGet(new URI(getServerUrl()));
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Accept", "application/json");

		return httpPost;
	}

	/**
	 * Example: server_address, then server_version, then mobile/de/auth/logout.json?auth_token=
	 * followed by the stored hash.
	 */
	private String getServerUrl() {
		StringBuilder stringBuilder = new StringBuilder();
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		stringBuilder
				.append(SelriNoApplication
						.getStringValue("server_address"))
				.append(SelriNoApplication
						.getStringValue("server_version"))
				.append(String.format(
						"mobile/%s/auth/logout.json", language))
				.append("?auth_token=")
				.append(mPreferences.getString("hash"));

		return stringBuilder.toString();
	}

	/**
	 * Any login_type other than none counts as logged in, so both normal and temp sessions
	 * qualify.
	 */
	public boolean isLoggedIn() {
		return !mPreferences.getString("login_type",
				"none").equals(
				"none");

	}

	private void setLoginType(String loginType) {
		mPreferences.putString("login_type", loginType);
	}

	public String getLoginType() {
		return mPreferences.getString("login_type",
				"none");
	}

	/**
	 * Passes null as the default, used when no name is stored, e.g. after logout.
	 */
	public String getLoginName() {
		return mPreferences.getString("loginName", null);
	}

	/**
	 * Redeems the voucher at the server and shows the result as a toast.
	 */
	public void redeemVoucher(final String voucher) {
		mVoucherCode = voucher;
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... arg0) {
				boolean returnValue = false;
				try {
					// The stored token forms a path segment between server_address and
					// server_voucher_path.
					HttpPost httpPost = new HttpPost(
							SelriNoApplication
									.getStringValue("server_address")
									+ mPreferences
											.getString("hash")
									+ SelriNoApplication
											.getStringValue("server_voucher_path"));

					httpPost.setEntity(new StringEntity(String.format(
							"{\"voucher\":\"%s\"}", escapeJson(voucher))));
					httpPost.addHeader("Content-Type", "application/json");
					httpPost.addHeader("Accept", "application/json");

					PmxHttpClient httpClient = new PmxHttpClient();
					HttpResponse response = httpClient.execute(httpPost);

					// Only 200 counts as redeemed, and only then is the enter_voucher_code event
					// logged with the collected parameters.
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						returnValue = true;
						FlurryHelper.logEvent(
								"enter_voucher_code",
								FlurryHelper.collectParams());
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, e.toString(), e);
				}
				return returnValue;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the UI thread, where the toast is created and shown.
				showVoucherRedeemedToast(result, mVoucherCode);
			}

		}.execute();
	}

	/**
	 * On success a profile download starts; on failure the UI blocker is dismissed instead. The
	 * toast is shown in both cases.
	 */
	public void showVoucherRedeemedToast(boolean result, String voucherCode) {

		String message = getVoucherMessage(
				result ? R.string.toast_voucher_success_postfix
						: R.string.toast_voucher_error_postfix, voucherCode);
		if (result) {
			SelriNoApplication.getParseProfileTask().startDownload();
		} else {
			SelriNoApplication.dismissUiBlocker();
		}
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The chosen resource string is formatted with two arguments, the voucher name and then the
	 * code.
	 */
	public String getVoucherMessage(int resultId, String voucherCode) {
		return mContext.getString(resultId,
				mContext.getString(R.string.voucher_name), voucherCode);
	}

	/**
	 * Starts the chain registerUser, onPostRegister, loginUser, onPostLogin, with this helper as
	 * the callback at each step; returnCallback hears only the final login result.
	 */
	public void registerAndLogInTempUser(final ILoginHelperCallback returnCallback) {
		this.mReturnCallback = returnCallback;
		registerUser(mDefaultEmailConstruction, "TEMP_USER_PASSWORD",
				"TEMP_USER_PASSWORD", this);
	}

	@Override
	public void onPostLogin(boolean loginSuccessful, ServerError serverError) {
		// In the temp chain, a successful login replaces the normal type set inside loginUser with
		// temp.
		if (loginSuccessful) {
			setLoginType("temp");
		}

		// Null when the login was not started by registerAndLogInTempUser; cleared after use so
		// that the caller is notified only once.
		if (mReturnCallback != null) {
			mReturnCallback.onPostLogin(loginSuccessful, serverError);
			mReturnCallback = null;
		}
	}

	@Override
	public void onPostRegister(boolean registerSuccessful) {
		// Login is attempted whether or not registration succeeded, and only the login result
		// reaches the caller.
		loginUser(mDefaultEmailConstruction, "TEMP_USER_PASSWORD", this);
	}

	@Override
	public void onPostLogout(boolean logoutSuccsessful) {
	}
}
