/*
 * Shows the shop's categories as a grid of covers read from the database. A tap stores the chosen
 * category id in preferences, logs an analytics event and finishes with RESULT_OK. A broadcast
 * receiver listening for "UPDATE_CATEGORY_UI" drives the screen: its extras switch between the
 * no-connection layout and the grid, repaint the grid, or trigger a full reload through
 * setCategories. setCategories refills the adapter's list from a sorted cursor; when exactly one
 * category exists it selects that one and finishes without showing the grid. A UI blocker is shown
 * while loading and is dismissed by setCategories or showNoConnectionLayout, and the back key only
 * shows a prompt to pick a category.
 */
package com.welderel.selrino.android.shop.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.internal.Category;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryActivity extends BaseActivity {

    private static final String LOG_TAG = CategoryActivity.class.getSimpleName();
    /**
     * Handles "UPDATE_CATEGORY_UI" broadcasts; it is registered in onCreate and onResume and
     * unregistered in onPause.
     */
    private BroadcastReceiver mUpdateUIReceiver;
    /**
     * Receives the "selectedCategory" id, written both by the item click handler and by the
     * single-category path in setCategories.
     */
    private SharedPreferencesHelper mPreferences;
    private GridView mCategoryGrid;

    /** The image adapter. */
    private ImageAdapter mImageAdapter;

    /*
     * (non-Javadoc)
     * 
     * @see com.welderel.selrino.android.BaseActivity#onCreate(android.os. Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        mPreferences = SelriNoApplication.getPreferences();
        mCategoryGrid = (GridView) findViewById(R.id.title_grid_view);

        // set category activity background color
        String brandingEditionGridBackground = SelriNoApplication
                .getStringValue("color_shop_background");
        // The branding value may be a "#..." color string or something else;
        // setBrandableBackground decides between a solid color and the default image.
        setBrandableBackground(brandingEditionGridBackground);

        mImageAdapter = new ImageAdapter();
        mCategoryGrid.setAdapter(mImageAdapter);

        // The extras are tested in order and the first true flag wins, so an intent carrying both
        // SHOW_NO_CONNECTION and NOTIFY_CATEGORY_UI only shows the no-connection layout; an intent
        // with none of the three flags reloads the categories from the database.
        mUpdateUIReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("SHOW_NO_CONNECTION", false)) {
                    showNoConnectionLayout();
                } else if (intent.getBooleanExtra("HIDE_NO_CONNECTION", false)) {
                    hideNoConnectionLayout();
                } else if (intent.getBooleanExtra("NOTIFY_CATEGORY_UI", false)) {
                    mImageAdapter.notifyDataSetChanged();
                } else {
                    setCategories();
                }
            }
        };
        registerReceiver(mUpdateUIReceiver, new IntentFilter("UPDATE_CATEGORY_UI"));
        // The retry button disables itself and stays disabled until showNoConnectionLayout or
        // hideNoConnectionLayout re-enables it, so a second tap cannot start another profile
        // download meanwhile.
        findViewById(R.id.connection_not_available_button_retry).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.connection_not_available_button_retry).setEnabled(false);
                SelriNoApplication.setUpUiBlocker(CategoryActivity.this);
                SelriNoApplication.showUiBlocker(true);
                SelriNoApplication.getParseProfileTask().startDownload();
            }
        });
        mCategoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes straight into the adapter's list, so the stored value
                // is the database id of the category, not the position.
                Category cat = mImageAdapter.getItem(position);
                mPreferences.putLong("selectedCategory", cat.id);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("categoryId", String.valueOf(cat.id));
                FlurryHelper.logEvent("kiosk_change_category", FlurryHelper.collectParams(params));

                // set positive result
                setResult(RESULT_OK);
                finish();
            }
        });

        // The blocker is shown before any data is loaded; it is dismissed by setCategories once
        // the profile task is not running, or right away by showNoConnectionLayout when there is
        // no network at this point.
        SelriNoApplication.setUpUiBlocker(this);
        SelriNoApplication.showUiBlocker(true);
        if (!SelriNoApplication.isNetworkAvailable()) {
            showNoConnectionLayout();
        }
    }

    /**
     * @param background
     */
    private void setBrandableBackground(String background) {
        // Only strings starting with "#" go to Color.parseColor, which throws
        // IllegalArgumentException for a malformed value such as "#12"; null or any other text
        // falls back to the drawable background.
        if (background != null && background.startsWith("#")) {
            mCategoryGrid.setBackgroundColor(Color.parseColor(background));
        } else {
            mCategoryGrid.setBackgroundResource(R.drawable.title_grid_background_image);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;

        // Back is consumed and answered with a toast, so it does not close the screen; every other
        // key goes to the default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:

            Toast.makeText(CategoryActivity.this, R.string.select_category, Toast.LENGTH_SHORT).show();
            eventConsumed = true;
            break;
        default:
            eventConsumed = super.onKeyDown(keyCode, event);
        }

        return eventConsumed;
    }

    /**
     * Dismisses a visible blocker first so it does not stay over the error layout, then swaps the
     * grid for the no-connection container.
     */
    public void showNoConnectionLayout() {
        if (SelriNoApplication.isUiBlockerVisible()) {
            SelriNoApplication.dismissUiBlocker();
        }
        findViewById(R.id.title_grid_view).setVisibility(View.GONE);
        findViewById(R.id.connection_not_available_container).setVisibility(View.VISIBLE);
        findViewById(R.id.connection_not_available_button_retry).setEnabled(true);
    }

    /**
     * Restores the grid but does not reload data; a reload needs a separate broadcast without
     * flags or a resume.
     */
    public void hideNoConnectionLayout() {
        findViewById(R.id.title_grid_view).setVisibility(View.VISIBLE);
        findViewById(R.id.connection_not_available_container).setVisibility(View.GONE);
        findViewById(R.id.connection_not_available_button_retry).setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mUpdateUIReceiver, new IntentFilter("UPDATE_CATEGORY_UI"));
        // Reloads on every resume so the grid shows database changes made while the screen was
        // paused.
        setCategories();

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mUpdateUIReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Set the list of categories to the respective GridView.
     */
    private void setCategories() {
        DatabaseAdapter db = SelriNoApplication.getDatabaseAdapter();
        Cursor c = db.getSortedCategories();
        // The list is cleared before reading so repeated reloads do not duplicate entries; a null
        // cursor leaves it empty and the grid blank.
        mImageAdapter.mCategories.clear();

        if (c != null) {
            // A single category is stored and the screen closes without showing the grid; RESULT_OK
            // is set on this path as well.
            if (c.getCount() == 1) {
                // if there is only one category,
                // we do not have to render it
                if (c.moveToNext()) {
                    // The id column is read as an int and stored as a long under the same key the
                    // click handler uses.
                    mPreferences.putLong("selectedCategory", c.getInt(c.getColumnIndex("id")));
                    SelriNoApplication.dismissUiBlocker();
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                // Rows keep the order returned by getSortedCategories; each becomes one Category
                // with id, name, cover_url and weight.
                while (c.moveToNext()) {
                    Category cat = new Category();
                    cat.id = c.getInt(c.getColumnIndex("id"));
                    cat.name = c.getString(c.getColumnIndex("name"));
                    cat.cover_url = c.getString(c.getColumnIndex("cover_url"));
                    cat.weight = c.getInt(c.getColumnIndex("weight"));
                    mImageAdapter.mCategories.add(cat);
                }
            }
            c.close();
        }

        mImageAdapter.notifyDataSetChanged();
        // Setting the adapter again after the notify makes the grid rebuild all its item views.
        mCategoryGrid.setAdapter(mImageAdapter);

        // While the profile download task is running the blocker stays up; for example, after a
        // retry starts the task, a reload here leaves the blocker visible.
        if (!SelriNoApplication.getParseProfileTask().getStatus().equals(AsyncTask.Status.RUNNING)) {
            SelriNoApplication.dismissUiBlocker();
        }
    }

    /**
     * The Class ImageAdapter.
     */
    private class ImageAdapter extends BaseAdapter {

        /** The m inflater. */
        private LayoutInflater mInflater;

        /** The m categories. */
        public ArrayList<Category> mCategories = new ArrayList<Category>();

        /** The title text color. */
        private final int mTitleTextColor;

        /**
         * Instantiates a new image adapter.
         */
        public ImageAdapter() {
            // A null branding value falls back to the font color resource; any non-null value goes
            // to Color.parseColor.
            String brandingEditionGridDateText = SelriNoApplication.getStringValue("color_shop_edition_date");

            // set title color
            mTitleTextColor = (brandingEditionGridDateText != null) ? Color
                    .parseColor(brandingEditionGridDateText) : getResources().getColor(R.color.font);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return mCategories.size();
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Category getItem(int position) {
            return mCategories.get(position);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The item id is the position; callers that need the category's database id read it
            // through getItem.
            return position;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is; a new one is inflated only when none is offered,
            // and the inflater is fetched on first use.
            if (convertView == null) {

                // lazy instantiate inflater
                if (mInflater == null) {
                    mInflater = getLayoutInflater();
                }

                convertView = mInflater.inflate(R.layout.activity_category_grid_item, null);

            }

            Category cat = mCategories.get(position);

            ImageView cover = (ImageView) convertView.findViewById(R.id.category_grid_item_cover);
            // The cover file is named after the category id, so category 7 maps to
            // "downloads/categories/7.png" under FileHelper's base path.
            String coverPath = FileHelper.getFullPath("downloads/categories/" + cat.id + ".png");

            ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.category_grid_item_progress);

            // Only a result of 1 counts as present. Both branches set the image and the progress
            // visibility, so a recycled cell never keeps the previous category's cover or spinner
            // state.
            if (FileHelper.exists(coverPath) == 1) {
                Bitmap bmCover = BitmapLoader.getDecryptedBitmapDoubleTry(coverPath);
                cover.setImageBitmap(bmCover);
                progress.setVisibility(View.INVISIBLE);

            } else {

                cover.setImageResource(R.drawable.icon);
                progress.setVisibility(View.VISIBLE);
            }

            TextView catName = (TextView) convertView.findViewById(R.id.category_grid_item_name);
            catName.setText(cat.name);

            catName.setTextColor(mTitleTextColor);

            return convertView;
        }
    }

}
