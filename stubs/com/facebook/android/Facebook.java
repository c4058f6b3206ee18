/*
 * Stand-in for the old Facebook Android SDK's Facebook class (a sign-in service no registry serves,
 * in the locally patched form the app calls, with getFbDialog/setFbDialog). It keeps the token
 * state; there is no sign-in here, so authorize reports a cancel, and dialog shows the page in an
 * FbDialog.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Keeps the app ID, access token and expiry like the SDK's Facebook class, but does no sign-in or
 * Graph call: authorize reports onCancel at once instead of opening a login, request always throws
 * IOException, and extendAccessTokenIfNeeded always returns false.
 */
public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(Error e);
    }

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;
    private FbDialog mFbDialog;

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("You must specify your application ID");
        }
        mAppId = appId;
    }

    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
        return false;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        listener.onCancel();
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Uri.Builder url = Uri.parse("https://m.facebook.com/dialog/" + action).buildUpon()
                .appendQueryParameter("app_id", mAppId);
        for (String key : parameters.keySet()) {
            url.appendQueryParameter(key, String.valueOf(parameters.get(key)));
        }
        mFbDialog = new FbDialog(context, url.build().toString(), listener);
        mFbDialog.show();
    }

    public String request(String graphPath, Bundle parameters, String httpMethod) throws java.io.IOException {
        throw new java.io.IOException("no Facebook graph here");
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public FbDialog getFbDialog() {
        return mFbDialog;
    }

    public void setFbDialog(FbDialog dialog) {
        mFbDialog = dialog;
    }
}
