/*
 * Provides the shared steps for reader tests: downloading and opening an edition from the shop,
 * finding the top reader activity and its pager, and reaching private fields by reflection.
 * currentPage and tapHotzone build on these to find the visible page and tap a hotzone on it.
 */
package com.welderel.selrino.android.host;

import android.graphics.RectF;
import android.view.View;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.reader.activity.MagazinReaderActivity;
import com.welderel.selrino.android.reader.adapter.ReaderPageViewAdapter;
import com.welderel.selrino.android.reader.view.PmxViewPager;

import java.lang.reflect.Field;
import java.util.List;

/** Base of the reader's job tests: the user downloads an edition in the shop and opens it. */
public abstract class ReaderTestCase extends AppTestCase {

    /**
     * The first tap and the dialog click start the download, with up to 10 seconds allowed. The
     * second tap on the same edition, after 2 seconds of running, is expected to leave the reader
     * on top.
     */
    protected MagazinReaderActivity openEdition(long editionId) {
        tapEdition(editionId);
        clickInDialog(R.id.edition_details_download_button, 10000);
        tapEdition(editionId);
        host.run(2000);
        return reader();
    }

    protected MagazinReaderActivity reader() {
        return host.top(MagazinReaderActivity.class);
    }

    protected PmxViewPager pager() {
        return (PmxViewPager) reader().findViewById(R.id.pager);
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    protected static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The view of the page the reader shows. */
    protected View currentPage() throws Exception {
        // The current page comes from the reader's private pager adapter and its current
        // fragment's view.
        return ((ReaderPageViewAdapter) field(reader(), "mViewPagerAdapter")).getCurrentFragment().getView();
    }

    /** Taps the middle of the current page's hotzone whose resource has this content, as drawn. */
    @SuppressWarnings("unchecked")
    protected void tapHotzone(String content, long millis) throws Exception {
        View page = currentPage();
        host.screenshot();
        Object overlay = page.findViewById(R.id.overlay);
        // The content path of every hotzone checked is collected for the failure message.
        StringBuilder found = new StringBuilder();
        for (ViewHotzone hotzone : (List<ViewHotzone>) field(overlay, "mLeftHotzones")) {
            found.append(hotzone.mContent).append(' ');
            if (content.equals(hotzone.mContent)) {
                RectF rect = hotzone.getHotzoneRect();
                // Only the first matching hotzone is tapped, at the centre of its rectangle on the
                // page image view.
                host.tapAt(page.findViewById(R.id.pager_image), rect.centerX(), rect.centerY(), millis);
                return;
            }
        }
        throw new AssertionError("no hotzone for " + content + " on this page, only " + found);
    }
}
