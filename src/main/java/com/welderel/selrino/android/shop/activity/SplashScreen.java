package com.welderel.selrino.android.shop.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.task.IAsyncTaskCallback;
import com.welderel.selrino.android.task.MigrationThread;
import com.welderel.selrino.android.task.PostGCMRegistrationIdTask;
import com.welderel.selrino.android.task.PrepareMagTask;
import com.welderel.selrino.android.task.SearchIndexingTask;
import com.welderel.selrino.android.task.SplashAsyncTask;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.Utils;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Splash screen activity, shown on application start
 */
public class SplashScreen extends BaseActivity
        implements IAsyncTaskCallback, SearchIndexingTask.Callback {

    /**
     * Activity shown on launch. It starts migration, queued search indexing and GCM registration,
     * then opens TitleActivity.
     */
    private static final String LOG_TAG = SplashScreen.class.getSimpleName();

    private long mStartTime;
    private Intent mIntent;
    private boolean mSplashStarted;
    /**
     * This queue is shared through PrepareMagTask, so tasks added elsewhere run through the same
     * one-at-a-time chain.
     */
    private final LinkedList<SearchIndexingTask> mSearchIndexingQueue = PrepareMagTask.getSearchIndexingQueue();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // Migration and the indexing queue start before anything else. GCM registration is
        // attempted only when a network is available.
        checkMigration();
        checkSearchIndication();

        if (SelriNoApplication.isNetworkAvailable()) {
            registerOnGCM();
        }
        
        mIntent = new Intent(this, TitleActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the splash has been shown, a later resume goes straight to TitleActivity.
        if (SelriNoApplication.showSplash()) {
            if (!mSplashStarted) {
                mSplashStarted = true;
                mStartTime = System.currentTimeMillis();
                new SplashAsyncTask(this).execute();
            }
        } else {
            startActivity(mIntent);
            finish();
        }
    }

    /*
     * IAsyncTaskCallback
     */
    public void preTask() {
        // The minimum display time is measured from the start of the splash task.
        mStartTime = System.currentTimeMillis();
    }

    /**
     * The delay covers whatever remains of the minimum time. For example, after 1500 ms the delay
     * is 2500 ms; after 5000 ms it is clamped to 0.
     */
    public void postTaskFinished(Boolean response, boolean error) {
        // keep the splash screen visible for at least four seconds in total
        new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Cleared before leaving, so returning to this activity skips the splash.
                        SelriNoApplication.setShowSplash(false);
                        finish();
                        startActivity(mIntent);
                    }
                }, Math.max(4000L - (System.currentTimeMillis() - mStartTime), 0));
    }

    /**
     * Checks whether a migration needs to be done and kick it off.
     */
    private void checkMigration() {
        checkAdvertMigration();
        MigrationThread migrationThread = new MigrationThread(this);
        migrationThread.start();
    }

    /**
     * Removes the stored server version hash once, if the advertisement migration is still pending.
     */
    private void checkAdvertMigration() {
        SharedPreferencesHelper sharedPrefs = SelriNoApplication.getPreferences();
        // The default of true makes this run on the first launch. Writing false afterwards keeps
        // the hash removal to a single run.
        if (sharedPrefs.getBoolean("migration_advertisement_needed", true)) {
            sharedPrefs.remove("server_version_hash");
            sharedPrefs.putBoolean("migration_advertisement_needed", false);
        }
    }

    /**
     * register this Device on GCM, if it's not already done. This means we
     * register this device upon its first start after install, after clearing
     * data, after a application update.
     */
    private void registerOnGCM() {
        try {
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            String regId = GCMRegistrar.getRegistrationId(this);
            String gcmSenderId = SelriNoApplication.getStringValue("gcm_sender_id");

            if (regId != null && gcmSenderId != null) {

                // After an app update, or while no registration id exists, the device unregisters
                // and re-registers. An empty sender id leaves it unregistered.
                if (Utils.isApplicationUpdated() || regId.equals("")) {
                    GCMRegistrar.unregister(this);

                    if (!gcmSenderId.isEmpty()) {
                        GCMRegistrar.register(this, gcmSenderId);
                    }
                } else {
                    // A current id that the server has not confirmed is posted again.
                    if (!GCMRegistrar.isRegisteredOnServer(this)) {
                      new PostGCMRegistrationIdTask(this).execute(regId);
                    }
                }
            }
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, ":: registerOnGCM :: " + "AndroidManifest.xml is misconfigured for GCM: " + e);
        } catch (UnsupportedOperationException e) {
            Log.e(LOG_TAG, ":: registerOnGCM :: " + "device is misconfigured for GCM: " + e);
        }
    }

    /**
     * Checks whether search indexing needs to be done
     */
    private void checkSearchIndication() {
        SharedPreferencesHelper preferences = SelriNoApplication.getPreferences();
        Map<String, ?> prefMap = preferences.getAll();
        Iterator<?> it = prefMap.entrySet().iterator();
        while (it.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, ?> entry = (Map.Entry<String, ?>) it.next();
            String key = entry.getKey();
            // Matching uses contains, so any key holding the marker counts. The entry's value must
            // be a Long emag id, because addSearchIndexingTask casts it.
            if (key.contains("emag_needs_search_indication")) {
                addSearchIndexingTask(preferences, entry, false);
            } else if (key.contains("preview_needs_search_indication")) {
                addSearchIndexingTask(preferences, entry, true);
            }
        }
  	  	executeRemainingSearchIndexingTasks();
    }
    
    /**
     * Adds a single task for search indexing into the queue.
     * 
     * @param preferences Shared preferences
     * @param entry Shared preference entry to be edited
     * @param preview Specifies whether a preview is indexed
     */
    private void addSearchIndexingTask(SharedPreferencesHelper preferences,
    		Map.Entry<String, ?> entry, boolean preview) {
    	Long emagId = (Long) entry.getValue();
    	String path = FileHelper.getFullPath("content/" + 
    			(preview ? "preview/" : "") + emagId);
    	mSearchIndexingQueue.add(new SearchIndexingTask(emagId, path, preview, this));
    }
    
    /**
     * Executes the next remaining search indexing if there are remaining and no search indexing is already running. 
     */
    private void executeRemainingSearchIndexingTasks() {
    	// Only the head task runs at a time. onSearchIndexingFinished removes it and starts the
    	// next one, so the queue drains one by one.
    	if (!mSearchIndexingQueue.isEmpty() && 
    		!mSearchIndexingQueue.getFirst().getStatus().equals(AsyncTask.Status.RUNNING)) {
    		mSearchIndexingQueue.getFirst().execute();
    	}
    }
    
    /*
     * SearchIndexingTask.Callback
     */
	public void onSearchIndexingFinished() {
		mSearchIndexingQueue.remove();
		executeRemainingSearchIndexingTasks();
	}
}
