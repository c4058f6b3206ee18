package com.welderel.selrino.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask.Status;
import android.widget.Toast;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.shop.activity.SettingsActivity;
import com.welderel.selrino.android.shop.activity.TitleActivity;
import com.welderel.selrino.android.task.IDownloadTask;
import com.welderel.selrino.android.task.PrepareMagTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Can be used to append low priority and high priority downloads. Low priority
 * downloads are downloads for editions, covers, titlelists.. High priority
 * downloads are downloads which are instantly required to continue, like article
 * where user needs to wait for him before he can continue reading.
 * 
 */
public class DownloadManager {

  private static volatile DownloadManager mInstance = new DownloadManager();

  // all downloads which are required instantly
  private final List<IDownloadTask> mHighPrioDownloadQueue;

  // downloads which are running in background like editions, covers, titlelist
  private final Map<Long, IDownloadTask> mLowPrioDownloadQueue;

  private boolean mIsDownloadRunning;
  private PrepareMagTask mPreviewDownloadTask;
  private final SharedPreferencesHelper mPreferences;

  private DownloadManager() {
    mHighPrioDownloadQueue = Collections.synchronizedList(new ArrayList<IDownloadTask>());
    mLowPrioDownloadQueue = new LinkedHashMap<Long, IDownloadTask>();
    mIsDownloadRunning = false;
    mPreviewDownloadTask = null;
    mPreferences = SelriNoApplication.getPreferences();
  }

  /**
   * @return instance of DownloadManager
   */
  public static DownloadManager getInstance() {
    return mInstance;
  }
  
  /**
   * {@code getInstance} requires a singleton instance of this class. However, this makes
   * it very difficult to run tests because it doesn't let us create our own testing instances.
   * But we can set a testing instance with this method.
   */
  public static void setInstance(DownloadManager downloadManagerMock) {
    // Replaces the shared instance for every later getInstance() caller. The field is volatile, so
    // other threads see the swap.
    mInstance = downloadManagerMock;
  }

  /**
   * Adding a new download to high priority list with simple check that it isn't
   * in the queue already
   * 
   * @param download
   *          task
   */
  public void addHighPrioDownload(IDownloadTask download) {
    // The check and the add happen under the list's own lock, so two threads cannot both add the
    // same download id.
    synchronized (mHighPrioDownloadQueue) {
      if (!mHighPrioDownloadQueue.isEmpty()) {
        for (IDownloadTask queuedDownload : mHighPrioDownloadQueue) {
          if (queuedDownload.getDownloadId() == download.getDownloadId()) {
            return;
          }
        }
      }
  
      mHighPrioDownloadQueue.add(download);
      // mIsDownloadRunning is not volatile and the low priority map is unsynchronized, so the
      // running check here is only guarded for the high priority list.
      if (!mIsDownloadRunning) {
        startNextDownload();
      }
    }
  }

  /**
   * @param downloadId
   *          the id of the download
   * @param download
   *          the task
   */
  public void addLowPrioDownload(long downloadId, IDownloadTask download) {
    if (!mLowPrioDownloadQueue.containsKey(downloadId)) {
      mLowPrioDownloadQueue.put(downloadId, download);
    }
    // The requested id is persisted under "requested_id_<id>", and every removal path deletes the
    // same key.
    mPreferences.putLong("requested_id_" + downloadId, downloadId);
    // start download if no other download is running
    if (!mIsDownloadRunning) {
      startNextDownload();
    }
  }

  /**
   * <p>
   * Stops a preview that is currently downloaded and starts the download of
   * the given preview.
   * </p>
   * 
   * @param task
   *          the preview download task
   */
  public void startPreviewDownload(PrepareMagTask task) {
    // Only one preview runs at a time; any running preview is stopped before the new task replaces
    // the reference.
    stopPreviewDownload();
    mPreviewDownloadTask = task;
    mPreviewDownloadTask.startDownload();
  }

