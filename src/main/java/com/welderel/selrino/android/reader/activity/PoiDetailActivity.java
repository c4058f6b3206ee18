/*
 * Shows the detail screen for one point of interest. It loads the property record by the id passed
 * in the launching intent and fills in its name, description, optional picture, star rating,
 * address and contact rows, and per-topic rating rows. It also builds a map centred on the point
 * with a single marker. The loaded record is kept in mProperty and read both during onCreate and
 * later by the map buttons, so it must be loaded before any view setup runs. An analytics session
 * is opened in onStart and closed in onStop.
 */
package com.welderel.selrino.android.reader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.Property;
import com.welderel.selrino.android.reader.overlay.PoiOverlay;
import com.welderel.selrino.android.reader.view.CustomMapView;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.StringHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.List;

public class PoiDetailActivity extends MapActivity {

	public static final String PREFIX_POI_URL = "poi://";

	private LayoutInflater mInflater;
	private MapView mMap;
	private TextView mName;
	private TextView mDescription;
	private ImageView mPicture;
	private DatabaseAdapter mDbAdapter;
	/**
	 * Loaded once in onCreate and never replaced. The setup methods and the centre and route click
	 * handlers all read their coordinates and texts from it.
	 */
	private Property mProperty;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.activity_poi_detail);

		mInflater = getLayoutInflater();

		// Bundle.getInt returns 0 when the key is absent, so a missing extra looks up the record
		// with id 0.
		int id = getIntent().getExtras().getInt("POI_DETAIL_ID");
		mDbAdapter = SelriNoApplication.getDatabaseAdapter();
		final String poiDbPath = FileHelper.getFullPath("content/poi//poi.sqlite3");
		// The adapter is opened on the POI database file before the lookup on the next line; the
		// query depends on that open call.
		mDbAdapter.open(2, poiDbPath);
		mProperty = mDbAdapter.getPropertyDetailsById(id);

		mName = (TextView) findViewById(R.id.poi_detail_name);
		mName.setText(mProperty.mName);
		mDescription = (TextView) findViewById(R.id.poi_detail_description);
		mDescription.setText(mProperty.mDescription);
		// initMap must run before mMap is used below for the controller, the overlays and addView.
		// initPoiPicture needs mProperty, which is loaded above.
		initMap();
		initPoiPicture();
		// GeoPoint takes integer microdegrees, so degrees are scaled by one million and truncated.
		// For example, a latitude of 48.137154 becomes 48137154.
		GeoPoint geoPosition = new GeoPoint(
				(int) (mProperty.mLat * 1E6),
				(int) (mProperty.mLng * 1E6));
		MapController mapController = mMap.getController();
		mapController.setZoom(18);
		mapController.setCenter(geoPosition);
		List<Overlay> mapOverlays = mMap.getOverlays();
		Drawable drawable = getResources().getDrawable(R.drawable.poi_gmap_marker);
		PoiOverlay itemizedOverlay = new PoiOverlay(drawable);
		OverlayItem overlayItem = new OverlayItem(geoPosition, "", "");
		// The overlay holds exactly one marker, drawn with the poi_gmap_marker drawable at the
		// same point the map is centred on.
		itemizedOverlay.addOverlay(overlayItem);
		mapOverlays.add(itemizedOverlay);

		RelativeLayout mapViewContainerLayout =
				(RelativeLayout) findViewById(R.id.mapview_container);
		RelativeLayout mapviewSpace = (RelativeLayout) mapViewContainerLayout
				.findViewById(R.id.mapview_space);
		// The map view is created in code rather than inflated. Inserting it at index 0 makes it
		// the first child of mapview_space, so siblings added later in the layout are drawn above
		// it.
		mapviewSpace.addView(mMap, 0);
		setupButtonHandling(mapViewContainerLayout);
		PoiActivity.setupRating(findViewById(R.id.starsLayout), mProperty.mRating);

		// Each method appends inflated rows to its own container: poi_details for contact data and
		// poi_schematics for the semantics entries.
		setUpDetails();
		setUpSchematics();
	}

	/**
	 * Builds the map view only. It is not attached here; onCreate adds it to mapview_space after
	 * the controller and overlay are set. Zoom controls are off, but the view stays clickable and
	 * focusable so it can still be panned.
	 */
	private void initMap() {
		mMap = new CustomMapView(this, SelriNoApplication.getStringValue("map_api_key"));
		mMap.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		mMap.displayZoomControls(false);
		mMap.setBuiltInZoomControls(false);
		mMap.setEnabled(true);
		mMap.setClickable(true);
		mMap.setFocusable(true);
	}

	private void initPoiPicture() {
		mPicture = (ImageView)findViewById(R.id.poi_detail_picture);
		// Only a null file name hides the picture. Otherwise the name is appended to the
		// content/poi/ folder and the bitmap is loaded through BitmapLoader.getDecryptedBitmap,
		// with its drop shadow shown alongside.
		if (mProperty.mPicture != null) {
			mPicture.setVisibility(View.VISIBLE);
			String picPath = FileHelper.getFullPath("content/poi/") + mProperty.mPicture;
			Bitmap decryptedBitmap = BitmapLoader.getDecryptedBitmap(picPath);
			mPicture.setImageBitmap(decryptedBitmap);
			ImageView dropShadow = (ImageView) findViewById(R.id.poi_detail_picture_shadow);
			dropShadow.setVisibility(View.VISIBLE);
		} else {
			// remove whole container if no picture
			findViewById(R.id.poi_detail_picture_container).setVisibility(View.GONE);
		}
	}

	/**
	 * Wires the four map buttons. The mapViewContainerLayout parameter is not read; every button
	 * is looked up from the activity.
	 */
	private void setupButtonHandling(RelativeLayout mapViewContainerLayout) {
		Button centerButton = (Button) findViewById(R.id.button_center);
		centerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Recomputes the same microdegree point used in onCreate and pans to it with
				// animation, bringing the marker back after the user has scrolled away.
				GeoPoint geoPoint = new GeoPoint((int) (mProperty.mLat * 1E6), (int) (mProperty.mLng * 1E6));
				MapController mapController = mMap.getController();
				mapController.animateTo(geoPoint);
			}
		});
		Button routeButton = (Button) findViewById(R.id.button_route);
		routeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hands the coordinates to any app that handles the maps URL as a destination. For
				// example, lat 48.1 and lng 11.5 give daddr=48.1,11.5.
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"http://maps.google.com/maps?daddr=" + mProperty.mLat + "," + mProperty.mLng));
				startActivity(intent);
			}
		});
		Button satelliteButton = (Button) findViewById(R.id.button_map_maptype);
		satelliteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// button_map_maptype switches the map to the plain map view, and
				// button_sat_maptype below switches it to satellite imagery.
				mMap.setSatellite(false);
			}
		});
		Button mapButton = (Button) findViewById(R.id.button_sat_maptype);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.setSatellite(true);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so each visible period of the screen is one analytics
		// session.
		FlurryAgent.onStartSession(this, SelriNoApplication.getStringValue("flurry_api_key"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Adds one row per semantics entry, in list order. Rows at odd positions (the 2nd, 4th, and so
	 * on) get the gradient background, which gives alternating stripes.
	 */
	private void setUpSchematics() {
		LinearLayout mDetailLayout = (LinearLayout) findViewById(R.id.poi_schematics);
		int cnt = 0;
		for (Property.PropertySemantics sem : mProperty.mSemantics) {
			RelativeLayout layout = (RelativeLayout) mInflater.inflate(
					R.layout.poi_semantics_entry, null);
			if (cnt % 2 == 1) {
				layout.setBackgroundResource(R.drawable.poi_schematics_background_gradient);
			}
			TextView name = (TextView) layout.findViewById(R.id.poi_semantics_name);
			name.setText(sem.mName + ":");
			TextView text = (TextView) layout.findViewById(R.id.poi_semantics_text);
			text.setText(sem.mContent);
			if (sem.mRating > 0) {
				setupSmallRating(layout, sem.mRating);
			} else {
				// INVISIBLE rather than GONE keeps the star area's space, so rows with and without
				// ratings keep the same layout.
				layout.findViewById(R.id.starsLayout).setVisibility(View.INVISIBLE);
			}
			mDetailLayout.addView(layout);
			cnt++;
		}
	}

	/**
	 * Turns on the first rate stars through nested thresholds. For example, rate 3 lights
	 * first_star, second_star and third_star. Values below 1 change nothing, and values above 5
	 * act like 5. It only switches stars on, so the unlit look comes from the inflated layout.
	 */
	public static void setupSmallRating(View v, int rate) {
		if (rate >= 1) {
			ImageView i = (ImageView) v.findViewById(R.id.first_star);
			i.setImageResource(R.drawable.poi_ratingsmall_on);
			if (rate >= 2) {
				i = (ImageView) v.findViewById(R.id.second_star);
				i.setImageResource(R.drawable.poi_ratingsmall_on);
				if (rate >= 3) {
					i = (ImageView) v.findViewById(R.id.third_star);
					i.setImageResource(R.drawable.poi_ratingsmall_on);
					if (rate >= 4) {
						i = (ImageView) v.findViewById(R.id.fourth_star);						
						i.setImageResource(R.drawable.poi_ratingsmall_on);
						if (rate >= 5) {
							i = (ImageView) v.findViewById(R.id.fifth_star);
							i.setImageResource(R.drawable.poi_ratingsmall_on);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds up to four rows in a fixed order: address, phone, email, web. Each row is added only
	 * when its field is non-empty according to StringHelper.isEmpty.
	 */
	private void setUpDetails() {
		LinearLayout mDetailLayout = (LinearLayout) findViewById(R.id.poi_details);
		Property.PropertyDetails details = mProperty.mDetails;
				
		if (!StringHelper.isEmpty(details.mCity) 
				|| !StringHelper.isEmpty(details.mPostalCode) 
				|| !StringHelper.isEmpty(details.mStreet) 
				|| !StringHelper.isEmpty(details.mHouseNr)) {
			// Gives street and house number on the first line and postal code and city on the
			// second. For example, "Main St", "5", "12345", "Town" give "Main St 5\n12345 Town",
			// while only a city gives "Town".
			StringBuilder addr = new StringBuilder();
			
			//append Street + houseNr
			if (details.mStreet != null) {
				addr.append(details.mStreet).append(" ");
			}
			if (details.mHouseNr != null) {
				addr.append(details.mHouseNr);
			}
			// The line break is added only when a street or house number was written, so an
			// address with just postal code and city has no leading empty line.
			if (addr.length() > 0) {
				addr.append("\n");
			}
			//append plz + city
			if (details.mPostalCode != null) {
				addr.append(details.mPostalCode).append(" ");
			}
			if (details.mCity != null) {
				addr.append(details.mCity);
			}
			RelativeLayout layout = (RelativeLayout) mInflater.inflate(
					R.layout.poi_detail_entry, null);
			ImageView picture = (ImageView) layout.findViewById(R.id.poi_detail_icon);
			picture.setImageResource(R.drawable.poi_address_marker);
			TextView text = (TextView) layout.findViewById(R.id.poi_detail_text);
			text.setText(addr.toString());
			mDetailLayout.addView(layout);
		}

		if (!StringHelper.isEmpty(details.mPhone)) {
			RelativeLayout layout = (RelativeLayout) mInflater.inflate(
					R.layout.poi_detail_entry, null);
			ImageView picture = (ImageView) layout.findViewById(R.id.poi_detail_icon);
			picture.setImageResource(R.drawable.poi_address_phone);
			TextView text = (TextView) layout.findViewById(R.id.poi_detail_text);
			text.setText(details.mPhone);
			mDetailLayout.addView(layout);
		}
		if (!StringHelper.isEmpty(details.mEmail)) {
			RelativeLayout layout = (RelativeLayout) mInflater.inflate(
					R.layout.poi_detail_entry, null);
			ImageView picture = (ImageView) layout.findViewById(R.id.poi_detail_icon);
			picture.setImageResource(R.drawable.poi_address_email);
			TextView text = (TextView) layout.findViewById(R.id.poi_detail_text);
			text.setText(details.mEmail);
			mDetailLayout.addView(layout);
		}
		if (!StringHelper.isEmpty(details.mWeb)) {
			RelativeLayout layout = (RelativeLayout) mInflater.inflate(
					R.layout.poi_detail_entry, null);
			ImageView picture = (ImageView) layout.findViewById(R.id.poi_detail_icon);
			picture.setImageResource(R.drawable.poi_address_web);
			TextView text = (TextView) layout.findViewById(R.id.poi_detail_text);
			text.setText(details.mWeb);
			mDetailLayout.addView(layout);
		}
	}
}
