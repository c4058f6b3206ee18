package com.welderel.selrino.android;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.task.ParseProfileTask;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/**
 * 
 * Extended application class.
 * 
 */
public class SelriNoApplication extends Application {

	private static final String LOG_TAG = "SelriNoApplication";

	private static SelriNoApplication mInstance;
	
	// Members
	private static DatabaseAdapter mDb;
   	private static ProgressDialog mUiBlocker;
   	
   	private static SharedPreferencesHelper mPreferences;
   	
   	private static ConnectivityManager mConnManager;
   	
   	// Whether the splash screen should be shown
   	private static boolean mShowSplash = true;
   	
   	private static ParseProfileTask mParseProfileTask = new ParseProfileTask();
   	
   	/** Properties object -> branding.xml Hashmap */
    private static Properties mProperties = null;

	/**
	 * get the database.
	 * 
	 * @return the active DB
	 */
	public static DatabaseAdapter getDatabaseAdapter() {
		return mDb;
	}
	
	public static void setDatabaseAdapter(DatabaseAdapter dbMock) {
		mDb = dbMock;
	}
	
	/**
	 * get the active application instance.
	 * 
	 * @return the application instance
	 */
	public static Context getApplicationInstance() {
		return mInstance;
	}
	
    /**
     * App Creator
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(LOG_TAG, "Application::onCreate");

        // Preferences need their context before initBrandingProperties reads and writes them.
        mPreferences = SharedPreferencesHelper.getInstance();
    	mPreferences.setContext(getApplicationContext());
    	
        // Initialize branding properties
        initBrandingProperties(this);
        // Sets the instance used by isDebuggable, so it must run before the Flurry check below.
        initStatics(this);
        FileHelper.init(this);

        setConnectivityManager((ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE));
        
        //Flurry initialize
        if (!isDebuggable()){
            // Skipped in debuggable builds so they report no analytics.
            initFlurry();
        }
        
        // Crash handler
        ExceptionHandler.register(this, "http://trace.example/public/TRACE_KEY_PLACEHOLDER.php");
    }
    
    public static SharedPreferencesHelper getPreferences(){
    	return mPreferences;
    }
    
	public static void setConnectivityManager(ConnectivityManager conManager) {
		mConnManager = conManager;
	}
    
    /**
     * Init flurry trackings
     */
    private void initFlurry() {
		// Initializes the flurry agent to track this session and starts a
		// flurry session
		FlurryAgent.onStartSession(this, SelriNoApplication
				.getStringValue("flurry_api_key"));
		// sets session timeout after which a new session will be created after
		// new opening the app
		FlurryAgent.setContinueSessionMillis(300000L);
		// Logs one open event per process start inside a short session of its own.
		FlurryHelper.logEvent("open_application", FlurryHelper.collectParams());
		FlurryAgent.onEndSession(this);
    }
    
    /**
     * Initialize branding properties
     * @param application
     */
    private void initBrandingProperties(SelriNoApplication application) {
        // Defaults are put first so branding.xml values override them and missing keys still
        // resolve.
        mProperties = new Properties();
    	// Initialize Standard Values
    	// Server standard values
    	mProperties.put("server_address", "https://workbench.example/");
    	mProperties.put("server_version", "v3/");
    	mProperties.put("server_profiles_path", "/profiles/");
    	mProperties.put("server_voucher_path", "/vouchers/");
    	mProperties.put("server_editions_json", "/editions.json?");
    	
    	// Color standard values
    	mProperties.put("color_hotzone_highlighting", "#0099CC");
    	mProperties.put("hotzone_show_duration", "2000");
    	mProperties.put("color_reader_background", "#000000");
    	    	
    	// Flurry standard values
    	mProperties.put("flurry_api_key", "YOUR_FLURRY_API_KEY");
    	
    	// Facebook standard values
    	mProperties.put("facebook_app_id", "YOUR_FACEBOOK_APP_ID");
    	
    	// GCM sender id standard values
    	mProperties.put("gcm_sender_id", "");
    	
    	// login credentials standard values
    	mProperties.put("custom_login_url", "mobile/%s/auth/login");
    	mProperties.put("custom_logout_url", "mobile/%s/auth/logout.json");
    	
        try {
            // On failure the defaults above stay in effect and the user sees a toast.
            mProperties.loadFromXML(application.getResources().getAssets().open("branding.xml"));
        } catch (IOException e) {
            Log.e(LOG_TAG, "branding.xml could not be loaded...", e);
            Toast.makeText(this, "branding.xml could not be loaded... BRANDING FAILURE!", Toast.LENGTH_LONG).show();
        }
        
        // try to load initial preferences
        if(! mPreferences.contains("disable_hotzones_button")) {
        	mPreferences.putBoolean("disable_hotzones_button", 
        			Boolean.parseBoolean(mProperties.getProperty("hide_hotzones_button")));
        }
    }
    
