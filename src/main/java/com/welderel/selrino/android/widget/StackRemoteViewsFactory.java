/*
 * Supplies the cards of a stacked app widget, one per edition whose cover file is present in the
 * downloads folder. setupAllEmags builds mEditions from the database cursor on onCreate and again
 * on each onDataSetChanged. The widget host then calls getCount and getViewAt, which decodes the
 * cover through EncryptionInputStream, formats the release date, marks free editions and attaches
 * a fill-in intent carrying the edition id. mEditions is the state these calls share, and
 * onDestroy empties it.
 */
package com.welderel.selrino.android.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.jsonentity.Edition;
import com.welderel.selrino.android.util.io.EncryptionInputStream;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory{

    private ArrayList<Edition> mEditions = new ArrayList<Edition>();
    private Context mContext;
    private static final int mCount = 5;
    /**
     * Formats day with a dot, the full month name and a four-digit year in the default locale.
     */
    private static final SimpleDateFormat mDayMonthYearFormat = new SimpleDateFormat("dd. MMMMMMMMMM yyyy");
    /**
     * One Date instance is reused by convertUnixTimeToFullDateString, which resets its time on
     * every call.
     */
    private static final Date mDate = new Date();

    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
    }

    @Override
    public void onCreate() {
        setupAllEmags();
        // The three-second sleep holds back the return of onCreate; an interrupt only prints a
        // trace and ends the wait early.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds mEditions from scratch; for each cursor row it scans the whole folder listing, so
     * the cost is rows times files.
     */
    private void setupAllEmags() {
        mEditions.clear();
        final Cursor emags = SelriNoApplication.getDatabaseAdapter().getAllEmags();
        final File contentFolder = new File(FileHelper.getFullPath("downloads/"));
        File[] thumbnails = contentFolder.listFiles();
        // The null checks come before moveToNext, so a null cursor or an unreadable folder leaves
        // the list empty instead of throwing.
        while (emags != null && thumbnails != null && emags.moveToNext()) {
            final Edition edition = createEditionFromCursor(emags);
            for (File mThumbnail : thumbnails) {
                final String absolutePath = mThumbnail.getName();
                // Matches the cover file name that getViewAt reads, the id plus ".png".
                if (absolutePath.equals(edition.mId + ".png")) {
                    // The contains check keeps the edition listed once, relying on Edition's
                    // equals.
                    if (!mEditions.contains(edition)) {
                        mEditions.add(edition);
                    }
                }
            }
        }
        // The cursor is closed even when the folder listing was null and no row was read.
        if (emags != null) {
            emags.close();
        }
    }

    @Override
    public void onDestroy() {
        mEditions.clear();
    }

    @Override
    public int getCount() {
        return mEditions.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rView = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_item_layout);
        // Position must lie in 0 to getCount() minus one, as mEditions.get throws otherwise.
        final String path = FileHelper.getFullPath("downloads/"+mEditions.get(position).mId+".png");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes at half width and height, so an 800 by 1200 cover becomes 400
        // by 600.
        options.inSampleSize = 2;
        FileInputStream coverStream = null;
        try {
            coverStream = new FileInputStream(path);
            rView.setImageViewBitmap(R.id.cover_image, BitmapFactory.decodeStream(
                    new EncryptionInputStream(coverStream), null, options));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            rView.setImageViewResource(R.id.cover_image, R.drawable.cover_default);
        } finally {
            if (coverStream != null) {
                try {
                    coverStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        rView.setTextViewText(R.id.title, mEditions.get(position).mTitle);
        rView.setTextViewText(R.id.date, convertUnixTimeToFullDateString(mEditions.get(position).mPublishedAt));
        // A price of exactly 0 shows the free label; any other value leaves the field blank.
        if (mEditions.get(position).mPrice == 0) {
            rView.setTextViewText(R.id.free_view, mContext.getString(R.string.free));
        } else {
            rView.setTextViewText(R.id.free_view, "");
        }

        final Bundle extras = new Bundle();
        extras.putLong("com.example.android.stackwidget.EXTRA_EMAG_ID", mEditions.get(position).mId);
        final Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // The fill-in extras are merged into the pending intent template the widget sets for the
        // collection, so a tap delivers this edition's id.
        rView.setOnClickFillInIntent(R.id.cover_image, fillInIntent);

        try {
            System.out.println("Loading view " + position);
            // Each card waits half a second before being returned.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return rView;
    }

    public static String convertUnixTimeToFullDateString(final long unixTime) {
        String convertedDate = "";
        try {
            // Seconds are scaled to milliseconds, so 1500 becomes 1,500,000; a failure is logged
            // and the empty string is returned.
            mDate.setTime(unixTime * 1000L);
            convertedDate = mDayMonthYearFormat.format(mDate);
        } catch (Exception e) {
            Log.e("DEBUG", e.getMessage(), e);
        }
        return convertedDate;
    }

    private Edition createEditionFromCursor(Cursor emags) {
        final Edition edition = new Edition();
        // Each value is read by column name from the current row, so the cursor must already be
        // positioned by moveToNext.
        edition.mId = emags.getLong(emags.getColumnIndex("original_id"));
        edition.mTitle = emags.getString(emags.getColumnIndex("title_name"));
        edition.mPublishedAt = emags.getLong(emags.getColumnIndex("release_date"));
        edition.mPrice = emags.getInt(emags.getColumnIndex("price_value"));

        return edition;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        setupAllEmags();
    }
}
