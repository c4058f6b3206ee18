package com.welderel.selrino.android.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.SearchRecentSuggestions;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.search.SearchResult;

import java.util.ArrayList;

public class HorizontalSearchAdapter extends HorizontalBaseAdapter
{

    /* Logging */
    private static final String LOG_TAG = HorizontalSearchAdapter.class
            .getSimpleName();

    private final LayoutInflater mInflater;
    private ViewHolder mViewHolder;
    private ArrayList<SearchResult> mResultList;

    private class ViewHolder
    {
        /** The whole content (the frame for picture and text) */
        LinearLayout mSearchTextContainer;

        /** Picture that should inform of the content */
        ImageView mImageView;

        /** Image frame */
        ImageView mImageViewFrame;

        /** Text containing results-search */
        TextView mTextViewText;

        /** Text containing the page number */
        TextView mTextViewPage;
    }

    public HorizontalSearchAdapter(final String queryStr)
    {
        mAdapterType = HorizontalListView.AdapterType.SEARCH;

        // save queryStr to autocomplete here
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                SelriNoApplication.getApplicationInstance(),
                "com.welderel.selrino.android.contentprovider.searchsuggestion",
                1);
        suggestions.saveRecentQuery(queryStr, null);

        mInflater = (LayoutInflater) SelriNoApplication
                .getApplicationInstance().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        if (convertView == null)
        {

            convertView = mInflater.inflate(
                    R.layout.view_horizontal_search_item, null);

            // Fall back to the default height while the parent has no
            // height yet
            int listViewHeight = (parent.getHeight() == 0) ? LISTVIEW_HEIGHT
                    : parent.getHeight();
            convertView.setLayoutParams(new ViewGroup.LayoutParams(
                    210, listViewHeight));

            mViewHolder = new ViewHolder();

            // we save the search_text container and the image
            mViewHolder.mSearchTextContainer = (LinearLayout) convertView
                    .findViewById(R.id.search_text_container);

            // save image view
            mViewHolder.mImageView = (ImageView) convertView
                    .findViewById(R.id.view_horizontal_search_item_image);
            mViewHolder.mImageViewFrame = (ImageView) convertView
                    .findViewById(R.id.view_horizontal_search_item_frame);

            // save image text
            mViewHolder.mTextViewText = (TextView) convertView
                    .findViewById(R.id.view_horizontal_search_item_text);

            // save page number
            mViewHolder.mTextViewPage = (TextView) convertView
                    .findViewById(R.id.view_horizontal_search_item_page);

            convertView.setTag(mViewHolder);
        }
        else
        {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        if (position % 2 == 0)
        {
            mViewHolder.mImageViewFrame.setBackgroundColor(convertView
                    .getResources().getColor(
                            R.color.search_result_background));

            mViewHolder.mSearchTextContainer
                    .setBackgroundColor(convertView.getResources().getColor(
                            R.color.search_result_background));
        }
        else
        {
            mViewHolder.mImageViewFrame.setBackgroundColor(convertView
                    .getResources().getColor(
                            R.color.search_result_background_none));

            mViewHolder.mSearchTextContainer
                    .setBackgroundColor(convertView.getResources().getColor(
                            R.color.search_result_background_none));
        }

        SearchResult tempResult = mResultList.get(position);

        // adding the article data to the ViewHolder
        String pathThumbnail = (String) tempResult.getArticles().get(2);

        String pathEncryptedImage = tempResult.getArticles().get(4)
                + "generated/"
                + pathThumbnail.substring(pathThumbnail.lastIndexOf("/") + 1);

        Bitmap bm = BitmapLoader.getDecryptedBitmap(pathEncryptedImage);
        mViewHolder.mImageView.setImageBitmap(bm);
        mViewHolder.mImageViewFrame.bringToFront();

        String searchDetailedText = (String) tempResult.getArticles().get(6);

        mViewHolder.mTextViewText.setText(searchDetailedText,
                TextView.BufferType.SPANNABLE);

        Spannable spannable = (Spannable) mViewHolder.mTextViewText.getText();

        String searchTerm = (String) tempResult.getArticles().get(7);

        int iterator = searchDetailedText.toLowerCase().indexOf(searchTerm, 0);

        while (iterator >= 0)
        {

            spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    iterator, iterator + searchTerm.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(new ForegroundColorSpan(Color.WHITE), iterator,
                    iterator + searchTerm.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            iterator = searchDetailedText.toLowerCase().indexOf(searchTerm,
                    iterator + 1);
        }

        String pageNumber = SelriNoApplication.getApplicationInstance()
                .getString(R.string.page,
                        tempResult.getArticles().get(Integer.valueOf(3)));

        mViewHolder.mTextViewPage.setText(pageNumber);

        return convertView;

    }

    @Override
    public long getItemId(int position)
    {
        return mResultList.indexOf(mResultList.get(position));
    }

    @Override
    public void setItemHighlighted(int position)
    {
    }

    @Override
    public SearchResult getItem(int position)
    {
        return mResultList.get(position);
    }

    @Override
    public int getCount()
    {
        return mResultList == null ? 0 : mResultList.size();
    }

    @Override
    public boolean isEmpty()
    {
        return mResultList == null || mResultList.isEmpty();
    }

    @Override
    public void setResultList(final ArrayList<?> list)
    {
        if (list != null && !list.isEmpty()
                && list.get(0) instanceof SearchResult)
        {
            mResultList = (ArrayList<SearchResult>) list;
        }
    }

}
