/*
 * Covers registering, login, logout, vouchers, restoring purchases, cancelling a subscription and
 * stored preferences through the settings screen. Each test drives the UI through host, which
 * clicks views and then runs the app for the given number of milliseconds, and checks results in
 * the views, toasts, installed content, stored preferences and the requests the test backend
 * received.
 */
package com.welderel.selrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welderel.selrino.android.host.AppTestCase;
import com.welderel.selrino.android.reader.activity.MagazinReaderActivity;
import com.welderel.selrino.android.reader.activity.PoiActivity;
import com.welderel.selrino.android.shop.activity.SettingsActivity;
import com.welderel.selrino.android.shop.activity.TitleActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The account and settings jobs (J46-J53). */
public class AccountTest extends AppTestCase {

    /**
     * Fails unless SettingsActivity is the top activity, so the helpers double as checks that the
     * screen is still open.
     */
    private SettingsActivity settings() {
        return host.top(SettingsActivity.class);
    }

    private void type(int viewId, String text) {
        ((EditText) settings().findViewById(viewId)).setText(text);
    }

    /**
     * Clicks the shop's settings button and waits 2000 ms, then confirms SettingsActivity is on
     * top.
     */
    private void openSettings() {
        host.click(R.id.menu_settings_button, 2000);
        settings();
    }

    /**
     * Fills both password fields with the same text so the confirmation matches, then waits 5000
     * ms for the register request.
     */
    private void register(String mail, String password) {
        openSettings();
        type(R.id.activity_settings_register_mailaddress, mail);
        type(R.id.activity_settings_register_password, password);
        type(R.id.activity_settings_register_password_confirm, password);
        host.click(R.id.activity_settings_register_button, 5000);
    }

