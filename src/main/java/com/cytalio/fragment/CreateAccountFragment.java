/*
 * Shows the sign-up form and passes its email, password and chosen market to the host's
 * AuthenticateListener when Register is tapped, or reports Cancel to it. The market field opens
 * ChooseMarketActivity for a result. onActivityResult then stores the returned market and shows
 * its name, so the Register handler sends whichever market was chosen last.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytalio.activity.ChooseMarketActivity;
import com.cytalio.model.Market;
import com.quatetec.R;

public class CreateAccountFragment extends AuthenticateFragment {
	/**
	 * Request code that ties the market picker's result to this fragment in onActivityResult.
	 */
	private static final int CHOOSE_MARKET = 200;
	
	/**
	 * Null until a market is picked, and passed to attemptCreateAccount as it stands.
	 */
	private Market selectedMarket;
	
	@Override
    public void onStart() {
		super.onStart();
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		Tracker defaultTracker = analytics.getDefaultTracker();
		defaultTracker.sendView("Create Account Screen");
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Typeface goudyHeavyface = Typeface.createFromAsset(getActivity().getAssets(), "Goudy Heavyface.ttf");
		
		View rootView = inflater.inflate(R.layout.fragment_create_account, container, false);
		
		TextView emailLabelText = (TextView)rootView.findViewById(R.id.create_account_email_label);
		emailLabelText.setTypeface(goudyHeavyface);
		
		TextView passwordLabelText = (TextView)rootView.findViewById(R.id.create_account_password_label);
		passwordLabelText.setTypeface(goudyHeavyface);
		
		TextView preferredCityLabelText = (TextView)rootView.findViewById(R.id.create_account_preferred_city_label);
		preferredCityLabelText.setTypeface(goudyHeavyface);
		
		// Tapping the field starts the picker; the picked market is set only through
		// onActivityResult.
		EditText market = (EditText)rootView.findViewById(R.id.create_account_preferred_city_edit);
		market.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ChooseMarketActivity.class);
				startActivityForResult(intent, CHOOSE_MARKET);
			}
		});
		
		final EditText emailEdit = (EditText)rootView.findViewById(R.id.create_account_email_edit);
		final EditText passwordEdit = (EditText)rootView.findViewById(R.id.create_account_password_edit);

		final Button cancelButton = (Button)rootView.findViewById(R.id.button_login_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		listener.onCancelButtonClicked();
        	}
        });
		
		final Button registerButton = (Button)rootView.findViewById(R.id.button_create_account_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editable texts are passed as they are, not copied to strings, and
                // selectedMarket is read at tap time, not when the view is built.
                listener.attemptCreateAccount(emailEdit.getText(),
                								passwordEdit.getText(),
                								selectedMarket);
            }
        });
        
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves any earlier choice and its text in place.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		switch (requestCode) {
			case CHOOSE_MARKET:
				EditText marketView = (EditText) getView().findViewById(R.id.create_account_preferred_city_edit);
				// The market arrives as a serializable extra under the key the picker uses, and
				// its name fills the field.
				selectedMarket = (Market) data.getSerializableExtra("com.cytalio.market");
				marketView.setText(selectedMarket.name());
				break;
		}
	}
}
