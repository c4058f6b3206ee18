package com.welderel.selrino.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.util.Utils;

/**
 * 
 * Base FragmentActivity that takes care of some general common practice like:
 * - Initiate activities according to screen orientation chosen in resources. -
 * Generic Flurry calls.
 * 
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the orientation before any subclass builds its views.
		Utils.applyScreenOrientation(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Session start and end follow onStart and onStop, so they stay balanced across activity
		// switches.
		FlurryAgent.onStartSession(this,
				SelriNoApplication.getStringValue("flurry_api_key"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
