/*
 * Builds the settings menu as a sectioned list whose entries depend on how the user signed in and
 * on the admin flag. A tapped entry is routed by its title to a fragment, to the Google disconnect
 * flow or to logout. Fragments open in the activity's right pane when it has one. Otherwise they
 * replace the main frame with slide animations and a back stack entry. selectedIndex marks the
 * checked entry and is shared by the click listener, the lifecycle methods, the disconnect dialog
 * and SettingsAdapter. In dual pane, the list selects position 1 after its first layout when
 * nothing is selected.
 */
package com.allavia.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allavia.R;
import com.allavia.AllaviaConstants;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.adapter.SectionedListAdapter;
import com.allavia.auth.AllaviaSession;
import com.allavia.gcm.GcmRegistration;
import com.allavia.objects.ListViewItem;
import com.allavia.rest.Endpoints;
import com.allavia.ui.HomeActivity;
import com.allavia.util.PlusClientFragment;
import com.allavia.util.Util;

import java.util.ArrayList;

public class SettingsFragment extends AllaviaSherlockFragment {

	private ListView mList;
	private boolean isDualPane;
	/**
	 * Position of the checked entry, or -1 when none is checked; a tap on the position already
	 * held is ignored.
	 */
	private int selectedIndex = -1;
	private SettingsAdapter mAdapter;
	/**
	 * Created in onCreate and used only to sign out when Google is disconnected.
	 */
	private PlusClientFragment mSignInFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSignInFragment = PlusClientFragment.getPlusClientFragment(getActivity(),
				AllaviaConstants.GOOGLEPLUS_visibleActivities, AllaviaConstants.GOOGLEPLUS_scopes);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean attach = false;
		if (container == null) {
			attach = true;
		}
		View layout = inflater.inflate(R.layout.fragment_settings, container, attach);
		View rightPane = getActivity().findViewById(R.id.frameRight);
		// Dual pane is decided by whether the activity's layout contains frameRight; loadFragment,
		// onPause and onResume all branch on it.
		isDualPane = rightPane != null;
		
		boolean isFacebookUser = AllaviaSession.isFBUser(getActivity().getApplicationContext());
		boolean isGoogleUser = AllaviaSession.isGooglePlusUser(getActivity().getApplicationContext());
		
		mAdapter = new SettingsAdapter(getActivity());
		// Entries are added in display order, and each title must equal one of the strings
		// handleSelection compares against.
		ArrayList<ListViewItem> section = new ArrayList<ListViewItem>();
		section.add(new ListViewItem(getString(R.string.settings_edit_friends), R.drawable.findfriends));
		section.add(new ListViewItem(getString(R.string.settings_edit_sharing), R.drawable.sharing));
		// The Google+ entry appears only for Google users, and the password entry below only when
		// the user is neither a Google nor a Facebook user.
		if(isGoogleUser){
			section.add(new ListViewItem(getString(R.string.google_plus_settings), R.drawable.g_100));
		}
		
		mAdapter.addSection(getString(R.string.social_settings), section);

		section.clear();
		section.add(new ListViewItem(getString(R.string.settings_edit_profile), R.drawable.editprofile));
		section.add(new ListViewItem(getString(R.string.settings_radar_notifications), R.drawable.location));
		section.add(new ListViewItem(getString(R.string.settings_push_notifications), R.drawable.push));
		if(!isGoogleUser && !isFacebookUser)
			section.add(new ListViewItem(getString(R.string.settings_password), R.drawable.changepw));
		section.add(new ListViewItem(getString(R.string.settings_logout), R.drawable.logout));

		mAdapter.addSection(getString(R.string.account_settings), section);

		// The admin section uses literal titles that handleSelection matches by the same literals,
		// so the two must change together.
		if (AllaviaSession.isAdminUser(getActivity())) {
			section.clear();
			section.add(new ListViewItem("Administrator Settings", R.drawable.allavia_logo_small));
			section.add(new ListViewItem("Mock Location", R.drawable.location));
			mAdapter.addSection("Administrators", section);
		}

		section.clear();
		section.add(new ListViewItem(getString(R.string.menu_about), R.drawable.about));
		mAdapter.addSection(getString(R.string.about_settings), section);

