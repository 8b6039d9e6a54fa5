/*
 * Callbacks that the authentication fragments use to report button clicks and submit credentials
 * to their host, which AuthenticateActivity implements.
 */
package com.cytalio.activity;

import com.cytalio.model.Market;

public interface AuthenticateListener {

	abstract public void onFacebookLogin();
	abstract public void onLoginButtonClicked();
	abstract public void attemptLogin(CharSequence email, CharSequence password);
	abstract public void attemptCreateAccount(CharSequence email, CharSequence password, Market city);
	abstract public void onCreateAccountButtonClicked();
	abstract public void onCancelButtonClicked();
}
