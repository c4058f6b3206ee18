/*
 * Tests reading an edition, with each test opening one through the shared ReaderTestCase helpers.
 * Touches on the pager either turn the page (offset -300, 0) or bring up the toolbar and page
 * drawer (offset 0, -300). Hotzones are tapped by their content path to open articles, images and
 * widgets. The tests then check the pager position, the activities started and the bookmarks
 * stored in the database.
 */
package com.welderel.selrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.widget.SlidingDrawer;

import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.host.AppHost;
import com.welderel.selrino.android.host.ReaderTestCase;
import com.welderel.selrino.android.reader.activity.ArticleActivity;
import com.welderel.selrino.android.reader.activity.ImageActivitySlidable;
import com.welderel.selrino.android.reader.activity.MagazinReaderActivity;
import com.welderel.selrino.android.reader.activity.WidgetActivity;
import com.welderel.selrino.android.reader.view.HorizontalListView;

import org.junit.Test;

import java.util.List;

/** Reading an edition and its content (J25-J34, J41). */
public class ReaderTest extends ReaderTestCase {

    /**
     * The horizontal strip serves both the page-thumbnail slider and the gallery, depending on
     * which control opened it.
     */
    private HorizontalListView strip() {
        return (HorizontalListView) reader().findViewById(R.id.list_view);
    }

    @Test
    public void j25_swipingTurnsThePage() {
        openEdition(103);
        // A horizontal touch of -300 moves the pager from page 0 to page 1.
        host.touch(pager(), -300, 0, 1500);
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void j26_pageSliderShowsThumbnailsAndJumpsToAPage() {
        scrollShopToEnd();
        openEdition(105);
        host.touch(pager(), 0, -300, 1500);
        assertTrue(((SlidingDrawer) reader().findViewById(R.id.sliding_drawer)).isOpened());
        // Edition 105 has six pages, so the strip holds six thumbnails, and tapping index 4 must
        // move the pager to page 4.
        assertEquals(6, strip().getAdapter().getCount());
        strip().performItemClick(strip().getChildAt(4), 4, 4);
        host.run(1500);
        assertEquals(4, pager().getCurrentItem());
        // The jump-to-first button is visible away from page 0, and clicking it returns the pager
        // to page 0.
        assertEquals(View.VISIBLE, reader().findViewById(R.id.jump_to_first_site).getVisibility());
        host.click(R.id.jump_to_first_site, 1500);
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void j27_hotzoneButtonShowsTheHotzones() throws Exception {
        openEdition(103);
        View overlay = currentPage().findViewById(R.id.overlay);
        reader().findViewById(R.id.show_hotzone_button).performClick();
        host.screenshot();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay is drawn into an ARGB bitmap the size of the overlay, which must be non-zero
        // for createBitmap. The pixel at the centre of each left hotzone must have alpha 0 in that
        // drawing.
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        for (ViewHotzone hotzone : (List<ViewHotzone>) field(overlay, "mLeftHotzones")) {
            RectF rect = hotzone.getHotzoneRect();
            assertEquals(0, Color.alpha(drawn.getPixel((int) rect.centerX(), (int) rect.centerY())));
        }
    }

    @Test
    public void j28_j29_articleHotzoneOpensTheArticle() throws Exception {
        openEdition(103);
        tapHotzone("html/article1.html", 2000);
        ArticleActivity article = host.top(ArticleActivity.class);
        // The article receives its parsed HTML as an intent extra, and the text must contain the
        // article's wording.
        String html = article.getIntent().getStringExtra("extra_parsed_html_data");
        assertTrue(html.contains("best playground ideas"));
        // The test finds the first image URI in the HTML under the app's localfile content
        // authority. Decoding it through the content resolver to a width above zero proves that
        // the provider serves the image.
        java.util.regex.Matcher image = java.util.regex.Pattern
                .compile("content://com\\.welderel\\.selrino\\.android\\.localfile[^\"]+").matcher(html);
        assertTrue(html, image.find());
        assertTrue(android.graphics.BitmapFactory.decodeStream(article.getContentResolver()
                .openInputStream(android.net.Uri.parse(image.group()))).getWidth() > 0);
        host.click(R.id.activity_article_increase_button, 500);
        // Closing the article must bring the reader activity back to the top.
        host.click(R.id.activity_article_close_button, 1500);
        assertTrue(host.top() instanceof MagazinReaderActivity);
    }

    @Test
    public void j30_imageHotzoneOpensTheImage() throws Exception {
        openEdition(103);
        tapHotzone("images/photo1.jpg", 2000);
        host.top(ImageActivitySlidable.class);
        // The slidable image screen must show the caption text that starts with "A photo from".
        assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).toString().contains("A photo from"));
    }

    @Test
    public void j31_galleryListsTheImagesAndGoesToTheArticle() {
        openEdition(103);
        host.touch(pager(), 0, -300, 1500);
        host.click(R.id.activity_reader_toolbar_gallery_button, 1500);
        // The gallery for edition 103 lists one image, and its go-to-article button must return
        // the reader to page 0.
        assertEquals(1, strip().getAdapter().getCount());
        strip().performItemClick(strip().getChildAt(0), 0, 0);
        host.run(2000);
        host.top(ImageActivitySlidable.class);
        host.click(R.id.go_to_article, 2000);
        assertEquals(0, reader().getCurrentDocument().getCurrentPageNumber());
    }

    @Test
    public void j32_widgetHotzoneOpensTheHtmlWidget() throws Exception {
        openEdition(103);
        // The quiz widget's hotzone is on page 1, so the page is turned first, because tapHotzone
        // only searches the current page.
        host.touch(pager(), -300, 0, 2500);
        tapHotzone("widgets/quiz/index.html", 2000);
        WidgetActivity widget = host.top(WidgetActivity.class);
        android.webkit.WebView view = (android.webkit.WebView) widget.findViewById(R.id.activity_widget_screen_taker_view);
        // The web view must load the widget from the edition's own folder, with a path that ends
        // in 103/widgets/quiz/index.html.
        assertTrue(view.getUrl(), view.getUrl().endsWith("103/widgets/quiz/index.html"));
    }

    @Test
    public void j33_j34_pageAndArticleAreBookmarked() throws Exception {
        openEdition(103);
        host.click(R.id.take_page_bookmark_button, 2000);
        // The page bookmark button shows its selected state once the page is bookmarked.
        assertTrue(reader().findViewById(R.id.take_page_bookmark_button).isSelected());
        tapHotzone("html/article1.html", 2000);
        host.click(R.id.activity_article_bookmark_button, 3000);
        int bookmarks = 0;
        // getBookmarks returns groups of bookmarks, and they are summed so that the page bookmark
        // and the article bookmark together give 2.
        for (java.util.List<?> group : SelriNoApplication.getDatabaseAdapter().getBookmarks(103)) {
            bookmarks += group.size();
        }
        assertEquals(2, bookmarks);
    }

    @Test
    public void j41_helpButtonOpensTheHelpEdition() {
        openEdition(103);
        host.touch(pager(), 0, -300, 1500);
        host.click(R.id.activity_reader_toolbar_help_button, 4000);
        // The help button replaces the current document with the help edition, whose id is 2.
        assertEquals(2, reader().getCurrentDocument().mId);
    }
}
