/*
 * Opens the sharing screen from the shop menu and checks what its share buttons and link rows
 * start. Intents that leave the app are not started: the host appends them to its external list,
 * so the last entry is the one just requested. Dialogs are read through Robolectric's
 * ShadowDialog.
 */
package com.welderel.selrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.facebook.android.FbDialog;
import com.welderel.selrino.android.host.AppTestCase;
import com.welderel.selrino.android.shop.activity.SpecialSharingActivity;
import com.welderel.selrino.android.shop.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Sharing, the publisher's links and the in-app browser (J43-J45). */
public class SharingTest extends AppTestCase {

    private SpecialSharingActivity openSharing() {
        host.click(R.id.menu_spi_button, 2000);
        // Fails unless the sharing activity is on top after the click; each action below reopens
        // it this way.
        return host.top(SpecialSharingActivity.class);
    }

    @Test
    public void j43_shareSendsTheAppTextToTheChooserAndFacebook() {
        openSharing();
        host.click(R.id.share_button_all, 1500);
        // The share-all button starts a chooser, which the host records as external. The send
        // intent itself is the chooser's EXTRA_INTENT.
        Intent chooser = host.external.get(host.external.size() - 1);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I read Spielraum"));
        // The subject must have no %word% placeholder left in it, so every template field was
        // filled in.
        assertFalse(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT).matches(".*%\\w+%.*"));
        openSharing();
        host.click(R.id.share_button_facebook, 1500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FbDialog);
        // The Facebook dialog is the latest dialog, and its web view must have loaded a feed
        // dialog URL.
        assertTrue(((FbDialog) ShadowDialog.getLatestDialog()).getWebView().getUrl().contains("dialog/feed"));
    }

    @Test
    public void j44_j45_specialInterestOpensInTheInAppBrowser() {
        SpecialSharingActivity sharing = openSharing();
        ListView list = (ListView) sharing.findViewById(R.id.activity_specialinterests_list);
        // Two rows: the first opens in the in-app browser, and the second leaves the app.
        assertEquals(2, list.getAdapter().getCount());
        list.getChildAt(0).performClick();
        host.run(2000);
        WebViewActivity browser = host.top(WebViewActivity.class);
        assertEquals("https://spielraum.example/",
                shadowOf((android.webkit.WebView) browser.findViewById(R.id.activity_webview_web_view)).getLastLoadedUrl());
        host.click(R.id.activity_webview_close_button, 1000);
        // BACK with no page to go back to leaves the browser
        ((ListView) openSharing().findViewById(R.id.activity_specialinterests_list)).getChildAt(0).performClick();
        host.run(2000);
        browser = host.top(WebViewActivity.class);
        // A full BACK press, down then up. The web view has no history, so the activity must
        // finish itself. host.run then lets the host pop it.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(1000);
        assertTrue(browser.isFinishing());
        openSharing();
        ((ListView) host.top().findViewById(R.id.activity_specialinterests_list)).getChildAt(1).performClick();
        host.run(1000);
        // The second row's link leaves the app, so it shows up as the last external intent rather
        // than as a started activity.
        assertEquals("https://spielraum.example/finder", host.external.get(host.external.size() - 1).getDataString());
    }
}
