/*
 * Runs jobs that need the device, stored preferences or app properties changed before a test
 * starts. prepare reads the running test's name through the TestName rule and sets up only the
 * state its prefix asks for, then each test drives the shop through host and checks content,
 * toasts, preferences and backend requests. j57 builds CategoryActivity directly with Robolectric
 * rather than reaching it through the shop.
 */
package com.welderel.selrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.GridView;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.welderel.selrino.android.host.AppTestCase;
import com.welderel.selrino.android.jsonentity.Edition;
import com.welderel.selrino.android.shop.activity.CategoryActivity;
import com.welderel.selrino.android.shop.activity.DebugSettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Jobs whose device or app differs before the start (J07, J16, J19, J54, J57). */
public class MoreJobsTest extends AppTestCase {

    @Rule
    public TestName mName = new TestName();

    @Override
    protected void prepare() {
        // Tests whose names match none of the prefixes get no extra setup.
        String test = mName.getMethodName();
        if (test.startsWith("j07")) {
            // A stored download request for edition 103, as if an earlier run had queued it, for
            // j07 to resume.
            SelriNoApplication.getPreferences().putLong("requested_id_103", 103);
        } else if (test.startsWith("j16")) {
            // A device maker and an installed store package for j16, so purchases take that
            // store's route.
            ShadowBuild.setManufacturer("Amazon");
            PackageInfo store = new PackageInfo();
            store.packageName = "com.amazon.venezia";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        } else if (test.startsWith("j54")) {
            // Points the app at a different server for j54.
            SelriNoApplication.getProperties().put("server_address", "http://staging.invalid/");
        }
    }

    @Test
    public void j07_downloadRequestedInAnEarlierRunResumes() {
        // No clicks: only waiting lets the pending request from prepare download edition 103.
        host.run(8000);
        assertTrue(content("103/emag.db").isFile());
    }

    @Test
    public void j16_amazonPurchaseEndsUnpaidThenARecordedOneUnlocks() {
        tapEdition(101);
        android.app.Dialog details = dialog();
        clickInDialog(R.id.edition_details_price_button, 3000);
        // With nothing recorded yet, the first purchase fails and the error toast shows.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // The entitlement is recorded in the store library and on the backend, so the retry with
        // the same dialog succeeds.
        PurchasingManager.recordPurchase("edition_101", Item.ItemType.ENTITLED);
        backend.recordStorePurchase("edition_101");
        details.findViewById(R.id.edition_details_price_button).performClick();
        host.run(8000);
        // The paid purchase is reported to the backend's gateway for this store, which unlocks the
        // download button.
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("POST /v3/gateways/amazon/editions.json")));
        assertTrue(details.findViewById(R.id.edition_details_download_button).isShown());
    }

    @Test
    public void j19_queuedDownloadIsCancelled() {
        tapEdition(103);
        // The download is started and the dialog closed at once, so the edition is still queued
        // when it is tapped again.
        dialog().findViewById(R.id.edition_details_download_button).performClick();
        dialog().dismiss();
        GridView grid = (GridView) shop().findViewById(R.id.title_grid_view);
        // Grid positions do not follow ids, so the item is found by its Edition id; tapping it
        // asks to cancel, which the positive button confirms.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Edition) grid.getAdapter().getItem(i)).mId == 103) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        ((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(6000);
        assertFalse(content("103/emag.db").exists());
        // Cancelling must also drop the stored request, or a later start would resume the download
        // as in j07.
        assertFalse(SelriNoApplication.getPreferences().contains("requested_id_103"));
    }

    @Test
    public void j54_debugSettingsChangeTheBranding() {
        host.click(R.id.menu_debug_button, 1500);
        DebugSettingsActivity debug = host.top(DebugSettingsActivity.class);
        ((CheckBox) debug.findViewById(R.id.debug_search)).performClick();
        // Ticking the search box stores the disable_search value at once, with no wait.
        assertTrue(SelriNoApplication.getBooleanValue("disable_search"));
    }

    @Test
    public void j57_categoryGridStoresTheChosenCategory() {
        ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class).setup();
        host.run(1500);
        GridView grid = (GridView) controller.get().findViewById(R.id.title_grid_view);
        // The grid shows 3 categories; tapping the third stores its id 12 and finishes the
        // activity with RESULT_OK.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(12, SelriNoApplication.getPreferences().getLong("selectedCategory", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
    }
}
