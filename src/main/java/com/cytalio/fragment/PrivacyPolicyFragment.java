package com.cytalio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytalio.api.QbotApiClient;

import java.util.Map;

/**
 * Shows the privacy policy page named by the remote config key "privacy_policy_url".
 */
public class PrivacyPolicyFragment extends Fragment {

	@Override
	public void onStart() {
		super.onStart();

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		Tracker defaultTracker = analytics.getDefaultTracker();
		defaultTracker.sendView("Privacy Policy Screen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final WebView webView = new WebView(getActivity());

		// The view is returned at once and the page loads once the config arrives; on error it
		// stays empty.
		QbotApiClient.instance(getActivity()).appConfig(new QbotApiClient.ApiConfigResponse() {
			@Override
			public void success(Map<String, String> configuration) {
				webView.loadUrl(configuration.get("privacy_policy_url"));
			}

			@Override
			public void error(String errorMessage) {
			}
		});
		return webView;
	}
}