    /**
     * Check if a staging profile is used
     * @return true for staging profile, false otherwise
     */
    public static boolean isTestProfile()
    {
    	// Any server address containing "staging" counts as a test profile; a missing address
    	// gives "null", which is false.
    	return String.valueOf(mProperties.get("server_address")).contains("staging");
    }

	/**
	 * init static class members.
	 * 
	 * @param pma
	 *            the current application instance
	 */
	private static void initStatics(SelriNoApplication pma) {
		mInstance = pma;
		mDb = new DatabaseAdapter();
	}

    /**
     * Override the onTerminatemethod.
     * 
     */
    @Override
    public void onTerminate() {
        // Closes both handles, 1 then 0.
        mDb.close(1);
        mDb.close(0);
        Log.d(LOG_TAG, "::onTerminate::");
        super.onTerminate();
    }

    public static void setUpUiBlocker(Context context) {
    	// Each call replaces any earlier blocker without dismissing it.
    	mUiBlocker = new ProgressDialog(context);
		synchronized (mUiBlocker) {
			mUiBlocker.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mUiBlocker.setMessage(context.getString(R.string.please_wait));
		}
    }
    
    public static void dismissUiBlocker() {
        try {
        	if (mUiBlocker != null) {
    			synchronized (mUiBlocker) {
    				// Dismiss throws IllegalArgumentException if the window was already detached,
    				// which is caught and logged below.
    				mUiBlocker.hide();
    				mUiBlocker.dismiss();
    				mUiBlocker = null;
    			}
        	}
        } catch(IllegalArgumentException iae){
        	Log.e(LOG_TAG, "UI Blocker leaked - shouldnt result in a crash...");
        }
    }
    
    public static boolean isUiBlockerVisible() {
    	// No blocker counts as not visible.
    	return mUiBlocker != null ? mUiBlocker.isShowing() : false;
    }
    
    public static void showUiBlocker(boolean cancelable) {
        try {
        	// Does nothing until setUpUiBlocker has run; show errors are logged, not thrown.
        	if (mUiBlocker != null) {
    			synchronized (mUiBlocker) {
    				mUiBlocker.setCancelable(cancelable);
    				mUiBlocker.setCanceledOnTouchOutside(cancelable);
    				mUiBlocker.show();
    			}
        	}
        } catch (Exception e) {
        	Log.e(LOG_TAG, "UI Blocker cant be added...");
        }
    }
    
    /**
	 * @return true if we should show the splash screen, false otherwise
	 */
	public static boolean showSplash() {
		return mShowSplash;
	}

	/**
	 * @param showSplash
	 *            whether to show splash or not
	 */
	public static void setShowSplash(boolean showSplash) {
		mShowSplash = showSplash;
	}
	
	public static ParseProfileTask getParseProfileTask() {
		return mParseProfileTask;
	}

	public static void setParseProfileTask(ParseProfileTask parseProfileTask) {
		SelriNoApplication.mParseProfileTask = parseProfileTask;
	}
	
	public static String getStringValue(final String key) {
        // Returns null before branding has been loaded or when the key is absent.
        return mProperties == null ? null : mProperties.getProperty(key);
    }

