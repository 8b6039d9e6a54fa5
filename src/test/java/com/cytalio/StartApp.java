package com.cytalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cytalio.activity.QbotMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start under Robolectric (README: `mvn -B test -Dtest=StartApp`): launches
 * QbotMainActivity against the stub server and prints what each screen shows, the activity it
 * opens on top included.
 */
public class StartApp extends AppTestCase {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(QbotMainActivity.class).setup().get();
		while (screen != null) {
			idle();
			System.out.println("== " + screen.getClass().getSimpleName() + " shows: "
					+ texts(screen.getWindow().getDecorView()));
			Intent next = shadowOf(screen).getNextStartedActivity();
			screen = next == null ? null : Robolectric.buildActivity(
					(Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		}
	}
}
