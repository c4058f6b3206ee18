/*
 * Searches all indexed emags off the main thread and gives the activity one entry per edition.
 * Each entry is a map holding the edition's sorted results under "RESOURCES" and its title under
 * "TITLE". The progress dialog is shown when the task is constructed and hidden in onPostExecute
 * whether or not anything was found. Entries follow the HashMap iteration order of the edition
 * map.
 */
package com.welderel.selrino.android.task;

import android.os.AsyncTask;

import com.welderel.selrino.android.shop.activity.SearchActivity;
import com.welderel.selrino.android.util.search.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchTask extends AsyncTask<String, Void, Boolean> {

    private SearchActivity mSearchActivity;
    private ArrayList<HashMap<String, Object>> mResultList;

    public SearchTask(SearchActivity activity) {
        init(activity);
    }

    private void init(SearchActivity activity) {
        this.mSearchActivity = activity;
        // Shown at construction, before execute() is called.
        this.mSearchActivity.displayProgressDialog(true);
        this.mResultList = new ArrayList<HashMap<String, Object>>();
    }

    @Override
    protected Boolean doInBackground(String... searchPhrase) {
        boolean done = false;
        // Only the first argument is searched.
        String searchTerm = searchPhrase[0];

        SearchResultDatabaseHelper searchDatabaseHelper = new SearchResultDatabaseHelper(mSearchActivity);
        Map<Integer, ArrayList<SearchResult>> resultMap = searchDatabaseHelper.search(searchTerm);

        for (Map.Entry<Integer, ArrayList<SearchResult>> pair : resultMap.entrySet()) {
            ArrayList<SearchResult> ressourceList = pair.getValue();
            fillFinalResultList(ressourceList);
        }

        // True only when at least one edition matched.
        if (!mResultList.isEmpty()) {
            done = true;
        }

        return done;
    }

    private void fillFinalResultList(List<SearchResult> ressourceList) {

        HashMap<String, Object> tempMap = new HashMap<String, Object>();
        tempMap.put("RESOURCES", ressourceList);
        // just take the first as they are all from one edition
        tempMap.put("TITLE", ressourceList.get(0).mEditionTitle);
        mResultList.add(tempMap);
    }

    @Override
    protected void onPostExecute(Boolean res) {
        if (res) {
            mSearchActivity.updateResultList(mResultList);
            mSearchActivity.setEmptyResult(false);
        } else {
            mSearchActivity.setEmptyResult(true);
        }

        mSearchActivity.displayProgressDialog(false);
    }

}
