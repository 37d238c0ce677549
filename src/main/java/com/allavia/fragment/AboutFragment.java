/*
 * Shows an about screen with a version label and a fixed five-entry list whose rows open web
 * pages, a bundled license page or a mail chooser. onCreateView inflates the layout, builds the
 * label from the reported version plus a code name, then builds the row adapter and the click
 * listener and attaches both to the list. onPause clears any row the single-choice list has kept
 * marked.
 */
package com.allavia.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.rest.Endpoints;
import com.allavia.ui.BrowserActivity;
import com.allavia.util.Util;

public class AboutFragment extends AllaviaSherlockFragment {

	/**
	 * Kept as a field so onPause can reach the list after onCreateView has set it; it stays null
	 * if the view was never created.
	 */
	private ListView pList;

	public AboutFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		boolean fAttachToRoot = container == null;
		View layout = inflater.inflate(R.layout.fragment_about, container,
				fAttachToRoot);

		TextView version = (TextView) layout.findViewById(R.id.txt_version);
		// The label reads as the formatted version string, a single space, then the code name.
		String versionString = getString(R.string.about_version,
				Endpoints.getVersion()) + " " + getString(R.string.code_name);
		version.setText(versionString);

		// The order of this array fixes the row positions that the switch in the click listener
		// relies on; inserting or reordering an entry shifts every case after it.
		final String[] list = { getString(R.string.about_allavia),
				getString(R.string.about_terms_of_service),
				getString(R.string.about_privacy_policy),
				getString(R.string.about_contact_us),
				getString(R.string.about_licenses) };

		pList = (ListView) layout.findViewById(R.id.lst_about);

		// Single choice mode lets the tapped row stay marked, which is why onPause clears the
		// choice.
		pList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, list) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Reuses a recycled row when the list supplies one and inflates the custom row
				// layout only when it does not, so scrolling does not create a new view per row.
				View row = convertView;
				if (row == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.row_list_item_simple, null);
				}

				String itemText = getItem(position);

				TextView tv = (TextView) row.findViewById(R.id.txt_title);
				Util.TextViewHelper.setTextIfnotNull(tv, itemText);

				return row;
			}

		};

		pList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions 0, 1, 2 and 4 pass a "url" extra to the in-app browser, position 3
				// builds a mail intent instead, and any other position does nothing.
				Bundle b = new Bundle();
				switch (position) {

				case 0:
					b.putString("url", "http://www.company.example");
					Util.ActivityHelper.startActivityOrBringToFront(getActivity(),
							BrowserActivity.class, b);
					break;
				case 1:
					b.putString("url",
							"http://company.example/User/rules/tos/version/mobile");
					Util.ActivityHelper.startActivityOrBringToFront(getActivity(),
							BrowserActivity.class, b);
					break;
				case 2:
					b.putString("url",
							"http://company.example/User/rules/pp/version/mobile");
					Util.ActivityHelper.startActivityOrBringToFront(getActivity(),
							BrowserActivity.class, b);
					break;
				case 3:
					// Wrapped in a chooser titled with the contact label, so the user picks which
					// mail app handles the address.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("mailto:hello@company.example"));
					startActivity(Intent.createChooser(intent,
							getString(R.string.about_contact_us)));
					break;

				case 4:
					// Points the browser at a page packaged in the app's assets rather than at a
					// remote site.
					b.putString("url", "file:///android_asset/licenses.htm");
					Util.ActivityHelper.startActivityOrBringToFront(getActivity(),
							BrowserActivity.class, b);
					break;
				default:
					break;
				}
			}
		});

		pList.setAdapter(adapter);

		return layout;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Guards against onPause running before onCreateView has assigned the list.
		if (pList != null) {
			pList.clearChoices();
		}
	}

}
