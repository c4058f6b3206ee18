/*
 * Posts an app story to a Facebook feed through the Facebook SDK's dialogs and keeps the Facebook
 * access token in shared preferences between runs. A subclass calls initFacebook first, which
 * restores the stored token and starts authorization if the session is not valid, then
 * postOnFacebookWall, which builds the feed parameters and opens the dialog. The dialog's current
 * URL is saved with the instance state and reopened after recreation. initFacebook must run before
 * any listener built with true completes, because that listener writes through mPreferences, which
 * only initFacebook assigns.
 */
package com.welderel.selrino.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FbDialog;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.Sharing;

public class ShareFacebookActivity extends BaseActivity {
    /**
     * Bundle keys for saving and restoring a dialog that is still showing.
     */
    private static final String KEY_FB_DIALOG_URL = "key_fb_dialog_url";
    private static final String KEY_FB_DIALOG_WAS_SHOWN = "key_fb_dialog_was_shown";
    public static final String FACEBOOK_KEY_NAME = "name";
    public static final String FACEBOOK_KEY_CAPTION = "caption";
    public static final String FACEBOOK_KEY_DESCRIPTION = "description";
    public static final String FACEBOOK_KEY_LINK = "link";
    public static final String FACEBOOK_KEY_PICTURE = "picture";
    public static final String FACEBOOK_KEY_FEED = "feed";

    private static final String LOG_TAG = ShareFacebookActivity.class.getSimpleName();
    private FbDialog mFacebookDialog;
    protected Facebook mFacebook;
    private SharedPreferencesHelper mPreferences;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new Facebook object is built on every create, so a token set earlier is lost until
        // initFacebook runs again.
        mFacebook = new Facebook(SelriNoApplication.getStringValue("facebook_app_id"));
        // Restore a Facebook dialog that was open before the activity was recreated
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_FB_DIALOG_WAS_SHOWN)) {
            // Passes false so that completing a restored dialog does not store the token or log
            // the share event.
            reOpenFbDialog(savedInstanceState.getString(KEY_FB_DIALOG_URL), new FbDialogListener(false));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the null listener means the refresh result is not reported back.
        mFacebook.extendAccessTokenIfNeeded(this, null);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the SDK's current dialog so its window does not outlive the activity;
        // onSaveInstanceState keeps its URL for reopening.
        final FbDialog dialog = mFacebook.getFbDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        saveFacebookDialogState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Saves the WebView's current URL so the reopened dialog shows the same page, not the start of
     * the flow. A false flag is written otherwise, so onCreate skips restoring.
     */
    private void saveFacebookDialogState(final Bundle savedInstanceState) {
        mFacebookDialog = mFacebook.getFbDialog();
        if (mFacebookDialog != null && mFacebookDialog.isShowing()) {
            savedInstanceState.putString(KEY_FB_DIALOG_URL, mFacebookDialog.getWebView().getUrl());
            savedInstanceState.putBoolean(KEY_FB_DIALOG_WAS_SHOWN, true);
        } else {
            savedInstanceState.putBoolean(KEY_FB_DIALOG_WAS_SHOWN, false);
        }
    }

    private void reOpenFbDialog(final String webViewUrl, final Facebook.DialogListener dialogListener) {
        mFacebookDialog = new FbDialog(this, webViewUrl, dialogListener);
        // Registers the dialog with the SDK so that onDestroy and later state saves find it
        // through getFbDialog.
        mFacebook.setFbDialog(mFacebookDialog);
        mFacebookDialog.show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on so the SDK can finish an authorization started from this activity
        // and call its listener.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    public void initFacebook() {
        mPreferences = SelriNoApplication.getPreferences();
        final String access_token = mPreferences.getString("access_token", null);
        // 0 stands for no stored expiry, and in that case setAccessExpires is skipped.
        final long expires = mPreferences.getLong("expires_in", 0);
        if (access_token != null) {
            mFacebook.setAccessToken(access_token);
        }
        if (expires != 0) {
            mFacebook.setAccessExpires(expires);
        }
        if (!mFacebook.isSessionValid()) {
            // Asks for no extra permissions; the listener is built with true, so a granted token
            // is written to preferences.
            mFacebook.authorize(this, new String[] {}, new FbDialogListener(true));
        }
    }

    /**
     * onCreate replaces this object, so a value set before onCreate does not last.
     */
    public void setFacebookObject(final Facebook facebook) {
        mFacebook = facebook;
    }

    public void postOnFacebookWall(final long emagId, final int pageIndex, final String imageDescription) {
        Bundle params = new Bundle();
        params.putString(FACEBOOK_KEY_NAME, getString(R.string.app_name));
        params.putString(FACEBOOK_KEY_CAPTION, getString(R.string.share_facebook_caption));
        params.putString(FACEBOOK_KEY_DESCRIPTION,
                Sharing.getInstance().getSharingText("facebook", emagId, pageIndex, imageDescription));
        params.putString(FACEBOOK_KEY_LINK, "https://play.google.com/store/apps/details?id=" + getPackageName());
        final Emag selectedEmag = SelriNoApplication.getDatabaseAdapter().getEmag(emagId);
        // If the emag id is not found, the picture falls back to the cover of the first row from
        // getAllEmags.
        if (selectedEmag == null) {
            params.putString(FACEBOOK_KEY_PICTURE, getLatestEmagCoverUrl());
        } else {
            params.putString(FACEBOOK_KEY_PICTURE, selectedEmag.coverUrl);
        }
        showFacebookDialog(params);
    }

    private void showFacebookDialog(final Bundle params) {
        mFacebook.dialog(this, FACEBOOK_KEY_FEED, params, new FbDialogListener(true));
    }

    private String getLatestEmagCoverUrl() {
        Cursor emagCursor = SelriNoApplication.getDatabaseAdapter().getAllEmags();
        // Reads the first row in the order getAllEmags returns; the cover_url column must be in
        // that cursor.
        emagCursor.moveToFirst();
        final String coverUrl = emagCursor.getString(emagCursor.getColumnIndex("cover_url"));
        return coverUrl;
    }

    public class FbDialogListener implements Facebook.DialogListener {
        private final boolean mForAuthorization;

        public FbDialogListener(final boolean forAuthorization) {
            this.mForAuthorization = forAuthorization;
        }

        @Override
        public void onComplete(final Bundle values) {
            // The feed dialog also uses true, so a finished post stores the token and expiry again
            // and logs share_facebook. Storing them lets the next initFacebook restore the session
            // without a new authorization.
            if (mForAuthorization) {
                mPreferences.putString("access_token", mFacebook.getAccessToken());
                mPreferences.putLong("expires_in", mFacebook.getAccessExpires());
                FlurryHelper.logEvent("share_facebook", FlurryHelper.collectParams());
            }
        }

        @Override
        public void onFacebookError(final FacebookError e) {
            Log.e(LOG_TAG, "::FbDialogListener -> onFacebookError:: " + e.getMessage(), e);
        }

        @Override
        public void onError(final DialogError e) {
            Log.e(LOG_TAG, "::FbDialogListener -> onError:: " + e.getMessage(), e);
        }

        @Override
        public void onCancel() {
            Log.w(LOG_TAG, "::FbDialogListener -> onCancel::");
        }
    }
}
