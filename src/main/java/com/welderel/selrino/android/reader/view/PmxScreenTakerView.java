/*
 * An off-screen WebView that turns queued HTML strings into image files one at a time.
 * addScreenShotTask queues an HTML string with a target file name, and executeRemainingTasks loads
 * the HTML at the head of the queue. When that page finishes loading, a delayed runnable removes
 * the head, saves the drawing cache under the file name and loads the next task. When the queue
 * empties it records the "bookmarks_migration_done" preference.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.LinkedList;

public class PmxScreenTakerView extends WebView {

    /**
     * first is the HTML, second the file name. The head stays queued while its page loads and is
     * removed only when it is captured.
     */
    private final LinkedList<Pair<String, String>> mScreenShotTaskPairs = new LinkedList<Pair<String, String>>();
    private String mSavingPath;

    public PmxScreenTakerView(Context context, AttributeSet attributes) {
        super(context, attributes);
        mSavingPath = FileHelper.getFullPath("");
        init();
    }

    public void init() {

        // Lets takeScreenShot read the rendered content from the drawing cache.
        setDrawingCacheEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // A load that finishes with nothing queued is ignored.
                        if (mScreenShotTaskPairs.isEmpty()) return;

                        Pair<String, String> currentTaskPair = mScreenShotTaskPairs.removeFirst();
                        // 200 is passed through unchanged to the helper.
                        FileHelper.saveBitmapOnDisk(currentTaskPair.second, mSavingPath, takeScreenShot(), 200);

                        // if last migration
                        if (mScreenShotTaskPairs.isEmpty()) {
                            SharedPreferencesHelper sharedPreferences = SelriNoApplication.getPreferences();
                            // The flag is written only once.
                            if (!sharedPreferences.contains("bookmarks_migration_done")) {
                                sharedPreferences.putBoolean("bookmarks_migration_done", true);
                            }

                        } else {
                            // The next load fires onPageFinished again, so the tasks run one after
                            // another rather than in parallel.
                            executeRemainingTasks();
                        }
                    }
                }, 100);
                super.onPageFinished(view, url);
            }
        });

    }

    public void addScreenShotTask(String html, String filePath) {
        mScreenShotTaskPairs.add(new Pair<String, String>(html, filePath));
    }

    /**
     * Call only when hasTasks is true; getFirst on an empty LinkedList throws
     * NoSuchElementException. The task is not removed here but in the load callback.
     */
    public void executeRemainingTasks() {
        String html = mScreenShotTaskPairs.getFirst().first;
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public boolean hasTasks() {
        return !mScreenShotTaskPairs.isEmpty();
    }

    public void setSavingPath(String savingPath) {
        mSavingPath = savingPath;
    }

    public Bitmap takeScreenShot() {
        Bitmap cacheBmp;
        // Above API 10, getDrawingCache(true) builds the autoscaled cache on demand.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            cacheBmp = getDrawingCache(true);
        }
        else {  // build the cache explicitly for older SDK versions
            buildDrawingCache(true);
            cacheBmp = getDrawingCache();
        }
        return cacheBmp;
    }
}
