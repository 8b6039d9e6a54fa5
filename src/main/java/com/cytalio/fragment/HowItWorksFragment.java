/*
 * Shows the how-it-works screen, whose button opens HowItWorksActivity to play the video. Each
 * time the fragment starts, it reports a screen view to the default analytics tracker.
 */
package com.cytalio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytalio.activity.HowItWorksActivity;
import com.quatetec.R;

public class HowItWorksFragment extends Fragment {

	private VideoView video;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_how_it_works, container, false);
		
		Button button = (Button) view.findViewById(R.id.howitworks_play_video);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The video plays in a separate activity, not in this fragment's layout.
				Intent intent = new Intent(getActivity(), HowItWorksActivity.class);
				startActivity(intent);
			}
		});
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		GoogleAnalytics ga = GoogleAnalytics.getInstance(getActivity());
		Tracker tracker = ga.getDefaultTracker();
		
		// The view name is a fixed string and is sent on every start.
		tracker.sendView("How It Works Screen");
	}
}
