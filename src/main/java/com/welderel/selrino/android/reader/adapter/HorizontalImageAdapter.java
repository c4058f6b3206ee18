/*
 * Backs the image-board strip with the images the database lists for one publication, and reloads
 * that list on each notify call. Each cell shows a placeholder at once while a background task
 * decodes a 200 by 200 preview into it. Item ids are the images' resource ids.
 */
package com.welderel.selrino.android.reader.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.ViewImage;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.task.AsyncDrawable;
import com.welderel.selrino.android.task.BitmapWorkerTask;
import com.welderel.selrino.android.util.Utils;

import java.util.ArrayList;

public class HorizontalImageAdapter extends HorizontalBaseAdapter {

    private static final String LOG_TAG = HorizontalImageAdapter.class.getSimpleName();
    private int mHeight;
    private final long mEmagId;
    private ViewHolder mViewHolder;
    private ArrayList<ViewImage> mImages;
    private final Bitmap mPlaceHolderBitmap;
    /**
     * Target preview size in pixels, passed to every BitmapWorkerTask started by loadBitmap.
     */
    private final int mPreviewWidth = 200;
    private final int mPreviewHeight = 200;

    public HorizontalImageAdapter(long id) {
        mAdapterType = HorizontalListView.AdapterType.IMAGEBOARD;
        mEmagId = id;
        mImages = SelriNoApplication.getDatabaseAdapter().getImagesForImageBoardByEmagId(
                mEmagId);
        mPlaceHolderBitmap =
                BitmapFactory.decodeResource(SelriNoApplication.getApplicationInstance()
                        .getResources(), R.drawable.empty_image);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.adapter_horizontal_image_item, null);
            // Each new cell takes the parent's height as it is when the cell is created.
            convertView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, parent.getHeight()));
            mViewHolder = new ViewHolder();

            mViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.image);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Images load here whatever mShouldLoadImage is set to.
        loadBitmap(mImages.get(position).mImagePath, mViewHolder.mImageView);

        return convertView;
    }
    
    /**
     * When cancelPotentialWork returns false, no task is started and the view keeps its current
     * drawable. Otherwise the view is given the placeholder, wrapped in an AsyncDrawable built
     * with the new task, before that task runs.
     */
    private void loadBitmap(String imagePath, ImageView imageView) {
        if (BitmapWorkerTask.cancelPotentialWork(imagePath, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView,
                    mPreviewWidth, mPreviewHeight, true, true);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(SelriNoApplication.getApplicationInstance()
                            .getResources(), mPlaceHolderBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            imageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The image path is the task's only argument.
            Utils.executeBackgroundTask(task, new String[]{imagePath});
        }
    }

    @Override
    public long getItemId(int position) {
        // Unlike the other strip adapters, this returns a real id taken from each image's resource
        // id.
        return mImages.get(position).mResourceId;
    }

    @Override
    public Object getItem(int position) {
        return mImages.get(position);
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public void setItemHighlighted(int position) {

    }

    public void notifyDataSetChanged() {
        // The list is replaced before observers are notified, so getCount and getView read the new
        // data.
        mImages = SelriNoApplication.getDatabaseAdapter().getImagesForImageBoardByEmagId(
                mEmagId);
        super.notifyDataSetChanged();
    }

    public void notifyDataSetInvalidated() {
        mImages = SelriNoApplication.getDatabaseAdapter().getImagesForImageBoardByEmagId(
                mEmagId);
        super.notifyDataSetInvalidated();
    }

    @Override
    public boolean isEmpty() {
        return mImages == null || mImages.isEmpty();
    }

    @Override
    public void setResultList(ArrayList<?> resultList) {
    }

    private class ViewHolder {

        ImageView mImageView;
    }
}
