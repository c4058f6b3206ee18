/*
 * Lists stored bookmarks grouped per edition in an expandable list where each group has exactly
 * one child, a grid of bookmark thumbnails. onCreate loads the grouped lists from the database
 * adapter, and ExpandableListGridAdapter.setUp builds one inflated layout and one WebViewAdapter
 * per group; mBookmarkLayouts and mEmagIds are then read at the same group index. Tapping a
 * thumbnail starts MagazinReaderActivity for result with that bookmark's page and resource data. A
 * long press confirms and deletes the bookmark, after which updateGrid reloads that edition from
 * the database. Results coming back from the reader are either forwarded to this activity's caller
 * or trigger a full reload through applyBookmarkChanges.
 */
package com.welderel.selrino.android.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.DialogHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stored bookmarks, grouped per edition, as an expandable list of bookmark grids.
 */
public class BookmarksActivity extends BaseActivity {
    
    /**
     * Tag for log output; getView logs every exception it catches while binding a grid cell under
     * this tag.
     */
    private static final String LOG_TAG = BookmarksActivity.class.getSimpleName();
    
    /**
     * Adapter class for retrieving, storing and displaying the bookmark data.
     */
    private class WebViewAdapter extends BaseAdapter {
        
        // ==========================================================================================
        // PUBLIC MEMBERS
        // ==========================================================================================
        public List<Bookmark> mBookmarks;
        /**
         * Edition id shared by every bookmark in this grid. setUp takes it from the first bookmark
         * of the list, and updateGrid takes it from its argument. It is sent to the reader, used
         * to delete bookmarks and passed to the buying dialog.
         */
        public long mEmagId;
        // ==========================================================================================
        // PRIVATE MEMBERS
        // ==========================================================================================
        private Bitmap mCurrentBitmap;
        /**
         * Holder of the cell currently being bound. It is reassigned on every getView call, so it
         * only describes the cell inside that call.
         */
        private ViewHolder mViewHolder;
        /**
         * Bookmark of the cell being bound; like mViewHolder it is overwritten on each getView
         * call.
         */
        private Bookmark mCurrentBookmark;
        