    @Test
    public void j47_j46_j48_registerLogsInAndLogoutLogsOut() {
        register("anna@example.org", "secret1");
        // Registration also logs in: the logout container shows and names the registered address.
        assertEquals(View.VISIBLE, settings().findViewById(R.id.activity_settings_logout_container).getVisibility());
        assertEquals("anna@example.org",
                ((TextView) settings().findViewById(R.id.activity_settings_logout_logged_in_name)).getText().toString());
        // The voucher is redeemed here so edition 101 can be downloaded from its details dialog
        // further down.
        type(R.id.activity_settings_voucher_code, "SPIEL2026");
        host.click(R.id.activity_settings_voucher_button, 4000);
        settings().onBackPressed();
        host.run(1500);
        tapEdition(101);
        clickInDialog(R.id.edition_details_download_button, 10000);
        assertTrue(content("101/emag.db").isFile());
        openSettings();
        // Logout asks for confirmation; the positive button confirms, and the check after it shows
        // the account's downloaded edition folder is removed.
        host.click(R.id.activity_settings_logout_button, 500);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE, 4000);
        assertFalse(content("101").exists());
        assertEquals(View.VISIBLE, settings().findViewById(R.id.activity_settings_login_container).getVisibility());
        type(R.id.activity_settings_login_mailaddress, "anna@example.org");
        // A wrong password keeps the login form and shows the toast checked below.
        type(R.id.activity_settings_login_password, "wrong");
        host.click(R.id.activity_settings_login_button, 4000);
        assertEquals("Invalid e-mail or password", ShadowToast.getTextOfLatestToast());
        type(R.id.activity_settings_login_password, "secret1");
        host.click(R.id.activity_settings_login_button, 4000);
        assertEquals(View.VISIBLE, settings().findViewById(R.id.activity_settings_logout_container).getVisibility());
        settings().onBackPressed();
        host.run(1500);
        // After logging back in, tapping edition 101 leaves the shop on top, because its content
        // was removed at logout and it is not opened in the reader.
        tapEdition(101);
        assertEquals(TitleActivity.class, host.top().getClass());
        dialog().dismiss();
        host.click(R.id.menu_help_button, 4000);
        // The help button opens the reader on document 2, which is installed with the app and not
        // removed at logout.
        MagazinReaderActivity help = host.top(MagazinReaderActivity.class);
        assertEquals(2, help.getCurrentDocument().mId);
        // the places stay installed: not an edition of the account
        host.touch(help.findViewById(R.id.pager), 0, -300, 1500);
        host.click(R.id.activity_reader_toolbar_poi_button, 2000);
        // The place list for the page reached by the swipe holds 3 entries.
        assertEquals(3, ((ListView) host.top(PoiActivity.class).findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void j49_voucherIsRedeemedOnce() {
        openSettings();
        type(R.id.activity_settings_voucher_code, "SPIEL2026");
        host.click(R.id.activity_settings_voucher_button, 4000);
        assertEquals("Voucher SPIEL2026 was redeemed.", ShadowToast.getTextOfLatestToast());
        // Pressing again with the same code gets the rejection toast: a voucher is accepted only
        // once.
        host.click(R.id.activity_settings_voucher_button, 4000);
        assertEquals("Voucher SPIEL2026 was not accepted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j50_restoreSendsTheOwnedEditions() {
        // The purchase is recorded both in the store and on the backend, so the price button's
        // store route ends paid.
        host.play.recordPurchase("edition_102", "inapp");
        backend.recordStorePurchase("edition_102");
        tapEdition(102);
        android.app.Dialog details = dialog();
        details.findViewById(R.id.edition_details_price_button).performClick();
        host.run(1000);
        // The negative button of the payment choice takes the store route; the details dialog is
        // closed afterwards so the settings button can be reached.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE, 8000);
        details.dismiss();
        openSettings();
        host.click(R.id.activity_settings_restore_button, 500);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE, 6000);
        // Exactly one restore request must reach the backend, and it must name the bought edition.
        List<String> restores = backend.requests().stream().filter(r -> r.contains("restorations.json")).toList();
        assertEquals(1, restores.size());
        assertTrue(restores.get(0).contains("\"product_id\" : \"edition_102\""));
    }

    @Test
    public void j51_subscriptionCanBeCancelled() {
        host.play.recordPurchase("sub_year", "subs");
        backend.recordStorePurchase("sub_year");
        host.click(R.id.title_subscription_button, 1500);
        ((android.view.ViewGroup) dialog().findViewById(R.id.dialog_subscription_table)).getChildAt(1)
                .findViewById(R.id.dialog_subscription_purchase_button).performClick();
        host.run(9000);
        openSettings();
        View cancel = settings().findViewById(R.id.activity_settings_cancel_subscription_button);
        assertTrue(cancel.isShown());
        cancel.performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE, 8000);
        // The cancel must reach the backend as a DELETE naming the subscription, and the button's
        // text then changes to the cancelled message.
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("DELETE /v3/gateways/google/subscriptions.json")
                && r.contains("\"subscription_id\" : \"sub_year\"")));
        assertEquals(getString(R.string.subscription_canceled), ((TextView) cancel).getText().toString());
    }

    private static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void j52_j53_paymentMethodAndPreferencesAreStored() {
        openSettings();
        ((Spinner) settings().findViewById(R.id.payment_spinner)).setSelection(1);
        host.run(500);
        ((CheckBox) settings().findViewById(R.id.toggle_download_only_via_wifi)).performClick();
        ((CheckBox) settings().findViewById(R.id.toggle_menu_title_button)).performClick();
        host.run(500);
        assertEquals("paypal", SelriNoApplication.getPreferences().getString("payment_method"));
        assertTrue(SelriNoApplication.getPreferences().getBoolean("download_only_via_wifi", false));
        settings().onBackPressed();
        host.run(1500);
        // The toggled menu title option leaves the help button with no text in the shop.
        assertEquals("", ((TextView) shop().findViewById(R.id.menu_help_button)).getText().toString());
        // The hot-zones preference was not touched, so it keeps its default false.
        assertFalse(SelriNoApplication.getPreferences().getBoolean("disable_hotzones_button", false));
    }
}
