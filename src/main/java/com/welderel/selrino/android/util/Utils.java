/*
 * Static helpers for an Android app. They show HTTP error toasts, read the screen size class and
 * apply orientation, and detect an app update by comparing the stored version name. They also
 * rewrite bracketed image ids in HTML through database lookups, and route a URL to a POI, mail or
 * web view screen. The rest detect installed stores, parse numbers and format prices and dates. No
 * state is kept in the class itself. Many methods reach shared state through SelriNoApplication's
 * application instance, preferences or database adapter, so that application must exist before
 * they are called.
 */
package com.welderel.selrino.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.reader.activity.PoiDetailActivity;
import com.welderel.selrino.android.shop.activity.WebViewActivity;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members; the public methods call each other in a few chains, such as
 * openInternalBrowser into the private launchers and isAmazonDevice into isAppInstalled.
 */
public class Utils {

    /**
     * Package names passed to isAppInstalled by the two store checks.
     */
    public static final String AMAZON_STORE = "com.amazon.venezia";
    public static final String GOOGLE_PLAY_STORE = "com.android.vending";
    /**
     * Compared with Build.MANUFACTURER by exact, case-sensitive equality.
     */
    public static final String MANUFACTURE_AMAZON = "Amazon";

    private static final String LOG_TAG = Utils.class.getSimpleName();

