/*
 * Stand-in for the old Facebook Android SDK's FbDialog (a sign-in service no registry serves): a
 * dialog showing the given Facebook page in a WebView. Closing it reports a cancel.
 */
package com.facebook.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class FbDialog extends Dialog {

    private final String mUrl;
    private final Facebook.DialogListener mListener;
    private WebView mWebView;

    public FbDialog(Context context, String url, Facebook.DialogListener listener) {
        super(context);
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = new WebView(getContext());
        setContentView(mWebView);
        mWebView.loadUrl(mUrl);
        // Only a cancel ever reaches the listener, unlike the SDK's dialog, which calls onComplete
        // when the page redirects with a result.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mListener.onCancel();
            }
        });
    }

    public WebView getWebView() {
        return mWebView;
    }
}