  /**
   * <p>
   * Stops the preview download.
   * </p>
   */
  public void stopPreviewDownload() {
    // A preview task that has already finished or was never started is left alone.
    if (isPreviewDownloadRunning()) {
      mPreviewDownloadTask.stopDownload();
    }
  }

  /**
   * Adding a download which has been exited previously before it finished
   * 
   * @param downloadId
   *          id of download
   * @param download
   *          task
   */
  public void reAddLowPrioDownload(long downloadId, IDownloadTask download) {
    mLowPrioDownloadQueue.put(downloadId, download);
    if (SelriNoApplication.isNetworkAvailable() && !mIsDownloadRunning) {
      startNextDownload();
    } else {
      // Without a network the flag is forced to false and the queue resumes from the connectivity
      // receiver. This branch also runs when the network is up but a download is already running,
      // which registers a receiver too.
      mIsDownloadRunning = false;
      registerRestartReceiver();
    }
  }

  /**
   * Restarts the paused downloads when the connection returns
   */
  private void registerRestartReceiver() {
    SelriNoApplication.getApplicationInstance().registerReceiver(
        new BroadcastReceiver() {

          @Override
          public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself only after it has started a download, so it stays
            // registered through disconnect events and while another download runs.
            if (!mIsDownloadRunning
                && !intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
              startNextDownload();
              context.unregisterReceiver(this);
            }
          }
        },
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /**
   * Start the download of the first item in list or tries again
   */
  private void startNextDownload() {
    // Set before anything starts so a re-entrant add or finish callback sees a download as
    // running; the empty branch below clears it again.
    mIsDownloadRunning = true;
    
    if (!mHighPrioDownloadQueue.isEmpty()) {
      IDownloadTask downloadTask = mHighPrioDownloadQueue.get(0);
      if (downloadTask != null) {
        // The head of the high priority queue stays in the list while it runs, so a second call
        // must not start it twice; it is only removed in downloadFinished.
        if (!downloadTask.getStatus().equals(Status.RUNNING)) {
          downloadTask.startDownload();
        }
      }
    } else if (!mLowPrioDownloadQueue.isEmpty()) {
      // LinkedHashMap keeps insertion order, so the oldest queued low priority download starts
      // first. Re-putting an existing id keeps its original position.
      mLowPrioDownloadQueue.entrySet().iterator().next().getValue()
          .startDownload();
    } else {
      // Reached only when both queues are empty; covers are reloaded once all work has drained.
      mIsDownloadRunning = false;
      BroadcastHelper.reloadCovers();
    }
  }

  /**
   * Notify that a download has finished. Set isDownload status to false and
   * removes the download from the queue
   * 
   * @param download
   *          finished downloadtask
   */
  public void downloadFinished(IDownloadTask download) {
    // A finish for a task found in neither queue leaves mIsDownloadRunning as it was, so nothing
    // new starts unless no download was marked running.
    if (mHighPrioDownloadQueue.contains(download)) {
      mHighPrioDownloadQueue.remove(download);
      mIsDownloadRunning = false;
    } else if (mLowPrioDownloadQueue.containsValue(download)) {
      for (Entry<Long, IDownloadTask> entry: mLowPrioDownloadQueue.entrySet()) {
        if (entry.getValue().equals(download)) {
          // Removing while iterating the entry set is safe here only because the loop breaks right
          // after the removal.
          mLowPrioDownloadQueue.remove(entry.getKey());
          mPreferences.remove("requested_id_" + String.valueOf(entry.getKey()));
          break;
        }
      }
      mIsDownloadRunning = false;
    }
    // Starts the next queued item; with empty queues this clears the running flag and reloads
    // covers.
    if (!mIsDownloadRunning) {
      startNextDownload();
    }
  }

  /**
   * Removes the download from the low priority list
   * 
   * @param downloadId
   */
  public void removeLowPrioDownload(long downloadId) {
    IDownloadTask download = mLowPrioDownloadQueue.get(downloadId);
    mPreferences.remove("requested_id_" + downloadId);
    if (download != null) {
      mLowPrioDownloadQueue.remove(downloadId);
      boolean isDownloadStopped = download.stopDownload();
      // The next download starts only if the removed task reports it was actually stopped;
      // otherwise its own finish callback is expected to advance the queue.
      if (isDownloadStopped) {
        startNextDownload();
      }
    }
  }

  /**
   * Removes all downloads from the low priority list
   */
  public void cancelAllLowPrioDownloads() {
    // removes all downloads from list
    final Set<Long> keySet = mLowPrioDownloadQueue.keySet();
    // Keys are copied to an array first because entries are removed inside the loop, which would
    // break iteration over the live key set.
    Long[] keys = keySet.toArray(new Long[keySet.size()]);
    for (Long key : keys) {
      IDownloadTask download = mLowPrioDownloadQueue.get(key);
      if (download != null) {
        mLowPrioDownloadQueue.remove(key);
        mPreferences.remove("requested_id_" + key);
        download.stopDownload();
      }
    }
    // The flag is cleared without starting anything, so queued high priority downloads wait until
    // the next add or finish call.
    mIsDownloadRunning = false;
  }
  
  /**
   * @param downloadId
   * @return true if the down load with {@code downloadId} is in the low priority download queue
   */
  public boolean isLowPrioDownloadInQueue(long downloadId) {
    return mLowPrioDownloadQueue.containsKey(downloadId);
  }
  
  /**
   * @param downloadId
   * @return true if the down load with {@code downloadId} is in the high priority download queue
   */
  public boolean isHighPrioDownloadInQueue(long downloadId) {
    if (!mHighPrioDownloadQueue.isEmpty()) {
      for (IDownloadTask queuedDownload : mHighPrioDownloadQueue) {
        if (queuedDownload.getDownloadId() == downloadId) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * @param emagId
   * @return true if a preview download is currently running for download with emagId
   */
  public boolean isPreviewDownloadRunning(long emagId) {
    // Matches only while the preview is in RUNNING state; a finished preview for the same id
    // returns false.
    return isPreviewDownloadRunning() && emagId == mPreviewDownloadTask.getDownloadId();
  }
  
  /**
   * @return true if a preview download is currently running (for any emag)
   */
  private boolean isPreviewDownloadRunning() {
    return mPreviewDownloadTask != null && mPreviewDownloadTask.getStatus() == Status.RUNNING;
  }

  /**
   * Downloads emag {emagId} which can be accessed through {downloadUrl}.
   * An alert dialog will pop up if the user needs to register and is not.
   * @param {@link activity} TitleActivity used to create dialog, for closeDetails & startActivityForResult
   * @param emagId 
   * @param downloadUrl
   */
  public void downloadEdition(final TitleActivity activity, long emagId, String downloadUrl) {
    // Login types other than "normal", compared case-insensitively, count as unregistered when
    // registration is required. The dialog only opens settings and does not queue the download.
    if (SelriNoApplication.getBooleanValue("user_registration_required") && 
        !LoginHelper.getInstance().getLoginType().equalsIgnoreCase("normal")) {
      OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(activity, SettingsActivity.class);
            intent.putExtra("intent_key_instant_response", true);
            // Request code 804 has to match the code TitleActivity checks in its result handling.
            activity.startActivityForResult(intent, Constants.REQUEST_CODE_SETTINGS);
          }
        }
      };
      DialogHelper.showAlertDialog(activity, R.string.register_needed_title, R.string.register_needed_text_to_download, R.string.register_button_text, R.string.cancel, listener);
    } else if (SelriNoApplication.isNetworkAvailable()) {
      // Goes through getInstance() rather than this instance, so a test instance set through
      // setInstance receives the call.
      DownloadManager.getInstance().addLowPrioDownload(emagId, new PrepareMagTask(false, downloadUrl, emagId, false));
      activity.closeDetails();
    } else {
      Toast.makeText(activity, activity.getString(R.string.no_internet_connection_short), Toast.LENGTH_SHORT).show();
    }
  }
}