    /**
     * Each of the five listed codes has its own message. Every other value, including success
     * codes, gets the generic http_error_message. Every toast uses the long duration.
     */
    public static void showStatusCodeToast(Context context, int statusCode) {
        switch (statusCode) {
            case Constants.STATUS_CODE_401:
                Toast.makeText(context, R.string.http_error_401_message, Toast.LENGTH_LONG).show();
                break;
            case Constants.STATUS_CODE_403:
                Toast.makeText(context, R.string.http_error_403_message, Toast.LENGTH_LONG).show();
                break;
            case Constants.STATUS_CODE_404:
                Toast.makeText(context, R.string.http_error_404_message, Toast.LENGTH_LONG).show();
                break;
            case Constants.STATUS_CODE_406:
                Toast.makeText(context, R.string.http_error_406_message, Toast.LENGTH_LONG).show();
                break;
            case Constants.STATUS_CODE_421:
                Toast.makeText(context, R.string.http_error_421_message, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(context, R.string.http_error_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Masks screenLayout down to its size bits, so both small and normal screens count as small
     * here; a normal phone gets true from this method and false from isScreenLarge.
     */
    public static boolean isScreenSmall() {
        return (SelriNoApplication.getApplicationInstance().getResources().getConfiguration()
                .screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * True for both large and xlarge, while isScreenXLarge accepts only xlarge.
     */
    public static boolean isScreenLarge() {
        return (SelriNoApplication.getApplicationInstance().getResources().getConfiguration()
                .screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isScreenXLarge() {
        return (SelriNoApplication.getApplicationInstance().getResources().getConfiguration()
                .screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Small and normal screens are always locked to portrait and ignore the configured value. On
     * larger screens the app_orientation string selects landscape or portrait. Null or any other
     * text leaves the activity's requested orientation unchanged.
     */
    public static void applyScreenOrientation(Activity activity) {
        final String configuredAppOrientation =
                SelriNoApplication.getStringValue("app_orientation");
        //selecting the orientation of an application for small screened devices
        if (isScreenSmall())
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // selecting the orientation of an application for all other devices
        else {
            if (configuredAppOrientation != null
                    && configuredAppOrientation.equals("landscape")) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (configuredAppOrientation != null
                    && configuredAppOrientation.equals("portrait")) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    //Returns true if Application was updated or false if not
    public static boolean isApplicationUpdated() {
        // Calling this has a side effect: a mismatch stores the current version name. A second
        // call in the same install therefore returns false.
        boolean isUpdated = false;

        final Context context = SelriNoApplication.getApplicationInstance();
        final SharedPreferencesHelper preferences = SelriNoApplication.getPreferences();
        // The empty default never equals a real version name, so the first run after install also
        // counts as updated.
        final String storedVersionName = preferences.getString("application_version_name", "");

        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (!storedVersionName.equals(pInfo.versionName)) {
                preferences.putString("application_version_name", pInfo.versionName);
                isUpdated = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, nothing is stored and the method returns false.
            e.printStackTrace();
        }

        return isUpdated;
    }

    public static String prepareHtmlContent(String htmlContentAsString, String rootFolder) {
        try {

            //  working with the selrino internal contents
            int currentPos = htmlContentAsString.indexOf("[");
            // Each pass reads the id between the "[" at currentPos and the first "]" after it.
            // If an id has no db row or an unmatched source_id, it is left in place and the
            // search moves on. Any failure, such as a non-numeric id, ends the
            // loop through the catch and returns the string as far as it got.
            while (currentPos > -1) {
                // For "<img src=\"[42]\">" this yields "42". If no "]" follows, indexOf gives -1
                // and substring throws into the catch below.
                String imageResourceId = htmlContentAsString.substring(currentPos + 1,
                        htmlContentAsString.indexOf("]", currentPos));

                //getting the content_image relation from db
                final Cursor resourceCursor = SelriNoApplication.getDatabaseAdapter()
                        .getImageDetails(Long.valueOf(imageResourceId));

                if (resourceCursor != null && resourceCursor.moveToFirst()) {
                    //replacing the imageId with the real path to the image in case of local content
                    switch (resourceCursor.getInt(resourceCursor.getColumnIndex("source_id"))) {
                        // Local content becomes the localfile content URI prefix plus rootFolder
                        // plus the row's content column. String.replace swaps every occurrence of
                        // the same bracketed id at once.
                        case Constants.SOURCE_TYPE_LOCAL:
                            htmlContentAsString = htmlContentAsString.replace("["
                                            + imageResourceId + "]",
                                    "content://com.welderel.selrino.android.localfile"
                                            + rootFolder
                                            + resourceCursor.getString(resourceCursor.getColumnIndex("content")));
                            break;
                        // Remote content is replaced by the content column exactly as stored.
                        case Constants.SOURCE_TYPE_REMOTE:
                            htmlContentAsString = htmlContentAsString.replace("["
                                            + imageResourceId + "]",
                                    resourceCursor.getString(resourceCursor.getColumnIndex("content")));
                            break;
                        // Clipping images ignore the content column and are built from the id,
                        // e.g. id 42 gives rootFolder + "generated/42.png" behind the content URI
                        // prefix.
                        case Constants.SOURCE_TYPE_CLIPPING:
                            final String imageFilePath = rootFolder
                                    + "generated/"
                                    + imageResourceId + ".png";
                            htmlContentAsString = htmlContentAsString.replace("["
                                            + imageResourceId + "]",
                                    "content://com.welderel.selrino.android.localfile"
                                            + imageFilePath);
                            break;
                    }

                    if (resourceCursor != null && !resourceCursor.isClosed()) {
                        resourceCursor.close();
                    }
                }

                // Starting at currentPos + 1 steps past the bracket just handled. After a
                // replacement, the search continues through the inserted text, which now begins at
                // currentPos.
                currentPos = htmlContentAsString.indexOf("[", currentPos + 1);
            }
        } catch (Exception e) {
            // The exception is only logged; callers get the partly rewritten string, never an
            // error.
            Log.e(LOG_TAG, ":: prepareHtmlContent ::", e);
        }

        return htmlContentAsString;
    }

    /**
     * Reads the whole file and decodes it with the platform default charset. Null is returned when
     * the file is missing or reading fails.
     */
    public static String getWidgetContent(String pathToWidget) {
        String widgetContent = null;
        try {
            FileInputStream fis = new FileInputStream(pathToWidget);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileHelper.copyAndClose(fis, baos, false);
            widgetContent = new String(baos.toByteArray());

        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, ":: getWidgetContent :: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e(LOG_TAG, ":: getWidgetContent :: " + e.getMessage(), e);
        }

        return widgetContent;
    }

    /**
     * Builds a minimal styled HTML page whose only content is a link showing the URL without its
     * scheme.
     */
    public static String prepareUrlAsHtmlContent(String urlAsString) {
        String urlHtmlContent;

        // Removing http:// and https:// from the urls.
        if (urlAsString.contains("http://"))
            urlAsString = urlAsString.substring("http://".length());
        if (urlAsString.contains("https://"))
            urlAsString = urlAsString.substring("https://".length());

        urlHtmlContent = "<html><head><style type=\"text/css\"> body { font-family: 'Helvetica Neue', Verdana, sans-serif;"
                + " font-size: 14px;"
                + " line-height: 18px;"
                + " color: #353535;"
                + " margin: 30px 30px 30px 30px;"
                + " }</style></head>"
                + "<body>" + "<a href=\"" + urlAsString
                + "\">"
                + urlAsString
                + "</a></body></html>";

        return urlHtmlContent;
    }

    /**
     * A null view is ignored. The new params are built from the plain ViewGroup.LayoutParams, so
     * only width and height carry over before the four margins are set.
     */
    public static void setViewMargin(View view, int left, int top, int right, int bottom) {
        if (view != null) {
            RelativeLayout.LayoutParams paramsPreviewText =
                    new RelativeLayout.LayoutParams(view.getLayoutParams());
            paramsPreviewText.leftMargin = left;
            paramsPreviewText.topMargin = top;
            paramsPreviewText.rightMargin = right;
            paramsPreviewText.bottomMargin = bottom;
            view.setLayoutParams(paramsPreviewText);
        }
    }

    /**
     * Needs the global migration flag. The per-emag key must be absent, which the -1 default
     * reports: for emagId 7 the key read is "emag_needs_search_indication7".
     */
    public static boolean isSearchReady(long emagId) {
        final SharedPreferencesHelper preferences = SelriNoApplication.getPreferences();
        return preferences.getBoolean("search_migration_done", false)
                && preferences.getLong(
                "emag_needs_search_indication" + emagId, -1l) == -1l;
    }

    // need to check every emag
    public static boolean isSearchReady() {
        // Starts true so that preferences without any marker key, including empty ones, report
        // ready.
        boolean searchReady = true;
        final SharedPreferencesHelper preferences = SelriNoApplication.getPreferences();
        final Map<String, ?> allEntries = preferences.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String key = entry.getKey();
            // Only the presence of a key matters, never its value. Any emag or preview marker
            // makes the result false. The migration flag is not consulted here.
            if (key.contains("emag_needs_search_indication")
                    || key.contains("preview_needs_search_indication")) {
                searchReady = false;
                break;
            }
        }
        return searchReady;
    }

    /**
     * Starts from the fine-location permission. With fromParseProfile true, the permission alone
     * decides. Otherwise the stored Poi must also exist with status 3.
     */
    public static boolean isPoiActivated(Context context, boolean fromParseProfile) {
        boolean isPoiActivated = false;
        final int checkPermissionGranted = context.getPackageManager()
                .checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName());
        if (checkPermissionGranted == PackageManager.PERMISSION_GRANTED) {
            isPoiActivated = true;
        }
        if (!fromParseProfile) {
            final Poi poi = SelriNoApplication.getDatabaseAdapter().getPoi();
            // if permission granted and Poi has the activated status (3) then true, else no
            isPoiActivated = (isPoiActivated && poi != null && poi.mStatus == 3);
        }

        return isPoiActivated;
    }

    // the help emags have ids between 0 - 16
    public static boolean isHelpEmag(long emagId) {
        // Both bounds are inclusive, so 17 ids count as help; negative ids never do.
        return emagId >= 0 && emagId <= 16L;
    }

    public static void openExternalBrowser(Activity activity, String url) {
        // Invalid URLs are dropped silently with no feedback to the user.
        if (URLUtil.isValidUrl(url)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own dimension by name. If it is not found the id is 0 and the
        // method returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    public static <Params, Task extends AsyncTask<Params, ?, ?>> void executeBackgroundTask(Task task, Params... params) {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // is named to let tasks run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    public static void openInternalBrowser(Activity activity, String url, Document document) {
        if (url.startsWith("poi://")) {
            final int poiId = Integer.parseInt(url.replace("poi://", ""));
            launchPoiDetailActivity(activity, poiId);
        } else if (url.startsWith("mailto:")) {
            launchMailActivity(activity, url);
        } else {
            launchWebViewActivity(activity, url, document);
        }
    }

    public static void launchMailActivity(Activity activity, String mailWidgetContent) {
        // The address goes in as a one-element EXTRA_EMAIL array. Shown through a chooser titled
        // from email_chooser_text.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String emailAddress = mailWidgetContent;
        if (mailWidgetContent.startsWith("mailto:")) {
            // replace removes every "mailto:" in the string, not only the leading one.
            emailAddress = mailWidgetContent.replace("mailto:", "");
        }
        emailIntent.setType("message/*");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
        activity.startActivity(Intent.createChooser(emailIntent, activity.getText(R.string.email_chooser_text)));
    }


    private static void launchPoiDetailActivity(Activity activity, int poiId) {
        // Uses the full check, permission plus an activated Poi row. Otherwise a short toast is
        // shown and nothing is launched.
        if (isPoiActivated(activity, false)) {
            final Intent intentPoiDetail = new Intent(activity, PoiDetailActivity.class);
            intentPoiDetail.putExtra("POI_DETAIL_ID", poiId);
            activity.startActivity(intentPoiDetail);
        } else {
            Toast.makeText(activity, R.string.toast_pois_deactivated, Toast.LENGTH_SHORT).show();
        }
    }

    private static void launchWebViewActivity(Activity activity, String url, Document document) {
        final Intent webViewIntent = new Intent(activity, WebViewActivity.class);
        webViewIntent.putExtra("extra_webview_url", url);
        // Without a document only the URL extra is sent; the emag id, page number and page image
        // path are added only when one is given.
        if (document != null) {
            webViewIntent.putExtra("extra_emag_id", document.mId);
            webViewIntent.putExtra("extra_page_number", document.getCurrentPageNumber());
            webViewIntent.putExtra("extra_small_page_image_path", document.getSmallPageImagePath());
        }
        activity.startActivity(webViewIntent);
    }

    public static boolean isAmazonDevice() {
        // Requires both an Amazon manufacturer string and the Amazon store package, so either one
        // alone is not enough.
        return isManufacturedByAmazon() && isAmazonStoreInstalled();
    }

    private static boolean isManufacturedByAmazon() {
        return Build.MANUFACTURER.equals(MANUFACTURE_AMAZON);
    }

    public static boolean isAmazonStoreInstalled() {
        return isAppInstalled(AMAZON_STORE);
    }

    public static boolean isGooglePlayStoreInstalled() {
        return isAppInstalled(GOOGLE_PLAY_STORE);
    }

    /**
     * The store checks call this with their package constants. getApplicationInfo throwing
     * NameNotFoundException is the only signal used for "not installed".
     */
    private static boolean isAppInstalled(String appPackageName) {
        boolean installed;
        try {
            SelriNoApplication.getApplicationInstance().getPackageManager().getApplicationInfo(appPackageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Any unparsable input, e.g. "12a" or null, returns defaultValue and logs a warning.
     */
    public static long convertToLong(String longAsString, long defaultValue) {
        long parsedValue = defaultValue;
        try {
            parsedValue = Long.valueOf(longAsString);
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, " :: convertToLong :: Inside of the content folder there is a wrong directory:", e);
        }
        return parsedValue;
    }


    public static void sleep(int duration) {
        try {
            // An interrupt ends the wait early and is only logged.
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, ":: sleep ::" + e, e);
        }
    }

    public static String formatPrice(double priceValue, String currency) {
        String priceAsString = "";

        // A language-only locale has no country, so the formatted value starts with the generic
        // currency sign.
        final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.ENGLISH);

        final String formattedPrice = format.format(priceValue);
        // Drops that first character: 1234.5 formats as "¤1,234.50", and with currency "EUR" the
        // result is "1,234.50 EUR".
        String finalpriceofProduct = formattedPrice.substring(1, formattedPrice.length());

        priceAsString = finalpriceofProduct + " " + currency;

        return priceAsString;
    }


    public static String convertUnixTimeToFullDateString(long unixTime) {
        final Date dateTime = new Date();
        // Unix time is in seconds and Date wants milliseconds: 86400 becomes 86400000, one day
        // after the epoch.
        dateTime.setTime(unixTime * 1000);
        // Ten M letters produce the full month name. The default locale and time zone apply, so
        // 86400 reads "02. January 1970" in UTC with an English locale.
        final SimpleDateFormat format = new SimpleDateFormat("dd. MMMMMMMMMM yyyy");
        return format.format(dateTime);
    }

}
