package com.welderel.selrino.android.shop.activity;

import android.app.ExpandableListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.reader.activity.MagazinReaderActivity;
import com.welderel.selrino.android.task.SearchTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Utils;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.util.search.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends ExpandableListActivity {

    /**
     * Key to get an emag id.
     */
    public static final String                   INTENT_KEY_EMAG_ID = "com.welderel.selrino.android.reader.activity.SearchActivity.eMagId";

    /**
     * Key for the title of one edition in a search result.
     */
    private static final String                  TITLE              = "TITLE";

    /**
     * Log tag to identify logs.
     */
    private static final String                  LOG_TAG            = ExpandableListActivity.class.getSimpleName();

    /**
     * The search input field.
     */
    private EditText                             mSearchInput;

    private SearchResultDataHolder               mSearchResultDataHolder;

    /**
     * Adapter for the search results.
     */
    private final SearchResultExpandableListAdapter mSearchResultExpandableListAdapter = new SearchResultExpandableListAdapter();

    public long                                     mEmagId;

    private LayoutInflater                          mInflater;

    private ExpandableListView mListView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup a customized orientation
        Utils.applyScreenOrientation(this);

        // set the layout for the search activity list
        setContentView(R.layout.activity_search_list);

        mSearchResultDataHolder = SearchResultDataHolder.getInstance();
        
        mListView = getExpandableListView();

        getExpandableListView().setGroupIndicator(getResources().getDrawable(R.drawable.expander_group));

        // set the onclicklistener on the list items
        mListView.setOnChildClickListener(new OnSearchResultClickListener());

        // initialize the search input edittext
        initSearchInputField();

        SelriNoApplication.setUpUiBlocker(this);

        final Intent intent = getIntent();

        // if the activity is launched with an emag id and an existing search
        // result, reuse the search results
        mEmagId = intent.getLongExtra(INTENT_KEY_EMAG_ID, 0);
        // Results are reused only when the holder already has some for this edition; the holder is a process-wide
        // singleton, so they survive rotation and also earlier searches in this process.
        if (mEmagId != 0 && mSearchResultDataHolder.mEmagsResults != null
                && mSearchResultDataHolder.mEmagId == mEmagId) {
            // restore the input field
            mSearchInput.setText(mSearchResultDataHolder.mQuery);
            updateResultList(mSearchResultDataHolder.mEmagsResults);
            // dismiss the virtual keyboard
            dismissKeyboard();
        }

        // search the whole shop, which is extracted from an intent
        if (isAllIssueSearch()) {
            // get the query passed by the activity which called SearchActivity
            String query = intent.getStringExtra("query");
            // The query extra may be null when the intent does not carry it.
            doSearch(query);

            // show the query in the input field
            mSearchInput.setText(query);
        }
        
        // set the search label
        String label = getString(R.string.search_label);
        // The label view stays in its layout state unless the string resource is non-empty.
        if (label != null && !label.equalsIgnoreCase("")) {
            
            final TextView tv_searchLabel = (TextView) findViewById(R.id.search_activity_text_view_label);
            tv_searchLabel.setText(label);
            tv_searchLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Configure the search input field.
     */
    private void initSearchInputField() {
        mSearchInput = ((EditText) findViewById(R.id.search_activity_edit_text_search));

        // set the search hint as unified
        if (isAllIssueSearch()) {
            mSearchInput.setHint(R.string.search_hint);
        } else {
            mSearchInput.setHint(R.string.search_hint_single);
        }
        
        // call doSearch(.) when clicking enter on soft keyboard
        mSearchInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean handled = true;
                // Only the release of Enter triggers a search, so one key press searches once; the
                // press itself is also consumed.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    String query = mSearchInput.getText().toString();
                    // Empty input is ignored, but the key event is still reported as handled.
                    if (query.length() > 0) {
                        // set query in intent - especially before doSearch()
                        // called
                        getIntent().putExtra(SearchManager.QUERY, query);

                        // Search the content according to the query text
                        doSearch(query);
                    }
                } else {
                    // All other keys fall through to the field so typing still works.
                    handled = false;
                }

                return handled;
            }
        });
    }

    /**
     * Checks if search on all issues or only in searched document
     * 
     * @return true if the activity was started with the search action
     */
    private boolean isAllIssueSearch() {
        final String action = getIntent().getAction();
        return action != null && action.equals(Intent.ACTION_SEARCH);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Start flurry session
        FlurryAgent.onStartSession(this, SelriNoApplication.getStringValue("flurry_api_key"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Flurry agent end session
        FlurryAgent.onEndSession(this);
    }

    /**
     * Searches the content of the corresponding emag according to the query
     * text typed in the search input field.
     * 
     * <p>
     * In detail, it fulfills two tasks:
     * 1. Starts the search task, which displays the result data on the screen.
     * 2. Stores the query into the recent search suggestions.
     * 
     * @param query
     *            Search content
     */
    private void doSearch(final String query) {
        // Saved before the task starts so a later restore shows the query that produced the stored
        // results.
        mSearchResultDataHolder.mQuery = query;
        mSearchResultDataHolder.mEmagId = mEmagId;
        new SearchTask(this).execute(query);

        // save the query
        new SearchRecentSuggestions(this, "com.welderel.selrino.android.contentprovider.searchsuggestion", 1).saveRecentQuery(query, null);
        // dismiss the virtual keyboard
        dismissKeyboard();
    }

    /**
     * Dismiss the virtual keyboard.
     */
    private void dismissKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Displays a simple progress dialog.
     * 
     * @param shouldDisplay
     *            A flag indicating if the dialog should be displayed.
     */
    public void displayProgressDialog(final boolean shouldDisplay) {
        if (shouldDisplay) {
            SelriNoApplication.showUiBlocker(true);
        } else {
            SelriNoApplication.dismissUiBlocker();
        }
    }

    /**
     * Updates the displayed result list of search according to the passed
     * arguments.
     * 
     * @param allEmagsResults
     *            Contains the search result data, one entry per emag with its
     *            title and its result list.
     */
    public void updateResultList(final ArrayList<HashMap<String, Object>> allEmagsResults) {
        // preserve the search results
        mSearchResultDataHolder.mEmagsResults = allEmagsResults;
        
        // Must be set before setListAdapter, because the adapter inflates its rows with mInflater.
        mInflater = (LayoutInflater) SearchActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // clear old lists
        mSearchResultExpandableListAdapter.mEmagResults.clear();
        mSearchResultExpandableListAdapter.mEmags.clear();

        // put groups and results to lists
        for (final HashMap<String, Object> emagResult : allEmagsResults) {
        	// Groups are keyed by edition title, so two editions with the same title share one
        	// result list, and the later one replaces the earlier.
        	mSearchResultExpandableListAdapter.mEmagResults.put(emagResult.get(TITLE).toString(), (ArrayList<SearchResult>)emagResult.get("RESOURCES")); 
        	mSearchResultExpandableListAdapter.mEmags.add(emagResult.get(TITLE).toString());
        }

        // set list adapter
        setListAdapter(mSearchResultExpandableListAdapter);

        // if there is only one item expand the group
        if (allEmagsResults.size() == 1)
        	getExpandableListView().expandGroup(0);
    }

    /**
     * Toggle visibilities of list and no search result hint
     * 
     * @param empty
     *     True if no result was found
     */
    public void setEmptyResult(final boolean empty) {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.search_container);
        
        final TextView title =(TextView) layout.findViewById(R.id.no_search_result_label);
        title.setVisibility(empty ? View.VISIBLE : View.GONE);        
        
        // The list and the no-result label are always shown opposite to each other.
        mListView.setVisibility(!empty ? View.VISIBLE : View.GONE);
    }

    private void launchReaderActivity(final Bundle bundle) {

        final Intent intent = new Intent(this, MagazinReaderActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Data holder for search results that should be preserved on screen
     * rotation.
     * 
     */
    private static class SearchResultDataHolder {
        public ArrayList<HashMap<String, Object>> mEmagsResults;
        public String   mQuery;
        public long     mEmagId;

        /**
         * Created lazily on first use and never cleared here, so its data lives as long as the
         * process.
         */
        private static SearchResultDataHolder mInstance;

        public static SearchResultDataHolder getInstance() {
            if (mInstance == null) {
                mInstance = new SearchResultDataHolder();
            }
            return mInstance;
        }
    }

    /**
     * Listener for the item clicks.
     * 
     */
    private class OnSearchResultClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView list, View view, int groupPos, int childPos, long id) {
        
        	// Group and child positions resolve through mEmags and then the title map, so both
        	// collections must be filled in step by updateResultList.
        	SearchResult searchResult = (SearchResult) mSearchResultExpandableListAdapter.getChild(groupPos, childPos);
        	
            final Bundle bundle = new Bundle();
            bundle.putLong(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, searchResult.mEmagId);
    
            // start with the page, in which the corresponding article resides.
            bundle.putInt(MagazinReaderActivity.INTENT_KEY_PAGE_NUMBER, ((Integer) searchResult.getArticles().get(3)) - 1);
            bundle.putString(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI, (String) searchResult.getArticles().get(4));
    
            bundle.putLong(MagazinReaderActivity.INTENT_KEY_RESOURCE_ID, (Long)searchResult.getArticles().get(0));
            bundle.putInt(MagazinReaderActivity.INTENT_KEY_SOURCE_TYPE, (Integer)searchResult.getArticles().get(1) );
            bundle.putString(MagazinReaderActivity.INTENT_KEY_HTML_CONTENT, (String) searchResult.getArticles().get(8));
            bundle.putString(MagazinReaderActivity.INTENT_KEY_SEARCH_PHRASE,(String) searchResult.getArticles().get(7));
            bundle.putInt(MagazinReaderActivity.INTENT_KEY_OPENED_FROM, 1);
            
            // store the results to the reader activity    
            final byte[] serializedList = FileHelper.serializeObject(mSearchResultExpandableListAdapter.mEmagResults.get(searchResult.mEditionTitle));
            bundle.putByteArray(MagazinReaderActivity.INTENT_KEY_SEARCH_RESULT_LIST, serializedList);
            
            bundle.putInt(MagazinReaderActivity.INTENT_KEY_SEARCH_RESULT_POSITION, childPos);
            
            launchReaderActivity(bundle);
            
            // Returning false leaves the click unconsumed even though the reader has already been
            // launched.
            return false;
        }
    }
    
    private class ViewHolder {
    	public ImageView imageView;
    	public TextView articleText;
    }
    
    public class SearchResultExpandableListAdapter extends BaseExpandableListAdapter {

    	private final ArrayList<String> mEmags = new ArrayList<String>();
    	private final HashMap<String, ArrayList<SearchResult>> mEmagResults = new HashMap<String, ArrayList<SearchResult>>();
    	
    	
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mEmagResults.get(mEmags.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mEmagResults.get(mEmags.get(groupPosition)).size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			
			if (convertView == null) { 
			    // Inflated only when no recycled row is given; recycled rows reuse the ViewHolder
			    // stored in their tag.
			    convertView = (View) mInflater.inflate(R.layout.activity_search_article_item, null);
			    ViewHolder viewHolder = new ViewHolder();
		        viewHolder.imageView =(ImageView) convertView.findViewById(R.id.activity_search_article_item_image_view);
		        viewHolder.articleText = (TextView) convertView.findViewById(R.id.activity_search_article_item_text_view);  

		        convertView.setTag(viewHolder);
		    }
			
			
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			SearchResult searchResult = (SearchResult) getChild(groupPosition, childPosition);
			 
			// set thumbnail
			final String privateImagePath = (String) searchResult.getArticles().get(2);
			// With a path "a/b/c.jpg" the name is "c.jpg"; a path with no slash keeps its whole
			// value because lastIndexOf returns -1.
			final String privateImageName = privateImagePath.substring(privateImagePath.lastIndexOf("/") + 1);
			// The thumbnail is looked up under "generated/" below the document location, which is
			// expected to end with a separator.
			final String thumbnailPath = (String) searchResult.getArticles().get(4) + "generated/" + privateImageName;
			viewHolder.imageView.setImageBitmap(BitmapLoader.getDecryptedBitmap(thumbnailPath));
			
			// set text
			final String articleText = (String) searchResult.getArticles().get(6);
			// SPANNABLE is required so getText can be cast to Spannable for highlighting below.
			viewHolder.articleText.setText(articleText, TextView.BufferType.SPANNABLE);
	    
			// highlight search phrase
			Spannable articleSpan = (Spannable) viewHolder.articleText.getText();
	    	final String searchPhrase = (String) searchResult.getArticles().get(7);
		
		    int startPos = 0;
		    // The phrase is searched in the lower-cased text but is not lower-cased here, so it
		    // matches only where its own case agrees with the lowered text. Lowering does not
		    // change string length for common text, so found offsets map back onto the original
		    // span.
		    startPos = articleText.toLowerCase().indexOf(searchPhrase, startPos);
		
		    while (startPos >= 0) {
		    	articleSpan.setSpan(new BackgroundColorSpan(Color.BLUE), startPos, startPos + searchPhrase.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	// Restarting at startPos + 1 rather than after the match also finds overlapping
		    	// hits; with text "aaa" and phrase "aa" spans cover 0-2 and 1-3. An empty phrase
		    	// would match at every offset.
		    	startPos = articleText.toLowerCase().indexOf(searchPhrase, startPos + 1);
		    }
		
		    viewHolder.articleText.measure(0, 0);
			
			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Looks up the map with an Integer key while its keys are titles.
			return mEmagResults.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// Counts the map, not mEmags; the two agree only while every title is distinct,
			// because a repeated title overwrites the map entry but adds a second list entry.
			return mEmagResults.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, ignoring convertView.
			View v = mInflater.inflate(R.layout.activity_search_list_item, null);
			
			TextView textView = (TextView) v.findViewById(R.id.activity_search_result_emag_title);
			textView.setText(mEmags.get(groupPosition) );
			
			textView = (TextView) v.findViewById(R.id.activity_search_result_count);
			// The count shown equals the number of hits in that edition's list.
			textView.setText(getChildrenCount(groupPosition) + " " + getString(R.string.results));
			
			return v;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which stay correct only until the lists are rebuilt.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
    }
}
