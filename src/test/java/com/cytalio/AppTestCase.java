package com.cytalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytalio.activity.AuthenticateActivity;
import com.cytalio.activity.QbotMainActivity;
import com.cytalio.api.QbotApiClient;
import com.cytalio.db.QbotData;
import com.cytalio.stub.StubServer;
import com.facebook.Session;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatetec.R;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against a fresh stub server on loopback, with the app's singletons reset so that
 * each test starts like a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final String EMAIL = "pat.lee@example.com";
	protected static final String PASSWORD = "secret123";
	protected static final int MEMBER_ID = 1;

	protected StubServer server;
	private static CountingPool requests;

	@Before
	public void startServer() throws Exception {
		resetSingletons();
		server = StubServer.start(0);
		System.setProperty("qbot.api.url", server.baseUrl());
	}

	@After
	public void stopServer() throws Exception {
		if (requests != null) {
			// Lets the app's last requests (a logged listing view, say) end before the server stops.
			awaitRequests();
			requests = null;
		}
		resetSingletons();
		server.stop();
	}

	private static void resetSingletons() throws Exception {
		QbotData data = (QbotData) declaredField(QbotData.class, "instance").get(null);
		if (data != null) {
			// Stops the five-minute refresh of the previous test's data.
			refreshExecutor(data).shutdownNow();
		}
		declaredField(QbotData.class, "instance").set(null, null);
		declaredField(QbotApiClient.class, "instance").set(null, null);
		declaredField(Session.class, "activeSession").set(null, null);
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		for (String key : new String[] { "email", "first_name", "last_name", "birthday", "gender" }) {
			System.clearProperty("facebook." + key);
		}
	}

	/** The declared field, made accessible. */
	protected static Field declaredField(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** QbotData's one thread, which runs the refresh. */
	protected static ScheduledThreadPoolExecutor refreshExecutor(QbotData data) throws Exception {
		return (ScheduledThreadPoolExecutor) declaredField(QbotData.class, "scheduledExecutor").get(data);
	}

	protected static QbotData data() {
		return QbotData.instance(RuntimeEnvironment.getApplication());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen QbotMainActivity shows. */
	protected static Fragment shown(QbotMainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	/** Asks the stub server (a POST when there is a body) and returns its answer, which must be a success. */
	protected String http(String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		assertEquals(path, 200, connection.getResponseCode());
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** Idles the main looper until the condition holds, failing after ten seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			idle();
			Thread.sleep(10);
		}
	}

	/** Creates the data and waits until its first refresh has stored the catalogue. */
	protected static QbotData waitForCatalogue() throws Exception {
		waitFor("the catalogue", () -> data().markets().size() == 2 && data().listing(5) != null);
		return data();
	}

	/**
	 * Logs the seeded member in through AuthenticateActivity, as a member does once the first
	 * refresh has stored the catalogue that the member's loves, points and uses refer to, and waits
	 * until the answers to the requests that the login sends have landed.
	 */
	protected static void signIn() throws Exception {
		AuthenticateActivity auth = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
		// A task queued on the refresh's one thread ends after the first refresh has sent its requests.
		refreshExecutor(data()).submit(() -> { }).get();
		waitForCatalogue();
		countRequests();
		auth.attemptLogin(EMAIL, PASSWORD);
		waitFor("the login", () -> data().user() != null);
		awaitRequests();
	}

	/** Signs in and opens the main screen on Home, once the answers to what it asks for have landed. */
	protected static QbotMainActivity signInAndOpenMain() throws Exception {
		signIn();
		QbotMainActivity main = Robolectric.buildActivity(QbotMainActivity.class).setup().get();
		awaitRequests();
		return main;
	}

	/** Counts the app's requests from now on, in a pool like loopj's own. */
	protected static void countRequests() throws Exception {
		requests = new CountingPool();
		QbotApiClient api = QbotApiClient.instance(RuntimeEnvironment.getApplication());
		((AsyncHttpClient) declaredField(QbotApiClient.class, "client").get(api)).setThreadPool(requests);
	}

	/** Idles the main looper until every counted request has finished and the callbacks it posted have run. */
	protected static void awaitRequests() throws Exception {
		waitFor("the app's requests", () -> {
			if (requests.unfinished.get() > 0) {
				return false;
			}
			idle(); // the callbacks may send further requests
			return requests.unfinished.get() == 0;
		});
	}

	/** loopj's pool, counting the requests not finished; a request posts its callbacks before it finishes. */
	private static class CountingPool extends ThreadPoolExecutor {
		final AtomicInteger unfinished = new AtomicInteger();

		CountingPool() {
			super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		}

		@Override
		public void execute(Runnable request) {
			unfinished.incrementAndGet();
			super.execute(request);
		}

		@Override
		protected void afterExecute(Runnable request, Throwable thrown) {
			unfinished.decrementAndGet();
		}
	}

	/** The texts of the shown TextViews (buttons included) under the view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
