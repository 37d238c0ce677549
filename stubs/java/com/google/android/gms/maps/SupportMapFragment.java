package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Play Services map fragment (no Play Services here): its view is an empty
 * FrameLayout, and a tap on it is a tap on the map. getMap() gives the one GoogleMap of this
 * fragment.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMap().performMapClick();
			}
		});
		return view;
	}

	public GoogleMap getMap() {
		// Never null here, unlike Play Services, where getMap() gives null until the fragment's
		// view and map are ready.
		if (mMap == null)
			mMap = new GoogleMap();
		return mMap;
	}
}
