/* Stand-in for Google Maps' SupportMapFragment, for running this app without the map renderer:
 * its view is an empty FrameLayout, and getMap() gives the GoogleMap that belongs to that view
 * while the view exists. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		map = new GoogleMap();
		return new FrameLayout(getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map = null;
	}

	/** Null until the fragment's view has been created, and again after it is destroyed. */
	public GoogleMap getMap() {
		return map;
	}
}
