/*
 * Shows the signed-in user's mailbox as a paged list, sending signed-out users to the login screen
 * with this screen as the return target. Pages come from Endpoints.getMailbox: the first one fills
 * mMailboxItems and builds the adapter, and later ones are added through the adapter when the list
 * asks for more data. A ViewAnimator switches between a progress view and the list. The loaded
 * items, the total count and the scroll position go into the saved state, so a recreated screen
 * can rebuild the list without a new request.
 */
package com.allavia.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.adapter.PagingAdapter;
import com.allavia.auth.AllaviaSession;
import com.allavia.customviews.PagingListView;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.MailboxItem;
import com.allavia.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MailboxActivity extends AllaviaSherlockFragmentActivity {

    /**
     * Holds the first page's items and is handed to the adapter as its item list; its size decides
     * whether parsed data is a first page or a later one.
     */
    private ArrayList<MailboxItem> mMailboxItems = new ArrayList<MailboxItem>();
    private PagingListView         mListView;
    MailboxAdapter                 mAdapter;
    private ViewAnimator           mViewAnimator;
    /**
     * Total item count reported by the server with the first page and passed to the adapter; it is
     * read only when start is 0 and is restored from saved state otherwise.
     */
    private int                    maxCount;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_mailbox);
        mListView = (PagingListView) findViewById(R.id.mailbox);

        // Without a valid session the activity finishes and opens LoginActivity with this class's
        // canonical name as returnScreen, then returns before any view or request setup.
        if (!AllaviaSession.isValid(this)) {
            finish();
            Bundle b = new Bundle();
            b.putString("returnScreen", MailboxActivity.class.getCanonicalName());
            Util.ActivityHelper.startActivity(this, LoginActivity.class, b);
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Animation fadeInSlow = AnimationUtils.loadAnimation(this, R.anim.fade_in_slow);

        mViewAnimator = (ViewAnimator) findViewById(R.id.van_animator);
        mViewAnimator.setInAnimation(fadeInSlow);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MailboxItem item = (MailboxItem) parent.getItemAtPosition(position);
                String eventType = item.getEventType();
                // Rows whose event type is "follower" in any letter case open the event user's
                // profile; every other type opens the image detail for the event's image id.
                if (eventType.equalsIgnoreCase("follower")) {
                    openUserProfile(item.getEventUserID());
                } else {
                    Bundle b = new Bundle();
                    b.putString("image_id", item.getEventImageId());
                    Util.ActivityHelper.startActivityOrBringToFront(MailboxActivity.this, ImageDetailActivity.class,
                            b);
                }
            }
        });

        if (savedState != null && savedState.containsKey("mMailboxItems")) {
            // Only saved when at least one item was loaded. With nothing saved, the first page is
            // requested again below.
            mMailboxItems = savedState.getParcelableArrayList("mMailboxItems");
            maxCount = savedState.getInt("maxCount");
            createAdapter();
            final int scrollIndex = savedState.getInt("scrollIndexList");
            // The saved position can only be applied once the list has been laid out with the
            // restored adapter, so it waits for the first global layout.
            ViewTreeObserver viewTreeObserver = mListView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so the selection is applied once and
                        // later layouts do not jump back to the saved row.
                        mListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        mListView.setSelection(scrollIndex);
                    }
                });
            }
        } else {
            getUserData(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Nothing is saved for an empty list, so a recreated screen sees no "mMailboxItems" key
        // and loads the first page again.
        if (mMailboxItems != null && mMailboxItems.size() > 0) {
            savedInstanceState.putInt("maxCount", maxCount);
            savedInstanceState.putParcelableArrayList("mMailboxItems", mMailboxItems);
            savedInstanceState.putInt("scrollIndexList", mListView.getFirstVisiblePosition());
        }
    }

    /**
     * ViewAnimator switches by child index, so the view with the given id is found and its index
     * looked up; the id must belong to a direct child.
     */
    private void setDisplayedChild(int id) {
        View v = mViewAnimator.findViewById(id);
        int index = mViewAnimator.indexOfChild(v);
        mViewAnimator.setDisplayedChild(index);
    }

    /**
     * Offset 0 means a first load, which shows the progress child and takes maxCount from the
     * response; any other offset is a paging request from the adapter.
     */
    private void getUserData(final int start) {
        if (start == 0)
            setDisplayedChild(R.id.prb_progress);

        // Passes the offset and a count of 30; replies arrive on the two listeners below.
        Endpoints.getMailbox(start, 30, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!Rest.hasServerError(response)) {
                        JSONArray dataArray = response.getJSONArray("data");
                        if (start == 0)
                            maxCount = Integer.parseInt(response.getString("max_item_num"));
                        parseUserData(dataArray);
                    } else {
                        Toast.makeText(MailboxActivity.this, Rest.getErrorMessageOrDefault(response), Toast.LENGTH_LONG).show();
                        // A server-reported error ends the screen, even when it answers a later
                        // page.
                        finish();
                    }
                } catch (Exception e) {
                    Util.ActivityHelper.showAlert(MailboxActivity.this, getString(R.string.generic_error), getString(R.string.generic_problem));
                    Log.d("EX", e.toString());
                    // A page that could not be read is asked for again on the next scroll.
                    if (mAdapter != null)
                        mAdapter.setIsLoading(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                Toast.makeText(MailboxActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                // Any network failure shows the message briefly and closes the screen, whatever
                // page was being loaded.
                finish();
            }
        });
    }

    /**
     * If mMailboxItems is empty, parsed items are added to it directly and the adapter is built
     * afterwards; otherwise each item goes through mAdapter.addItem and the adapter is told to
     * redraw.
     */
    public void parseUserData(JSONArray jsonDataArray) {
        boolean isPaging = mMailboxItems.size() > 0 ? true : false;
        try {
            for (int i = 0; i < jsonDataArray.length(); i++) {
                MailboxItem notification = new MailboxItem(jsonDataArray.getJSONObject(i));
                if (isPaging) {
                    mAdapter.addItem(notification);
                } else {
                    mMailboxItems.add(notification);
                }
            }
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
        if (isPaging) {
            // Clearing the loading flag lets the adapter ask for the next page again.
            mAdapter.setIsLoading(false);
            mAdapter.notifyDataSetChanged();
        } else {
            createAdapter();
            setDisplayedChild(R.id.mailbox);
        }
    }

    private void createAdapter() {
        // With no items there is nothing to show, so an alert is shown instead, and either of its
        // buttons closes the screen.
        if (mMailboxItems != null && mMailboxItems.size() > 0) {
            mAdapter = new MailboxAdapter(this, mMailboxItems);
            mAdapter.setMaxCount(maxCount);
            mListView.setListAdapter(mAdapter);
        } else {
            Util.ActivityHelper.showAlert(this, getString(R.string.app_name),
                    getString(R.string.mailbox_no_message), new AlertCallBack() {

                        @Override
                        public void didPressPositiveButton() {
                            finish();
                        }

                        @Override
                        public void didPressNegativeButton() {
                            finish();
                        }
                    });
        }
    }

    /**
     * Binds mailbox rows, with images loaded through the shared Volley image loader; needNewData
     * is the paging hook that asks the activity for the next page.
     */
    private class MailboxAdapter extends PagingAdapter<MailboxItem> {

        private ImageLoader mImageLoader;
        private Context     c;

        public MailboxAdapter(Context c, ArrayList<MailboxItem> list) {
            super();
            this.items = list;
            this.c = c;
            mImageLoader = VolleySingleton.getInstance(c).getImageLoader();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Each inflated row gets a ViewHolder as its tag, so recycled rows skip the
            // findViewById lookups; the default avatar is set only once, at inflate time.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_mailbox, parent, false);
                holder.mUserImageView = (NetworkImageView) v.findViewById(R.id.user_img);
                holder.mImageView = (NetworkImageView) v.findViewById(R.id.snap_img);
                holder.mEvent = (TextView) v.findViewById(R.id.txt_event);
                holder.mComment = (TextView) v.findViewById(R.id.txt_comment);
                holder.mTime = (TextView) v.findViewById(R.id.txt_time);
                holder.mUserImageView.setDefaultImageResId(R.drawable.avatar_female);
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();

            final MailboxItem notification = (MailboxItem) getItem(position);

            holder.mTime.setCompoundDrawablesWithIntrinsicBounds(notification.getIconId(), 0, 0, 0);

            Util.TextViewHelper.setTextIfnotNull(holder.mTime, notification.getEventTime());

            // Event text is rendered as HTML; a null text clears the field so a recycled row does
            // not keep the previous row's text.
            if (notification.getEventText() != null)
                holder.mEvent.setText(Html.fromHtml(notification.getEventText()));
            else
                holder.mEvent.setText("");

            Util.TextViewHelper.setTextIfnotNull(holder.mComment, notification.getEventComment());

            // Passing a null URL for a missing avatar clears the previous row's request so the
            // default avatar is shown.
            if (notification.getEventUserImageURL() != null && notification.getEventUserImageURL().length() > 0)
                holder.mUserImageView.setImageUrl(notification.getEventUserImageURL(), mImageLoader);
            else
                holder.mUserImageView.setImageUrl(null, mImageLoader);

            // The event image is shown only when it has a URL and is removed from the layout
            // otherwise.
            if (notification.getEventImageURL() != null && notification.getEventImageURL().length() > 0) {
                holder.mImageView.setImageUrl(notification.getEventImageURL(), mImageLoader);
                holder.mImageView.setVisibility(View.VISIBLE);
            } else
                holder.mImageView.setVisibility(View.GONE);

            // A new listener is set on every bind because recycled rows must open the profile of
            // the item now shown, not the one they first held.
            holder.mEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserProfile(notification.getEventUserID());
                }
            });

            return v;
        }

        private class ViewHolder {
            NetworkImageView mUserImageView;
            NetworkImageView mImageView;
            TextView         mEvent;
            TextView         mComment;
            TextView         mTime;
        }

        @Override
        public void needNewData() {
            // The loading flag is set before the request, and the next page's offset is the
            // adapter's current count.
            setIsLoading(true);
            getUserData(getCount());
        }
    }

    private void openUserProfile(String profileId) {
        Bundle b = new Bundle();
        b.putString("user_id", profileId);
        Util.ActivityHelper.startActivityOrBringToFront(MailboxActivity.this, UserProfileActivity.class, b);
    }

}
