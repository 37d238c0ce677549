/*
 * Fetches a list of suggested stores over the network and shows them with a follow toggle for
 * each, showing a progress view until the data arrives. onCreate wires the views into the holder,
 * switches the animator to the progress child and starts getSuggested. Its success callback turns
 * the response's "data" array into UserItem objects, installs a SuggestedAdapter and switches to
 * the main layout. A server error, a parsing exception or a network error closes the activity
 * instead. Follow callbacks write the new state back into each UserItem, so rows rebuilt from
 * recycled views still show it.
 */
package com.allavia.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.interfaces.FollowCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.UserItem;
import com.allavia.ui.Listeners.FollowOnClickListener;
import com.allavia.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity to a list of suggested stores.
 */
public class SuggestedStoresActivity extends AllaviaSherlockFragmentActivity {

    /**
     * Holds the views looked up in onCreate. Its clear() sets this outer field itself to null in
     * onDestroy, which is why setDisplayedChild tests it for null.
     */
    ViewHolder mViewHolder = new ViewHolder();
    private SuggestedAdapter adapter;
    private ImageLoader mImageLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggested);

        // One shared loader, handed to every row's NetworkImageView to fetch store pictures.
        mImageLoader = VolleySingleton.getInstance(this).getImageLoader();

        Animation animIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_slow);

        mViewHolder.mViewAnimator = (ViewAnimator) findViewById(R.id.van_animator);
        // Only an in-animation is set, so each switch fades the new child in while the old one
        // disappears at once.
        mViewHolder.mViewAnimator.setInAnimation(animIn);

        mViewHolder.mListView = (ListView) findViewById(R.id.suggested);
        mViewHolder.mFinishBtn = (Button) findViewById(R.id.btn_finish);

        // The finish button is wired only if the layout contains it; pressing it just closes the
        // activity.
        if (mViewHolder.mFinishBtn != null) {
            mViewHolder.mFinishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // The progress child is shown before the request starts, so the list is never visible
        // empty while waiting.
        setDisplayedChild(R.id.prb_progress);
        getSuggested();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mViewHolder.clear();
    }

    /**
     * Set the view to be shown.
     *
     * @param vId - Resource id of View to show.
     */
    private void setDisplayedChild(int vId) {
        if (mViewHolder == null || mViewHolder.mViewAnimator == null) {
            return;
        }

        // ViewAnimator switches by index, so the child is found by id and then converted to its
        // position. An id that matches no view leaves the current child showing.
        View view = mViewHolder.mViewAnimator.findViewById(vId);
        if (null != view) {
            int index = mViewHolder.mViewAnimator.indexOfChild(view);
            mViewHolder.mViewAnimator.setDisplayedChild(index);
        }
    }

    /**
     * Makes a volley request to the suggested endpoint to get a list
     * of suggested stores.
     */
    private void getSuggested() {

        // The request is asynchronous; exactly one of the two listeners below handles its outcome.
        Endpoints.getSuggested(

                //success callback
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject responseObj) {
                        try {
                            // A response without a server error is expected to carry a "data"
                            // array with one user object per suggested store.
                            if (!Rest.hasServerError(responseObj)) {
                                JSONArray suggestedArray = responseObj.getJSONArray("data");
                                ArrayList<UserItem> suggestedList = new ArrayList<UserItem>();

                                // A malformed element throws and lands in the catch below, so the
                                // whole list is dropped rather than shown partly.
                                for (int i = 0; i < suggestedArray.length(); i++) {
                                    UserItem suggestedStore = new UserItem(suggestedArray.getJSONObject(i));
                                    suggestedList.add(suggestedStore);
                                }

                                // A fresh adapter is built from the complete list, and only then
                                // is the list revealed in place of the progress view.
                                adapter = new SuggestedAdapter(SuggestedStoresActivity.this, suggestedList);
                                mViewHolder.mListView.setAdapter(adapter);
                                setDisplayedChild(R.id.lyt_main);

                            } else {
                                // The server's error message, or a default one, is shown briefly
                                // before the activity closes.
                                Toast.makeText(
                                        SuggestedStoresActivity.this,
                                        Rest.getErrorMessageOrDefault(responseObj),
                                        Toast.LENGTH_LONG)
                                        .show();
                                finish();
                            }

                        } catch (Exception e) {
                            // Any exception, whether from JSON access or from building items,
                            // shows a generic alert and closes the activity.
                            Util.ActivityHelper.showAlert(
                                    SuggestedStoresActivity.this,
                                    getString(R.string.generic_error),
                                    getString(R.string.generic_problem));
                            finish();
                            Log.d("EX", e.toString());
                        }
                    }
                },
                //Error callback
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Transport-level failures are logged and shown as the raw error message
                        // before closing.
                        VolleyLog.e("Error: ", volleyError.getMessage());
                        Toast.makeText(
                                SuggestedStoresActivity.this,
                                volleyError.getMessage(),
                                Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    }
                }
        );
    }

    /**
     * Adapter for the suggested storesList.
     */
    public class SuggestedAdapter extends ArrayAdapter<UserItem> {

        public SuggestedAdapter(Context c, ArrayList<UserItem> storeList) {
            // The resource id is 0 because getView inflates its own row layout instead of relying
            // on ArrayAdapter's default.
            super(c, 0, storeList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as is; a new one is inflated only when none is passed in.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_suggested_item, null);
            }
            final UserItem item = (UserItem) getItem(position);

            ToggleButton followButton = (ToggleButton) row.findViewById(R.id.btn_follow);
            // The checked state is reset from the model on every bind, since a recycled toggle
            // still holds its previous row's state.
            followButton.setChecked(item.getFollowing());
            // A new listener replaces the old one on each bind, so a recycled toggle always acts
            // for the item now at this position.
            followButton.setOnClickListener(new FollowOnClickListener(
                    item.getUserId(), followButton, SuggestedStoresActivity.this,
                    new FollowCallBack() {
                        @Override
                        public void didUnFollow(ToggleButton btn) {
                            // Storing the result in the item keeps the toggle correct when this
                            // row is scrolled away and bound again later.
                            item.setFollow(false);
                        }

                        @Override
                        public void didFollow(ToggleButton btn) {
                            item.setFollow(true);
                        }
                    }
            )
            );

            NetworkImageView iv = (NetworkImageView) row.findViewById(R.id.store_img);
            String pictureUrl = item.getUserPicture();

            if(iv != null){
                // Clearing the image first stops a recycled row from keeping the previous store's
                // picture when this item has no URL.
                iv.setImageUrl(null, mImageLoader);
                if(!TextUtils.isEmpty(pictureUrl)){
                    iv.setImageUrl(pictureUrl, mImageLoader);
                }
            }


            TextView tv = (TextView) row.findViewById(R.id.txt_store_name);
            Util.TextViewHelper.setTextIfnotNull(tv, item.getUserName());

            return row;
        }
    }

    /**
     * Container used to hold views so they can be cleaned up quickly.
     */
    private class ViewHolder {
        private ViewAnimator mViewAnimator;
        private ListView mListView;
        private Button mFinishBtn;

        /**
         * Drops the animator reference and the outer holder reference. The list and button fields
         * are left set.
         */
        public void clear() {
            mViewAnimator = null;
            mViewHolder = null;
        }

    }
}
