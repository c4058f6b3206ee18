/*
 * Pages through a set of images with one ImageFragment per image, using arguments built once in
 * the constructor from database rows. A boolean setting decides whether the rows are all board
 * images for the emag id or only those returned for one resource. getItem hands the interaction
 * listener to each new fragment, so the listener must be set before fragments are created.
 * setPrimaryItem keeps the fragment on screen for getCurrentFragment.
 */
package com.welderel.selrino.android.reader.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.ViewImage;
import com.welderel.selrino.android.reader.listener.OnInteractionChangedListener;
import com.welderel.selrino.android.reader.view.ImageFragment;

import java.util.ArrayList;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

	private final DatabaseAdapter mDb;
    
    private final ArrayList<ImageInfo> mImages;
    
    private final Context mContext;
    
    /**
     * Database rows; they are emptied at the end of the constructor once copied into mImages, and
     * every later call reads mImages instead.
     */
    private final ArrayList<ViewImage> mList;
    
    private OnInteractionChangedListener mOnInteractionChangedListener;
    
    private Fragment mCurrentFragment;

    public final class ImageInfo {
        public final String mTag;
        public final Class<?> mClss;
        public final Bundle mArgs;

        ImageInfo(String tag, Class<?> clss, Bundle args) {
        	mTag = tag;
        	mClss = clss;
            mArgs = args;
        }
    }
	
	public ImagePagerAdapter(FragmentManager fm, Context context, long emagId, long resourceId) {
		super(fm);
        this.mDb = SelriNoApplication.getDatabaseAdapter();
        this.mImages = new ArrayList<ImagePagerAdapter.ImageInfo>();
        
        mContext = context;
        
        if(SelriNoApplication.getBooleanValue("enable_swipeable_image_gallery")) {
        	mList = mDb.getImagesForImageBoardByEmagId(emagId);
        } else {
        	mList = mDb.getImageResource(emagId, resourceId);
        }
        
        // Each row becomes a Bundle of page id, page number, path and resource id, and the image
        // path also serves as the tag.
        for (ViewImage item : mList) {
            Bundle b = new Bundle();
            b.putLong("pageId", item.mPageId);
            b.putInt("pageNumber", item.mPageIndex);
            b.putString("path", item.mImagePath);
            b.putLong("resourceId", item.mResourceId);
            mImages.add(new ImageInfo(item.mImagePath, ImageFragment.class, b));
        }
        mList.clear();
	}

	public void setOnInteractionChangedListener(OnInteractionChangedListener onInteractionListener) {
		this.mOnInteractionChangedListener = onInteractionListener;
	}
    
    @Override
    public int getCount() {
        return mImages.size();
    }

    public ImageFragment getCurrentFragment(){
    	return (ImageFragment) mCurrentFragment;
    }
    
    /**
     * Linear scan that returns the first position whose arguments carry this resource id, or -1
     * when none does.
     */
    public int getItemPositionByResourceId(long resourceId){
    	for(int i = 0; i < mImages.size(); i++){
    		if(mImages.get(i).mArgs.getLong("resourceId")==resourceId){
    			return i;
    		}
    	}
    	return -1;
    }
    
    @Override
    public void setPrimaryItem(ViewGroup container, int position,
    		Object object) {
    	super.setPrimaryItem(container, position, object);
    	mCurrentFragment = (ImageFragment) object;
    }
    
    public ImageInfo getImageInfoBy(int i) {
    	return mImages.get(i);
    }

    @Override
    public Fragment getItem(int position) {
        ImageInfo info = mImages.get(position);
        // Creates the fragment by class name with the stored Bundle each time the pager asks. Only
        // the listener set at that moment is attached, so a later setOnInteractionChangedListener
        // does not reach existing fragments.
        ImageFragment frag = (ImageFragment) ImageFragment.instantiate(mContext,
                info.mClss.getName(), info.mArgs);
        frag.setOnInteractionChangedListener(mOnInteractionChangedListener);
        return frag;
    }

}
