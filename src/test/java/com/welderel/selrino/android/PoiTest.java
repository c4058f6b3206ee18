/*
 * Tests the points-of-interest screen that the reader toolbar opens for edition 103. Each test
 * reaches the list through openPoiList and reads rows through names. j39 checks both sort orders,
 * then fakes a geocoder address and device locations to test relocation, distance sorting, the
 * category filter and the map. j40 opens the first row's detail screen and checks the route intent
 * it sends.
 */
package com.welderel.selrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.welderel.selrino.android.database.entity.Property;
import com.welderel.selrino.android.host.AppHost;
import com.welderel.selrino.android.host.ReaderTestCase;
import com.welderel.selrino.android.reader.activity.PoiActivity;
import com.welderel.selrino.android.reader.activity.PoiDetailActivity;
import com.welderel.selrino.android.reader.view.CustomMapView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Points of interest: list, sorting, categories, map and details (J39, J40). */
public class PoiTest extends ReaderTestCase {

    /**
     * Reads the name of every row from the activity's list adapter in adapter order, so a later
     * sort or filter shows up directly in the returned list.
     */
    private List<String> names(PoiActivity poi) {
        ListView list = (ListView) poi.findViewById(android.R.id.list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Property) list.getAdapter().getItem(i)).mName);
        }
        return names;
    }

    /**
     * Opens edition 103, touches the pager with an offset of 0, -300 to bring up the toolbar, and
     * then presses its POI button; host.top returns the POI activity now on top.
     */
    private PoiActivity openPoiList() {
        openEdition(103);
        host.touch(pager(), 0, -300, 1500);
        host.click(R.id.activity_reader_toolbar_poi_button, 2000);
        return host.top(PoiActivity.class);
    }

    @Test
    public void j39_poiListSortsFiltersAndShowsTheMap() throws Exception {
        PoiActivity poi = openPoiList();
        // With this edition's data the default order and the rating order give the same three
        // names.
        assertEquals(List.of("Adventure playground", "Cafe Kinderzimmer", "Water playground"), names(poi));
        host.click(R.id.poi_radio_button_rating, 1000);
        assertEquals(List.of("Adventure playground", "Cafe Kinderzimmer", "Water playground"), names(poi));

        Address address = new Address(Locale.GERMANY);
        address.setPostalCode("13353");
        address.setLocality("Berlin");
        ShadowGeocoder.setIsPresent(true);
        java.lang.reflect.Field geocoder = PoiActivity.class.getDeclaredField("mGeocoder");
        geocoder.setAccessible(true);
        shadowOf((android.location.Geocoder) geocoder.get(poi)).setFromLocation(List.of(address));
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With every provider disabled, the relocate button must leave no location listener
        // registered.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        host.click(R.id.activity_relocate_button, 500);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, true);
        }
        host.click(R.id.activity_relocate_button, 500);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.531);
        here.setLongitude(13.381);
        // The same fix at 52.531, 13.381 is sent to every provider as a fresh copy carrying that
        // provider's name, so it does not matter which provider the activity listens to.
        for (String provider : locations.getAllProviders()) {
            here.setProvider(provider);
            shadowOf(locations).simulateLocation(provider, new Location(here));
        }
        host.run(1000);
        assertTrue(((TextView) poi.findViewById(R.id.position_details)).getText().toString().contains("Berlin"));
        host.click(R.id.poi_radio_button_distance, 1000);
        // Sorting by distance from that fix must put Water playground first.
        assertEquals("Water playground", names(poi).get(0));

        // Touching the grip opens the category drawer, and tapping row 1 filters the list down to
        // the single cafe.
        host.touch(poi.findViewById(R.id.poi_category_grip), 0, 0, 1500);
        host.tapRow((ListView) poi.findViewById(R.id.poi_category_content), 1, 1000);
        assertEquals(List.of("Cafe Kinderzimmer"), names(poi));

        host.click(R.id.poi_button_map, 2000);
        MapView map = null;
        // Only the layout's first child is checked; map stays null unless that child is a
        // CustomMapView.
        for (View v : List.of(((android.view.ViewGroup) poi.findViewById(R.id.activity_poi_layout)).getChildAt(0))) {
            map = v instanceof CustomMapView ? (MapView) v : null;
        }
        // With the filter still applied, the map is expected to carry exactly one overlay.
        assertEquals(1, map.getOverlays().size());
        assertEquals(View.VISIBLE, map.getVisibility());

        // Relocating on the map and then pressing back must leave no location listener registered.
        host.click(R.id.activity_relocate_button, 500);
        poi.onBackPressed();
        host.run(1000);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void j40_poiDetailShowsTheEntryAndRoutes() throws Exception {
        PoiActivity poi = openPoiList();
        ListView list = (ListView) poi.findViewById(android.R.id.list);
        // Row 0 is Adventure playground in the default order.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.run(2000);
        PoiDetailActivity detail = host.top(PoiDetailActivity.class);
        List<String> texts = AppHost.texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Adventure playground"));
        assertTrue(texts.toString(), texts.contains("+49 30 1234567"));
        assertTrue(texts.toString(), texts.contains("Opening hours:"));
        host.click(R.id.button_route, 1000);
        // The last intent that host.external recorded is the route request, and its destination
        // must be the entry's coordinates, 52.52,13.405.
        Intent route = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getDataString(), route.getDataString().contains("daddr=52.52,13.405"));
    }
}
