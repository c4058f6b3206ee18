/*
 * Shows one reader page, or two side by side, as a zoomable image with a hotzone overlay and small
 * widget icons placed on the hotzones. onCreate copies the image paths, page URI and page ids from
 * the arguments. onViewCreated wires the listeners and gesture detector into the views, so the
 * setters must be called before the view is created. A background task then reads widget rows for
 * both page ids and adds the icons to the layout. Each later image matrix change comes back
 * through onMatrixChanged, which moves every widget onto the center of its hotzone.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.reader.activity.MagazinReaderActivity;
import com.welderel.selrino.android.reader.listener.OnImageChangeListener;
import com.welderel.selrino.android.reader.listener.OnInteractionChangedListener;
import com.welderel.selrino.android.util.SharedPreferencesHelper;

import java.util.ArrayList;

public class PageFragment extends Fragment implements OnImageChangeListener {

    /**
     * Argument keys. The "second" path and id describe a page drawn to the right of the prime
     * page; widgets of that page are offset by the image's original width in onMatrixChanged.
     */
    public static final String BUNDLE_KEY_PRIME_PATH = "prime_path";
    public static final String BUNDLE_KEY_SECOND_PATH = "second_path";
    public static final String BUNDLE_KEY_PAGE_URI = "page_uri";
    public static final String BUNDLE_KEY_PRIME_PAGE_ID = "prime_page_id";
    public static final String BUNDLE_KEY_SECOND_PAGE_ID = "second_page_id";

    /**
     * Null until onViewCreated and again after clearFragment.
     */
    public ImageZoomView mImageView;

    private String mPageUri;
    private long mPrimePageId;
    private long mSecondPageId;

    public String mPrimeImagePath;
    public String mSecondImagePath;

    private GestureDetector mGestureDetector;

    private OnInteractionChangedListener mOnInteractionChangedListener;
    private HotzoneOverlayView.OnHotzoneClickListener mHotzoneClickListener;

    private HotzoneOverlayView mOverlayView;

    /**
     * Empty until WidgetTask finishes, then replaced as a whole, so onMatrixChanged and
     * animateWidgets do nothing before that.
     */
    private ArrayList<WidgetView> mWidgetViewList = new ArrayList<WidgetView>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the strings fall back to "" and the ids to 0. An id of 0 counts as "no
        // page" and is skipped when widgets are loaded.
        mPrimeImagePath = getArguments() != null ? getArguments().getString(BUNDLE_KEY_PRIME_PATH) : "";
        mSecondImagePath = getArguments() != null ? getArguments().getString(BUNDLE_KEY_SECOND_PATH) : "";
        mPageUri = getArguments() != null ? getArguments().getString(BUNDLE_KEY_PAGE_URI) : "";
        mPrimePageId = getArguments() != null ? getArguments().getLong(BUNDLE_KEY_PRIME_PAGE_ID) : 0;
        mSecondPageId = getArguments() != null ? getArguments().getLong(BUNDLE_KEY_SECOND_PAGE_ID) : 0;

    }

    /**
     * Only stored here; it reaches the overlay in onViewCreated, so calling this after the view
     * exists does not update the overlay.
     */
    public void setOnHotzoneClickListener(HotzoneOverlayView.OnHotzoneClickListener clickListener) {
        mHotzoneClickListener = clickListener;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    public void setOnInteractionChangedListener(OnInteractionChangedListener onInteractionChangedListener) {
        mOnInteractionChangedListener = onInteractionChangedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reader_page_item, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mImageView = (ImageZoomView) view.findViewById(R.id.pager_image);

        String bgColorValue = SelriNoApplication.getStringValue("color_reader_background");
        // Any configured value not starting with "#" leaves the layout's own background in place.
        if (bgColorValue != null && bgColorValue.startsWith("#")) {
            mImageView.setBackgroundColor(Color.parseColor(bgColorValue));
        }

        // attach the gesture detector and hotzone overlay to the image
        mOverlayView = (HotzoneOverlayView) view.findViewById(R.id.overlay);
        mOverlayView.setOnHotzoneClickListener(mHotzoneClickListener);

        mImageView.setGestureDetector(mGestureDetector);
        mImageView.setHotzoneOverlay(mOverlayView);
        mImageView.setOnInteractionChangeListener(mOnInteractionChangedListener);

        // Registers for matrix changes so the widgets follow zoom and pan.
        mImageView.setOnImageChangeListener(this);

        mOverlayView.setHotzones(mPageUri, mPrimePageId, mSecondPageId);

        // Runs asynchronously, so the widgets appear some time after the view is shown.
        initWidgetViews(view);

        super.onViewCreated(view, savedInstanceState);
    }


    //===========================================================
    // Widget code
    //===========================================================

    private void initWidgetViews(View view) {
        // The ids must be passed in this order and exactly two of them, because doInBackground
        // reads index 0 as the prime page and index 1 as the second page.
        new WidgetTask(getActivity().getBaseContext(), view).execute(mPrimePageId, mSecondPageId);
    }

    /**
     * Database reads and WidgetView construction run off the main thread; only onPostExecute
     * touches the view hierarchy.
     */
    private class WidgetTask extends AsyncTask<Long, Void, ArrayList<WidgetView>> {

        private final Context mContext;
        private final View mView;
        private boolean isFailed = false;

        public WidgetTask(Context context, View view) {
            mContext = context;
            mView = view;
        }

        @Override
        protected ArrayList<WidgetView> doInBackground(Long... pageIds) {
            // Prime-page widgets come first in the list, followed by second-page widgets.
            ArrayList<WidgetView> widgetViewList = new ArrayList<WidgetView>();
            addWidgetViews(pageIds[0], widgetViewList);
            addWidgetViews(pageIds[1], widgetViewList);
            return widgetViewList;
        }

        @Override
        protected void onPostExecute(ArrayList<WidgetView> widgetViewList) {
            if (!isFailed) {
                mWidgetViewList = widgetViewList;
                RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.reader_page_item);
                for (WidgetView widgetView : widgetViewList) {
                    // The circle is added before its widget, so the icon is drawn on top of it.
                    // Both start without a position until the next onMatrixChanged call.
                    layout.addView(widgetView.getCircle());
                    layout.addView(widgetView);
                }
            }
            super.onPostExecute(widgetViewList);
        }

        private void addWidgetViews(long pageId, ArrayList<WidgetView> list) {

            // The preference value "none" turns off every widget icon and returns before any
            // database query is made.
            if (isShowHotzoneWidgetIcon("none")) return;
            if (pageId == 0) return;
            DatabaseAdapter databaseAdapter = SelriNoApplication.getDatabaseAdapter();
            Cursor cursor = databaseAdapter.getPageMediaResources(pageId);

            // Two schemas. The new one keeps only rows with a non-null widget_icon string and uses
            // that string as the icon type. The old one turns every row into a widget and uses the
            // integer type_id.
            if (databaseAdapter.hasCurrentEmagNewDatabase()) {
                while (cursor != null && cursor.moveToNext()) {
                    String widgetIcon = cursor.getString(cursor.getColumnIndex("widget_icon"));
                    if (widgetIcon == null)  continue;
                    list.add(newWidgetView(pageId, cursor, true));
                }
            } else {
                while (cursor != null && cursor.moveToNext()) {
                    list.add(newWidgetView(pageId, cursor, false));
                }
            }
            // A null cursor yields no widgets and nothing to close.
            if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * Copies the hotzone rectangle from the row. The widget counts as second-page when its id
         * equals mSecondPageId.
         */
        private WidgetView newWidgetView(long pageId, Cursor cursor, boolean isNewDatabase) {
            WidgetView widgetView = new WidgetView(mContext);
            widgetView.mHotzoneX = cursor.getInt(cursor.getColumnIndex("x"));
            widgetView.mHotzoneY = cursor.getInt(cursor.getColumnIndex("y"));
            widgetView.mHotzoneWidth = cursor.getInt(cursor.getColumnIndex("width"));
            widgetView.mHotzoneHeight = cursor.getInt(cursor.getColumnIndex("height"));
            widgetView.mIsSecondPage = pageId == mSecondPageId;
            if (isNewDatabase) {
                String widgetIconType = cursor.getString(cursor.getColumnIndex("widget_icon"));
                widgetView.setBackgroundWithType(widgetIconType);
            } else {
                int widgetIconType = cursor.getInt(cursor.getColumnIndex("type_id"));
                widgetView.setBackgroundWithType(widgetIconType);
            }
            return widgetView;
        }

        private boolean isShowHotzoneWidgetIcon(String iconTypeToDisable) {
            SharedPreferencesHelper sharedPreferences = SelriNoApplication.getPreferences();
            String showHotzoneWidgetIcon = sharedPreferences.getString("show_widget_icon");
            // True only when the stored value exists and equals the argument exactly.
            return showHotzoneWidgetIcon != null && showHotzoneWidgetIcon.equals(iconTypeToDisable);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Image loading is handed to the host activity with both paths. Under any other host
        // nothing loads the bitmap here. The method runs after onViewCreated, so mImageView is
        // already set.
        if (MagazinReaderActivity.class.isInstance(getActivity())) {
            ((MagazinReaderActivity) getActivity()).loadBitmap(mImageView,
                    2,
                    true,
                    (MagazinReaderActivity) getActivity(),
                    mPrimeImagePath,
                    mSecondImagePath
            );
        }
        super.onActivityCreated(savedInstanceState);
    }

    public void animateSearchResult(long resultId) {
        // When the highlighting flag is set, search results do not animate. Otherwise any running
        // overlay animation is cleared before the new one starts.
        if (!SelriNoApplication.getBooleanValue("disable_search_hightlighting")) {
            mOverlayView.clearAnimation();
            mOverlayView.startAnimation(resultId);
        }
    }

    public void animateHotzones() {
        mOverlayView.clearAnimation();
        // Passes -1 where animateSearchResult passes a result id.
        mOverlayView.startAnimation(-1);
    }

    public void clearFragment() {
        // The null check makes repeated calls harmless.
        if (mImageView != null) {
            mImageView.setImageDrawable(null);
            mImageView = null;
        }
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        for (WidgetView widget : mWidgetViewList) {
            // A fresh copy for each widget. Because its static type is
            // RelativeLayout.LayoutParams, WidgetView's overload is chosen and the circle gets the
            // same params.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widget.getLayoutParams());
            float[] m = new float[9];
            matrix.getValues(m);

            float scalePercentage = mImageView.getOriginalImageScale();

            int pageWidth = widget.mIsSecondPage ? mImageView.getOriginalWidth() : 0;
            // Example: a first-page hotzone with x 100 and width 40, m[0] 2, original scale 0.5,
            // m[2] 10 and widget width 30 gives 10 + (100 + 20) * 1 - 15 = 115.
            layoutParams.leftMargin = (int) (m[2] + (((widget.mHotzoneX + pageWidth) + (widget.mHotzoneWidth / 2f)) * (m
                    [0] * scalePercentage)) - widget
                    .getWidth() / 2f);
            layoutParams.topMargin = (int) (m[5] + ((widget.mHotzoneY + widget.mHotzoneHeight / 2f) * (m[4] *
                    scalePercentage) -
                    widget.getHeight()
                            / 2f));
            // Negative right and bottom margins equal to the widget size keep the relative layout
            // from squeezing the widget when the left or top margin pushes it toward the far edge.
            layoutParams.rightMargin = -widget.getWidth();
            layoutParams.bottomMargin = -widget.getHeight();

            widget.setLayoutParams(layoutParams);
        }
    }

    public void animateWidgets() {
        // Only the circles animate; see WidgetView.animateWidget.
        for (WidgetView widget : mWidgetViewList) {
            widget.animateWidget();
        }
    }
}
