/* Stand-in for the Facebook SDK's Request, for running this app without Facebook: the "me"
 * request answers with the account the session signed in, delivered on the main thread. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Calls back on the main thread with the session's account, or null if it is not opened. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			public void run() {
				callback.onCompleted(session.user(), new Response());
			}
		});
	}
}
