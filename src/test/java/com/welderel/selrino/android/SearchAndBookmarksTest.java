/*
 * Drives the reader and the shop through the inherited host object to check bookmarks and search
 * from end to end. Each test opens an edition by id, then clicks, drags or taps views, passing a
 * wait in milliseconds after each action so the app's tasks and the host's follow-up work finish
 * before the next assertion. The bookmark tests create bookmarks in the reader and read them back
 * in two places: the reader's strip and the bookmarks overview, whose cells reopen the reader or
 * the article. The search tests send queries through host.search and open a hit.
 */
package com.welderel.selrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.welderel.selrino.android.host.AppHost;
import com.welderel.selrino.android.host.ReaderTestCase;
import com.welderel.selrino.android.reader.activity.ArticleActivity;
import com.welderel.selrino.android.reader.activity.BookmarksActivity;
import com.welderel.selrino.android.reader.activity.MagazinReaderActivity;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.shop.activity.SearchActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Bookmarks and search across the reader and the shop (J35-J38, J42). */
public class SearchAndBookmarksTest extends ReaderTestCase {

    /**
     * Looked up again on each call, so it always belongs to the reader that reader() returns now.
     * It lists bookmarks after the toolbar bookmark button and hits after an in-edition search.
     */
    private HorizontalListView strip() {
        return (HorizontalListView) reader().findViewById(R.id.list_view);
    }

    /** The list shows this many items, each whole inside the list's bounds. */
    private static void assertAllShown(ViewGroup list, int items) {
        assertEquals(items, list.getChildCount());
        for (int i = 0; i < items; i++) {
            View item = list.getChildAt(i);
            // Child coordinates are relative to the list, so right and bottom are compared with
            // the list's own width and height. The item's toString is the failure message.
            assertTrue(item.toString(), item.getRight() <= list.getWidth() && item.getBottom() <= list.getHeight());
        }
    }

    @Test
    public void j35_j36_bookmarksAreListedInTheReaderAndTheOverview() {
        // Edition 105 is not on the first catalogue page, so the shop is scrolled to its end first
        // to load the next page.
        scrollShopToEnd();
        openEdition(105);
        // Pages 0, 1 and 3 get a bookmark and page 2 is skipped, so three bookmarks are expected,
        // the third on page index 3. Each pass ends with a 300 px leftward drag to reach the next
        // page.
        for (int page = 0; page < 4; page++) {
            if (page != 2) {
                host.click(R.id.take_page_bookmark_button, 2000);
            }
            host.touch(pager(), -300, 0, 1500);
        }
        // The vertical drag on the pager comes before the toolbar clicks. The in-edition search
        // test does the same drag before its toolbar button.
        host.touch(pager(), 0, -300, 1500);
        host.click(R.id.activity_reader_toolbar_bookmark_button, 1500);
        // Both the adapter's count and the laid-out children are checked: 3 items, each fitting
        // inside the strip.
        assertEquals(3, strip().getAdapter().getCount());
        assertAllShown(strip(), 3);
        // The kiosk button returns to the shop, whose menu then opens the bookmarks overview.
        host.click(R.id.activity_reader_toolbar_kiosk_button, 2000);
        host.click(R.id.menu_bookmarks_button, 2000);
        BookmarksActivity overview = host.top(BookmarksActivity.class);
        ExpandableListView editions = (ExpandableListView) overview.findViewById(R.id.activity_bookmarks_editions);
        // All three bookmarks are in edition 105, so the overview shows a single edition group.
        assertEquals(1, editions.getExpandableListAdapter().getGroupCount());
        ViewGroup cells = (ViewGroup) overview.findViewById(R.id.activity_bookmarks_edition_item_grid);
        assertAllShown(cells, 3);
        assertTrue(AppHost.texts(overview.getWindow().getDecorView()).contains("Family guide"));

        // the third cell is the bookmark on page index 3, which the reader shows as its item 3
        View page3 = cells.getChildAt(2);
        // Tapping the centre of the third cell reopens the reader at that bookmark's page.
        host.tapAt(page3, page3.getWidth() / 2f, page3.getHeight() / 2f, 3000);
        // Pager item 3 and the document's page number 3 must agree with bookmark page index 3.
        assertEquals(3, pager().getCurrentItem());
        assertEquals(3, reader().getCurrentDocument().getCurrentPageNumber());
        reader().onBackPressed();
        // The run lets the host pop the finishing reader and restart the overview under it, so the
        // grid is looked up again below.
        host.run(2000);
        host.longPress(((ViewGroup) host.top(BookmarksActivity.class)
                .findViewById(R.id.activity_bookmarks_edition_item_grid)).getChildAt(0), 1500);
        // only the delete dialog shows: the long press is not also a tap that opens the reader
        host.top(BookmarksActivity.class);
        // The dialog's title is compared with the delete-bookmark string resource, read through
        // the application so it follows the configured locale.
        assertTrue(dialog().isShowing());
        assertTrue(AppHost.texts(dialog().getWindow().getDecorView()).contains(
                RuntimeEnvironment.getApplication().getString(R.string.alert_dialog_delete_bookmark_title)));
    }

