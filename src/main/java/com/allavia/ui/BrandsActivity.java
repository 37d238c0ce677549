/*
 * Lets the user pick a brand from a locally stored list that is kept in step with the server, and
 * returns the chosen name to the caller as the activity result. onCreate looks at the stored brand
 * count and the age of the last sync. From these it either fetches from the server (the full list,
 * or only changes since a date) or shows the database at once. A successful fetch applies adds,
 * deletes and edits to the database before initListView reads, sorts and shows the list. The
 * search box drives the adapter's filter, which searches the shared brandsList field and offers
 * the typed text as a custom entry when nothing matches.
 */
package com.allavia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.auth.AllaviaSession;
import com.allavia.objects.BrandItem;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.util.DatabaseHandler;
import com.allavia.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays a bunch of brands that the user can choose from.
 *
 */
public class BrandsActivity extends AllaviaSherlockFragmentActivity {


	/**
	 * Result extra key under which the selected brand name, or the typed custom text, is returned
	 * through setResult.
	 */
	public static final String EXTRA_NAME = "name";

	private ListView mList;
	private ArrayAdapter<BrandItem> mAdapter;
	private EditText mSearch;
	/**
	 * Full sorted list read from the database; the filter always searches this list, while the
	 * adapter holds only the subset currently shown.
	 */
	private ArrayList<BrandItem> brandsList;
	private ViewAnimator mViewAnimator;

