/*
 * Shows combined search results for a term: a progress view while Endpoints.search runs, then a
 * list of stores plus image results, shown as five header thumbnails in portrait or as a second
 * list in landscape. A search can start from the launching intent, from onNewIntent, from the
 * keyboard's search action or from updateSearch, and each of these goes through
 * downloadSearchData. Its callbacks hand the response's data array to parseData, which refills the
 * shared lists the two adapters read and shows or hides the "view all" links to the fuller result
 * screens. The raw array is kept as text so a recreated activity can redraw without a new request.
 * The view holder is nulled on destroy, so late callbacks can tell that the views are gone.
 */
package com.allavia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.ImageLight;
import com.allavia.rest.objects.StoreLight;
import com.allavia.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AllaviaSherlockFragmentActivity {

    /**
     * Read from the launching or new intent; the "view all" buttons pass the same key string,
     * written as a literal, to the next screens.
     */
    public static final String EXTRA_SEARCH_TERM = "extra_search_term";

    /**
     * Becomes null in onDestroy, and every network callback and retry checks it for null before
     * touching a view.
     */
    ViewHolder mViewHolder = new ViewHolder();
    /**
     * Created on the first store result and kept afterwards; it wraps storesList itself, so
     * refilling that list and notifying is enough to redraw.
     */
    private StoresAdapter mAdapter;
    private ImageLoader mImageLoader;
    private String searchTerm;
    /**
     * Text of the last response's "data" array, kept for onSaveInstanceState; it is reset to null
     * when a new request starts.
     */
    private String imageJSON;
    /**
     * True when the layout has a separate snaps list, which is taken to mean the landscape layout.
     */
    private boolean isLandscape = false;

    private ArrayList<StoreLight> storesList = new ArrayList<StoreLight>();
    private ArrayList<ImageLight> snapsList = new ArrayList<ImageLight>();
    /**
     * Maps "image" and "store" to the query string the server sent back for that category; the
     * "view all" buttons pass it on as extra_search_type.
     */
    private Map<String, String> searchQuery = new HashMap<String, String>();
    /**
     * Image ids of the portrait header thumbnails, in the order they were filled, indexed by
     * thumbnail position.
     */
    private ArrayList<String> imageIds = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mImageLoader = VolleySingleton.getInstance(this).getImageLoader();

        mViewHolder.mListView = (ListView) findViewById(R.id.lst_search);
        mViewHolder.mSearch = (EditText) findViewById(R.id.search_edt);
        mViewHolder.mViewAnimator = (ViewAnimator) findViewById(R.id.van_animator);
        mViewHolder.mSnapsListView = (ListView) findViewById(R.id.lst_search_snaps);
        // The layout variant is found from whether the snaps list exists; without it, image
        // results go into a header on the store list, and adding the header as not selectable
        // keeps it from firing the store click listener.
        if (mViewHolder.mSnapsListView == null) {
            mViewHolder.mHeaderView = getLayoutInflater().inflate(R.layout.activity_search_header, mViewHolder.mListView, false);
            mViewHolder.mListView.addHeaderView(mViewHolder.mHeaderView, null, false);
        } else {
            isLandscape = true;
        }

        mViewHolder.mViewAllSnaps = (TextView) findViewById(R.id.txt_snaps);
        mViewHolder.mViewAllStores = (TextView) findViewById(R.id.txt_stores);

        mViewHolder.mViewAllSnaps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("extra_search_term", searchTerm);
                b.putString("extra_search_type", searchQuery.get("image"));
                Util.ActivityHelper.startActivity(SearchActivity.this, SearchSnaps.class, b);
            }
        });
        mViewHolder.mViewAllStores.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("extra_search_term", searchTerm);
                b.putString("extra_search_type", searchQuery.get("store"));
                Util.ActivityHelper.startActivityOrBringToFront(SearchActivity.this, SearchStores.class, b);
            }
        });

        // getItemAtPosition is used rather than indexing storesList because, in portrait, position
        // 0 is the header and the adapter items start at 1.
        mViewHolder.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StoreLight store = (StoreLight) mViewHolder.mListView.getItemAtPosition(position);
                Bundle b = new Bundle();
                b.putString("store_id", store.getStoreId());
                b.putString("store_collection_id", store.getStoreCollectionId());
                Util.ActivityHelper.startActivityOrBringToFront(SearchActivity.this, StoreDetailActivity.class, b);
            }
        });

        if (isLandscape) {
            // Here position indexes snapsList directly, since the snaps list has no header and its
            // adapter is backed by that list.
            mViewHolder.mSnapsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ImageLight snap = snapsList.get(position);
                    Bundle b = new Bundle();
                    b.putString("image_id", snap.getImageId());
                    Util.ActivityHelper.startActivityOrBringToFront(SearchActivity.this, ImageDetailActivity.class, b);
                }
            });
        }

        mViewHolder.mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's search action or to an Enter key press, taking only the
                // key-down event so one press does not search twice; returning true marks the
                // event as handled.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    searchTerm = v.getText().toString();
                    downloadSearchData();
                    Util.KeyboardHelper.toggleKeyboard(SearchActivity.this);
                    return true;
                }

                return false;
            }
        });

        // Both keys are saved together, so a saved term implies saved JSON. If that text fails to
        // parse, data stays null and the search is made again.
        if (savedInstanceState != null && savedInstanceState.containsKey("searchTerm")) {
            searchTerm = savedInstanceState.getString("searchTerm");
            imageJSON = savedInstanceState.getString("jsonData");
            JSONArray data = null;
            try {
                data = new JSONArray(imageJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (data != null)
                parseData(data);
            else {
                downloadSearchData();
            }
        } else {
            // With no saved state, the term comes from the intent; an empty or missing term leaves
            // the screen idle until the user searches.
            searchTerm = getIntent().getExtras().getString(EXTRA_SEARCH_TERM);
            if (searchTerm != null && searchTerm.length() > 0) {
                mViewHolder.mSearch.setText(searchTerm);

                downloadSearchData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the holder before nulling it drops the view references, and the null is the
        // signal the request callbacks test for.
        mViewHolder.clear();
        mViewHolder = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same flow as the first launch: a non-empty term from the new intent is put in the search
        // box and fetched.
        if (intent != null && intent.getExtras() != null) {
            searchTerm = intent.getExtras().getString(EXTRA_SEARCH_TERM);
            if (searchTerm != null && searchTerm.length() > 0) {
                mViewHolder.mSearch.setText(searchTerm);

                downloadSearchData();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Nothing is saved while a request is in flight, since imageJSON is null then; the
        // recreated activity then reads its term from the intent again.
        if (imageJSON != null && searchTerm != null) {
            savedInstanceState.putString("jsonData", imageJSON);
            savedInstanceState.putString("searchTerm", searchTerm);
        }
    }

    /**
     * Set to display the child view that has been already inflated with the id
     * mentioned
     * 
     * @param id
     *            id of the View already added to the ViewAnimator
     */
    private void setDisplayedChild(int id) {
        // The animator's children are switched by index, so the id is turned into a child index
        // first.
        View v = mViewHolder.mViewAnimator.findViewById(id);
        int index = mViewHolder.mViewAnimator.indexOfChild(v);
        mViewHolder.mViewAnimator.setDisplayedChild(index);
    }

    private void downloadSearchData() {
        // The progress child stays shown until one of the two callbacks switches back to the main
        // layout.
        setDisplayedChild(R.id.prb_progress);
        imageJSON = null;
        // Only the term is sent; the null and -1, 0, null arguments are passed as shown to
        // Endpoints.search. Of the callbacks, the response one parses the data and the error one
        // alerts or retries.
        Endpoints.search(searchTerm, null, -1, 0, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The activity was destroyed while the request was running
                if (mViewHolder == null) {
                    return;
                }
                setDisplayedChild(R.id.lyt_main);
                JSONArray data = null;
                try {
                    // A server error, or a reply without "data", shows the server's message or a
                    // default one in an alert, and the old results stay on screen. A parse
                    // exception shows a short toast instead.
                    if (!Rest.hasServerError(response) && response.has("data")) {
                        data = response.getJSONArray("data");
                        imageJSON = data.toString();

                        parseData(data);
                    } else {
                        Util.ActivityHelper.showAlert(SearchActivity.this, getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SearchActivity.this, getResources().getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The activity was destroyed while the request was running
                if (mViewHolder == null) {
                    return;
                }
                setDisplayedChild(R.id.lyt_main);
                VolleyLog.e("Error: ", error.getMessage());
                // Only an error whose message equals "No Internet Connection" (case ignored) gets
                // the dialog, whose negative button retries; the positive button just closes it.
                if (error != null && error.getMessage() != null && error.getMessage().equalsIgnoreCase("No Internet Connection")) {

                    Util.ActivityHelper.showAlert(SearchActivity.this, getString(R.string.dlg_connection_problem_title), getString(R.string.no_internet_retry), new AlertCallBack() {

                        @Override
                        public void didPressPositiveButton() {
                        }

                        @Override
                        public void didPressNegativeButton() {
                            downloadSearchData();

                        }
                    });

                } else {
                    // Any other error retries after 1000 ms, with no limit on the number of
                    // attempts while the activity lives.
                    Handler mHandler = new Handler();

                    // The null check in the runnable stops the retry chain once the activity has
                    // been destroyed.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (mViewHolder != null)
                                downloadSearchData();

                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Rebuilds all results from the data array. Each element is a category object with "type",
     * "count", "query" and "results"; elements without "type", and types other than image or
     * store, are skipped. A JSONException in one category is logged and the loop goes on to the
     * next.
     */
    private void parseData(JSONArray data) {
        searchQuery.clear();
        imageIds.clear();
        storesList.clear();
        snapsList.clear();
        // The adapters are told at once, as a category missing from the response refills no list.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        if (isLandscape && mViewHolder.mSnapsListView.getAdapter() != null)
            ((SnapsAdapter) mViewHolder.mSnapsListView.getAdapter()).notifyDataSetChanged();
        // A category whose count is absent is taken to have a count of 0, which hides its "view
        // all" link.
        for (int i = 0; i < data.length(); i++) {

            try {
                JSONObject categoryData = data.getJSONObject(i);
                if (categoryData.has("type")) {
                    int count = 0;
                    if (categoryData.has("count"))
                        count = Integer.parseInt(categoryData.getString("count"));
                    if (categoryData.getString("type").equalsIgnoreCase("image")) {
                        JSONArray results = categoryData.getJSONArray("results");
                        searchQuery.put("image", categoryData.getString("query"));
                        if (!isLandscape) {
                            // The portrait header holds up to five NetworkImageViews tagged "50"
                            // to "54". The first results fill them in order and the unused ones
                            // are hidden with their click listeners removed.
                            for (int k = 0; k < 5; k++) {
                                NetworkImageView iv = (NetworkImageView) mViewHolder.mHeaderView.findViewWithTag(String.valueOf(k + 50));
                                if (iv != null) {
                                    if (k < results.length()) {
                                        JSONObject imageData = results.getJSONObject(k);
                                        iv.setVisibility(View.VISIBLE);
                                        // Setting a null URL first resets the view, so a thumbnail
                                        // from the previous search is not shown while the new
                                        // image loads.
                                        iv.setImageUrl(null, mImageLoader);
                                        iv.setImageUrl(imageData.getString("url_200"), mImageLoader);
                                        imageIds.add(imageData.getString("image_id"));
                                        iv.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                Bundle b = new Bundle();
                                                // The thumbnail's tag gives back its slot, for
                                                // example tag "52" gives pos 2 and so
                                                // imageIds.get(2). The size check guards a click on
                                                // a slot whose id list was refilled by a later
                                                // search.
                                                int pos = Integer.parseInt(v.getTag().toString()) - 50;
                                                if (pos < imageIds.size()) {
                                                    String imageId = imageIds.get(pos);
                                                    b.putString("image_id", imageId);
                                                    Util.ActivityHelper.startActivityOrBringToFront(SearchActivity.this, ImageDetailActivity.class, b);
                                                }
                                            }
                                        });
                                    } else {
                                        iv.setOnClickListener(null);
                                        iv.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else {
                            for (int k = 0; k < results.length(); k++) {
                                JSONObject imageData = (JSONObject) results.get(k);
                                ImageLight snap = new ImageLight(imageData);
                                snapsList.add(snap);
                            }
                            // In landscape the snaps adapter is rebuilt on each parse rather than
                            // being reused like the stores adapter.
                            SnapsAdapter snapsAdapter = new SnapsAdapter(this, 0, snapsList);
                            mViewHolder.mSnapsListView.setAdapter(snapsAdapter);
                        }
                        // "View all" for images needs more results on the server than were
                        // returned, and at least 6. For example, count 12 with 5 results shows the
                        // link, while count 5 with 3 results hides it.
                        if (count <= results.length() || count < 6) {
                            mViewHolder.mViewAllSnaps.setVisibility(View.GONE);
                        } else
                            mViewHolder.mViewAllSnaps.setVisibility(View.VISIBLE);

                    } else if (categoryData.getString("type").equalsIgnoreCase("store")) {
                        JSONArray results = categoryData.getJSONArray("results");
                        searchQuery.put("store", categoryData.getString("query"));
                        for (int k = 0; k < results.length(); k++) {
                            JSONObject storeData = (JSONObject) results.get(k);
                            StoreLight store = new StoreLight(storeData);
                            storesList.add(store);
                        }
                        // The first store result sets the adapter on the list; later ones only
                        // notify it, since it already reads storesList.
                        if (mAdapter == null) {
                            mAdapter = new StoresAdapter(this, 0, storesList);
                            mViewHolder.mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                        // For stores, only the count matters: count 8 with 8 results hides the
                        // link, and count 20 with 8 shows it.
                        if (count <= results.length()) {
                            mViewHolder.mViewAllStores.setVisibility(View.GONE);
                        } else
                            mViewHolder.mViewAllStores.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a new search from outside the activity. Unlike onNewIntent it accepts an empty term,
     * and a null term is ignored.
     */
    public void updateSearch(String newSearchTerm) {
        if (newSearchTerm != null) {
            mViewHolder.mSearch.setText(newSearchTerm);
            searchTerm = newSearchTerm;
            downloadSearchData();
        }
    }

    /**
     * Holds the activity's view references in one place so onDestroy can drop them together.
     */
    private class ViewHolder {
        private TextView mViewAllSnaps;
        private TextView mViewAllStores;
        private ListView mListView;
        private ListView mSnapsListView;
        private EditText mSearch;
        private View mHeaderView;
        private ViewAnimator mViewAnimator;

        public void clear() {
            mViewAllSnaps = null;
            mViewAllStores = null;
            mListView = null;
            mSnapsListView = null;
            mSearch = null;
            mHeaderView = null;
            mViewAnimator = null;
        }

    }

    /**
     * Passing 0 as the resource id is possible because getView inflates its own row, so
     * ArrayAdapter never uses a layout id of its own.
     */
    public class SnapsAdapter extends ArrayAdapter<ImageLight> {
        private Context c;

        public SnapsAdapter(Context context, int textViewResourceId, ArrayList<ImageLight> items) {
            super(context, textViewResourceId, items);
            c = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are inflated only when there is no recycled view to reuse, and every field is
            // rewritten after that, so a reused row shows no data from an earlier item.
            if (row == null) {
                LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = vi.inflate(R.layout.row_snap_item, parent, false);
            }
            ImageLight snap = getItem(position);
            NetworkImageView iv = (NetworkImageView) row.findViewById(R.id.snap_img);
            if (iv != null) {
                // The null URL resets the recycled image before the small image URL is loaded
                // through the shared image loader.
                iv.setImageUrl(null, mImageLoader);
                iv.setImageUrl(snap.getImageURLSmall(), mImageLoader);
            }
            TextView tv = (TextView) row.findViewById(R.id.txt_brand_name);
            // The helper is given the brand and price as they are; what it does with null values
            // is up to it.
            Util.TextViewHelper.setTextIfnotNull(tv, snap.getBrand());

            tv = (TextView) row.findViewById(R.id.txt_price);
            Util.TextViewHelper.setTextIfnotNull(tv, snap.getPrice());
            return row;
        }
    }

    /**
     * Mirrors SnapsAdapter but shows a store's picture and name in the simple store row layout.
     */
    public class StoresAdapter extends ArrayAdapter<StoreLight> {
        private Context c;

        public StoresAdapter(Context context, int textViewResourceId, ArrayList<StoreLight> items) {
            super(context, textViewResourceId, items);
            c = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = vi.inflate(R.layout.row_store_item_simple, parent, false);
            }
            StoreLight store = getItem(position);
            NetworkImageView iv = (NetworkImageView) row.findViewById(R.id.store_img);
            if (iv != null) {
                // As in the snaps rows, the picture is reset before the store's own picture URL is
                // loaded, because rows are recycled while scrolling.
                iv.setImageUrl(null, mImageLoader);
                iv.setImageUrl(store.getStorePicture(), mImageLoader);
            }
            TextView tv = (TextView) row.findViewById(R.id.txt_store_name);
            Util.TextViewHelper.setTextIfnotNull(tv, store.getStoreName());
            return row;
        }
    }

}