    /**
     * Bookmarks an article rather than a page, and checks that the overview reopens it as an
     * ArticleActivity carrying the id of the page the hotzone is on.
     */
    @Test
    public void j36_aBookmarkedArticleOpensWithItsOwnPage() throws Exception {
        openEdition(103);
        // The id of page 0 is read before the article opens, for comparison with the extra the
        // overview passes.
        long pageId = reader().getCurrentDocument().getPageId(0);
        tapHotzone("html/article1.html", 2000);
        host.click(R.id.activity_article_bookmark_button, 2000);
        host.click(R.id.activity_article_close_button, 1500);
        host.click(R.id.activity_reader_toolbar_kiosk_button, 2000);
        host.click(R.id.menu_bookmarks_button, 2000);
        View cell = ((ViewGroup) host.top(BookmarksActivity.class)
                .findViewById(R.id.activity_bookmarks_edition_item_grid)).getChildAt(0);
        host.tapAt(cell, cell.getWidth() / 2f, cell.getHeight() / 2f, 3000);
        // -1 is only the default for a missing extra, so a missing extra fails unless the page id
        // is itself -1.
        assertEquals(pageId, host.top(ArticleActivity.class).getIntent()
                .getLongExtra(ArticleActivity.INTENT_KEY_PAGE_ID, -1));
    }

    @Test
    public void j37_searchAcrossEditionsOpensTheArticle() throws Exception {
        openEdition(103);
        host.click(R.id.activity_reader_toolbar_kiosk_button, 2000);
        host.click(R.id.menu_search_button, 1000);
        // host.search sends the query to the searchable activity reached from the kiosk menu.
        host.search("playground", 4000);
        SearchActivity search = host.top(SearchActivity.class);
        ExpandableListView results = search.getExpandableListView();
        assertEquals(1, results.getExpandableListAdapter().getGroupCount());
        results.expandGroup(0);
        host.run(500);
        // Once group 0 is expanded, flat position 0 is its header and 1 its first child, so this
        // click opens the first hit.
        results.performItemClick(results.getChildAt(1), 1, 0);
        host.run(4000);
        host.top(ArticleActivity.class);
        // Queries the suggestions provider with the prefix "play". The search run above must have
        // stored "playground" under suggest_text_1, the standard search-suggestion column.
        Cursor suggestions = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.welderel.selrino.android.contentprovider.searchsuggestion/search_suggest_query"),
                null, " ?", new String[] { "play" }, null);
        assertTrue(suggestions.moveToFirst());
        assertEquals("playground", suggestions.getString(suggestions.getColumnIndex("suggest_text_1")));
    }

    @Test
    public void j38_searchInsideTheEditionListsHits() throws Exception {
        openEdition(103);
        host.touch(pager(), 0, -300, 1500);
        host.click(R.id.activity_reader_toolbar_search_button, 1000);
        host.search("report", 4000);
        // An in-edition search shows its hits in the same strip the bookmarks use; this query
        // gives exactly one hit.
        assertEquals(1, strip().getAdapter().getCount());
        strip().performItemClick(strip().getChildAt(0), 0, 0);
        host.run(3000);
        host.top(ArticleActivity.class);
    }

    @Test
    public void j42_helpFromTheShopOpensTheHelpEdition() {
        host.click(R.id.menu_help_button, 4000);
        MagazinReaderActivity reader = host.top(MagazinReaderActivity.class);
        // The help menu opens help edition 2, one of the two help editions that ShopTest finds
        // installed on first start.
        assertEquals(2, reader.getCurrentDocument().mId);
    }
}