	private DatabaseHandler db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brands);
		mList = (ListView) findViewById(R.id.brands);
		mSearch = (EditText) findViewById(R.id.edt_brand);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Animation fadeInSlow = AnimationUtils.loadAnimation(this, R.anim.fade_in_slow);
		mViewAnimator = (ViewAnimator) findViewById(R.id.van_animator);
		mViewAnimator.setInAnimation(fadeInSlow);

		String lastUpdateString = AllaviaSession.getDbUpdateDate(getApplicationContext());

		// The stored sync date is parsed to day precision; if parsing fails, lastUpdateDate keeps
		// its "now" value, so passedDays is 0 and only an empty database triggers a fetch.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date lastUpdateDate = new Date();
		try {
			lastUpdateDate = dateFormat.parse(lastUpdateString);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Date now = new Date();

		// Whole days since the last sync, truncated: 3 days and 20 hours gives 3, which is not
		// above 3 and so does not trigger a refresh.
		long timeElapsed = now.getTime() - lastUpdateDate.getTime();
		long passedDays = TimeUnit.MILLISECONDS.toDays(timeElapsed); 

		db = new DatabaseHandler(this);

		// in case the db is empty
		if (db.getBrandsCount() == 0) { 
			// A null date asks the endpoint for brands without a since-date, used to fill an empty
			// database.
			getBrandsFromServer(null);
		}
		// in case the db exists but needs to be updated
		else if (passedDays > 3) {	 
			// Passing the last sync date lets the server send only the changes since then, which
			// parseBrandsData applies on top of the stored rows.
			getBrandsFromServer(lastUpdateString);
		}
		// in case the db is fine just show it
		else { 
			initListView();
		}
	}

	@Override
	public void onDestroy() {
		// Releases the database handle that onCreate opened and that every other method in this
		// activity reuses.
		db.closeDatabase();
		super.onDestroy();
	}

	/**
	 * Switches the animator by view id rather than by position, so callers do not depend on the
	 * order of the children in the layout.
	 */
	private void setDisplayedChild(int id) {
		View v = mViewAnimator.findViewById(id);
		int index = mViewAnimator.indexOfChild(v); 
		mViewAnimator.setDisplayedChild(index);
	}

	private void getBrandsFromServer(String dateString) {

		// The progress child stays shown until a response or error callback switches back to the
		// main layout.
		setDisplayedChild(R.id.prb_progress);

		Endpoints.getBrandsList(dateString, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// A server-reported error ends the activity without calling setResult, so the
					// caller receives it as cancelled.
					if(!Rest.hasServerError(response)){

						parseBrandsData(response);
						setDisplayedChild(R.id.lyt_main);
						initListView();
					}
					else{
						Toast.makeText(BrandsActivity.this, Rest.getErrorMessageOrDefault(response), Toast.LENGTH_LONG).show();
						finish();
					}

				} catch (Exception e) {
					// Parse or database failures from this response are reported with a generic
					// alert and logged; the activity stays open.
					Util.ActivityHelper.showAlert(BrandsActivity.this, getString(R.string.generic_error), getString(R.string.generic_problem));
					Log.d("EX",e.toString());
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				Toast.makeText(BrandsActivity.this, error.getMessage(),Toast.LENGTH_SHORT).show();
				// The brands already stored are shown, to be refreshed another time.
				if (db.getBrandsCount() > 0) {
					setDisplayedChild(R.id.lyt_main);
					initListView();
				}
				else {
					finish();
				}
			}
		});
	}

	private void parseBrandsData(JSONObject response) throws JSONException {

		// The sync date is saved as now before any array is read or applied.
		AllaviaSession.setDbUpdateDateToNow(getApplicationContext());
		// The response must carry the adds, deletes and edits arrays, each possibly empty; a
		// missing key throws JSONException up to the response callback.
		JSONArray newBrands = response.getJSONArray("adds"); 

		List<BrandItem> newBrandsList = new ArrayList<BrandItem>();
		for (int i = 0; i < newBrands.length(); i++) {
			JSONObject brandJson = newBrands.getJSONObject(i);
			// The id arrives as a string and is parsed to int; a non-numeric id throws
			// NumberFormatException, which the response callback's catch also handles.
			BrandItem brand = new BrandItem(Integer.parseInt(brandJson.getString("id")),
					brandJson.getString("brand_name")); 
			newBrandsList.add(brand);		
		}
		// Empty batches skip the database call.
		if (newBrandsList.size() > 0) {			
			db.addBrandsList(newBrandsList);
		}

		JSONArray removedBrands = response.getJSONArray("deletes"); 
		List<String> removedBrandsList = new ArrayList<String>();
		for (int i = 0; i < removedBrands.length(); i++) {
			// Deleted rows are identified by their id string alone.
			String brandRowId = removedBrands.getJSONObject(i).getString("id"); 
			removedBrandsList.add(brandRowId);		
		}
		if (removedBrandsList.size() > 0) {	
			db.deleteBrands(removedBrandsList);
		}

		JSONArray editedBrands = response.getJSONArray("edits");
		// Edits are applied one row at a time by id, while adds and deletes each go to the
		// database as one batch.
		for (int i = 0; i < editedBrands.length(); i++) {
			String brandRowId = editedBrands.getJSONObject(i).getString("id"); 
			String brandNewName = editedBrands.getJSONObject(i).getString("brand_name"); 
			db.updateBrand(brandNewName, brandRowId);
		}

	}

	private void initListView() {
		// Locks on the activity, the same monitor for every call, so two initListView runs do not
		// interleave.
		synchronized (BrandsActivity.this) {
			brandsList = db.getAllBrands();

			if (brandsList.size() > 0) {
				// Sorts case-insensitively with the device locale, so "apple" comes before
				// "Banana".
				Collections.sort(brandsList, new Comparator<BrandItem>(){
					@Override
					public int compare(BrandItem brand1, BrandItem brand2) {
						return brand1.getTitle().toLowerCase(Locale.getDefault())
								.compareTo(brand2.getTitle().toLowerCase(Locale.getDefault())); 
					}

				});
			}
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Reads from the adapter, whose contents reflect the current filter, not from
					// brandsList.
					BrandItem brand = mAdapter.getItem(position);
					Intent data = new Intent();
					// Row id 999999 marks the custom entry that the filter adds when nothing
					// matches; picking it returns the raw search text instead of the formatted
					// label.
					if (brand.getRowId() == 999999) {
						data.putExtra(EXTRA_NAME, mSearch.getText().toString());
					}
					else {
						data.putExtra(EXTRA_NAME, brand.getTitle());
					}
					setResult(RESULT_OK, data);
					finish();
				}
			});

			// The adapter gets its own copy because filtering clears and refills the adapter's
			// list, while brandsList stays the unfiltered source.
			mAdapter = new BrandsAdapter(getApplicationContext(), 0, new ArrayList<BrandItem>(brandsList));
			mList.setAdapter(mAdapter);

			if (mSearch != null) {
				mSearch.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Every edit re-runs the filter; Filter.filter works asynchronously and
						// delivers its results through publishResults.
						BrandsActivity.this.mAdapter.getFilter().filter(s);
					}
				});
			}
		}
	}

	/**
	 * Adapter that shows each brand title in a row layout and uses a filter that replaces its
	 * contents with substring matches.
	 */
	public class BrandsAdapter extends ArrayAdapter<BrandItem>
	{

		public BrandsAdapter(Context context, int textViewResourceId, ArrayList<BrandItem> objects) 
		{
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Recycled rows are reused, and only their text is replaced.
			View row = convertView;
			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.row_brand_item, null);
			}

			BrandItem brand = getItem(position);
			TextView tv = (TextView) row.findViewById(R.id.listItem);

			Util.TextViewHelper.setTextIfnotNull(tv, brand.getTitle());

			return row;
		}


		@Override
		public Filter getFilter()
		{
			return new Filter() 
			{
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();

					ArrayList<BrandItem> filteredList = new ArrayList<BrandItem>();

					// With a null constraint or no loaded list, values stays unset and count stays
					// 0.
					if (constraint != null && brandsList != null)
					{
						for (BrandItem brand : brandsList)
						{
							final String brandName =  brand.getTitle();

							if (brandName.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())))
							{
								filteredList.add(brand);
							}
						}
						filterResults.values = filteredList;
						filterResults.count = filteredList.size();
					}
					return filterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					ArrayList<BrandItem> filteredList = (ArrayList<BrandItem>) results.values;

					// no match: offer the typed text as a custom brand
					if (results.count == 0) {						
						// The label comes from the choose_brand_custom format string with the
						// typed text inserted; results.count is still 0 after this add, so the
						// branch below invalidates.
						filteredList.add(new BrandItem(999999, String.format(getString(R.string.choose_brand_custom), constraint.toString())));
					}

					clear();

					for ( BrandItem brand : filteredList)
					{
						add(brand);
					}	

					// Matches trigger a normal refresh; the custom-entry case calls
					// notifyDataSetInvalidated instead.
					if (results.count > 0)
					{
						notifyDataSetChanged();
					}
					else
					{
						notifyDataSetInvalidated();
					}
				}
			};
		}

	}
}
