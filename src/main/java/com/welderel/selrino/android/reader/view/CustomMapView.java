package com.welderel.selrino.android.reader.view;

import android.content.Context;

import com.google.android.maps.MapView;

/**
 * The POI screens' map, made in code with the app's map_api_key setting.
 */
public class CustomMapView extends MapView {

    /**
     * The API key comes from the caller rather than from a layout attribute.
     */
    public CustomMapView(Context context, String apiKey) {
        super(context, apiKey);
    }
}
