/*
 * Downloads a second edition so that at least two covers exist, adds a widget through
 * Robolectric's AppWidgetManager shadow, and drives the widget's RemoteViewsFactory by hand. The
 * factory's count must equal the number of PNG covers in downloads, and its first item must render
 * a non-empty title. Finally the shop is started with the extra a widget item carries and must
 * open that edition in the reader.
 */
package com.welderel.selrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.welderel.selrino.android.host.ReaderTestCase;
import com.welderel.selrino.android.reader.activity.MagazinReaderActivity;
import com.welderel.selrino.android.widget.StackWidgetProvider;
import com.welderel.selrino.android.widget.StackWidgetService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget (J55, J56). */
public class WidgetTest extends ReaderTestCase {

    @Test
    public void j55_j56_widgetStacksTheDownloadedEditionsAndOpensOne() {
        // Edition 103 is opened first; 105 is then downloaded from its details dialog, giving the
        // two or more covers checked below.
        openEdition(103);
        host.click(R.id.activity_reader_toolbar_kiosk_button, 1500);
        scrollShopToEnd();
        tapEdition(105);
        clickInDialog(R.id.edition_details_download_button, 10000);
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int widgetId = shadowOf(manager).createWidget(StackWidgetProvider.class, R.layout.widget_layout);
        // The update broadcast goes to the provider class explicitly, as the launcher would send
        // it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(RuntimeEnvironment.getApplication(), StackWidgetProvider.class));
        host.run(500);

        Intent adapterIntent = new Intent(RuntimeEnvironment.getApplication(), StackWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The factory comes from a created service and is called in the order a widget host uses:
        // onCreate, then onDataSetChanged before counting.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(StackWidgetService.class, adapterIntent)
                .create().get().onGetViewFactory(adapterIntent);
        factory.onCreate();
        factory.onDataSetChanged();
        java.io.File covers = new java.io.File(com.welderel.selrino.android.util.io.FileHelper.getFullPath("downloads"));
        // The widget must offer one item per PNG cover in downloads.
        assertEquals(covers.list((dir, name) -> name.endsWith(".png")).length, factory.getCount());
        assertTrue(factory.getCount() >= 2);
        RemoteViews item = factory.getViewAt(0);
        // The item is inflated into a throwaway FrameLayout parent so its title view can be read.
        View view = item.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        assertTrue(((TextView) view.findViewById(R.id.title)).getText().length() > 0);

        // SINGLE_TOP with the edition extra, as a widget item would start it. The host hands the
        // intent to the existing shop, which must open edition 105 in the reader.
        host.top().startActivity(new Intent(RuntimeEnvironment.getApplication(),
                com.welderel.selrino.android.shop.activity.TitleActivity.class)
                .putExtra("com.example.android.stackwidget.EXTRA_EMAG_ID", 105L)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        host.run(3000);
        assertEquals(105, host.top(MagazinReaderActivity.class).getCurrentDocument().mId);
    }
}
