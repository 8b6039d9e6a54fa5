/*
 * Runs the sign-in flow. It shows a signin fragment first, and the fragments call back through
 * AuthenticateListener to swap in the login or create-account fragment or to submit credentials.
 * Credentials go to QbotApiClient, and on success the returned user and preferred cities are
 * stored in the shared QbotData instance. launch() then opens QbotMainActivity and finishes this
 * activity, and a user already held in QbotData skips the flow at onStart. GPS is started in
 * onResume and shut down in onPause, and analytics tracking is paired across onStart and onStop.
 */
package com.cytalio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytalio.api.QbotApiClient;
import com.cytalio.db.QbotData;
import com.cytalio.fragment.CreateAccountFragment;
import com.cytalio.fragment.LoginFragment;
import com.cytalio.fragment.SigninFragment;
import com.cytalio.model.Market;
import com.cytalio.model.User;
import com.quatetec.R;

import java.util.List;

/**
 * Implements AuthenticateListener itself so its fragments can call back into it; each fragment
 * switch uses replace, so the container holds one fragment at a time.
 */
public class AuthenticateActivity extends SherlockFragmentActivity implements AuthenticateListener {

	@Override
	public void onStart() {
		
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		
		// Check the user, if authenticated go straight to main activity.
		User user = QbotData.instance(this).user();
		// Checked on every start, not only on create, so a user stored while this activity was
		// hidden also skips straight to the main screen.
		if(user != null) {
			launch();
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Started on every resume, as onPause shuts it down.
		QbotData.instance(this).requestGpsStartup();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		QbotData.instance(this).requestGpsShutdown();
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_authenticate);
		
		FragmentManager fragManager = getSupportFragmentManager();
		
		FragmentTransaction fragTransaction = fragManager.beginTransaction();
		SigninFragment fragSignin = new SigninFragment();
		// The signin fragment is not added to the back stack, so Back from it leaves the activity
		// instead of showing an empty container.
		fragTransaction.replace(R.id.authenticate_fragment_container, fragSignin); 
		fragTransaction.commit();
	}
	
	private void launch() {

		Intent intentMain = new Intent(this, QbotMainActivity.class);
		// CLEAR_TOP returns to a QbotMainActivity already in the task and closes what sits above
		// it, which covers the main activity having started this one from its onCreate; finish()
		// removes this screen so Back cannot return to sign-in.
		intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intentMain);
		finish();
	}
	
	/**
	 * Goes straight to the main screen; unlike the email paths, nothing is written to QbotData
	 * before launching.
	 */
	@Override
	public void onFacebookLogin() {
		
		launch();
	}
	
	@Override
	public void onLoginButtonClicked() {
		
		FragmentManager fragManager = getSupportFragmentManager();
		
		FragmentTransaction fragTransaction = fragManager.beginTransaction();
		LoginFragment fragLogin = new LoginFragment();
		fragTransaction.replace(R.id.authenticate_fragment_container, fragLogin); 
		// On the back stack so Back, or onCancelButtonClicked popping it, returns to the signin
		// fragment.
		fragTransaction.addToBackStack(null);
		fragTransaction.commit();
	}
	
	@Override
	public void attemptLogin(CharSequence email, CharSequence password) {
		
		// The result comes back through the callback; until then the login fragment stays up, and
		// an error only shows the server's message as a toast.
		QbotApiClient.instance(this).authenticateUser(
				email.toString(), password.toString(), new QbotApiClient.ApiUserResponse() {
			
			@Override
			public void success(User user, List<Market> preferredCities) {
				
				QbotData data = QbotData.instance(AuthenticateActivity.this);
				// The user is stored first; then, for preferred cities [A, B], A becomes the
				// selected market. A null or empty list leaves the selected market as it was, but
				// that list is still passed to setPreferredCities.
				data.setUser(user);
				// Back fill the selected market from the first preferred city if it exists.
				if(preferredCities != null && preferredCities.size() > 0) {
					data.setSelectedMarket(preferredCities.get(0));
				}
				data.setPreferredCities(preferredCities);
				launch();
			}
			
			@Override
			public void error(String errorMessage) {
				
				Toast toast = Toast.makeText(AuthenticateActivity.this, errorMessage, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
	
	@Override
	public void attemptCreateAccount(CharSequence email, CharSequence password, Market city) {
		
		// Checks run in order, and only the first failing one is reported: an empty email with no
		// city shows just the email toast. Any non-empty email passes, and no request is sent
		// until all three checks pass.
		if(email == null || email.length() == 0) {
			Toast toast = Toast.makeText(this, "That is not a valid email address.", Toast.LENGTH_SHORT);
			toast.show();
		}
		else if(password == null || password.length() == 0) {
			Toast toast = Toast.makeText(this, "You must enter a password", Toast.LENGTH_SHORT);
			toast.show();
		}
		else if(city == null) {
			Toast toast = Toast.makeText(this, "You must select a city.", Toast.LENGTH_SHORT);
			toast.show();
		}
		else {
			
			// Success and error are handled exactly as in attemptLogin.
			QbotApiClient.instance(this).createAccount(
				email.toString(), password.toString(), city, new QbotApiClient.ApiUserResponse() {
				
				@Override
				public void success(User user, List<Market> preferredCities) {

					QbotData data = QbotData.instance(AuthenticateActivity.this);
					data.setUser(user);
					// Back fill the selected market from the first preferred city if it exists.
					if(preferredCities != null && preferredCities.size() > 0) {
						data.setSelectedMarket(preferredCities.get(0));
					}
					data.setPreferredCities(preferredCities);
					launch();
				}
				
				@Override
				public void error(String errorMessage) {
					
					Toast toast = Toast.makeText(AuthenticateActivity.this, errorMessage, Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}
	}
	
	@Override
	public void onCreateAccountButtonClicked() {

		FragmentManager fragManager = getSupportFragmentManager();
		
		FragmentTransaction fragTransaction = fragManager.beginTransaction();
		CreateAccountFragment fragCreate = new CreateAccountFragment();
		fragTransaction.replace(R.id.authenticate_fragment_container, fragCreate); 
		// Pushed like the login fragment, so Cancel or Back returns to signin.
		fragTransaction.addToBackStack(null);
		fragTransaction.commit();
	}
	
	@Override
	public void onCancelButtonClicked() {
		
		// Pops only the top entry, going from login or create-account back to signin; with an
		// empty back stack this does nothing.
		getSupportFragmentManager().popBackStack();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded to the active Facebook session so a login that
		// returns through this activity can complete.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
}
