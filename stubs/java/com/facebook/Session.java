/* Stand-in for the Facebook SDK's Session, for running this app without Facebook: opening a
 * session signs in the account given by the run's system properties facebook.email,
 * facebook.first_name, facebook.last_name, facebook.birthday (MM/dd/yyyy) and facebook.gender.
 * Without facebook.email the login fails. No login screen is shown. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

	private static final String[] ACCOUNT_FIELDS = {
		"email", "first_name", "last_name", "birthday", "gender"
	};

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private GraphUser user;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		private List<String> permissions;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/** The active session; a new one in state CREATED if there is none yet. */
	public static synchronized Session getActiveSession() {
		if (activeSession == null) {
			activeSession = new Session();
		}
		return activeSession;
	}

	/**
	 * Opens the active session, replacing it with a new one first if it is closed. There is no login
	 * screen, so allowLoginUI changes nothing.
	 */
	public static Session openActiveSession(Activity activity, Fragment fragment,
			boolean allowLoginUI, StatusCallback callback) {
		Session session;
		synchronized (Session.class) {
			session = getActiveSession();
			if (session.isClosed()) {
				session = new Session();
				activeSession = session;
			}
		}
		session.open(callback);
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	/** The stand-in starts no login activity, so no result is ever its own: always false. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	/** The signed-in account, or null while the session is not opened. */
	GraphUser user() {
		return state.isOpened() ? user : null;
	}

	private void open(StatusCallback callback) {
		if (state.isOpened()) {
			callback.call(this, SessionState.OPENED, null);
			return;
		}
		state = SessionState.OPENING;
		String email = System.getProperty("facebook.email");
		if (email == null || email.length() == 0) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			callback.call(this, state, new FacebookException(
					"No Facebook account is set (system property facebook.email)"));
			return;
		}
		final Map<String, Object> account = new HashMap<String, Object>();
		for (String field : ACCOUNT_FIELDS) {
			String value = System.getProperty("facebook." + field);
			if (value != null) {
				account.put(field, value);
			}
		}
		user = new GraphUser() {

			public String getFirstName() {
				return (String) account.get("first_name");
			}

			public String getLastName() {
				return (String) account.get("last_name");
			}

			public String getBirthday() {
				return (String) account.get("birthday");
			}

			public Object getProperty(String name) {
				return account.get(name);
			}
		};
		state = SessionState.OPENED;
		callback.call(this, state, null);
	}
}