        // ==========================================================================================
        // PUBLIC METHODS
        // ==========================================================================================
        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            // mBookmarks must be assigned before the grid first asks for its count; a null list
            // would throw here.
            return mBookmarks.size();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Object getItem(final int position) {
            return mBookmarks.get(position);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(final int position) {
            return 0;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            try {
                // A new cell inflates the grid item layout and caches its two image views in a
                // ViewHolder kept as the view's tag. Recycled cells read the holder back instead
                // of calling findViewById again.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.activity_bookmarks_grid_item, null);
                    mViewHolder = new ViewHolder();
                    
                    mViewHolder.mBookmarkContent = (ImageView) convertView
                            .findViewById(R.id.activity_bookmarks_grid_item_bookmark_content);
                    mViewHolder.mBookmarkType = (ImageView) convertView
                            .findViewById(R.id.activity_bookmarks_grid_item_bookmark_type);
                    
                    convertView.setTag(mViewHolder);
                } else {
                    mViewHolder = (ViewHolder) convertView.getTag();
                }
                
                // The position is captured by the listeners below, so each bind ties a recycled
                // view to its current bookmark.
                mCurrentBookmark = mBookmarks.get(position);
                
                // The thumbnail file is named after the bookmark id plus ".jpg" inside the
                // bookmark folder; for id 42 the path is the folder's full path followed by
                // "42.jpg". Only when FileHelper.exists returns 1 is that file decrypted and
                // shown; any other result falls back to the bundled placeholder drawable.
                if (FileHelper.exists(FileHelper.getFullPath(Constants.BOOKMARK_FOLDER)
                        + mCurrentBookmark.id + ".jpg") == 1) {
                    mCurrentBitmap = BitmapLoader.getDecryptedBitmap(FileHelper
                            .getFullPath(Constants.BOOKMARK_FOLDER) + mCurrentBookmark.id + ".jpg");
                } else {
                    mCurrentBitmap = ((BitmapDrawable) getResources().getDrawable(//
                            R.drawable.bookmark_item_type_none))//
                            .getBitmap();
                }
                
                // load bitmap and icon
                mViewHolder.mBookmarkContent.setImageBitmap(mCurrentBitmap);
                // The small overlay icon is chosen by the bookmark's widget_type_ordinal,
                // independent of whether a thumbnail file was found.
                mViewHolder.mBookmarkType.setImageBitmap(BitmapLoader
                        .getTypedBookmarkIcon(mBookmarks.get(position).widget_type_ordinal));
                
                // set click listeners
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    
                    @Override
                    public boolean onLongClick(final View v) {
                        // show dialog to delete this bookmark
                        DialogHelper.showAlertDialog(//
                                BookmarksActivity.this, //
                                R.string.alert_dialog_delete_bookmark_title, //
                                R.string.alert_dialog_delete_bookmark_message, //
                                R.string.ok, //
                                R.string.cancel, //
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(//
                                            final DialogInterface dialog, //
                                            final int which) {
                                        // Only the positive button deletes; the negative button
                                        // leaves the bookmark untouched.
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // delete
                                            deleteBookmark(position);
                                        }
                                    }
                                });
                        
                        // Returning true consumes the long click, so the view does not also
                        // treat it as a normal click on release.
                        return true;
                    }
                });
                
                // Listeners are set again on every bind, replacing those from the view's previous
                // position, so a recycled view opens and deletes the right bookmark.
                convertView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(final View v) {
                        // open the PageReader with this bookmark and resource
                        openEmagOfBookmark(position);
                    }
                });
            } catch (Exception e) {
                // Any failure while binding is only logged; the view is returned in whatever state
                // it reached, so one broken thumbnail does not stop the grid from drawing.
                Log.e(LOG_TAG, "::getView:: " + e.getMessage(), e);
            }
            
            return convertView;
        }
        
        /**
         * Copies the bookmark's page, widget type, content path, resource id and source type into
         * the reader intent, together with the edition id and the opened-from value 2, then picks
         * which copy of the edition to open.
         */
        private void openEmagOfBookmark(final int position) {
            // prepare intent
            Intent readerIntent = new Intent(BookmarksActivity.this, MagazinReaderActivity.class);
            
            readerIntent.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, mEmagId);
            readerIntent.putExtra(MagazinReaderActivity.INTENT_KEY_PAGE_ID,
                    mBookmarks.get(position).page_id);
            
            readerIntent.putExtra(MagazinReaderActivity.INTENT_KEY_WIDGET_TYPE_ORDINAL,
                    mBookmarks.get(position).widget_type_ordinal);
            readerIntent.putExtra(MagazinReaderActivity.INTENT_KEY_CONTENT_PATH,
                    mBookmarks.get(position).content_path);
            readerIntent.putExtra(MagazinReaderActivity.INTENT_KEY_RESOURCE_ID,
                    mBookmarks.get(position).resource_id);
            readerIntent.putExtra(MagazinReaderActivity.INTENT_KEY_SOURCE_TYPE,
                    mBookmarks.get(position).source_type);
            readerIntent.putExtra(MagazinReaderActivity.INTENT_KEY_OPENED_FROM, 2);
            
            // open the full content if installed
            if (FileHelper.isEmagDownloaded(mEmagId, false)) {
                String contentPath = "content/" + mEmagId;
                
                readerIntent.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI,
                        FileHelper.getFullPath(contentPath));
                
                // Started for result so onActivityResult can forward, reload or close depending on
                // what the reader reports.
                startActivityForResult(readerIntent, Constants.REQUEST_CODE_OPEN_EMAG);
            } else if (FileHelper.isEmagDownloaded(mEmagId, true)) {
                String contentPath = "content/preview/" + mEmagId;
                
                readerIntent.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI,
                        FileHelper.getFullPath(contentPath));
                
                startActivityForResult(readerIntent, Constants.REQUEST_CODE_OPEN_EMAG);
            } else {
                showBuyingDialog(mEmagId, //
                        R.string.alert_dialog_bookmarks_title,//
                        R.string.alert_dialog_bookmarks_message);
            }
        }
        
        /**
         * Deletion is keyed by edition id and the bookmark's resource_id, not by the bookmark's
         * own id. The outer adapter then rebuilds this edition's grid from the database instead of
         * editing mBookmarks in place.
         */
        private void deleteBookmark(final int position) {
            Bookmark tmp = mBookmarks.get(position);
            
            SelriNoApplication.getDatabaseAdapter().deleteResourceBookmark(mEmagId,
                    tmp.resource_id);
            // Goes through the activity's single ExpandableListGridAdapter, which onCreate only
            // creates when there are bookmarks, the only case in which grid cells exist.
            BookmarksActivity.this.mExpandableListGridAdapter.updateGrid(mEmagId);
        }
        
        /**
         * Displays the buying dialog which informs the user about the necessity to buy the EMAG.
         */
        private void showBuyingDialog(final long emagId,
                final int textIdTitle,
                final int textIdMessage) {
            // On the positive button the edition id is returned under the same DOCUMENT_ID key
            // that onCreate reads, with RESULT_DOWNLOAD_EDITION, and this activity closes so the
            // caller can start the download.
            DialogInterface.OnClickListener buyDialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // return the document id to the calling activity
                        Bundle bundle = new Bundle();
                        bundle.putLong("com.welderel.android.selrino.DOCUMENT_ID", emagId);
                        Intent data = new Intent();
                        data.putExtras(bundle);
                        setResult(Constants.RESULT_DOWNLOAD_EDITION, data);
                        finish();
                    }
                }
            };
            
            DialogHelper.showAlertDialog(BookmarksActivity.this, textIdTitle, textIdMessage,
                    R.string.ok, R.string.no_thanks, buyDialogListener);
        }
        
        /**
         * Caches a grid cell's two image views so rebinding a recycled cell needs no lookups.
         */
        private class ViewHolder {
            private ImageView mBookmarkContent;
            private ImageView mBookmarkType;
        }
        
    }
    
    /**
     * The adapter for handling a bookmark gallery view. The gallery view is segmented into several
     * editions, each containing a grid of its bookmarks.
     */
    public class ExpandableListGridAdapter extends BaseExpandableListAdapter {
        
        // ==========================================================================================
        // MEMBERS
        // ==========================================================================================
        private ArrayList<LinearLayout> mBookmarkLayouts;
        /**
         * Edition ids in group order: index i names the edition whose layout is mBookmarkLayouts
         * at i. getGroupView reads titles through it and updateGrid finds a group's position with
         * indexOf.
         */
        private ArrayList<Long>         mEmagIds;
        
        // ==========================================================================================
        // SETUPS
        // ==========================================================================================
        
        /**
         * Configures the current instance
         * 
         * @param bookmarkPages {@link ArrayList} of {@link List} of {@link Bookmark}
         */
        public void setUp(ArrayList<List<Bookmark>> bookmarkPages) {
            // Both lists are created anew, so calling setUp again from applyBookmarkChanges
            // replaces every group instead of appending to the old ones.
            mBookmarkLayouts = new ArrayList<LinearLayout>();
            mEmagIds = new ArrayList<Long>();
            for (List<Bookmark> bookmarks : bookmarkPages) {
                LinearLayout bookmarkLayout = (LinearLayout) LayoutInflater.from(
                        getApplicationContext()).inflate(R.layout.activity_bookmarks_edition_item,
                        null);
                
                GridView gridView = (GridView) bookmarkLayout
                        .findViewById(R.id.activity_bookmarks_edition_item_grid);
                
                WebViewAdapter gridAdapter = new WebViewAdapter();
                gridAdapter.mBookmarks = bookmarks;
                // Each inner list must hold at least one bookmark, because the edition id is read
                // from its first element and get(0) throws on an empty list.
                gridAdapter.mEmagId = bookmarks.get(0).emag_id;
                // An edition id is stored only once, even if two inner lists carry the same id.
                if (!mEmagIds.contains(gridAdapter.mEmagId)) {
                    mEmagIds.add(gridAdapter.mEmagId);
                }
                
                // Each grid gets its own adapter, so deleting or reloading one edition leaves the
                // other grids untouched.
                gridView.setAdapter(gridAdapter);
                
                mBookmarkLayouts.add(bookmarkLayout);
            }
        }
        
        /**
         * After a bookmark deletion on the Gallery UI this method will make sure that the internal
         * list in synchronous with the database list
         */
        public void updateGrid(long emagId) {
            // Replaces one edition's group after a deletion. The group's layout is taken out, the
            // edition is reread, and the same layout is put back at its old index with a fresh
            // adapter if bookmarks remain; otherwise the edition id is dropped as well. Example:
            // with ids [5, 9, 12], removing the last bookmark of 9 leaves ids [5, 12] and two
            // groups.
            ArrayList<List<Bookmark>> bookmarks = null;
            LinearLayout bookmarkLayout = mBookmarkLayouts.get(mEmagIds.indexOf(emagId));
            mBookmarkLayouts.remove(mEmagIds.indexOf(emagId));
            GridView gridView = (GridView) bookmarkLayout
                    .findViewById(R.id.activity_bookmarks_edition_item_grid);
            
            // The database returns grouped lists; only the first group is used, as it holds the
            // bookmarks for the requested edition.
            bookmarks = SelriNoApplication.getDatabaseAdapter().getBookmarks(emagId);
            List<Bookmark> tmp = null;
            if (bookmarks != null && bookmarks.size() > 0) {
                tmp = SelriNoApplication.getDatabaseAdapter().getBookmarks(emagId).get(0);
            }
            if (tmp != null && tmp.size() > 0) {
                WebViewAdapter gridAdapter = new WebViewAdapter();
                gridAdapter.mBookmarks = tmp;
                gridAdapter.mEmagId = emagId;
                gridView.setAdapter(gridAdapter);
                // mEmagIds has not changed in this branch, so indexOf still returns the layout's
                // old position and group order is preserved.
                mBookmarkLayouts.add(mEmagIds.indexOf(emagId), bookmarkLayout);
            } else {
                mEmagIds.remove(mEmagIds.indexOf(emagId));
                // Once the last edition is gone, the list is hidden and the empty-state container
                // is shown.
                if (mEmagIds.isEmpty())
                    displayNoBookmarkInformation();
            }
            // Redraws group headers and children so counts and removed groups appear at once.
            notifyDataSetChanged();
        }
        
        // ==========================================================================================
        // ADAPTER METHODS
        // ==========================================================================================
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Object getChild(final int groupPosition, final int childPosition) {
            // NOTE: one child per group
            return null;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            return childPosition;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public View getChildView(final int groupPosition,
                final int childPosition,
                final boolean isLastChild,
                final View convertView,
                final ViewGroup parent) {
            // layout for the expandable group view (on click)
            LinearLayout returnLayout = mBookmarkLayouts.get(groupPosition);
            // grid view of this layout
            GridView gridView = (GridView) returnLayout
                    .findViewById(R.id.activity_bookmarks_edition_item_grid);
            
            // each grid item takes 140dp
            float minBoxSize = getBaseContext().getResources().getDisplayMetrics().density * 140;
            
            // figure out the height based on the group width
            int itemsPerLine = (int) Math.floor((findViewById(R.id.bookmark_layout).getWidth() - 2)
                    / minBoxSize);
            // Grid height is derived from the list's width so each grid shows all of its rows.
            // Example: at density 2 a cell is 280 px; a 1082 px wide layout gives floor(1080 /
            // 280) = 3 per line, and 7 bookmarks give ceil(7.0 / 3) = 3 lines, so the height is
            // 840 px. Adding 0.0 forces floating-point division so ceil can round up.
            int lines = (int) Math.ceil(((((WebViewAdapter) gridView.getAdapter()).mBookmarks.size() + 0.0) / itemsPerLine));
            ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
            layoutParams.height = Math.round(lines * minBoxSize);
            gridView.setLayoutParams(layoutParams);
            
            // The cached layout is returned and convertView is ignored, so each group always shows
            // its own grid and adapter.
            return mBookmarkLayouts.get(groupPosition);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int getChildrenCount(final int groupPosition) {
            // NOTE 1 gridadapter per group!
            return 1;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Object getGroup(final int groupPosition) {
            return mBookmarkLayouts.get(groupPosition);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int getGroupCount() {
            // One group per cached layout; updateGrid removes the layout when an edition runs out
            // of bookmarks, which shrinks this count.
            return mBookmarkLayouts.size();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public long getGroupId(final int groupPosition) {
            return groupPosition;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public View getGroupView(final int groupPosition,
                final boolean isExpanded,
                final View convertView,
                final ViewGroup parent) {
            // A fresh header is inflated on each call, reusing the search result list item layout;
            // convertView is not recycled.
            RelativeLayout groupLayout = (RelativeLayout) LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.activity_search_list_item, null);
            // The edition record is read from the database for every header draw. When getEmag
            // returns null the header is returned without title or count.
            Emag magazine = SelriNoApplication.getDatabaseAdapter().getEmag(
                    mEmagIds.get(groupPosition));
            if (groupLayout != null && magazine != null) {
                
                // count results of this edition
                
                ((TextView) groupLayout.findViewById(R.id.activity_search_result_emag_title))
                        .setText(magazine.titleName);
                // The count shown is the size of that group's grid adapter list, followed by the
                // localized "results" string, so it follows updateGrid reloads.
                int resultCount = ((WebViewAdapter) ((GridView) mBookmarkLayouts.get(groupPosition)
                        .findViewById(R.id.activity_bookmarks_edition_item_grid)).getAdapter()).mBookmarks
                        .size();
                ((TextView) groupLayout.findViewById(R.id.activity_search_result_count))
                        .setText(resultCount + " " + getString(R.string.results));
                
            }
            
            return groupLayout;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which shift when updateGrid removes a group, so they are
            // not declared stable.
            return false;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            // The single child must be selectable so touches reach the grid cells inside it.
            return true;
        }
        
        // ==========================================================================================
        // GETTER / SETTER
        // ==========================================================================================
        
        /**
         * @return the mBookmarkLayouts
         */
        public ArrayList<LinearLayout> getBookmarkLayouts() {
            return mBookmarkLayouts;
        }
    }
    
    // ==============================================================================================
    // STATIC MEMBERS
    // ==============================================================================================
    
    public static final String INTENT_RESULT_KEY_PAGE_ID       = "com.welderel.selrino.android.reader.activity.BookmarkActivity.pageId";
    public static final String INTENT_RESULT_KEY_RESOURCE_TYPE = "com.welderel.selrino.android.reader.activity.BookmarkActivity.resourceType";
    public static final String INTENT_RESULT_KEY_SOURCE_TYPE   = "com.welderel.selrino.android.reader.activity.BookmarkActivity.sourceType";
    public static final String INTENT_RESULT_KEY_RESOURCE_ID   = "com.welderel.selrino.android.reader.activity.BookmarkActivity.resourceId";
    public static final String INTENT_RESULT_KEY_CONTENT_PATH  = "com.welderel.selrino.android.reader.activity.BookmarkActivity.contentPath";
    
    // ==============================================================================================
    // NON-STATIC MEMBERS
    // ==============================================================================================
    private LayoutInflater           mInflater;
    /**
     * Created only by onCreate when bookmarks exist; it stays null when the empty-state container
     * is shown instead.
     */
    private ExpandableListGridAdapter          mExpandableListGridAdapter;
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        
        // Used by WebViewAdapter.getView to inflate grid cells.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Falls back to -1 when the caller gave no document id; the value is passed to the
        // database query as is.
        long comingFromDocumentId = getIntent().getLongExtra(
                "com.welderel.android.selrino.DOCUMENT_ID", -1);
        
        ArrayList<List<Bookmark>> bookmarkPages = SelriNoApplication.getDatabaseAdapter()
                .getBookmarks(comingFromDocumentId);
        
        // A null or empty result shows the empty-state container instead of the list.
        if (bookmarkPages != null && bookmarkPages.size() > 0) {
            mExpandableListGridAdapter = new ExpandableListGridAdapter();
            mExpandableListGridAdapter.setUp(bookmarkPages);
            ExpandableListView list = (ExpandableListView) findViewById(R.id.activity_bookmarks_editions);
            list.setGroupIndicator(getResources().getDrawable(R.drawable.expander_group));
            list.setAdapter(mExpandableListGridAdapter);
            // A single edition is expanded right away so its grid is visible without an extra tap.
            if (bookmarkPages.size() == 1) {
                list.expandGroup(0);
            }
        } else {
            displayNoBookmarkInformation();
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(//
            final int requestCode, //
            final int resultCode, //
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only resultCode is examined; requestCode is not checked. Details and download results
        // are forwarded with their data, a close-bookmarks result finishes with RESULT_OK, and a
        // notify-data result reloads the list.
        switch (resultCode) {
            case Constants.RESULT_OPEN_DETAILS:
                setResult(Constants.RESULT_OPEN_DETAILS, data);
                finish();
                break;
            case Constants.RESULT_NOTIFY_DATA:
                // apply bookmark changes
                applyBookmarkChanges();
                break;
            case Constants.RESULT_DOWNLOAD_EDITION:
                setResult(Constants.RESULT_DOWNLOAD_EDITION, data);
                finish();
                break;
            case Constants.RESULT_CLOSE_BOOKMARKS:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }
    
    /**
     * Apply bookmark changes by refreshing list from database
     */
    private void applyBookmarkChanges() {
        // Rereads with the same DOCUMENT_ID extra onCreate used, so the reload covers the same set
        // of editions.
        ArrayList<List<Bookmark>> bookmarkPages = SelriNoApplication
                .getDatabaseAdapter().getBookmarks(getIntent().getLongExtra(
                        "com.welderel.android.selrino.DOCUMENT_ID", -1));
        if (bookmarkPages != null && bookmarkPages.size() > 0) {
            // setUp rebuilds every group and grid on the existing adapter, so the list need not be
            // given a new adapter.
            mExpandableListGridAdapter.setUp(bookmarkPages);
            if (bookmarkPages.size() == 1) {
                ExpandableListView list = (ExpandableListView) findViewById(R.id.activity_bookmarks_editions);
                list.expandGroup(0);
            }
            // Tells the list its groups were rebuilt so it redraws from the new layouts.
            mExpandableListGridAdapter.notifyDataSetChanged();
        } else {
            displayNoBookmarkInformation();
        }        
    }
    
    /**
     * Hides the bookmark list and shows an information layout instead.
     */
    private void displayNoBookmarkInformation() {
        ((ExpandableListView) findViewById(R.id.activity_bookmarks_editions))
                .setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.bookmarks_empty_container)).setVisibility(View.VISIBLE);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The search key is consumed and does nothing on this screen; every other key goes to the
        // base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // disable the search key here
                return true;
                
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
