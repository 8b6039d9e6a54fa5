/*
 * Builds the login screen and passes its actions to the listener inherited from
 * AuthenticateFragment. Cancel and login clicks go to that listener, and login sends the email and
 * password as typed when the button is pressed. The forgot-password link asks the API client for
 * the app configuration and opens its forgot_password_url in a viewing app, or shows a retry toast
 * if the request fails. Each start also records a screen view with the analytics tracker.
 */
package com.cytalio.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytalio.api.QbotApiClient;
import com.cytalio.api.QbotApiClient.ApiConfigResponse;
import com.quatetec.R;

import java.util.Map;

public class LoginFragment extends AuthenticateFragment {

	@Override
	public void onStart() {
		super.onStart();

		final GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		final Tracker defaultTracker = analytics.getDefaultTracker();
		defaultTracker.sendView("Login Screen");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The custom font is applied only to the two field labels.
		final Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Goudy Heavyface.ttf");

		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_login, container, false);

		final TextView emailLabel = (TextView) view.findViewById(R.id.login_email_label);
		emailLabel.setTypeface(font);

		final TextView passLabel = (TextView) view.findViewById(R.id.login_password_label);
		passLabel.setTypeface(font);

		final Button cancel = (Button) view.findViewById(R.id.button_login_cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				listener.onCancelButtonClicked();
			}
		});

		final Button login = (Button) view.findViewById(R.id.button_login_login);
		login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The fields are read inside the click, so the values passed are what was typed
				// when login was pressed; they are passed as Editable objects.
				final EditText emailEdit = (EditText) view.findViewById(R.id.login_email_edit);
				final Editable email = emailEdit.getText();
				final EditText passwordEdit = (EditText) view.findViewById(R.id.login_password_edit);
				final Editable password = passwordEdit.getText();
				listener.attemptLogin(email, password);
			}
		});

		final TextView forgotPassword = (TextView) view.findViewById(R.id.login_forgot_password);
		// Each tap makes a new config request, and the URL is not kept between taps.
		forgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// contact the server to find out where the forgot password link
				// sits.

				QbotApiClient.instance(LoginFragment.this.getActivity()).appConfig(new ApiConfigResponse() {

					@Override
					public void success(final Map<String, String> configuration) {
						// The answer is dropped once the member has left the login screen.
						if (getActivity() == null) {
							return;
						}

						final String url = configuration.get("forgot_password_url");

						// ACTION_VIEW with the parsed URL lets the system choose an app that can
						// open it.
						final Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}

					@Override
					public void error(final String errorMessage) {
						// The server's error message is not shown; the user only sees a fixed
						// retry text, while still on the login screen.
						if (getActivity() == null) {
							return;
						}
						final Toast error = Toast.makeText(getActivity(), "Please try again later.", Toast.LENGTH_LONG);
						error.show();
					}
				});

			}
		});

		return view;
	}
}
