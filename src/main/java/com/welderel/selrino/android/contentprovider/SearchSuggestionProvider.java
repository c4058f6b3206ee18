/*
 * Registers itself with the recent-suggestions framework under AUTHORITY in query-only mode;
 * setupSuggestions is called from the constructor so the settings are in place before any use.
 */
package com.welderel.selrino.android.contentprovider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Offers the searches made before as suggestions.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.welderel.selrino.android.contentprovider.searchsuggestion";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
