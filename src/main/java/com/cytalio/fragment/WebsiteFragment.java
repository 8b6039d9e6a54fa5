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
	private final Listing listing;

	public WebsiteFragment(Listing listing) {
		this.listing = listing;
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
