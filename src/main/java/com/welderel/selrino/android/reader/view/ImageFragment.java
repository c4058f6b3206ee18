/*
 * Shows one page image inside a pager. The page id, page number, image path and resource id are
 * read from the fragment arguments when the fragment is created. The page layout is inflated, and
 * its ImageZoomView receives the interaction listener. Once the activity exists, the hosting
 * activity loads the bitmap into that view, which happens only when the host is an
 * ImageActivitySlidable.
 */
package com.welderel.selrino.android.reader.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.reader.activity.ImageActivitySlidable;
import com.welderel.selrino.android.reader.listener.OnInteractionChangedListener;

public class ImageFragment extends Fragment {
    private String mImagePath;
    private ImageZoomView mImageView;
    public long mPageId;
    public int mPageNumber;
    private long mResourceId;
    private OnInteractionChangedListener mOnInteractionChangedListener;

    public static final String BUNDLE_KEY_PAGE_ID = "pageId";
    public static final String BUNDLE_KEY_PAGE_NUMBER = "pageNumber";
    public static final String BUNDLE_KEY_PATH = "path";
    public static final String BUNDLE_KEY_RESOURCE_ID = "resourceId";
    public static final String BUNDLE_KEY_SOURCE_ID = "sourceId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value falls back to 0 or the empty string when no arguments are set. Bundle getters
        // also return 0 or null for a key that is missing from the arguments.
        mPageId = this.getArguments() != null ? this.getArguments().getLong(BUNDLE_KEY_PAGE_ID) : 0;
        mImagePath =
                this.getArguments() != null ? this.getArguments().getString(BUNDLE_KEY_PATH) : "";
        mResourceId =
                this.getArguments() != null ? this.getArguments()
                        .getLong(BUNDLE_KEY_RESOURCE_ID) : 0;
        mPageNumber = this.getArguments() != null ? this.getArguments().getInt(
                BUNDLE_KEY_PAGE_NUMBER) : 0;
    }

    /**
     * The listener reaches the image view only in onViewCreated, so it must be set before the view
     * is created.
     */
    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mOnInteractionChangedListener = listener;
    }

    public ImageZoomView getImageView() {
        return mImageView;
    }

    public String getImagePath() {
        return this.mImagePath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_pager_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // mImageView stays null until this runs, so getImageView returns null before the view
        // exists.
        mImageView = (ImageZoomView) view.findViewById(R.id.pager_image);
        mImageView.setOnInteractionChangeListener(mOnInteractionChangedListener);
        mImageView.setDrawingCacheEnabled(true);
        mImageView.mIsHighQuality = true;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loading is handed to the host activity only when it is an ImageActivitySlidable. Under
        // any other host the view gets no bitmap from this fragment.
        if(ImageActivitySlidable.class.isInstance(getActivity())){
            ((ImageActivitySlidable) getActivity()).loadBitmap(this.mImagePath, this.mImageView);
        }
        
        super.onActivityCreated(savedInstanceState);
    }

}
