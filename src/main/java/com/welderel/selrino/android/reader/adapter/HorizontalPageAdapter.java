/*
 * Feeds a reader's page thumbnail strip with one cell per page path that the database returns for
 * a document root. Each thumbnail is read from the document's "generated/" folder under the page's
 * file name, sized to the first page's bitmap width, and loaded in the background only while
 * mShouldLoadImage is set. setItemHighlighted records one or two positions, and getView combines
 * them with the screen orientation to choose an overlay. Padding pairs odd and even positions into
 * spreads. setItemHighlighted does not notify observers, so cells already bound keep their old
 * overlay until they are bound again.
 */
package com.welderel.selrino.android.reader.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.task.AsyncDrawable;
import com.welderel.selrino.android.task.BitmapWorkerTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Utils;

import java.util.ArrayList;

public class HorizontalPageAdapter extends HorizontalBaseAdapter {

    /**
     * Thumbnail width in pixels used when the first page's bitmap width cannot be read.
     */
    private static final int MAX_ITEM_WITH = 172;
    private final Context mContext;
    private final String mDocumentRoot;
    private final LayoutInflater mInflater;
    private final Bitmap mPlaceHolderBitmap;
    private ArrayList<String> mPages;
    private ViewHolder mViewHolder;
    /**
     * Positions to highlight; a second value of -1 marks only one page, and the initial (0, 0)
     * highlights position 0.
     */
    private Pair<Integer, Integer> mSelectedPages = new Pair<Integer, Integer>(0, 0);
    private final DisplayMetrics mDisplayMetrics = SelriNoApplication.getDisplayMetrics();
    /**
     * Worked out once in the constructor; the notify methods reload pages but leave this width
     * unchanged.
     */
    private final int mFirstPageThumbnailWidth;

