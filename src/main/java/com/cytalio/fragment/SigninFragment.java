/*
 * Builds the sign-in screen's three buttons. Log In and Create Account only hand off to the
 * listener inherited from AuthenticateFragment. The Facebook button opens a Facebook session,
 * fetches the member's profile, turns it into a User and authenticates that with the server
 * through QbotApiClient. A success stores the member in QbotData and tells the listener, while a
 * failure at the session or at the server shows a toast.
 */
package com.cytalio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytalio.api.QbotApiClient;
import com.cytalio.db.QbotData;
import com.cytalio.model.Market;
import com.cytalio.model.User;
import com.quatetec.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Root screen of AuthenticateActivity: log in, create an account, or sign in with Facebook. A
 * Facebook sign-in is authenticated with the server by email and stored like a login.
 */
public class SigninFragment extends AuthenticateFragment {

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so coming back to this screen reports it to analytics again.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		Tracker defaultTracker = analytics.getDefaultTracker();
		defaultTracker.sendView("Signin Screen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_signin, container, false);

		Button login = (Button) view.findViewById(R.id.signin_login_button);
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLoginButtonClicked();
			}
		});

		Button createAccount = (Button) view.findViewById(R.id.signin_create_account_button);
		createAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCreateAccountButtonClicked();
			}
		});

		Button facebook = (Button) view.findViewById(R.id.signin_facebook_button);
		facebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true lets the Facebook login UI show when no session is cached. The
				// callback runs as the session changes state, so it may fire more than once.
				Session.openActiveSession(getActivity(), SigninFragment.this, true, new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// States that are neither opened nor failed, such as one still opening, do
						// nothing here.
						if (state.isOpened()) {
							Request.newMeRequest(session, new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser graphUser, Response response) {
									// A null profile (a failed request) is dropped without any
									// message.
									if (graphUser != null) {
										authenticate(graphUser);
									}
								}
							}).executeAsync();
						} else if (exception != null) {
							showError(exception.getMessage());
						}
					}
				});
			}
		});

		return view;
	}

	private void authenticate(GraphUser graphUser) {
		// Facebook gives the birthday as MM/dd/yyyy.
		Date birthDate = null;
		if (graphUser.getBirthday() != null) {
			try {
				// For example, "05/17/1990" becomes 17 May 1990. A parse failure leaves birthDate
				// null, and the member is still authenticated.
				birthDate = new SimpleDateFormat("MM/dd/yyyy").parse(graphUser.getBirthday());
			} catch (ParseException e) {
				// left out
			}
		}
		// The server assigns the id; Facebook gives no phone.
		User user = new User(0, (String) graphUser.getProperty("email"), graphUser.getFirstName(),
				graphUser.getLastName(), null, birthDate, (String) graphUser.getProperty("gender"), "facebook");

		final QbotData data = QbotData.instance(getActivity());
		// The stored device's id is sent along with the member.
		QbotApiClient.instance(getActivity()).authenticateUser(user, data.device().deviceId(),
				new QbotApiClient.ApiUserResponse() {

			@Override
			public void success(User user, List<Market> preferredCities) {
				// Stored as AuthenticateActivity.attemptLogin stores a login.
				data.setUser(user);
				// The first preferred city becomes the selected market. A null or empty list
				// leaves the earlier selection in place.
				if (preferredCities != null && preferredCities.size() > 0) {
					data.setSelectedMarket(preferredCities.get(0));
				}
				// Stored even when it is null or empty.
				data.setPreferredCities(preferredCities);
				listener.onFacebookLogin();
			}

			@Override
			public void error(String errorMessage) {
				// Shows the server's message.
				showError(errorMessage);
			}
		});
	}

	private void showError(String message) {
		// Dropped once the member has left the sign-in screen, as the toast needs it.
		if (getActivity() == null) {
			return;
		}
		Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
		toast.show();
	}
}
