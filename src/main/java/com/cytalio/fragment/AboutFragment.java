package com.cytalio.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytalio.api.QbotApiClient;
import com.cytalio.model.Listing;
import com.quatetec.R;

public class AboutFragment extends Fragment {
	private Listing listing;
	
	public AboutFragment() {
	}
	
	public AboutFragment(Listing listing) {
		// Kept in the arguments, so the system can rebuild the fragment with its listing.
		Bundle arguments = new Bundle();
		arguments.putSerializable("com.cytalio.listing", listing);
		setArguments(arguments);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listing = (Listing) getArguments().getSerializable("com.cytalio.listing");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		Tracker defaultTracker = analytics.getDefaultTracker();
		defaultTracker.sendView("Listing About Screen");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);
		
		final WebView webView = (WebView) rootView.findViewById(R.id.listing_about_webview);
		
		QbotApiClient api = QbotApiClient.instance(getActivity());
		// The profile arrives asynchronously. The view is returned at once and filled in later,
		// and on error the WebView stays empty.
		api.profileForListing(listing, new QbotApiClient.ApiListingProfileResponse() {
			@Override
			public void success(String profile) {
				// The text is forced to white and the background made fully transparent, so the
				// view's backing shows through.
				String html = "<div style='color:white'>" + profile + "</div>";
				// Loaded as it is, not as a data URL, where a %, # or ? would change the text.
				webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				webView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			@Override
			public void error(String error) { }
		});
		return rootView;
	}
}
