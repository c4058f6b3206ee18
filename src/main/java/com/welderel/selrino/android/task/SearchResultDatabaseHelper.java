/*
 * Maintains an SQLite FTS3 table in which each row holds an emag id, the plain text of one HTML
 * resource and a serialized SearchResult describing where that text lives. Indexing reads
 * resources from the emag's own database, decrypts HTML held either in local files or inline,
 * strips it to text and inserts one row per resource. The two search methods match a bound phrase,
 * deserialize each row's SearchResult, add the lowercased phrase and a text snippet, and sort by
 * the page index stored during indexing. deleteRowsOfEmag and both searches close the database
 * handle they open.
 */
package com.welderel.selrino.android.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.util.search.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultDatabaseHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = "SearchResultDatabaseHelper";

    // Table name
    private static final String TABLE_SEARCH_RESULTS = "SearchResults";
    /**
     * ARTICLE_TEXT is the column the searches match against; SEARCH_RESULT holds the serialized
     * object.
     */
    private static final String EDITION_ID = "edition_id";
    private static final String ARTICLE_TEXT = "article_text";
    private static final String SEARCH_RESULT = "search_result";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "search.db";

    public SearchResultDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE VIRTUAL TABLE ").append(TABLE_SEARCH_RESULTS).append(" USING FTS3 (");
        sb.append(EDITION_ID).append(" BIGINT NOT NULL, ");
        sb.append(ARTICLE_TEXT).append(" TEXT NOT NULL, ");
        sb.append(SEARCH_RESULT).append(" BLOB NOT NULL");
        sb.append(" ); ");
        db.execSQL(sb.toString());
    }

    /**
     * Empty; at version 1 there is no earlier schema to migrate from.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public boolean createAndInsertSearchResultInDb(long editionId, String emagRootFolder) {
        DatabaseAdapter databaseAdapter = SelriNoApplication.getDatabaseAdapter();
        // The emag database path is the root folder plus "emag.db", so emagRootFolder must end
        // with a separator; the search table lives in a separate database.
        SQLiteDatabase emagDb = databaseAdapter.open(1, emagRootFolder
                + "emag.db");
        SQLiteDatabase searchDb = getWritableDatabase();
        Cursor c = null;
        // The title is read once and copied into every SearchResult of this emag.
        String emagTitle = databaseAdapter.getEmag(editionId).titleName;

        try {
            String content = "";
            c = databaseAdapter.getAllHtmlResources(emagDb);
            Spanned html;
            // Handles one HTML resource per row. The loop also stops once FileHelper.exists no
            // longer reports -1 for the root folder, which is checked after each row is fetched.
            while (c != null && c.moveToNext() && FileHelper.exists(emagRootFolder) == -1) {
                int sourceId = c.getInt(c.getColumnIndex("source_id"));
                // A local source names a file relative to the root folder, and an inline source
                // holds the encrypted HTML in the content column; any other source id indexes
                // empty text.
                switch (sourceId) {
                case Constants.SOURCE_TYPE_LOCAL:
                    // html file inside the emag folder
                    String relFilePath = c.getString(c
                            .getColumnIndex("content"));
                    String fullFilePath = emagRootFolder + relFilePath;
                    content = EncryptionHelper.getDecryptedFileContent(fullFilePath);
                    break;
                case Constants.SOURCE_TYPE_INLINE:
                    // html stored in the database
                    String undecrypted = c.getString(c.getColumnIndex("content"));
                    content = EncryptionHelper.getDecryptedString(undecrypted);
                    break;
                default:
                    content = "";
                    break;
                }

                // check if its a xml file and need to get the content between the <body> tag only
                if (content.contains("<body")) {
                    html = Html.fromHtml(content.substring(content.indexOf("<body")));
                } else {
                    html = Html.fromHtml(content);
                }
                // Remove tabs and replace line breaks
                content = html.toString().replaceAll("\t", "").replaceAll("\n", " ");
                String imageSrc = c.getString(c
                        .getColumnIndex("page_path"));

                SearchResult searchResult = new SearchResult();
                searchResult.mEditionTitle = emagTitle;
                searchResult.mEmagId = editionId;
                // Keys written here: resource id 0, image path 2, root folder 4, page id 9, page
                // index 3 (which sortResultList sorts on), source id 1 and the raw content column
                // 8. The searches later add keys 7 and 6.
                searchResult.getArticles().put(0,
                        c.getLong(c.getColumnIndex("resource_id")));
                searchResult.getArticles().put(2,
                        emagRootFolder + imageSrc);
                searchResult.getArticles().put(4,
                        emagRootFolder);
                searchResult.getArticles().put(9,
                        c.getLong(c.getColumnIndex("page_id")));
                searchResult.getArticles().put(3,
                        databaseAdapter.getPageIndex(emagDb,
                                c.getLong(c.getColumnIndex ("page_id"))));
                searchResult.getArticles().put(1,
                        c.getInt(c.getColumnIndex("source_id")));
                searchResult.getArticles().put(8,
                        c.getString(c.getColumnIndex("content")));
                // Writes one row per resource through the writable handle opened above.
                insertInDb(searchDb, editionId, content, searchResult);
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // Any failure ends indexing early but still reaches the return below, and the rows
            // already inserted stay.
            Log.e(LOG_TAG, "::createAndInsertSearchResultInDb:: " + e.getMessage(), e);
        } finally {
            // Both handles are closed together, and only when both were obtained.
            if (searchDb != null && emagDb != null) {
                searchDb.close();
                emagDb.close();
            }
        }
        // The only return statement; an exception thrown by the lines before the try propagates
        // instead.
        return true;
    }

    /**
     * Searches a term in all indexed emags
     *
     * @param searchPhrase - search terms as passed into search bar
     * @return map of all results grouped by edition id
     */
    public Map<Integer, ArrayList<SearchResult>> search(String searchPhrase) {
        Map<Integer, ArrayList<SearchResult>> searchResultMap = new HashMap<Integer, ArrayList<SearchResult>>();
        SQLiteDatabase searchDb = getReadableDatabase();

        // The phrase is a bound argument wrapped in double quotes and asterisks, so rome becomes
        // "*rome*". Grouping by ARTICLE_TEXT returns a single row for resources whose text is
        // identical.
        Cursor cursor = searchDb.query(TABLE_SEARCH_RESULTS,
                new String[] {EDITION_ID, ARTICLE_TEXT, SEARCH_RESULT}, ARTICLE_TEXT + " MATCH ?",
                new String[] {"\"*" + searchPhrase + "*\""}, ARTICLE_TEXT, null, null);

        if (cursor.moveToFirst()) {
            do {
                // Results are grouped by an int read from the BIGINT column.
                int editionId = cursor.getInt(cursor.getColumnIndex(EDITION_ID));
                SearchResult searchResult = (SearchResult) FileHelper.deserializeData(cursor.getBlob(cursor
                        .getColumnIndex(SEARCH_RESULT)));
                // Key 7 holds the lowercased phrase and key 6 a snippet around its first
                // occurrence; both are added to the copy deserialized from the blob.
                searchResult.getArticles().put(7,
                        searchPhrase.toLowerCase());
                String textToIndex = cursor.getString(cursor.getColumnIndex(ARTICLE_TEXT));

                String result = preparePartialTextResult(textToIndex, searchPhrase,
                        100);
                searchResult.getArticles().put(6, result);
                if (searchResultMap.containsKey(editionId)) {
                    searchResultMap.get(editionId).add(searchResult);
                } else {
                    ArrayList<SearchResult> tempList = new ArrayList<SearchResult>();
                    tempList.add(searchResult);
                    searchResultMap.put(editionId, tempList);
                }
            } while (cursor.moveToNext());
        }

        // Replacing the values of existing keys during iteration does not change the map's
        // structure; each list is sorted in place and put back.
        for (Map.Entry<Integer, ArrayList<SearchResult>> pair : searchResultMap.entrySet()) {
            searchResultMap.put(pair.getKey(), (ArrayList<SearchResult>) sortResultList(pair.getValue()));
        }

        cursor.close();
        searchDb.close();

        return searchResultMap;
    }

    /**
     * Searches a term in a specific emag
     *
     * @param searchPhrase - search terms
     * @param emagId - id of the emag
     * @return found results sorted by page index
     */
    public List<SearchResult> searchInEmag(String searchPhrase, long emagId) {
        List<SearchResult> searchResultList = new ArrayList<SearchResult>();

        SQLiteDatabase searchDb = getReadableDatabase();
        // emagId is a long joined into the selection, so only digits and a sign can enter it; the
        // phrase stays a bound argument.
        Cursor c = searchDb.query(TABLE_SEARCH_RESULTS, new String[] { EDITION_ID, ARTICLE_TEXT, SEARCH_RESULT },
                ARTICLE_TEXT + " MATCH ? AND " + EDITION_ID + "= " + emagId, new String[] { "\"*" + searchPhrase + "*\"" },
                ARTICLE_TEXT, null, null);

        if (c.moveToFirst()) {
            do {
                SearchResult searchResult = (SearchResult) FileHelper.deserializeData(c.getBlob(c
                        .getColumnIndex(SEARCH_RESULT)));
                searchResult.getArticles().put(7, searchPhrase.toLowerCase());
                String textToIndex = c.getString(c.getColumnIndex(ARTICLE_TEXT));

                // provide some text before and after the query
                String result = preparePartialTextResult(textToIndex, searchPhrase,
                        100);
                searchResult.getArticles().put(6, result);
                searchResultList.add(searchResult);
            } while (c.moveToNext());
        }

        c.close();
        searchDb.close();

        return sortResultList(searchResultList);

    }

    /**
     * Deletes emag entries from DB
     *
     * @param id - id if the emag
     * @return number of affected rows
     */
    public int deleteRowsOfEmag(long id) {

        SQLiteDatabase searchDb = getWritableDatabase();
        // Removes every row of the emag; called before re-indexing.
        int rowsAffected = searchDb.delete(TABLE_SEARCH_RESULTS, EDITION_ID + "=" + id, null);
        searchDb.close();

        return rowsAffected;
    }

    private void insertInDb(SQLiteDatabase db, long emagId, String content, SearchResult searchResult) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(EDITION_ID, emagId);
        contentValues.put(ARTICLE_TEXT, content);
        // Stored as a blob so the searches can restore it with FileHelper.deserializeData.
        contentValues.put(SEARCH_RESULT, FileHelper.serializeObject(searchResult));
        db.insert(TABLE_SEARCH_RESULTS, null, contentValues);
    }

    /**
     * Prepare a partial text result
     *
     * @param result
     *            The result to parse
     * @param searched
     *            The text searched
     * @param partialtextResultLength
     *            The length of the result to give
     */
    private String preparePartialTextResult(String result, String searched, int partialtextResultLength) {
        String partialSearchResult = result;
        // Case-insensitive lookup of the whole phrase as typed, which may differ from what the FTS
        // MATCH accepted.
        int indexOfSearched = partialSearchResult.toLowerCase().indexOf(searched.toLowerCase());
        try {
            // Example with a length of 100: for 500 characters with the match at 300, the result
            // is "..." plus characters 200 to 399 plus "...". If the phrase is not found (index
            // -1), the first 99 characters are used. Text shorter than the window is kept whole
            // between the dots.
            partialSearchResult = "..." + partialSearchResult.substring(Math.max(0, indexOfSearched - partialtextResultLength),
                    Math.min(indexOfSearched + partialtextResultLength, partialSearchResult.length())) + "...";
        } catch (Exception e) {
            // On an exception the unmodified text is returned.
            Log.e(LOG_TAG, "[preparePartialTextResult]", e);
        }

        return partialSearchResult;
    }

    /**
     * Sort result by the page index
     *
     * @param searchResults the search results
     * @return sorted articles
     */
    private List<SearchResult> sortResultList(final List<SearchResult> searchResults) {
        // Sorts ascending by the page index under key 3, in place, and returns the same list
        // instance.
        Collections.sort(searchResults, new Comparator<SearchResult>() {
            @Override
            public int compare(SearchResult s1, SearchResult s2) {
                return (Integer) s1.getArticles().get(3)
                        - (Integer) s2.getArticles().get(3);
            }
        });

        return searchResults;
    }
}
