/*
 * Holds one search hit as a serializable map from the integer keys declared below to arbitrary
 * values, plus edition title, emag id and page id fields set directly.
 */
package com.welderel.selrino.android.util.search;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values are typed Object, so readers must cast each entry to whatever was stored under that
     * key.
     */
    private final Map<Integer, Object> mArticles = new HashMap<>();

    /**
     * The constants 0 through 9 are keys into mArticles; the map itself accepts any integer.
     */
    public static final int RESOURCE_ID = 0;

    public static final int SOURCE_TYPE_ID = 1;

    public static final int COVER_PATH = 2;

    public static final int PAGE_NUMBER = 3;

    public static final int EMAG_ROOT = 4;

    public static final int HTML_PATH = 5;

    public static final int PARTIAL_ARTICLE_TEXT = 6;

    public static final int SEARCH_PHRASE = 7;

    public static final int HTML_CONTENT = 8;

    public static final int PAGE_ID = 9;

    public String mEditionTitle;

    public long mEmagId;

    public long mPageId;

    /**
     * Returns the {@link Map} of articles.
     * 
     * @return {@link Map} of articles
     */
    public Map<Integer, Object> getArticles() {
        return mArticles;
    }
}