    public HorizontalPageAdapter(Context context, String documentRoot) {
        mContext = context;
        mAdapterType = HorizontalListView.AdapterType.PAGE;
        mDocumentRoot = documentRoot;
        mPages = SelriNoApplication.getDatabaseAdapter().getPageDetails(mDocumentRoot);
        mInflater = (LayoutInflater) SelriNoApplication.getApplicationInstance()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPlaceHolderBitmap =
                BitmapFactory.decodeResource(SelriNoApplication.getApplicationInstance()
                        .getResources(), R.drawable.empty_image);
        // This has to come after mPages is assigned, because the width comes from the first page.
        mFirstPageThumbnailWidth = getFirstPageThumbnailWidth();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // set up the view holder for the current item
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = mInflater.inflate(R.layout.activity_gallery_item, null);

            mViewHolder = new ViewHolder();
            mViewHolder.mContainer = (RelativeLayout) convertView;
            mViewHolder.mPageImage = (ImageView) convertView
                    .findViewById(R.id.activity_gallery_item_image);
            mViewHolder.mPageImage.setLayoutParams(new RelativeLayout.LayoutParams(mFirstPageThumbnailWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
            mViewHolder.mPageOverlay = (ImageView) convertView
                    .findViewById(R.id.activity_gallery_item_overlay);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Only the file name of the page path is kept: page "a/b/p3.jpg" under root "/doc/"
        // becomes "/doc/generated/p3.jpg". A path with no slash is used whole, since lastIndexOf
        // gives -1.
        String resourcePath =
                mDocumentRoot
                        + "generated/"
                        + mPages.get(position).substring(mPages.get(position).lastIndexOf("/") + 1);
        // When loading is off, a recycled image view keeps whatever it last showed.
        if (mShouldLoadImage) {
            loadBitmap(resourcePath, mViewHolder.mPageImage);
        }
        // Inner pages pair up as spreads: odd positions get 6 dp on the left and even ones 6 dp on
        // the right. So 1 and 2 touch, while 2 and 3 are 12 dp apart, which is 24 px at density 2.
        if (position > 0 && position < getCount() - 1) {
            mViewHolder.mContainer.setPadding(
                    position % 2 == 1 ? (int) (6f * mDisplayMetrics.density) : 0,
                    (int) (15f * mDisplayMetrics.density),
                    position % 2 == 0 ? (int) (6f * mDisplayMetrics.density) : 0,
                    (int) (10f * mDisplayMetrics.density));
        } else {
            // The first cell gets 7 dp on its left and the last cell 7 dp on its right; a
            // single-item list gets both.
            mViewHolder.mContainer.setPadding(position == 0 ? (int) (7f * mDisplayMetrics.density)
                    : 0, (int) (15f * mDisplayMetrics.density),
                    position == getCount() - 1 ? (int) (7f * mDisplayMetrics.density) : 0,
                    (int) (10f * mDisplayMetrics.density));
        }
        // The overlay's tag mirrors the resource id set on it, and is 0 when there is no overlay.
        if (position == mSelectedPages.first || position == mSelectedPages.second) {
            mViewHolder.mPageOverlay.setImageResource(highlightView(position));
            mViewHolder.mPageOverlay.setTag(highlightView(position));
        } else {
            mViewHolder.mPageOverlay.setImageResource(0);
            mViewHolder.mPageOverlay.setTag(0);
        }

        return convertView;
    }

    private void loadBitmap(String imagePath, ImageView imageView) {
        if (BitmapWorkerTask.cancelPotentialWork(imagePath, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView,
                    0, 0, false, true);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(SelriNoApplication.getApplicationInstance()
                            .getResources(), mPlaceHolderBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            imageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            Utils.executeBackgroundTask(task, new String[]{imagePath});
        }
    }

    /**
     * In portrait the full-page highlight is always used. In landscape, position 0 and an odd last
     * position stand alone and get the full highlight, other odd positions get the left half and
     * even ones the right half. With 6 pages: 0 full, 1 left, 2 right, 5 full.
     */
    private int highlightView(int position) {
        return (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? (position == 0 ? R.drawable.reader_navigation_selectedpage
                : (position == getCount() - 1 && position % 2 == 1) ? R.drawable.reader_navigation_selectedpage
                        : (position % 2 == 1) ? R.drawable.reader_navigation_selectedpage_left
                                : (position % 2 == 0) ? R.drawable.reader_navigation_selectedpage_right
                                        : R.drawable.reader_navigation_selectedpage)
                : R.drawable.reader_navigation_selectedpage;
    }

    /**
     * Reads the width of the first page's generated thumbnail; an empty list, a null or empty
     * first path, or a width of 0 all give MAX_ITEM_WITH.
     */
    private int getFirstPageThumbnailWidth() {
        if (!mPages.isEmpty()) {
            String pageUri = mPages.get(0);
            if (pageUri != null && !pageUri.isEmpty()) {
                String resourcePath = mDocumentRoot + "generated/" +
                mPages.get(0).substring(mPages.get(0).lastIndexOf("/") + 1);
                 int width = BitmapLoader.getBitmapWidth(resourcePath);
                 return width != 0 ? width : MAX_ITEM_WITH;
            } else {
                return MAX_ITEM_WITH;
            }
        }
        return MAX_ITEM_WITH;
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    /**
     * In landscape, position 0 gives (0, -1), odd 3 gives (3, 4) and even 4 gives (4, 3), so both
     * halves of a spread are marked. In portrait only the given position is marked.
     */
    @Override
    public void setItemHighlighted(int position) {
        mSelectedPages = new Pair<Integer, Integer>(0, 0);
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (position == 0) {
                mSelectedPages = new Pair<Integer, Integer>(position, -1);
            } else if (position % 2 == 1) {
                mSelectedPages = new Pair<Integer, Integer>(position, position + 1);
            } else if (position % 2 == 0) {
                mSelectedPages = new Pair<Integer, Integer>(position, position - 1);
            }
        } else {
            mSelectedPages = new Pair<Integer, Integer>(position, -1);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Pages are reloaded before observers are notified; the thumbnail width from construction
        // is kept.
        mPages = SelriNoApplication.getDatabaseAdapter().getPageDetails(mDocumentRoot);
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mPages = SelriNoApplication.getDatabaseAdapter().getPageDetails(mDocumentRoot);
        super.notifyDataSetInvalidated();
    }

    @Override
    public boolean isEmpty() {
        return mPages == null || mPages.size() == 0;
    }

    @Override
    public void setResultList(ArrayList<?> resultList) {
    }

    private class ViewHolder {

        RelativeLayout mContainer;
        ImageView mPageImage;
        ImageView mPageOverlay;
    }
}
