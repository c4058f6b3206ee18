/*
 * Builds the parameter maps attached to analytics events and forwards events and caught errors to
 * Flurry, mirroring each to logcat. getBasisParams gathers per-call values from the application
 * instance: package version, a package-and-profile identifier joined by concatenateValueParams,
 * the stored user hash, the telephony device id, the current time and the screen orientation. The
 * collectParams overloads return those values alone or merged into a caller's map, which can then
 * be handed to logEvent together with one of the event names. Nothing is cached, so each call
 * reads the time and orientation again.
 */
package com.welderel.selrino.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.SelriNoApplication;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {
  private static final String LOG_TAG = "FlurryHelper";

  /**
   * Values sent under KEY_ORIENTATION; only these two strings are ever produced.
   */
  private static final String ORIENTATION_LANDSCAPE = "Landscape";
  private static final String ORIENTATION_PORTRAIT = "Portrait";

  /**
   * Keys used in the parameter maps; the six basis keys are filled by getBasisParams, the rest are
   * left for callers to set.
   */
  public static final String KEY_ARTICLE_ID = "articleId";
  public static final String KEY_EDITION_ID = "editionId";
  public static final String KEY_STATE = "state";
  public static final String KEY_TYPE = "type";
  public static final String KEY_CATEGORY_ID = "categoryId";
  public static final String KEY_NEW_CATEGORY_ID = "newCategoryId";
  public static final String KEY_BUNDLE_IDENT = "bundleIdentifier";
  public static final String KEY_CLIENT_VERSION = "clientVersion";
  public static final String KEY_USER_TOKEN = "userToken";
  public static final String KEY_DEVICE_TOKEN = "deviceToken";
  public static final String KEY_RESOURCE_ID = "resourceId";
  public static final String KEY_ORIENTATION = "orientation";
  public static final String KEY_TIMESTAMP = "timestamp";
  public static final String KEY_BYTES = "bytes";
  public static final String KEY_METHODE = "methode";
  public static final String KEY_ADVERT_ENABLED = "advertEnabled";
  public static final String KEY_PAGE_NUMBER = "pageNumber";

  public static final String TYPE_ALL_EDITIONS = "All";
  public static final String TYPE_ARCHIVED_EDITIONS = "Archived";

  public static final String METHODE_PAYPAL = "Paypal";
  public static final String METHODE_GOOGLE_CHECKOUT = "Google Checkout";

  /**
   * Event names passed as the first argument to logEvent.
   */
  public static final String EVENT_OPEN_APP_SCREENWIDGET = "open_application_screenwidget";
  public static final String EVENT_OPEN_APPLICATION = "open_application";

  public static final String EVENT_KIOSK_CHANGE_CATEGORY = "kiosk_change_category";
  public static final String EVENT_KIOSK_CHANGE_FILTER = "kiosk_change_filter";
  public static final String EVENT_KIOSK_SHOW_SETTINGS = "kiosk_show_settings";
  public static final String EVENT_KIOSK_SHOW_SOCIAL_MEDIA = "kiosk_show_social_media";
  public static final String EVENT_KIOSK_SHOW_SEARCH = "show_search";
  public static final String EVENT_KIOSK_SHOW_BOOKMARKS = "show_bookmarks";
  public static final String EVENT_KIOSK_SHOW_HELP = "show_help";

  public static final String EVENT_EDITION_DETAILS_VIEW = "edition_details_view";
  public static final String EVENT_EDITION_OPEN = "edition_open_reader";
  public static final String EVENT_EDITION_CLOSE = "edition_close_reader";
  public static final String EVENT_EDITION_PREPARE = "edition_prepare";
  public static final String EVENT_EDITION_DOWNLOAD = "edition_download";
  public static final String EVENT_EDITION_PREPARE_CANCEL = "edition_prepare_cancel";
  public static final String EVENT_EDITION_DOWNLOAD_CANCEL = "edition_download_cancel";
  public static final String EVENT_EDITION_PREPARE_COMPLETE = "edition_prepare_complete";
  public static final String EVENT_EDITION_DOWNLOAD_COMPLETE = "edition_download_complete";
  public static final String EVENT_EDITION_PURCHASE = "edition_purchase";

  public static final String EVENT_PREVIEW_OPEN = "preview_open_reader";
  public static final String EVENT_PREVIEW_CLOSE = "preview_close_reader";
  public static final String EVENT_PREVIEW_DOWNLOAD = "preview_download";
  public static final String EVENT_PREVIEW_DOWNLOAD_COMPLETE = "preview_download_complete";

  public static final String EVENT_NAVIGATION_SHOW_SLIDER = "reader_navigation_show_silder";
  public static final String EVENT_NAVIGATION_OPEN_PAGE = "reader_navigation_open_page";

  public static final String EVENT_READER_SHOW_PAGE = "reader_show_page";
  public static final String EVENT_READER_SET_BOOKMARK = "reader_set_bookmark";
  public static final String EVENT_READER_SHOW_BOOKMARKS = "reader_show_bookmarks";
  public static final String EVENT_READER_SHOW_SEARCH = "reader_show_search";
  public static final String EVENT_READER_SHOW_IMAGE_GALLERY = "reader_show_image_gallery";
  public static final String EVENT_READER_SHOW_HELP = "reader_show_help";

  public static final String EVENT_READER_OPEN_PAGELINK = "reader_open_pagelink";
  public static final String EVENT_READER_OPEN_VIDEO = "reader_open_video";
  public static final String EVENT_READER_OPEN_WEBLINK = "reader_open_weblink";
  public static final String EVENT_READER_OPEN_IMAGE = "reader_open_image";
  public static final String EVENT_READER_OPEN_TEXT = "reader_open_text";
  public static final String EVENT_READER_OPEN_AUDIO = "reader_open_audio";
  public static final String EVENT_READER_OPEN_WIDGET = "reader_open_widget";

  public static final String EVENT_HOTZONE_BUTTON_TAPPED = "reader_hotzone_button_tapped";

  public static final String EVENT_SHARE_ALL = "share_all";
  public static final String EVENT_SHARE_FACEBOOK = "share_facebook";
  public static final String EVENT_SHARE_EMAIL = "share_email";

  public static final String EVENT_VOUCHER_CODE = "enter_voucher_code";

  /**
   * Basic params for flurry events (bundleIdentifier, clientVersion, userToken,
   * deviceToken, timestamp, orientation)
   * 
   * @return populated params map
   */
  private static Map<String, String> getBasisParams() {
    // A new map on every call, so callers may modify the result freely.
    Map<String, String> basisParams = new HashMap<String, String>();
    // Kept as the reported version when the package lookup fails.
    String version = "unknown";
    try {
      PackageInfo pInfo = SelriNoApplication.getApplicationInstance().getPackageManager()
              .getPackageInfo(SelriNoApplication.getApplicationInstance().getPackageName(), 0);
      version = pInfo.versionName;
    } catch (NameNotFoundException e) {
      Log.e(LOG_TAG, "Can't find name of the package", e);
    }
    // Milliseconds since the epoch, sent as a decimal string.
    final long timestamp = System.currentTimeMillis();
    final String timestampString = String.valueOf(timestamp);
    final int orientation = SelriNoApplication.getApplicationInstance().getResources()
            .getConfiguration().orientation;
    String orientationValue;
    // Any orientation other than portrait, including undefined, is reported as Landscape.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      orientationValue = ORIENTATION_PORTRAIT;
    } else {
      orientationValue = ORIENTATION_LANDSCAPE;
    }

    SharedPreferencesHelper sharedPref = SelriNoApplication.getPreferences();

    TelephonyManager mTelephonyMgr = (TelephonyManager) SelriNoApplication
            .getApplicationInstance().getSystemService(Context.TELEPHONY_SERVICE);

    // Joins the package name and the profile id with "|", so a package "p" with profile "7" yields
    // "p|7".
    basisParams.put(KEY_BUNDLE_IDENT, concatenateValueParams(SelriNoApplication
            .getApplicationInstance().getPackageName(), SelriNoApplication
            .getStringValue("profile_id")));
    basisParams.put(KEY_CLIENT_VERSION, version);
    // Falls back to "unknown" when no user hash has been stored.
    basisParams.put(KEY_USER_TOKEN, sharedPref.getString("hash", "unknown"));
    basisParams.put(KEY_DEVICE_TOKEN, mTelephonyMgr.getDeviceId());
    basisParams.put(KEY_TIMESTAMP, timestampString);
    basisParams.put(KEY_ORIENTATION, orientationValue);

    return basisParams;
  }

  /**
   * Given params + basic params (userToken, deviceToken, timestamp...)
   * 
   * @param params
   *          to add the basic params to
   * @return populated params map
   */
  public static Map<String, String> collectParams(HashMap<String, String> params) {
    // add basis params
    params.putAll(getBasisParams());
    // The caller's map is modified in place and returned; because putAll runs last, a basis key
    // already present in params, such as timestamp, is overwritten by the fresh value.
    return params;
  }

  /**
   * Basic params
   * 
   * @return populated params map
   */
  public static Map<String, String> collectParams() {
    // Returns a new map holding only the six basis values.
    return getBasisParams();
  }

  /**
   * Logs the event name at debug level before passing name and parameters unchanged to Flurry.
   */
  public static void logEvent(String eventName, Map<String, String> parameters) {
    Log.d(LOG_TAG, "::FlurryLog:: " + eventName);
    FlurryAgent.logEvent(eventName, parameters);
  }

  /**
   * Same as the two-argument form, but passes the timed flag through to Flurry and uses a
   * different logcat marker.
   */
  public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
    Log.d(LOG_TAG, "::FlurryLogTimed:: " + eventName);
    FlurryAgent.logEvent(eventName, parameters, timed);
  }

  /**
   * 
   * @param params
   *          to concatenate or append
   * @return String with params separeated by |
   */
  public static String concatenateValueParams(Object... params) {
    // Appends each value followed by "|" and then drops the final separator; at least one argument
    // is needed, since the deletion assumes a non-empty builder.
    final StringBuilder value = new StringBuilder(1000);

    for (Object param : params) {
      // StringBuilder.append(Object) writes "null" for a null argument, so ("a", null) becomes
      // "a|null".
      value.append(param).append("|");
    }
    // Removes the trailing separator: ("a", "b") builds "a|b|" and returns "a|b".
    value.deleteCharAt(value.length() - 1);

    return value.toString();
  }

  /**
   * Logs caught errors to logcat and to the flurry dashboard without crashing
   * the app
   * 
   * @param tag
   *          for log cat
   * @param fromMethodeName
   *          which method threw the error
   * @param message
   *          message describing the error
   * @param e
   *          throwable
   */
  public static void logCatchError(String tag, String fromMethodeName, String message,
          Throwable e) {
    // Writes the error with its stack trace to logcat under the caller's tag, with the method name
    // and message separated by " :: ".
    Log.e(tag, " :: " + fromMethodeName + " :: " + message, e);
    // Reports the same throwable to Flurry with a prefix marking it as caught, so it is not
    // treated as a crash.
    FlurryAgent.onError(tag, "Caught Exception (no app crash) :: " + message, e);
  }

}
