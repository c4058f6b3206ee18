/*
 * Gives app code one access point to a single private preferences file, named by
 * SHARED_PREFERENCES, along with the key names stored in it. getInstance lazily creates the shared
 * instance. setContext must run before any read or write: until then mSharedPreferences is null,
 * every getter returns its default (or null), and every put, remove and clear does nothing. Each
 * write opens its own editor and commits it synchronously, so the value is persisted before the
 * method returns.
 */
package com.welderel.selrino.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Wrapper for Android Preferences.
 * 
 */
public final class SharedPreferencesHelper {

    private static SharedPreferencesHelper sInstance;

    /**
     * Creates the instance on the first call and returns that same object on every later call. A
     * new instance has no preferences until setContext is given a Context.
     */
    public static SharedPreferencesHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SharedPreferencesHelper();
        }
        return sInstance;
    }

    /* --- Special Keys --- */
    public static final String HASH = "hash";
    public static final String APPLICATION_VERSION_NAME = "application_version_name";
    public static final String REQUESTED_ID = "requested_id_";
    public static final String OLD_PREVIEW_EMAG_ID = "old_preview_emag_id";
    public static final String ADVERT_TIMESTAMP = "advert_timestamp";
    public static final String SPECIAL_INTERESTS_TIMESTAMP = "special_interests_timestamp";
    public static final String ARCHIVE_URL = "archive_url";
    public static final String SELECTED_CATEGORY_ID = "selectedCategory";
    public static final String SELECTED_CATEGORY_POS = "selectedCategoryPos";
    public static final String USE_CATEGORIZED_SUBSCRIPTIONS = "use_categorized_subscriptions";

    /**
     * Names the preferences file opened in setContext; it is not a key inside that file.
     */
    public static final String SHARED_PREFERENCES = "com.welderel.selrino.android";
    public static final String PAYMENT_METHOD = "payment_method";

    public static final String AUTHORIZATION_REQUIRED = "authentication_required";

    /* --- Widget Configuration --- */
    public static final String SHOW_WIDGET_ICON = "show_widget_icon";

    /* --- Page Thumbnails Configuration --- */
    public static final String PAGE_THUMBNAILS_MIGRATION_DONE = "page_thumbnails_migration_done";
    public static final String DOWNLOAD_ONLY_VIA_WIFI = "download_only_via_wifi";
    public static final String DISABLE_HOTZONES_BUTTON = "disable_hotzones_button";

    /* --- Bookmark Migration --- */
    public static final String BOOKMARKS_MIGRATION_DONE = "bookmarks_migration_done";

    /* --- Preview Migration --- */
    public static final String PREVIEW_MIGRATION_DONE = "preview_migration_done";

    /* --- Search Migration --- */
    public static final String SEARCH_MIGRATION_DONE = "search_migration_done";

    public static final String LAST_PAGE_NUMBER_MIGRATION_DONE = "last_page_number_migration_done";
    public static final String PREVIEW_NEEDS_SEARCH_INDICATION = "preview_needs_search_indication";
    public static final String EMAG_NEEDS_SEARCH_INDICATION = "emag_needs_search_indication";

    public static final String EDITIONS_PER_PAGINATION_PAGE = "editions_per_pagination_page";
    public static final String TOTAL_PAGINATION_ENTRIES = "total_pagination_entries";
    public static final String MIGRATION_ADVERTISEMENT_NEEDED = "migration_advertisement_needed";
    public static final String HIDE_TAB_BAR_TITLES = "hide_tab_bar_titles";

    /**
     * Stays null until setContext runs. Every method except the two listener methods checks it
     * before use.
     */
    private SharedPreferences mSharedPreferences = null;

    /* --- Methods --- */

    public void setContext(final Context context) {
        // Calling this again replaces the handle. With the same name and MODE_PRIVATE it still
        // refers to the same app-private file.
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Without a Context this reports false, even if the key is stored on disk.
     */
    public boolean contains(final String key) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.contains(key);
        }
        return false;
    }

    public void remove(final String key) {
        if (mSharedPreferences != null) {
            // commit writes synchronously and returns a success flag, which is discarded here, as
            // in every other write method.
            mSharedPreferences.edit().remove(key).commit();
        }
    }

    public void putLong(final String key, final long value) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putLong(key, value).commit();
        }
    }

    public void putInt(final String key, final int value) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putInt(key, value).commit();
        }
    }

    public void clear() {
        if (mSharedPreferences != null) {
            // Removes every key in the file, including migration flags such as
            // BOOKMARKS_MIGRATION_DONE.
            mSharedPreferences.edit().clear().commit();
        }
    }

    /**
     * Returns null both when the key is absent and when setContext has not run, so a caller cannot
     * tell the two cases apart.
     */
    public String getString(final String key) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(key, null);
        }
        return null;
    }

    public String getString(final String key, final String defaultValue) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Reads a long but tolerates a value stored as a String. The platform getLong throws
     * ClassCastException for such an entry, so the catch reads it as text and parses it: a stored
     * "1500" yields 1500. An absent key yields defaultValue.
     */
    public long getLong(final String key, final long defaultValue) {
        long value = defaultValue;
        if (mSharedPreferences != null) {
            try {
                value = mSharedPreferences.getLong(key, defaultValue);
            } catch (ClassCastException e) {
                value = Long.valueOf(mSharedPreferences.getString(key,
                        String.valueOf(defaultValue)));
            }
        }
        return value;
    }

    public int getInt(final String key, final int defaultValue) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Returns the platform's map of all entries, or null rather than an empty map when no Context
     * was set.
     */
    public Map<String, ?> getAll() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getAll();
        }
        return null;
    }

    public void putString(final String key, final String value) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putString(key, value).commit();
        }
    }

    public void putBoolean(final String key, final boolean value) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putBoolean(key, value).commit();
        }
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Unlike the other methods this does not check the handle, so setContext must have run first
     * or a NullPointerException follows.
     */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Has the same precondition as registering, and it needs the same listener object that was
     * registered.
     */
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

}
