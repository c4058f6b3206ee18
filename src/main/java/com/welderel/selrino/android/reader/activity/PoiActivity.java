/*
 * Shows points of interest read from a local SQLite database as a sortable, category-filtered
 * list, and flips that list with a map that marks the first ten results. onCreate opens the
 * database, builds the map, the adapters and the listeners, and the activity fields hold the
 * selection state they share: sorting index, category and last known location.
 * PropertiesListAdapter.updateProperties is the single reload path: it queries the database with
 * that state, refreshes the list and redraws the map. A relocate tap registers a location listener
 * whose positions are reverse geocoded on a background HandlerThread, and the resulting address is
 * posted back to the UI thread. A category dropdown above the list can be dragged or tapped open
 * and closed with translate animations.
 */
package com.welderel.selrino.android.reader.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.PoiCategory;
import com.welderel.selrino.android.database.entity.Property;
import com.welderel.selrino.android.reader.overlay.PoiOverlay;
import com.welderel.selrino.android.reader.listener.PmxAnimationListener;
import com.welderel.selrino.android.reader.view.CustomMapView;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends MapActivity, which the Google Maps library requires for any map view. The fields below
 * are read by the inner adapters and listeners, so changing one of them changes what the next
 * reload returns.
 */
public class PoiActivity extends MapActivity {

    /** The sorting selected by the user: 0 by name, 1 by distance, 2 by rating. */
    private int mSelectedPoiSorting = 0;

    /** Holds the category selected by the user. If null, the result set will contain all categories. */
    private String mSelectedPoiCategory = null;

    /** The last known location of a GPS fix. */
    private Location mLastKnownLocation;

    /** The location manager instance. */
    LocationManager mLocationManager;

    /** Resolves the last known location into an address, on its own thread. */
    private final HandlerThread mGeocoderThread = new HandlerThread("PoiGeocoder");

    /**
     * Bound to the geocoder thread's looper, so PoiHandler.handleMessage and its blocking geocoder
     * call run off the UI thread. It is null until onCreate runs.
     */
    private Handler mHandler;

    /** The listeners of all relocate taps, removed when the screen is destroyed. */
    private final ArrayList<LocationListener> mLocationListeners = new ArrayList<LocationListener>();

    /** The RadioGroup containing all buttons used to sort the list. */
    private RadioGroup mSortingSelection;

    /** The button used to sort by distance. */
    private RadioButton mSortingButtonDistance;

    /** The drawable representing each POI in the map. */
    private Drawable mPoiDrawable;

    /** The list view containing POIs. */
    private ListView mListView;

    /** The map components showing the POIs. */
    private CustomMapView mMap;

    /**
     * Grip that is dragged or tapped to move the category dropdown; its label is set to the name
     * of the chosen category.
     */
    private Button mCategoryGrip;

    /**
     * Used only from PoiHandler on the geocoder thread.
     */
    private Geocoder mGeocoder;

    /**
     * Receives the address text built in PoiHandler, set through runOnUiThread.
     */
    private TextView mPositionDetails;

    /**
     * Whole dropdown container; every open and close animation is applied to this view rather than
     * to the inner layout.
     */
    private RelativeLayout mCategoryOuterLayout;

    /**
     * Holds the category list; VISIBLE means the dropdown is open, GONE means it is closed.
     */
    private LinearLayout mCategoryInnerLayout;

    /**
     * Measured height of the inner layout, captured once in initCategories. It is the travel
     * distance for every open and close animation and stays 0 until the first layout pass with a
     * non-zero height.
     */
    private int mCategoryInnerLayoutHeight;

    /**
     * One instance for the grip, so drag state survives between the down, move and up events of a
     * gesture.
     */
    private final CategoryOnTouchListener mCategoryToogleListener = new CategoryOnTouchListener();

    /**
     * Parent in which the list and the map swap places at child index 0 during the flip.
     */
    private RelativeLayout mCompleteLayout;

    /**
     * Shared by both adapters to inflate their row layouts.
     */
    LayoutInflater mInflater;

    /**
     * Its updateProperties is the reload path for the sort buttons, category clicks and the
     * constructor call in onCreate.
     */
    private PropertiesListAdapter mPoiAdapter;

