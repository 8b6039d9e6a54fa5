/*
 * Shows a listing's website in a web view that fills the fragment, and reports the screen to
 * analytics on each start. The listing travels in the fragment arguments from the constructor to
 * onCreate, which must run before onCreateView loads the URL.
 */
package com.cytalio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytalio.model.Listing;

/**
 * Shows a listing's website.
 */
public class WebsiteFragment extends Fragment {
	private Listing listing;

	/**
	 * Lets the system re-create the fragment, in which case the listing comes back from the saved
	 * arguments.
	 */
	public WebsiteFragment() {
	}

	public WebsiteFragment(Listing listing) {
		// Kept in the arguments, so the system can rebuild the fragment with its listing.
		Bundle arguments = new Bundle();
		arguments.putSerializable("com.cytalio.listing", listing);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs arguments holding the listing under this key.
		listing = (Listing) getArguments().getSerializable("com.cytalio.listing");
	}

	@Override
	public void onStart() {
		super.onStart();

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		Tracker defaultTracker = analytics.getDefaultTracker();
		defaultTracker.sendView("Listing Website Screen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.loadUrl(listing.website());
		return webView;
	}
}
