/*
 * Covers buying with the two payment choices, subscriptions, downloading, opening, previewing and
 * deleting editions from the shop. Purchases end paid only when the test has recorded them both in
 * the store and on the backend; the tests check the backend's gateway requests and which buttons
 * the details dialog shows.
 */
package com.welderel.selrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import com.welderel.selrino.android.host.AppHost;
import com.welderel.selrino.android.host.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Buying, downloading, previews and deleting from the shop (J14, J15, J17-J21). */
public class PurchaseTest extends AppTestCase {

    /**
     * The details dialog opened last; kept so assertions can read its buttons after other dialogs
     * have closed.
     */
    private android.app.Dialog details;

    /**
     * Opens the edition's details, presses the price button and takes the store route with the
     * negative button, waiting 8000 ms for the purchase to finish.
     */
    private void buyWithGoogle(long editionId) {
        tapEdition(editionId);
        details = dialog();
        clickInDialog(R.id.edition_details_price_button, 1000);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE, 8000);
    }

    /**
     * Only requests whose path contains /gateways/, the ones that report a store purchase to the
     * backend.
     */
    private List<String> gatewayCalls() {
        return backend.requests().stream().filter(r -> r.contains("/gateways/")).toList();
    }

    @Test
    public void j14_googlePurchaseEndsUnpaidAndTheEditionStaysLocked() {
        buyWithGoogle(101);
        // Without a recorded purchase no gateway request is sent, and the price button stays in
        // place of the download button.
        assertTrue(gatewayCalls().isEmpty());
        assertTrue(details.findViewById(R.id.edition_details_price_button).isShown());
        assertFalse(details.findViewById(R.id.edition_details_download_button).isShown());
    }

    @Test
    public void j14_recordedGooglePurchaseUnlocksAndDownloadsTheEdition() {
        host.play.recordPurchase("edition_101", "inapp");
        backend.recordStorePurchase("edition_101");
        buyWithGoogle(101);
        // One gateway request names the product, after which the dialog offers the download.
        assertEquals(1, gatewayCalls().size());
        assertTrue(gatewayCalls().get(0).contains("\"product_id\" : \"edition_101\""));
        assertTrue(details.findViewById(R.id.edition_details_download_button).isShown());
        details.findViewById(R.id.edition_details_download_button).performClick();
        host.run(10000);
        assertTrue(content("101/emag.db").isFile());
    }

    @Test
    public void j15_payPalOpensThePurchasePageInTheDetails() {
        tapEdition(102);
        details = dialog();
        clickInDialog(R.id.edition_details_price_button, 1000);
        // The positive button takes the other payment route: the details dialog loads the
        // backend's pay page for edition 102 in its web view.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE, 3000);
        WebView page = (WebView) details.findViewById(R.id.edition_details_purchase_web_view);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(backend.baseUrl() + "pay/102", page.getUrl());
    }

    @Test
    public void j17_recordedSubscriptionShowsAsPurchased() {
        host.play.recordPurchase("sub_month", "subs");
        backend.recordStorePurchase("sub_month");
        host.click(R.id.title_subscription_button, 1500);
        View buy = dialog().findViewById(R.id.dialog_subscription_table);
        android.view.ViewGroup rows = (android.view.ViewGroup) buy;
        // Row 0 is the offer recorded above as bought.
        rows.getChildAt(0).findViewById(R.id.dialog_subscription_purchase_button).performClick();
        host.run(8000);
        assertTrue(gatewayCalls().get(0).contains("\"subscription_id\" : \"sub_month\""));
        // After reporting the purchase the app fetches the subscriptions, and the subscription
        // dialog is closed.
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("GET /v3/subscriptions.json")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void j18_j21_downloadedEditionOpensAndCanBeDeleted() {
        tapEdition(103);
        clickInDialog(R.id.edition_details_download_button, 10000);
        assertTrue(content("103/emag.db").isFile());
        // In edit mode, tapping a downloaded edition asks to delete it; the positive button
        // removes its whole folder.
        host.click(R.id.title_edit_button, 500);
        tapEdition(103);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE, 2000);
        assertFalse(content("103").exists());
    }

    @Test
    public void j20_previewDownloadsAndOpensInTheReader() {
        tapEdition(102);
        clickInDialog(R.id.edition_details_preview_button, 8000);
        // The preview is stored under preview/ apart from full editions, and the shop then shows a
        // Preview label.
        assertTrue(content("preview/102/emag.db").isFile());
        assertTrue(AppHost.texts(shop().getWindow().getDecorView()).contains("Preview"));
        tapEdition(102);
        // With the preview present, the same button opens it in the reader instead of downloading
        // again.
        clickInDialog(R.id.edition_details_preview_button, 4000);
        assertEquals("MagazinReaderActivity", host.top().getClass().getSimpleName());
    }
}