    private final AnimationListener mOpenMapListener = new PmxAnimationListener() {
        /**
         * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            // Second half of the flip: the list has been scaled to zero width about its horizontal
            // center and is now swapped for the map, shown at index 0 below the other children,
            // which then grows back to full width from the same pivot.
            Animation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, mCompleteLayout.getWidth() / 2.0f, 0.0f);
            // 250 ms for each half, so a full flip takes 500 ms. Fill-after keeps the end scale in
            // place once the animation stops.
            scaleAnimation.setDuration(250);
            scaleAnimation.setFillAfter(true);
            // The map is not a child of the layout until this runs for the first time. Index 0
            // makes it the first child drawn, so the layout's other children are drawn over it.
            mCompleteLayout.removeView(mListView);
            mMap.setVisibility(View.VISIBLE);
            mCompleteLayout.addView(mMap, 0);
            mMap.startAnimation(scaleAnimation);
        }
    };

    private final AnimationListener mOpenListView = new PmxAnimationListener() {
        /**
         * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            // Mirror of mOpenMapListener: the map has shrunk to zero width, so it is replaced by
            // the list, which then grows back from the same horizontal pivot.
            Animation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, mCompleteLayout.getWidth() / 2.0f, 0.0f);
            scaleAnimation.setDuration(250);
            scaleAnimation.setFillAfter(true);
            // The map keeps its VISIBLE state after removal, so on the next flip to the map only
            // its re-adding and animation matter.
            mCompleteLayout.removeView(mMap);
            mCompleteLayout.addView(mListView, 0);
            mListView.startAnimation(scaleAnimation);
        }
    };

    /**
     * True while the list is shown. It selects which view the map button shrinks and is flipped as
     * soon as that first half starts, not when the swap ends.
     */
    private boolean mListViewVisible = true;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests a 32-bit window surface before the content view is set.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        this.setContentView(R.layout.activity_poi);

        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mGeocoder = new Geocoder(this);
        // The thread must be started before getLooper; HandlerThread.getLooper waits until the
        // thread's looper exists and returns null for a thread that is not alive.
        mGeocoderThread.start();
        mHandler = new PoiHandler(mGeocoderThread.getLooper());

        // Initialize layout components
        mPositionDetails = (TextView) findViewById(R.id.position_details);
        // One drawable shared by every PoiOverlay created in updateMapView.
        mPoiDrawable = getResources().getDrawable(R.drawable.poi_gmap_marker);
        mSortingSelection = (RadioGroup) findViewById(R.id.poi_radio_group);
        mSortingButtonDistance = (RadioButton) findViewById(R.id.poi_radio_button_distance);
        Button relocateButton = (Button) findViewById(R.id.activity_relocate_button);
        relocateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                // Starts a coarse location request (every 10 s or 100 m), unless no provider is
                // enabled. Each tap registers a new listener, and each listener unregisters itself
                // after its second fix.
                String provider = mLocationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    // Kept in mLocationListeners so onDestroy can stop this listener even if it
                    // never received its two positions.
                    LocationListener listener = new CustomLocationListener();
                    mLocationListeners.add(listener);
                    mLocationManager.requestLocationUpdates(provider, 10 * 1000, 100, listener);
                }

            }
        });

        // Initialize map properties
        mMap = new CustomMapView(this, SelriNoApplication.getStringValue("map_api_key"));
        mMap.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mMap.displayZoomControls(false);
        mMap.setBuiltInZoomControls(false);
        mMap.setEnabled(true);
        mMap.setClickable(true);
        mMap.setFocusable(true);
        mMap.setVisibility(View.INVISIBLE);
        mMap.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only on finger lift, so a pan gesture triggers one query after it ends rather
                // than one per move event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Location loc = new Location("temp_location");
                    // Converts microdegrees to degrees, e.g. a latitudeE6 of 52500000 becomes
                    // 52.5.
                    loc.setLatitude(mMap.getMapCenter().getLatitudeE6() / 1E6);
                    loc.setLongitude(mMap.getMapCenter().getLongitudeE6() / 1E6);
                    // Sorted by distance to the map center
                    ArrayList<Property> properties = SelriNoApplication.getDatabaseAdapter().getSortedProperties(
                            1, loc, mSelectedPoiCategory);
                    // Redraws the markers for the POIs nearest the new center without moving or
                    // zooming the map.
                    updateMapView(properties, false);
                }
                // Returning false leaves the event unconsumed, so the map still handles its own
                // panning.
                return false;
            }
        });
        // The database has to be opened before the two adapters are built below, since both query
        // it in their constructors.
        DatabaseAdapter dbAdapter = SelriNoApplication.getDatabaseAdapter();
        dbAdapter.open(2, FileHelper.getFullPath("content/poi//poi.sqlite3"));

        // Set the logic for the sorting RadioButtons
        mSortingSelection.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.poi_radio_button_abc) {
                    mSelectedPoiSorting = 0;
                } else if (checkedId == R.id.poi_radio_button_distance) {
                    mSelectedPoiSorting = 1;
                } else if (checkedId == R.id.poi_radio_button_rating) {
                    mSelectedPoiSorting = 2;
                }
                // Re-queries with the new sorting index and recenters the map on the new results.
                mPoiAdapter.updateProperties();

                // Remove open category dialogue
                closePoiCategories();
            }
        });

        // Its constructor queries at once, and mLastKnownLocation is still null at this point
        // because no relocate tap has happened yet.
        mPoiAdapter = new PropertiesListAdapter();
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setAdapter(mPoiAdapter);
        mListView.setOnItemClickListener(new PoiItemClickListener());
        mListView.setDivider(null);

        // Runs after mPoiAdapter exists, because a category click calls
        // mPoiAdapter.updateProperties.
        initCategories();

        mCompleteLayout = (RelativeLayout) findViewById(R.id.activity_poi_layout);
        Button mapButton = (Button) findViewById(R.id.poi_button_map);
        mapButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Animation animation;
                // First half of the flip: the visible view is scaled horizontally from full width
                // to zero around its center, e.g. a 480 px wide list pivots at x = 240. The
                // attached listener performs the swap when this half ends.
                if (mListViewVisible) {
                    animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, mListView.getWidth() / 2.0f, 0.0f);
                    animation.setDuration(250);
                    animation.setFillAfter(true);
                    animation.setAnimationListener(mOpenMapListener);
                    mListView.startAnimation(animation);
                } else {
                    animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, mListView.getWidth() / 2.0f, 0.0f);
                    animation.setDuration(250);
                    animation.setFillAfter(true);
                    animation.setAnimationListener(mOpenListView);
                    mMap.startAnimation(animation);
                }
                mListViewVisible = !mListViewVisible;
            }
        });
    }

    /**
     * @see com.google.android.maps.MapActivity#isRouteDisplayed()
     */
    @Override
    protected boolean isRouteDisplayed() {
        // No route is drawn on this map.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session follows the visible lifetime of the activity, paired with onStop.
        FlurryAgent.onStartSession(this, SelriNoApplication.getStringValue("flurry_api_key"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        // Stops updates for every listener any relocate tap created, including ones that already
        // unregistered themselves.
        for (LocationListener listener : mLocationListeners) {
            mLocationManager.removeUpdates(listener);
        }
        // Looper.quit discards messages still queued, so a pending geocode request is dropped
        // instead of running after the activity is gone.
        mGeocoderThread.quit();
        super.onDestroy();
    }

    /**
     * Set up the rating view, turning on the correct amount of stars
     * 
     * @param view
     * @param rating
     */
    public static void setupRating(View view, int rating) {
        if (rating >= 1) {
            ((ImageView) view.findViewById(R.id.first_star)).setImageResource(R.drawable.poi_ratingbig_on);
        } else {
            ((ImageView) view.findViewById(R.id.first_star)).setImageResource(R.drawable.poi_ratingbig_off);
        }

        if (rating >= 2) {
            ((ImageView) view.findViewById(R.id.second_star)).setImageResource(R.drawable.poi_ratingbig_on);
        } else {
            ((ImageView) view.findViewById(R.id.second_star)).setImageResource(R.drawable.poi_ratingbig_off);
        }
        if (rating >= 3) {
            ((ImageView) view.findViewById(R.id.third_star)).setImageResource(R.drawable.poi_ratingbig_on);
        } else {
            ((ImageView) view.findViewById(R.id.third_star)).setImageResource(R.drawable.poi_ratingbig_off);
        }
        if (rating >= 4) {
            ((ImageView) view.findViewById(R.id.fourth_star)).setImageResource(R.drawable.poi_ratingbig_on);
        } else {
            ((ImageView) view.findViewById(R.id.fourth_star)).setImageResource(R.drawable.poi_ratingbig_off);
        }
        if (rating >= 5) {
            ((ImageView) view.findViewById(R.id.fifth_star)).setImageResource(R.drawable.poi_ratingbig_on);
        } else {
            ((ImageView) view.findViewById(R.id.fifth_star)).setImageResource(R.drawable.poi_ratingbig_off);
        }
    }

    /**
     * Sets up the category dropdown, loads all available categories and sets the Adapter.
     */
    private void initCategories() {
        mCategoryOuterLayout = (RelativeLayout) findViewById(R.id.poi_category_outer_layout);
        // Consuming every touch keeps taps on the dropdown area from reaching the list or map
        // beneath it.
        mCategoryOuterLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mCategoryGrip = (Button) findViewById(R.id.poi_category_grip);
        // The grip's listener drags the outer layout; the outer layout's own listener above only
        // swallows touches.
        mCategoryGrip.setOnTouchListener(mCategoryToogleListener);

        mCategoryInnerLayout = (LinearLayout) findViewById(R.id.poi_category_inner_layout);
        // The inner layout must be laid out once while visible for its height to be known. The
        // first pass with a height above 0 records that height, hides the layout and removes the
        // listener, so this runs only once.
        mCategoryInnerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            /**
             * @see android.view.ViewTreeObserver.OnGlobalLayoutListener#onGlobalLayout()
             */
            @Override
            public void onGlobalLayout() {
                if (mCategoryInnerLayout.getHeight() > 0) {
                    mCategoryInnerLayoutHeight = mCategoryInnerLayout.getHeight();
                    mCategoryInnerLayout.setVisibility(View.GONE);
                    mCategoryInnerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        ((ListView) findViewById(R.id.poi_category_content)).setAdapter(new PoiCategoriesAdapter());
    }

    /**
     * Update the map view to show the POIs passed as arguments.
     * 
     * @param properties
     * @param setCenterAndZoom
     *            set the displayed area to span all POIs
     */
    public void updateMapView(ArrayList<Property> properties, boolean setCenterAndZoom) {
        // Counts processed properties; the results are already sorted, so the markers go to the
        // first ten of the current order.
        int counter = 0;
        // Determine how much of the map is used by the specified locations.
        int minLat = Integer.MAX_VALUE;
        int maxLat = Integer.MIN_VALUE;
        int minLong = Integer.MAX_VALUE;
        int maxLong = Integer.MIN_VALUE;

        // Update the map view with the new POIs
        List<Overlay> mapOverlays = mMap.getOverlays();
        // Clearing first makes every call replace the markers instead of adding to them.
        mapOverlays.clear();
        for (Property property : properties) {
            // Checked before incrementing, so positions 0 to 9 pass and the eleventh property
            // stops the loop.
            if (counter++ >= 10) {
                break;
            }
            // Degrees become truncated microdegrees, e.g. 48.1371 becomes 48137100.
            minLat = (int) Math.min(minLat, property.mLat * 1E6);
            maxLat = (int) Math.max(maxLat, property.mLat * 1E6);
            minLong = (int) Math.min(minLong, property.mLng * 1E6);
            maxLong = (int) Math.max(maxLong, property.mLng * 1E6);
            // One overlay per POI, each holding a single item with empty title and snippet.
            PoiOverlay overlay = new PoiOverlay(mPoiDrawable);
            overlay.addOverlay(new OverlayItem(new GeoPoint((int) (property.mLat * 1E6), (int) (property.mLng * 1E6)), "", ""));
            mapOverlays.add(overlay);
        }

        // Center the map to the area spanned by all properties
        if (setCenterAndZoom) {
            // Adds a 10% margin to the span, e.g. a latitude span of 20000 microdegrees is zoomed
            // as 22000. The center is the midpoint of the bounds, e.g. 48100000 and 48120000 give
            // 48110000.
            mMap.getController().zoomToSpan((int) (Math.abs(maxLat - minLat) * 1.1f), (int) (Math.abs(maxLong - minLong) * 1.1f));
            mMap.getController().animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLong + minLong) / 2));
        }
        // Draw changes to the map
        mMap.postInvalidate();
    }

    /**
     * Each message, whatever its content, reverse geocodes mLastKnownLocation on the geocoder
     * thread. The result is handed to the UI thread, because views may only be changed there.
     */
    @SuppressLint("HandlerLeak")
    private class PoiHandler extends Handler {

        PoiHandler(Looper looper) {
            super(looper);
        }

        /**
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            if (mLastKnownLocation != null) {
                try {
                    // Asks for at most one address; Geocoder.getFromLocation can block on network
                    // I/O, which is why it runs on this thread.
                    List<Address> locationAddress = mGeocoder.getFromLocation(mLastKnownLocation.getLatitude(),
                            mLastKnownLocation.getLongitude(), 1);
                    if (locationAddress != null && locationAddress.size() >= 1) {
                        Address address = locationAddress.get(0);
                        if (address != null) {
                            System.out.println(address + "::" + address.getSubLocality() + "::" + address.getLocality());
                            // Builds up to two lines, e.g. sub-locality "Old Town", postal code
                            // "12345" and locality "Springfield" give "Old Town\n12345
                            // Springfield". Missing parts are left out.
                            StringBuilder sb = new StringBuilder();
                            if (address.getSubLocality() != null) {
                                sb.append(address.getSubLocality()).append("\n");
                            }
                            if (address.getPostalCode() != null) {
                                sb.append(address.getPostalCode()).append(" ");
                            }
                            if (address.getLocality() != null) {
                                sb.append(address.getLocality());
                            }
                            // The second address line is used only when none of the three parts
                            // above exist; if it is also null, an empty string is shown.
                            if (sb.length() == 0 && address.getAddressLine(1) != null) {
                                sb.append(address.getAddressLine(1));
                            }
                            final String positionDetails = sb.toString();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mPositionDetails.setText(positionDetails);
                                    // The distance sort button is enabled only after a location
                                    // has been resolved into an address.
                                    setDistanceButtonState(true);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    // A failed lookup leaves the previous position text and the button state
                    // unchanged.
                    Log.e("PoiActivity", "Can't resolve location", e);
                }
            }
        }
    }

    /**
     * Two-phase listener: the first position, from the coarse provider chosen on the relocate tap,
     * is stored and geocoded, and the listener re-registers itself on the best fine provider with
     * a 50 m minimum distance. The second position is stored and geocoded, after which the
     * listener unregisters for good. mIsFirstRun is per instance, so each tap runs its own two
     * phases.
     */
    private class CustomLocationListener implements LocationListener {

        boolean mIsFirstRun = true;

        /**
         * @see android.location.LocationListener#onLocationChanged(android.location.Location)
         */
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                if (mIsFirstRun) {
                    mIsFirstRun = false;
                    mLastKnownLocation = location;
                    // Queues a geocode of the location just stored; the message value is not read
                    // by PoiHandler.
                    mHandler.sendEmptyMessage(0);
                    // Detaches from the coarse provider before the same listener is registered
                    // again on the fine one.
                    mLocationManager.removeUpdates(this);

                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    mLocationManager.requestLocationUpdates(mLocationManager.getBestProvider(criteria, true), 10 * 1000, 50, this);
                } else {
                    mLastKnownLocation = location;
                    mHandler.sendEmptyMessage(0);
                    // Neither position reloads the list or the map; a later sort change or
                    // category pick uses mLastKnownLocation.
                    mLocationManager.removeUpdates(this);
                }
            }
        }

        /**
         * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
         */
        @Override
        public void onProviderDisabled(String provider) {
            // do nothing
        }

        /**
         * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
         */
        @Override
        public void onProviderEnabled(String provider) {
            // do nothing
        }

        /**
         * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // do nothing
        }
    }

    /**
     * Only acts when the dropdown is open. It slides the whole outer layout up by the measured
     * height over 500 ms, then clears the animation and hides the inner layout, so the layout
     * returns to its place already collapsed. Called after a sort change, a category pick and a
     * list item click.
     */
    private void closePoiCategories() {
        if (mCategoryInnerLayout.getVisibility() == View.VISIBLE) {
            TranslateAnimation closingAnimation = new TranslateAnimation(0f, 0f, 0f, -mCategoryInnerLayoutHeight);
            closingAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // NOTHING
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOTHING
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mCategoryOuterLayout.clearAnimation();
                    mCategoryInnerLayout.setVisibility(View.GONE);
                }
            });
            closingAnimation.setDuration(500);
            mCategoryOuterLayout.startAnimation(closingAnimation);
        }
    }

    private class CustomAnimationListener implements AnimationListener {

        /**
         * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
         */
        @Override
        public void onAnimationStart(Animation animation) {
            // NOTHING
        }

        /**
         * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
         */
        @Override
        public void onAnimationRepeat(Animation animation) {
            // NOTHING
        }

        /**
         * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            // NOTHING
        }
    }

    /**
     * Drags the dropdown with the finger. Positions are vertical offsets where 0 is fully open and
     * -mCategoryInnerLayoutHeight is fully closed. Each event starts a new TranslateAnimation of
     * the outer layout from mOldY to mNewY: moves hold their end point, and the release animates
     * to fully open or fully closed.
     */
    private class CategoryOnTouchListener implements OnTouchListener {

        /**
         * Stays true until the finger moves more than 5% of the dropdown height, so a tap toggles
         * the dropdown instead of acting as a drag.
         */
        private boolean mIsClick;

        /**
         * Decided on release; when true, the final animation hides the inner layout when it ends.
         */
        private boolean mClosing;

        private TranslateAnimation mTranslateAnimation;

        /**
         * Offset at touch-down: 0 if the dropdown was open, minus its height if it was closed.
         */
        private float mFirstY;

        /**
         * Furthest point reached toward the other state: the largest offset when the gesture
         * started closed, the smallest when it started open.
         */
        private float mMaxY;

        private float mOldY;

        private float mNewY;

        /**
         * Touch Y at touch-down; the drag offset is the current Y minus this value.
         */
        private float mOffsetY;

        private int mAnimationDuration;

        /**
         * Time of the previous animation start, used to time move animations.
         */
        private long mLastTimeTriggered;

        /**
         * Time of touch-down, used to scale the release animation's duration.
         */
        private long mStartTime;

        /**
         * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Makes the inner layout visible so it is drawn while dragging; starting from
                    // closed, the zero-length animation from -height to -height below holds it out
                    // of sight at first.
                    mOldY = mCategoryInnerLayout.getVisibility() == View.VISIBLE ? 0 : -mCategoryInnerLayoutHeight;
                    mNewY = mOldY;
                    mFirstY = mOldY;
                    mMaxY = mOldY;
                    mOffsetY = event.getY();
                    mAnimationDuration = 0;
                    mStartTime = System.currentTimeMillis();
                    mIsClick = true;
                    mCategoryInnerLayout.setVisibility(View.VISIBLE);
                    mCategoryInnerLayout.setBackgroundResource(R.drawable.poi_subheader_background_complete);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mOldY = mNewY;
                    // Clamps the drag offset to the range from minus the height to 0. With a
                    // height of 300 and a down Y of 40, a Y of 100 gives 60, which is clamped to
                    // 0, and a Y of -400 gives -440, which is clamped to -300.
                    mNewY = event.getY() - mOffsetY < -mCategoryInnerLayoutHeight ? -mCategoryInnerLayoutHeight : event.getY()
                            - mOffsetY > 0 ? 0 : event.getY() - mOffsetY;
                    // Updates the extreme only in the direction away from the start state.
                    mMaxY = mFirstY == -mCategoryInnerLayoutHeight && mNewY > mMaxY ? mNewY : mFirstY == 0 && mNewY < mMaxY ? mNewY
                            : mMaxY;
                    // Each move animation lasts as long as the gap since the previous event, so
                    // the layout glides to the new point at about the pace of the finger.
                    mAnimationDuration = (int) (System.currentTimeMillis() - mLastTimeTriggered);
                    // For a height of 300 the threshold is 15 px, measured as the absolute value
                    // of mFirstY minus mOffsetY minus the current Y.
                    if (mIsClick && Math.abs(mFirstY - mOffsetY - event.getY()) > mCategoryInnerLayoutHeight * 0.05) {
                        mIsClick = false;

                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The release position is recomputed and clamped from this event rather than
                    // taken from the last move.
                    mOldY = event.getY() - mOffsetY < -mCategoryInnerLayoutHeight ? -mCategoryInnerLayoutHeight : event.getY()
                            - mOffsetY > 0 ? 0 : event.getY() - mOffsetY;
                    float animationOffset;
                    // A tap closes the dropdown if it started open and opens it if it started
                    // closed. A drag closes unless released past the midpoint between start and
                    // extreme: starting closed at -300 with an extreme of -100, the midpoint is
                    // -200, so a release at -150 opens it and one at -250 closes it.
                    if (mIsClick ? !(mFirstY < -mCategoryInnerLayoutHeight / 2.0f) : !(mOldY > (mFirstY + mMaxY) / 2)) {
                        // Remaining distance to travel: closing from -100 with a height of 300
                        // leaves 200 px, and opening from -150 leaves 150 px.
                        animationOffset = mCategoryInnerLayoutHeight + mOldY;
                        mNewY = -mCategoryInnerLayoutHeight;
                        mClosing = true;
                    } else {
                        animationOffset = -mOldY;
                        mNewY = 0;
                        mClosing = false;
                    }

                    if (mIsClick) {
                        mAnimationDuration = 500;
                    } else {
                        // Scales the drag's elapsed time by the ratio of remaining to covered
                        // distance, e.g. 200 ms with 150 of 300 px left gives 200 * 150 / 150 =
                        // 200 ms, capped at 500 ms.
                        mAnimationDuration = (int) ((System.currentTimeMillis() - mStartTime) * animationOffset / (mCategoryInnerLayoutHeight - animationOffset));
                        mAnimationDuration = mAnimationDuration > 500 ? 500 : mAnimationDuration;
                    }

            }
            mTranslateAnimation = new TranslateAnimation(0f, 0f, mOldY, mNewY);
            // During a drag, fill-after keeps the layout at the end of each partial move until the
            // next event replaces the animation.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                mTranslateAnimation.setFillAfter(true);
            } else {

                // Without fill-after the layout would jump back to its laid-out position, so when
                // closing, the end listener hides the inner layout and clears the animation. When
                // opening, the laid-out position is already the open one.
                if (mClosing) {
                    mTranslateAnimation.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // NOTHING
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // NOTHING
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mCategoryOuterLayout.clearAnimation();
                            mCategoryInnerLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }
            mTranslateAnimation.setDuration(mAnimationDuration);
            mCategoryOuterLayout.startAnimation(mTranslateAnimation);
            mLastTimeTriggered = System.currentTimeMillis();
            // Consuming every event keeps the move and up events of the gesture coming to this
            // listener.
            return true;
        }
    }

    /**
     * Switches the distance sort button between its active and inactive look and makes it
     * clickable only when activated.
     */
    private void setDistanceButtonState(boolean activated) {
        if (activated) {
            mSortingButtonDistance.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.poi_header_button_middle_background_selector));
            mSortingButtonDistance.setTextColor(getResources().getColor(R.color.white));
        } else {
            mSortingButtonDistance.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.poi_header_button_middle_background_notactive));
            mSortingButtonDistance.setTextColor(getResources().getColor(R.color.font));
        }
        mSortingButtonDistance.setClickable(activated);
    }

    /**
     * Holds the current query result. updateProperties re-queries with the current sorting, last
     * location and category, refreshes the rows and redraws the map zoomed to the results.
     */
    private class PropertiesListAdapter extends BaseAdapter {

        private class ViewHolder {

            TextView mTextName;

            TextView mTextDistance;

            TextView mTextDescription;

            ImageView mImagePicture;

            TextView mTextCategory;

            ImageView mImageFirstStar;

            ImageView mImageSecondStar;

            ImageView mImageThirdStar;

            ImageView mImageFourthStar;

            ImageView mImageFifthStar;
        }

        private ArrayList<Property> mProperties;

        /**
         * Scratch reference to the row being bound in getView.
         */
        private Property mProperty;

        /**
         * Decoded once per adapter and reused for every row without a picture.
         */
        private final Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.poi_default_image);

        /**
         * Reassigned on each getView call to the holder of the row being bound.
         */
        private ViewHolder mHolder;

        public PropertiesListAdapter() {
            updateProperties();
        }

        public void updateProperties() {
            // mLastKnownLocation may be null here, which is the case for the constructor call made
            // from onCreate.
            mProperties = SelriNoApplication.getDatabaseAdapter().getSortedProperties(mSelectedPoiSorting,
                    mLastKnownLocation, mSelectedPoiCategory);
            notifyDataSetChanged();
            // Passing true zooms and centers the map on the first ten results.
            updateMapView(mProperties, true);
        }

        /**
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return mProperties.size();
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return mProperties.get(position);
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is given; the looked-up child views are
            // cached in the row's tag so recycled rows skip the findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_poi_list_entry, null);
                mHolder = new ViewHolder();
                mHolder.mTextName = (TextView) convertView.findViewById(R.id.poi_list_entry_name);
                mHolder.mTextDescription = (TextView) convertView.findViewById(R.id.poi_list_entry_description);
                mHolder.mImagePicture = (ImageView) convertView.findViewById(R.id.poi_list_entry_picture);
                mHolder.mTextDistance = (TextView) convertView.findViewById(R.id.poi_list_entry_text_distance);
                mHolder.mTextCategory = (TextView) convertView.findViewById(R.id.poi_list_entry_text_category);
                mHolder.mImageFirstStar = (ImageView) convertView.findViewById(R.id.first_star);
                mHolder.mImageSecondStar = (ImageView) convertView.findViewById(R.id.second_star);
                mHolder.mImageThirdStar = (ImageView) convertView.findViewById(R.id.third_star);
                mHolder.mImageFourthStar = (ImageView) convertView.findViewById(R.id.fourth_star);
                mHolder.mImageFifthStar = (ImageView) convertView.findViewById(R.id.fifth_star);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            mProperty = mProperties.get(position);
            mHolder.mTextName.setText(mProperty.mName);
            mHolder.mTextDescription.setText(mProperty.mDescription);
            if (mProperty.mPicture != null) {
                // The picture file name is resolved under content/poi/ and decoded through
                // BitmapLoader each time the row is bound.
                mHolder.mImagePicture.setImageBitmap(BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("content/poi/")
                        + mProperty.mPicture));
            } else {
                mHolder.mImagePicture.setImageBitmap(defaultBitmap);
            }
            // A distance of -1 means none is known, so the text is cleared; otherwise it is
            // truncated to whole meters, e.g. 153.8 shows as "153 m".
            if (mProperty.mDistance != -1) {
                mHolder.mTextDistance.setText((int) mProperty.mDistance + " m");
            } else {
                mHolder.mTextDistance.setText(null);
            }
            mHolder.mTextCategory.setText(mProperty.mCategory);
            setupRating(mHolder, mProperty.mRating);
            return convertView;
        }

        /**
         * Applies the same star mapping as the static setupRating, but to the holder's cached
         * views.
         */
        private void setupRating(ViewHolder holder, int rating) {
            holder.mImageFirstStar.setImageResource(rating >= 1 ? R.drawable.poi_ratingbig_on : R.drawable.poi_ratingbig_off);
            holder.mImageSecondStar.setImageResource(rating >= 2 ? R.drawable.poi_ratingbig_on : R.drawable.poi_ratingbig_off);
            holder.mImageThirdStar.setImageResource(rating >= 3 ? R.drawable.poi_ratingbig_on : R.drawable.poi_ratingbig_off);
            holder.mImageFourthStar.setImageResource(rating >= 4 ? R.drawable.poi_ratingbig_on : R.drawable.poi_ratingbig_off);
            holder.mImageFifthStar.setImageResource(rating >= 5 ? R.drawable.poi_ratingbig_on : R.drawable.poi_ratingbig_off);
        }
    }

    /**
     * Lists the database categories behind an extra first entry labelled with the localized
     * all-categories string. Choosing position 0 stores a null category, which the database query
     * takes as no filter.
     */
    private class PoiCategoriesAdapter extends BaseAdapter {

        private class ViewHolder {

            TextView mTextName;

            ImageView mImageCheckmark;
        }

        private final ArrayList<PoiCategory> mCategories;

        private ViewHolder mHolder;

        public PoiCategoriesAdapter () {
            mCategories = SelriNoApplication.getDatabaseAdapter().getAllPoiCategories();
            PoiCategory allCategory = new PoiCategory();
            allCategory.mName = getResources().getString(R.string.all_poi_categories);
            // The extra entry is inserted at index 0, so position 0 always means all categories
            // and every database category shifts down by one.
            mCategories.add(0, allCategory);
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
        public Object getItem(int position) {
            return mCategories.get(position);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_poi_category_item, null);
                mHolder = new ViewHolder();
                mHolder.mTextName = (TextView) convertView.findViewById(R.id.poi_category_item_name);
                mHolder.mImageCheckmark = (ImageView) convertView.findViewById(R.id.poi_category_item_checkmark);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.mTextName.setText(mCategories.get(position).mName);
            // The checkmark marks position 0 while no filter is set, and otherwise the row whose
            // name matches mSelectedPoiCategory.
            mHolder.mImageCheckmark.setVisibility(mSelectedPoiCategory == null && position == 0
                    || mSelectedPoiCategory == mCategories.get(position).mName ? View.VISIBLE : View.INVISIBLE);
            // A new listener is attached each time the row is bound, capturing that binding's
            // position.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSelectedPoiCategory = position == 0 ? null : mCategories.get(position).mName;
                    mCategoryGrip.setText(mCategories.get(position).mName);
                    mPoiAdapter.updateProperties();
                    // Invalidating redraws every row so the checkmark moves to the new choice.
                    notifyDataSetInvalidated();
                    // Close the category dropdown
                    closePoiCategories();
                }
            });
            return convertView;
        }

    }

    /**
     * Opens the detail screen for the tapped POI, passing its mId under the POI_DETAIL_ID extra,
     * and closes the category dropdown if it is open. The list position indexes straight into the
     * adapter's current result list.
     */
    private class PoiItemClickListener implements OnItemClickListener {

        /**
         * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
         *      long)
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Property selectedProperty = ((Property) mPoiAdapter.getItem(position));
            Intent poiDetailIntent = new Intent(PoiActivity.this, PoiDetailActivity.class);
            poiDetailIntent.putExtra("POI_DETAIL_ID", selectedProperty.mId);
            startActivity(poiDetailIntent);
            closePoiCategories();
        }
    }
}
