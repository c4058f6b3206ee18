package com.welderel.selrino.android;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.util.Utils;

/**
* Base Activity that takes care of some general common practice like:
*  - Initiate activities according to screen orientation chosen in resources.
*  - Generic Flurry calls.
*
*/
public class BaseActivity extends Activity {

	/**
	 * Becomes true on the first pause and is never reset after onCreate.
	 */
	private boolean didCallOnPause;
	
	private static final String LOG_TAG = BaseActivity.class.getSimpleName();
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Utils.applyScreenOrientation(this);
        didCallOnPause = false;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Each started activity opens a Flurry session that onStop closes again.
        FlurryAgent.onStartSession(this, SelriNoApplication.getStringValue("flurry_api_key"));
    }

	@Override
	protected void onPause() {
		super.onPause();
		didCallOnPause = true;
	}

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStartSession in onStart so every session is ended.
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * Lets callers tell whether this activity has been paused at least once since creation.
     */
    public boolean didCallOnPause() {
    	return didCallOnPause;
    }
}
