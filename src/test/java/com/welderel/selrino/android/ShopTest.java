/*
 * Checks the state the app reaches on start against the test backend: the catalogue with covers,
 * the migration flags, the help editions, push registration and the database filled from the
 * profile. It then checks shop actions: paging, category and archive filters, edition details, the
 * logo link and the version toast. Each test starts from the shop the base class launched, and
 * reads its results from views, files, the app's database, the backend's request log and
 * Robolectric shadows.
 */
package com.welderel.selrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.welderel.selrino.android.host.AppHost;
import com.welderel.selrino.android.host.AppTestCase;
import com.welderel.selrino.android.jsonentity.Edition;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The start and the shop's jobs (J01-J13, J23, J24). */
public class ShopTest extends AppTestCase {

    /**
     * Reads ids from the grid's adapter rather than from laid-out cells, so editions scrolled out
     * of view count too.
     */
    private List<Long> shownEditions() {
        GridView grid = (GridView) shop().findViewById(R.id.title_grid_view);
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((Edition) grid.getAdapter().getItem(i)).mId);
        }
        return ids;
    }

    @Test
    public void j01_startShowsTheCatalogueWithCovers() {
        // The first catalogue page holds four editions.
        assertEquals(4, shownEditions().size());
        assertTrue(AppHost.texts(shop().getWindow().getDecorView()).contains("Spielraum 01/2026"));
        // Edition 101's cover is saved as downloads/101.png under the app's storage path.
        assertTrue(new File(FileHelper.getFullPath("downloads/101.png")).isFile());
    }

    @Test
    public void j02_migrationMarksItselfDone() {
        SharedPreferencesHelper prefs = SelriNoApplication.getPreferences();
        assertTrue(prefs.getBoolean(SharedPreferencesHelper.BOOKMARKS_MIGRATION_DONE, false));
        assertTrue(prefs.getBoolean(SharedPreferencesHelper.PAGE_THUMBNAILS_MIGRATION_DONE, false));
        assertTrue(prefs.getBoolean(SharedPreferencesHelper.SEARCH_MIGRATION_DONE, false));
    }

    @Test
    public void j03_helpEditionsAreInstalledOnFirstStart() {
        // Help editions 1 and 2 each get a database. Edition 2 also gets its decrypted quiz widget
        // and at least three generated files.
        assertTrue(content("1/emag.db").isFile());
        assertTrue(content("2/emag.db").isFile());
        assertTrue(content("2/widgets/quiz/.decrypted").isFile());
        assertTrue(content("2/generated").list().length >= 3);
    }

    @Test
    public void j04_deviceRegistersForPush() {
        // Exactly one token is registered with the backend, and it must start with the expected
        // prefix.
        assertEquals(1, backend.pushTokens().size());
        assertTrue(backend.pushTokens().get(0).startsWith("424242:"));
    }

    @Test
    public void j05_pushMessageOpensInTheShop() {
        Context app = RuntimeEnvironment.getApplication();
        // Delivers a push message as the RECEIVE broadcast to the app's own package and category,
        // with the text in the message extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("message", "New issue out now"));
        host.run(2000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        // Sending the notification's content intent does what a tap would. The checked
        // PendingIntent exception is rethrown as an assertion failure.
        try {
            notifications.get(0).contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        host.run(1500);
        assertTrue(AppHost.texts(dialog().getWindow().getDecorView()).contains("New issue out now"));
    }

    @Test
    public void j06_profileFillsTheDatabase() {
        Cursor categories = SelriNoApplication.getDatabaseAdapter().getSortedCategories();
        // The profile gives three categories, two subscriptions and two special interests. The
        // cursor is closed once it has been counted.
        assertEquals(3, categories.getCount());
        categories.close();
        assertEquals(2, SelriNoApplication.getDatabaseAdapter().getAllSubscriptions().size());
        assertEquals(2, SelriNoApplication.getDatabaseAdapter().getAllSpecialInterests().size());
        assertTrue(backend.requests().toString().contains("GET /v3/en/profiles/spielraum/editions.json"));
    }

    @Test
    public void j08_analyticsReceiveEvents() {
        boolean opened = false;
        // Analytics are checked through log output under the FlurryAgent tag. Any message
        // containing open_application counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            opened |= item.msg.contains("open_application");
        }
        assertTrue(opened);
    }

    /**
     * The screen is 400x480 dp, so the grid's end is reached only by scrolling.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h480dp-mdpi")
    public void j10_scrollingToTheEndLoadsTheNextPage() {
        List<Long> firstPage = shownEditions();
        scrollShopToEnd();
        List<Long> shown = shownEditions();
        // Four editions from the first page and two from the next make six.
        assertEquals(6, shown.size());
        // the next page follows the first, whose editions keep their cells (and covers)
        assertEquals(firstPage, shown.subList(0, firstPage.size()));
    }

    @Test
    public void j11_choosingACategoryFiltersTheShop() {
        // A zero-length drag on the grip is a tap, which opens the category list. Row 2 then
        // leaves only edition 103.
        host.touch(shop().findViewById(R.id.category_grip), 0, 0, 1500);
        host.tapRow((ListView) shop().findViewById(R.id.category_content), 2, 1500);
        assertEquals(List.of(103L), shownEditions());
    }

    @Test
    public void j12_archiveAndDownloadedFiltersShowTheirEditions() {
        assertTrue(shop().findViewById(R.id.title_grid_archived_editions).isShown());
        host.click(R.id.title_grid_archived_editions, 3000);
        assertEquals(List.of(90L), shownEditions());
        host.click(R.id.title_grid_downloaded_editions, 1000);
        // The downloaded filter shows nothing because no edition has been downloaded in this test.
        assertEquals(0, shownEditions().size());
    }

    @Test
    public void j13_detailsOfAPaidEditionShowItsPrice() {
        tapEdition(101);
        List<String> texts = AppHost.texts(dialog().getWindow().getDecorView());
        // The price may be a text of its own or part of a longer one, so the joined texts are
        // searched as well.
        assertTrue(texts.toString(), texts.contains("2.99 EUR") || texts.toString().contains("2.99"));
        assertTrue(dialog().findViewById(R.id.edition_details_preview_button).isShown());
    }

    @Test
    public void j23_shopLogoOpensThePublisherSite() throws Exception {
        host.click(R.id.title_grid_logo, 500);
        Intent site = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The intent keeps the address the app is configured with, port 8480, not the test
        // backend's.
        assertEquals("http://localhost:8480/", site.getDataString());
        // This test's backend runs on a port of its own; it serves the page at the same path.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(
                backend.baseUrl() + site.getData().getPath().substring(1)).openConnection();
        // substring(1) drops the path's leading slash, so for the path / the request goes to
        // baseUrl itself.
        assertEquals(200, page.getResponseCode());
    }

    @Test
    public void j24_longPressShowsTheVersion() {
        shop().findViewById(R.id.title_invisible_version_button).performLongClick();
        // The version button is invisible but still takes a long click, which shows a toast with
        // the profile token.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("profile token: spielraum"));
    }
}