    /**
     * Return an boolean entry from branding.xml by key.
     * @param key branding.xml entry key as string.
     * @return boolean value of key. If properties container is null or entry cannot be parsed to boolean, false is returned.
     */
    public static boolean getBooleanValue(final String key) {
        boolean returnValue = false;
        if (mProperties != null) {
        	// A missing or unparsable entry yields false.
        	returnValue = Boolean.parseBoolean(mProperties.getProperty(key));
        }
        return returnValue;
    }
    
    /**
     * Return an integer entry from branding.xml by key.
     * @param key branding.xml entry key as string.
     * @return integer value of key. If properties container is null or entry cannot be parsed to integer, -1 is returned.
     */
    public static int getIntegerValue(final String key) {
        int returnValue = -1;
        if (mProperties != null) {
			try {
				// A missing key makes parseInt throw NumberFormatException, so it also returns -1.
				returnValue = Integer.parseInt(mProperties.getProperty(key));
			} catch (NumberFormatException nfe) {
				returnValue = -1;
				Log.e(LOG_TAG, "Property " + key + " not parsable to integer: " + mProperties.getProperty(key), nfe);
			}
        }
        return returnValue;
    }

    /**
     * Return an float entry from branding.xml by key.
     * @param key branding.xml entry key as string.
     * @return float value of key. If properties container is null or entry cannot be parsed to float, -1 is returned.
     */
    public static float getFloatValue(final String key) {
        float returnValue = -1f;
        if (mProperties != null) {
			try {
				// A missing key makes parseFloat throw, so the result is -1; a real value of -1
				// cannot be told apart.
				returnValue = Float.parseFloat(mProperties.getProperty(key));
			} catch (NumberFormatException nfe) {
				returnValue = -1f;
				Log.e(LOG_TAG, "Property " + key + " not parsable to float: " + mProperties.getProperty(key), nfe);
			} catch (NullPointerException npe) {
				returnValue = -1f;
				Log.e(LOG_TAG, "Property " + key + " not parsable to float: " + mProperties.getProperty(key), npe);
			}
        }
        return returnValue;
    }
    
    /**
     * is network available.
     * 
     * @return whether there is a available network or not
     */
    public static boolean isNetworkAvailable() {
        if (mConnManager != null) {
	        NetworkInfo networkInfo = mConnManager.getActiveNetworkInfo();
	
	        if (networkInfo != null) {
	            return networkInfo.isConnected();
	        }
        }
        return false;
    }
    
    /**
     * Checks if device is connected to a wifi network.
     * @return true if a wifi connection is established, else false.
     */
    public static boolean isConnectedToWifi(){
    	// Returns false when there is no active network at all, whatever the wifi state.
    	if(mConnManager != null && mConnManager.getActiveNetworkInfo() != null){
			NetworkInfo wifi = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return wifi.isConnected();
    	}
    	return false;
    }
    
	public static DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		
		WindowManager mgr = (WindowManager) getApplicationInstance()
				.getSystemService(Context.WINDOW_SERVICE);
		mgr.getDefaultDisplay().getMetrics(metrics);

		return metrics;
	}

	public static boolean isDebuggable() {
		// Needs mInstance, so calling it before onCreate set it throws.
		boolean debuggable = (0 != (mInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));		
		return debuggable;
	}
	
    /**
     * Generates the user agent name.
     */
	public static String generateUserAgent(){
		StringBuilder agentBuilder = new StringBuilder();
		
		PackageInfo pInfo = null;
		try {
			pInfo = mInstance.getPackageManager().getPackageInfo(mInstance.getPackageName(), 0);
			// Example result: "pkg 1.2-12 (Model, Android 4.4, en_US)".
			agentBuilder.append(pInfo.packageName)
				.append(" ").append(pInfo.versionName)
				.append("-").append(pInfo.versionCode)
				.append(" (").append(Build.MODEL).append(", ").append("Android ").append(Build.VERSION.RELEASE).append(", ").append(Locale.getDefault()).append(")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package lookup fails, the agent is an empty string.
		return agentBuilder.toString();
	}
	
	public static Properties getProperties(){
		return mProperties;
	}
	
	public static void setProperties(Properties properties){
		mProperties = properties;
	}
}