		mList = (ListView) layout.findViewById(R.id.lst_settings);
		// Single choice mode lets setItemChecked keep one row highlighted.
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the checked entry again does nothing, so its fragment is not replaced by
				// itself.
				if (selectedIndex != position) {
					selectedIndex = position;
					
					mList.setItemChecked(selectedIndex, true);

					// The entry is looked up by position through the adapter and dispatched by its
					// title.
					ListViewItem item = (ListViewItem) mAdapter.getItem(selectedIndex);
					handleSelection(item.getTitle());
				}
			}
		});
		return layout;
	}

	@Override
	public void onPause() {
		super.onPause();
		// In single pane, the choice is cleared on pause so the same entry can be tapped again
		// after returning. In dual pane, the highlight stays to match the pane's content.
		if (!isDualPane) {
			mList.clearChoices();
			selectedIndex = -1;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(isDualPane) {
			// selectItem finds rows by tag, and rows exist only after the list has laid them out,
			// so it waits for a global layout. The listener removes itself so it runs once per
			// resume. Example: first shown in dual pane with selectedIndex -1, position 1 is
			// selected and opened in the right pane.
			ViewTreeObserver vto = mList.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					mList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					if(selectedIndex < 0) {
						mAdapter.selectItem(1);
					}
				}
			});			
		}
	}
	
	/**
	 * When the session reports a Google+ account, disconnecting also logs out, so the user
	 * confirms first. Otherwise Google is disconnected without logging out.
	 */
	private void handleGoogle() {

		boolean isGoogleAccount = AllaviaSession.isGooglePlusAccount(getActivity().getApplicationContext());
		if (isGoogleAccount) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The dialog cannot be cancelled, so it ends only through a button. Cancel clears the
			// choice so the Google+ entry can be tapped again.
			builder.setMessage(R.string.disconnect_google_warning)
					.setCancelable(false)
					.setPositiveButton(R.string.disconnect_google_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							disconnectGoogle(true);
						}
					})
					.setNegativeButton(R.string.disconnect_google_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mList.clearChoices();
							selectedIndex = -1;
						}
					});
			builder.show();
		} else {
			disconnectGoogle(false);
		}
	}

	/**
	 * Asks the server to disconnect without listening for the result and signs out of the Google
	 * client. It then either logs out fully, or clears the Google+ flag and finishes the activity.
	 */
	private void disconnectGoogle(boolean logout) {
		Endpoints.disconnectGoogle(null, null);
		mSignInFragment.signOut();

		if (logout) {
			handleLogout();
		} else {
			AllaviaSession.setIsGooglePlusUser(getActivity().getApplicationContext(), false);
			getActivity().finish();
		}
	}

	/**
	 * Unregisters from GCM only when Play Services are available. It then closes the session with
	 * the application context, starts HomeActivity and finishes this activity.
	 */
	private void handleLogout() {		 
		Context c = getActivity().getApplicationContext();
		if (Util.PlayServicesHelper.checkPlayServices(getActivity())) {
			GcmRegistration.unRegister(getActivity());
		}

		AllaviaSession.close(c);
		Util.ActivityHelper.startActivity(getActivity(), HomeActivity.class);
		getActivity().finish();
	}

	/**
	 * Titles are compared case-insensitively in order, and the first match wins; a title matching
	 * none is ignored. Each fragment is looked up by the tag loadFragment gives it, so one still
	 * held by the manager is reused instead of created.
	 */
	private void handleSelection(String selection) {
		if (selection.equalsIgnoreCase(getString(R.string.settings_edit_friends))) {
			FindFriendsFragment fragment = (FindFriendsFragment) getActivity().getSupportFragmentManager()
					.findFragmentByTag("FindFriendsFragment");
			if (fragment == null)
				fragment = new FindFriendsFragment();
			loadFragment(fragment, "FindFriendsFragment");
		} else if (selection.equalsIgnoreCase(getString(R.string.settings_edit_sharing))) {
			SharingSettings fragment = (SharingSettings) getActivity().getSupportFragmentManager().findFragmentByTag(
					"SharingSettings");
			if (fragment == null)
				fragment = new SharingSettings();
			loadFragment(fragment, "SharingSettings");
		} else if (selection.equalsIgnoreCase(getString(R.string.google_plus_settings))) {
			handleGoogle();
		} else if (selection.equalsIgnoreCase(getString(R.string.settings_edit_profile))) {

			Bundle args = new Bundle();
			// Mode 2 is passed to a new ProfileFragment; one reused from the manager already has
			// it, and an active fragment takes no new arguments.
			args.putInt("mode", ProfileFragment.EXTRA_MODE_EDIT);
			ProfileFragment fragment = (ProfileFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
					"ProfileFragment");

			if (fragment == null) {
				fragment = new ProfileFragment();
				fragment.setArguments(args);
			}
			loadFragment(fragment, "ProfileFragment");
		} else if (selection.equalsIgnoreCase(getString(R.string.settings_radar_notifications))) {
			LocationAlerts fragment = (LocationAlerts) getActivity().getSupportFragmentManager().findFragmentByTag(
					"LocationAlerts");
			if (fragment == null)
				fragment = new LocationAlerts();
			loadFragment(fragment, "LocationAlerts");
		} else if (selection.equalsIgnoreCase(getString(R.string.settings_push_notifications))) {
			PushNotificationAlerts fragment = (PushNotificationAlerts) getActivity().getSupportFragmentManager()
					.findFragmentByTag("PushNotificationAlerts");
			if (fragment == null)
				fragment = new PushNotificationAlerts();
			loadFragment(fragment, "PushNotificationAlerts");
		} else if (selection.equalsIgnoreCase(getString(R.string.settings_password))) {
			ChangePasswordFragment fragment = (ChangePasswordFragment) getActivity().getSupportFragmentManager()
					.findFragmentByTag("ChangePasswordFragment");
			if (fragment == null)
				fragment = new ChangePasswordFragment();
			loadFragment(fragment, "ChangePasswordFragment");
		} else if (selection.equalsIgnoreCase(getString(R.string.settings_logout))) {
			handleLogout();
		} else if (selection.equalsIgnoreCase(getString(R.string.menu_about))) {
			AboutFragment fragment = (AboutFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
					"AboutFragment");
			if (fragment == null)
				fragment = new AboutFragment();
			loadFragment(fragment, "AboutFragment");
		} else if (selection.equalsIgnoreCase("Administrator Settings")) {
			AdminSettingsFragment fragment = (AdminSettingsFragment) getActivity().getSupportFragmentManager()
					.findFragmentByTag("AdminSettingsFragment");
			if (fragment == null)
				fragment = new AdminSettingsFragment();
			loadFragment(fragment, "AdminSettingsFragment");
		} else if (selection.equalsIgnoreCase("Mock Location")) {
			AdminMockLocationFragment fragment = (AdminMockLocationFragment) getActivity().getSupportFragmentManager()
					.findFragmentByTag("AdminMockLocationFragment");
			if (fragment == null)
				fragment = new AdminMockLocationFragment();
			loadFragment(fragment, "AdminMockLocationFragment");
		}
	}

	/**
	 * In dual pane, the right pane is replaced with no back stack entry, so Back does not step
	 * through settings pages. In single pane, the main frame is replaced with slide animations for
	 * entering and popping, plus a back stack entry named by the tag.
	 */
	private void loadFragment(Fragment fragment, String fragmentName) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		if (isDualPane) {
			ft.replace(R.id.frameRight, fragment, fragmentName).commit();
		} else {
			ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
					android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			ft.addToBackStack(fragmentName);
			ft.replace(R.id.fragmentFrame, fragment, fragmentName).commit();
		}
	}

	/**
	 * Uses the outer mList, selectedIndex and handleSelection. Header rows are tagged with the
	 * string "headerRow" and item rows with their Integer position.
	 */
	public class SettingsAdapter extends SectionedListAdapter<ListViewItem> {

		private Context c;

		public SettingsAdapter(Context c) {
			items = new ArrayList<ListViewItem>();
			this.c = c;
		}
		
		/**
		 * Acts only when a row tagged with this Integer position is attached to the list; header
		 * rows carry a string tag and never match. It then checks, records and opens the entry as
		 * a tap would, but without the same-position check.
		 */
		public void selectItem(int itemIndex) {
			View row = mList.findViewWithTag(itemIndex);
			if (row != null) {
				mList.setItemChecked(itemIndex, true);
				selectedIndex = itemIndex;
				ListViewItem item = (ListViewItem) getItem(selectedIndex);
				handleSelection(item.getTitle());
			}
		}
		
		@Override
		protected View getHeaderView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled view is reused only if it is a header; item rows carry Integer tags, and
			// a view with no tag is treated the same. Example: a convertView tagged 3 fails the
			// "headerRow" test, so a new header is inflated.
			if (row == null || row != null && (row.getTag() == null || !row.getTag().equals("headerRow"))) {
				row = ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.row_list_header, null);
				row.setTag("headerRow");
			}

			String headerText = getHeaderTitle(position);
			TextView tv = (TextView) row.findViewById(R.id.txt_section_title);
			Util.TextViewHelper.setTextIfnotNull(tv, headerText);

			return row;
		}

		@Override
		protected View getItemView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Only null or header views are replaced. Any other view, including one with no tag,
			// is reused as an item row.
			if (row == null || row != null && row.getTag() != null && row.getTag().equals("headerRow")) {
				row = ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.row_list_item, null);
			}

			ListViewItem item = (ListViewItem) getItem(position);
			// selectItem finds the row by this tag.
			row.setTag(position);

			TextView tv = (TextView) row.findViewById(R.id.txt_title);
			Util.TextViewHelper.setTextIfnotNull(tv, item.getTitle());

			ImageView iv = (ImageView) row.findViewById(R.id.img_lst);
			// The icon is set as the image view's background only when the row layout has img_lst.
			if (iv != null)
				iv.setBackgroundResource(item.getIconId());

			return row;
		}
	}
}
