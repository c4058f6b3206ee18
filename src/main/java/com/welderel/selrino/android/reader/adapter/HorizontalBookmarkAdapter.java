/*
 * Fills the bookmark strip with one cell per bookmark of a single publication. The list is read
 * from the database in the constructor and read again on each notify call. Bookmarks with no
 * timestamp, or whose page index lookup returns -1, are dropped before they are shown. Each cell
 * shows the bookmark's decrypted saved image if its file exists, or else a default image, plus a
 * type icon and the page number.
 */
package com.welderel.selrino.android.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.reader.activity.BookmarksActivity;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.ArrayList;
import java.util.List;

public class HorizontalBookmarkAdapter extends HorizontalBaseAdapter {

    private static final String LOG_TAG = BookmarksActivity.class.getSimpleName();
    /**
     * Overlay decoded once in the constructor; drawBookmarkTypeIcon places the icon using its
     * width and height.
     */
    private Bitmap mBitmap = null;
    private List<Bookmark> mBookmarks;
    final Paint mPaint = new Paint();
    private final Context mContext;
    private final long mEmagId;
    private final LayoutInflater mInflater;
    /**
     * Together with mCurrentBitmap and mViewHolder, this is reassigned on every getView call, so
     * it only describes the cell being bound at that moment.
     */
    private Bookmark mCurrentBookmark;
    private Bitmap mCurrentBitmap;
    private ViewHolder mViewHolder;

    public HorizontalBookmarkAdapter(Context context, long emagId) {
        mContext = context;
        mAdapterType = HorizontalListView.AdapterType.BOOKMARK;
        mBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bookmark_slider_item_overlay);
        mEmagId = emagId;

        // mBookmarks must be filled here, before any getCount or getView call reads it.
        getBookmarks();
        mInflater = (LayoutInflater) SelriNoApplication.getApplicationInstance()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The database returns a list of lists, and only the first inner list is used; a null or empty
     * result gives an empty list, so getCount is then 0.
     */
    private void getBookmarks() {
        ArrayList<List<Bookmark>> allBookmarks = SelriNoApplication.getDatabaseAdapter().getBookmarks(mEmagId);
        if (allBookmarks != null && allBookmarks.size() > 0) {
            mBookmarks = SelriNoApplication.getDatabaseAdapter().getBookmarks(mEmagId).get(0);
        } else {
            mBookmarks = new ArrayList<Bookmark>();
        }
        // Remove bookmarks without timestamp or whose page does not exist
        for (Bookmark b : new ArrayList<Bookmark>(mBookmarks)) {
            if (b.timestamp == 0
                    || SelriNoApplication.getDatabaseAdapter().getPageIndex(
                            b.page_id) == -1) {
                mBookmarks.remove(b);
            }
        }
    }

    @Override
    public int getCount() {
        return mBookmarks.size();
    }

    @Override
    public Bookmark getItem(int position) {
        return mBookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void setItemHighlighted(int position) {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A new cell is inflated only when there is no recycled view, and its holder is kept
            // in the tag so later calls skip the findViewById lookups.
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.activity_bookmarks_slider_grid_item, null);
                mViewHolder.mContainer = (RelativeLayout)convertView.findViewById(R.id.bookmark_item_container);
                // Before the parent is laid out its height is 0, so the fixed fallback height is
                // used instead.
                int i = parent.getHeight() ==0? LISTVIEW_HEIGHT : parent.getHeight();
                mViewHolder.mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, i));
                mViewHolder.mBookmarkContent = (ImageView) convertView
                        .findViewById(R.id.activity_bookmarks_grid_item_bookmark_content);
                mViewHolder.mBookmarkType = (ImageView) convertView
                        .findViewById(R.id.activity_bookmarks_grid_item_bookmark_type);
                mViewHolder.mPageRefText = (TextView) convertView.findViewById(R.id.page_ref_text);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            // set content
            mCurrentBookmark = mBookmarks.get(position);

            // The saved image is looked up by bookmark id; for id 42 the path is the bookmark
            // folder followed by "42.jpg".
            if (FileHelper.exists(FileHelper.getFullPath(Constants.BOOKMARK_FOLDER) + mCurrentBookmark.id + ".jpg") == 1) {
                mCurrentBitmap = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath(Constants.BOOKMARK_FOLDER)
                        + mCurrentBookmark.id + ".jpg");
            } else {
                mCurrentBitmap = ((BitmapDrawable) mContext.getResources().getDrawable(
                        R.drawable.bookmark_item_type_none)).getBitmap();
            }
            mViewHolder.mBookmarkContent.setImageBitmap(mCurrentBitmap);
            mViewHolder.mBookmarkType.setImageBitmap(BitmapLoader
                    .getTypedBookmarkIcon(mBookmarks.get(position).widget_type_ordinal));
            // The label shows the page index from the database, not the stored page_id.
            mViewHolder.mPageRefText.setText(mContext.getString(R.string.page,
                    SelriNoApplication.getDatabaseAdapter().getPageIndex(
                            mCurrentBookmark.page_id)));
        } catch (Exception e) {
            // Any failure while binding is logged and the view is returned as far as it was set
            // up.
            Log.e(LOG_TAG, "::getView:: " + e.getMessage(), e);
        }

        return convertView;
    }

    /**
     * The icon's top-left corner sits at 72% of the overlay's width and 68% of its height; for a
     * 100x50 overlay that is (72, 34).
     */
    private void drawBookmarkTypeIcon(Canvas canvas, Bitmap bitmap, Paint paint) {
        canvas.drawBitmap(bitmap, mBitmap.getWidth() * 0.72f, mBitmap.getHeight() * 0.68f, paint);
    }

    /**
     * The list is reloaded before observers are told, so the rebound views see the current
     * bookmarks and filtering.
     */
    public void notifyDataSetChanged() {
        getBookmarks();
        super.notifyDataSetChanged();
    }

    public void notifyDataSetInvalidated() {
        getBookmarks();
        super.notifyDataSetInvalidated();
    }

    @Override
    public boolean isEmpty() {
        return mBookmarks == null || mBookmarks.isEmpty();
    }

    @Override
    public void setResultList(ArrayList<?> resultList) {
    }

    private class ViewHolder{
        RelativeLayout mContainer;
        ImageView mBookmarkContent;
        ImageView mBookmarkType;
        TextView mPageRefText;

    }
}
