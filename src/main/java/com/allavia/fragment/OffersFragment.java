/*
 * Shows a grid of offers downloaded from the server, with a progress view until they arrive. When
 * the view is built, it reuses offers from saved state or from this same fragment instance.
 * Otherwise a download is posted at once when a fresh location exists or state was saved. Failing
 * both, the download waits for a GPS or network update, or for the last known location five
 * seconds later. Downloads refill mArray in place, and both the saved state and OfferAdapter read
 * that list. Pausing cancels the location wait, and onResume restarts the download if the list is
 * still empty. An offer id passed through HomeActivity opens that offer's detail screen once the
 * download arrives.
 */
package com.allavia.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.customviews.SquareNetworkImageView;
import com.allavia.interfaces.LocationCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.Offer;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.Listeners.NewLocationListener;
import com.allavia.ui.OfferDetailActivity;
import com.allavia.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends AllaviaSherlockFragment {

	/**
	 * Holds the grid and the view animator that switches between the progress view and the grid.
	 */
	ViewHolder mViewHolder = new ViewHolder();

	/**
	 * Offers shown in the grid, saved under "offersArray". OfferAdapter is built over this same
	 * list, so downloads clear and refill it rather than replace it.
	 */
	private ArrayList<Offer> mArray;
	/**
	 * Starts as the result of getFreshLocation and is replaced by the last known location when the
	 * five-second fallback finds a better one.
	 */
	private Location mLocation;
	private NewLocationListener mLocationListener;
	private ImageLoader mImageLoader;
	/**
	 * Created only while waiting for a location; it stays null when the download is posted
	 * directly.
	 */
	private Timer locationTimer;
	/**
	 * Set in onPause and cleared in onResume, so onResume downloads only after a real pause and
	 * not on the first resume after creation.
	 */
	private boolean isFromPause;

	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is true only when there is no container, and with a null root the inflater
		// has nothing to attach to and returns the inflated layout itself.
		boolean attach = false;
		if (container == null) {
			attach = true;
		}
		View layout = inflater.inflate(R.layout.fragment_offers, container, attach);
		mViewHolder.mGrid = (GridView) layout.findViewById(R.id.grd_offers);
		mViewHolder.mViewAnimator = (ViewAnimator) layout.findViewById(R.id.van_animator);
		mImageLoader = VolleySingleton.getInstance(getActivity()).getImageLoader();

		// Offers saved by onSaveInstanceState come back under the same key; without saved state,
		// mArray keeps whatever this fragment instance already held.
		if (savedInstanceState != null) {
			mArray = savedInstanceState.getParcelableArrayList("offersArray");
		}

		// Offers already on hand are shown at once, and no location or download is requested.
		if (mArray != null && mArray.size() > 0) {
			initView();
		} else {
			mArray = new ArrayList<Offer>();
			// The fade applies to whichever child the animator shows next, which here is the grid
			// after the download.
			Animation fadeInSlow = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_slow);
			mViewHolder.mViewAnimator.setInAnimation(fadeInSlow);

			mLocation = Util.LocationHelper.getFreshLocation(getActivity());

			setDisplayedChild(R.id.prb_progress);
			
			// mArray was assigned just above, so the wait for a location starts only when no fresh
			// location was found and there is no saved state.
			if(mLocation == null && (savedInstanceState == null || mArray == null)) {
				// fall back to the last known location if no update arrives in time
				locationTimer = new Timer();
				// Runs once after 5000 ms on the timer's own thread, so the work is moved to the
				// UI thread. If the fragment is detached by then, nothing happens.
				locationTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Location loc = Util.LocationHelper.getLastKnownLocation2(getActivity());
									// mLocation is replaced only when isBetterLocation prefers the
									// last known one; the download runs either way.
									if (Util.LocationHelper.isBetterLocation(loc, mLocation)) {
										mLocation = Util.LocationHelper.getLastKnownLocation2(getActivity());
									}
									downloadOfferData();
								}
							});
						}
					}
				}, 5000);
				
				// A location update from GPS or the network triggers the download through this
				// callback; the listener is also handed the timer.
				mLocationListener = new NewLocationListener(locationTimer, getActivity(), new LocationCallBack() {
					@Override
					public void didReceiveNewLocation(Location l) {
						downloadOfferData();
					}
				});
				// Registered here and unregistered in onPause, and onResume does not register it
				// again.
				Util.LocationHelper.registerWithGpsAndNetwork(getActivity(), mLocationListener);
			} else {
				// Endpoints.getOffers checks the connection through the resumed activity, so the
				// request goes out once the grid is attached, after onResume.
				mViewHolder.mGrid.post(new Runnable() {
					@Override
					public void run() {
						downloadOfferData();
					}
				});
			}
		}

		return layout;
	}

	@Override
	public void onPause() {
		super.onPause();
		isFromPause = true;
		// A cancelled Timer drops its pending fallback task and cannot be reused; onCreateView
		// creates a new one, and onResume downloads the offers that are still missing.
		if(locationTimer != null) {
			locationTimer.cancel();
		}
		Util.LocationHelper.unregister(getActivity(), mLocationListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A pause cancelled the wait for a location, so offers still missing are downloaded now.
		if (isFromPause && mArray.isEmpty()) {
			downloadOfferData();
		}
		// Reset so that a later resume without a pause does not download again.
		isFromPause = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the listener, which onPause has already unregistered.
		mLocationListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the list even when empty. A recreated view with an empty saved list then takes the
		// posted-download path instead of waiting for a location.
		if (mArray != null) {
			savedInstanceState.putParcelableArrayList("offersArray", mArray);
		}
	}

	private void downloadOfferData() {

		// Volley calls back on the main thread. Only a success with no server error and a "data"
		// array replaces the offers; anything else leaves mArray and the displayed child as they
		// were.
		Endpoints.getOffers(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (!Rest.hasServerError(response) && response.has("data")) {
						// Clearing in place keeps the list shared with the saved state and any
						// existing adapter. If parsing fails part way, mArray keeps the offers
						// read before the error.
						mArray.clear();
						JSONArray offersArray = response.getJSONArray("data");
						for (int i = 0; i < offersArray.length(); i++) {
							mArray.add(new Offer(offersArray.getJSONObject(i)));
						}
						// Shows the grid and binds a new OfferAdapter over the refilled list.
						initView();
						// The host must be a HomeActivity. extraData holds the requested offer id,
						// and selectedTabData must be "offer" for it to apply.
						String offerId = ((HomeActivity) getActivity()).extraData;
						String selectedTabData = ((HomeActivity) getActivity()).selectedTabData;
						if (offerId != null && selectedTabData != null && selectedTabData.equals("offer")) {
							// A deep link or notification naming an offer opens it as a row tap does;
							// the id is cleared so that a later download does not open it again.
							((HomeActivity) getActivity()).extraData = null;
							// Each offer whose id equals extraData is opened with the same
							// "offer_data" extra that a tap in the grid uses.
							for (Offer offer : mArray) {
								if (offer.getOfferId().equals(offerId)) {
									Bundle b = new Bundle();
									b.putParcelable("offer_data", offer);
									Util.ActivityHelper.startActivityOrBringToFront(getActivity(), OfferDetailActivity.class, b);
								}
							}
						}
					}
				} catch (JSONException e) {
					// A malformed response shows a generic message, and the displayed child does
					// not change.
					Toast.makeText(getActivity(), getResources().getString(R.string.generic_problem), Toast.LENGTH_SHORT)
							.show();
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or server failures are logged and, if the fragment is still attached,
				// Volley's message is shown; the progress view stays.
				VolleyLog.e("Error: ", error.getMessage());
				if (getActivity() != null)
					Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Looks the id up inside the animator and shows it by its child index. The view must be a
	 * direct child for indexOfChild to place it, and an id not found changes nothing.
	 */
	private void setDisplayedChild(int id) {
		View v = mViewHolder.mViewAnimator.findViewById(id);
		if (v != null) {
			final int index = mViewHolder.mViewAnimator.indexOfChild(v);
			mViewHolder.mViewAnimator.setDisplayedChild(index);
		}
	}

	/**
	 * With offers present, it shows the grid over a fresh adapter; with none, it starts a download
	 * instead.
	 */
	private void initView() {
		if (mArray != null && mArray.size() > 0) {
			setDisplayedChild(R.id.grd_offers);
			mViewHolder.mGrid.setAdapter(new OfferAdapter(getActivity(), mArray));
		} else {
			downloadOfferData();
		}
	}

	private class ViewHolder {
		private GridView mGrid;
		private ViewAnimator mViewAnimator;
	}

	/**
	 * Binds each Offer to a row_offer layout; resource 0 is passed because getView inflates rows
	 * itself.
	 */
	public class OfferAdapter extends ArrayAdapter<Offer> {

		public OfferAdapter(Context c, ArrayList<Offer> array) {
			super(c, 0, array);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.row_offer, null);
				// The listener is attached once, when the row is inflated, and reads the position
				// from the row's tag at click time because recycled rows are re-tagged below.
				// Example: a row first built for position 0 and reused for position 7 has tag 7,
				// so a tap opens offer 7.
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Offer offer = getItem(Integer.parseInt(v.getTag().toString()));
						Bundle b = new Bundle();
						b.putParcelable("offer_data", offer);
						Util.ActivityHelper.startActivityOrBringToFront(getActivity(), OfferDetailActivity.class, b);

					}
				});
			}

			row.setTag(position);

			Offer offer = getItem(position);

			SquareNetworkImageView iv = (SquareNetworkImageView) row.findViewById(R.id.img_store);
			TextView storeName = (TextView) row.findViewById(R.id.txt_store_name);
			TextView storeDistance = (TextView) row.findViewById(R.id.txt_distance);
			TextView offerDescr = (TextView) row.findViewById(R.id.txt_offer_descr);
			TextView offerDate = (TextView) row.findViewById(R.id.txt_offer_date);

			Util.TextViewHelper.setTextIfnotNull(storeName, offer.getOffer_store());
			Util.TextViewHelper.setTextIfnotNull(storeDistance, offer.getDistance());
			Util.TextViewHelper.setTextIfnotNull(offerDescr, offer.getOffer_title());
			Util.TextViewHelper.setTextIfnotNull(offerDate, offer.getExpires());

			iv.setImageUrl(null, mImageLoader);// force to refresh image
			iv.setImageUrl(offer.getStoreProfileUrl(), mImageLoader);

			return row;
		}
	}
}
