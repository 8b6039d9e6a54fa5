package com.cytalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytalio.activity.AuthenticateActivity;
import com.cytalio.activity.ChooseMarketActivity;
import com.cytalio.activity.QbotMainActivity;
import com.cytalio.db.QbotData;
import com.cytalio.model.Market;
import com.cytalio.model.User;
import com.quatetec.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class AuthenticationTest extends AppTestCase {

	// Job 1: the launcher opens the sign-in screen over itself until a member is stored; after that
	// (also on a new launch, reading the stored member) the launcher stays and sign-in goes on to main.
	@Test
	public void launcherOpensSignInUntilAMemberIsStored() throws Exception {
		QbotMainActivity main = Robolectric.buildActivity(QbotMainActivity.class).setup().get();
		AuthenticateActivity auth = follow(main, AuthenticateActivity.class);
		assertFalse(main.isFinishing());
		assertEquals(Arrays.asList("Log In", "Create Account", "Sign in with Facebook"),
				texts(auth.findViewById(R.id.authenticate_fragment_container)));
		assertFalse(auth.isFinishing());

		signIn();
		relaunchData();
		while (shadowOf(main).getNextStartedActivity() != null) {
			// drops the intents of the sign-in
		}
		QbotMainActivity again = Robolectric.buildActivity(QbotMainActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
		AuthenticateActivity skipped = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
		assertMainStarted(skipped);
		assertEquals(MEMBER_ID, data().user().id());
	}

	// Job 2: Log In -> LoginFragment -> Login stores the member, selects the preferred city, opens main.
	@Test
	public void logInWithEmailAndPassword() throws Exception {
		AuthenticateActivity auth = loginForm();
		fillAndClick(auth, R.id.button_login_login, R.id.login_email_edit, EMAIL, R.id.login_password_edit, PASSWORD);
		waitFor("the login", auth::isFinishing);
		assertMainStarted(auth);
		assertEquals(EMAIL, data().user().email());
		assertEquals("password", data().user().loginType());
		assertEquals("Boise", data().selectedMarket().name());
	}

	// Job 2 error path: a wrong password shows the server's message; nothing is stored or opened.
	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		AuthenticateActivity auth = loginForm();
		fillAndClick(auth, R.id.button_login_login, R.id.login_email_edit, EMAIL, R.id.login_password_edit, "wrong");
		waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The email or password is not correct.", ShadowToast.getTextOfLatestToast());
		assertNull(data().user());
		assertFalse(auth.isFinishing());
		assertNull(shadowOf(auth).getNextStartedActivity());
	}

	// Job 3: Create Account, city picked in ChooseMarketActivity, Register creates the member on the
	// server with that city, stores it and opens main.
	@Test
	public void createAccountWithChosenCity() throws Exception {
		AuthenticateActivity auth = createAccountForm();
		IntentForResult pick = tapCityField(auth);
		ChooseMarketActivity chooser = Robolectric.buildActivity(ChooseMarketActivity.class, pick.intent).setup().get();
		idle();
		ListView list = chooser.getListView();
		int tulsa = 0;
		while (!"Tulsa".equals(list.getItemAtPosition(tulsa))) {
			tulsa++;
		}
		shadowOf(list).performItemClick(tulsa);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(2, ((Market) result.getSerializableExtra("com.cytalio.market")).id());
		shadowOf(auth).receiveResult(pick.intent, Activity.RESULT_OK, result);
		assertEquals("Tulsa", text(auth, R.id.create_account_preferred_city_edit));

		fillAndClick(auth, R.id.button_create_account_register, R.id.create_account_email_edit, "new@example.com",
				R.id.create_account_password_edit, "pw1");
		waitFor("the new account", auth::isFinishing);
		assertMainStarted(auth);
		assertEquals("new@example.com", data().user().email());
		assertEquals("Tulsa", data().selectedMarket().name());
		JSONObject member = new JSONObject(http("auth/login", "{\"email\":\"new@example.com\",\"password\":\"pw1\"}"));
		assertEquals(data().user().id(), member.getInt("id"));
		assertEquals(2, member.getJSONArray("preferred_cities").getJSONObject(0).getInt("id"));
	}

	// Job 3 rules: each missing field shows its own message and sends nothing; a cancelled (Back) pick
	// keeps the earlier city; a taken email shows the server's message. No member is added.
	@Test
	public void createAccountRefusals() throws Exception {
		AuthenticateActivity auth = createAccountForm();
		int register = R.id.button_create_account_register;
		int email = R.id.create_account_email_edit;
		int password = R.id.create_account_password_edit;
		fillAndClick(auth, register, email, "", password, "pw1");
		assertEquals("That is not a valid email address.", ShadowToast.getTextOfLatestToast());
		fillAndClick(auth, register, email, EMAIL, password, "");
		assertEquals("You must enter a password", ShadowToast.getTextOfLatestToast());
		fillAndClick(auth, register, email, EMAIL, password, "pw1");
		assertEquals("You must select a city.", ShadowToast.getTextOfLatestToast());

		shadowOf(auth).receiveResult(tapCityField(auth).intent, Activity.RESULT_OK,
				new Intent().putExtra("com.cytalio.market", new Market(1, "Boise", "ID", 43.615, -116.2023)));
		IntentForResult again = tapCityField(auth);
		ChooseMarketActivity chooser = Robolectric.buildActivity(ChooseMarketActivity.class, again.intent).setup().get();
		chooser.onBackPressed();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		assertNull(shadowOf(chooser).getResultIntent());
		shadowOf(auth).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Boise", text(auth, R.id.create_account_preferred_city_edit));

		fillAndClick(auth, register, email, EMAIL, password, "pw1");
		waitFor("the server's refusal", () -> ShadowToast.getTextOfLatestToast().contains("exists"));
		assertEquals("An account with that email already exists.", ShadowToast.getTextOfLatestToast());
		assertNull(server.password(MEMBER_ID + 1));
		assertNull(data().user());
		assertFalse(auth.isFinishing());
	}

	// Job 4: Sign in with Facebook creates/fetches the member through auth/email (birthday converted),
	// stores it with login type "facebook" and opens main.
	@Test
	public void signInWithFacebook() throws Exception {
		System.setProperty("facebook.email", "sam.ray@example.com");
		System.setProperty("facebook.first_name", "Sam");
		System.setProperty("facebook.last_name", "Ray");
		System.setProperty("facebook.birthday", "05/17/1990");
		System.setProperty("facebook.gender", "male");
		AuthenticateActivity auth = signInScreen();
		auth.findViewById(R.id.signin_facebook_button).performClick();
		waitFor("the Facebook sign-in", auth::isFinishing);
		assertMainStarted(auth);
		User user = data().user();
		assertEquals(MEMBER_ID + 1, user.id());
		assertEquals("sam.ray@example.com", user.email());
		assertEquals("Ray", user.lastName());
		assertEquals("facebook", user.loginType());
		assertEquals("1990-05-17", new SimpleDateFormat("yyyy-MM-dd").format(user.birthDate()));
	}

	// Job 4 error path: with no Facebook account the failure shows as a toast and nothing is stored.
	@Test
	public void facebookFailureShowsItsMessage() throws Exception {
		AuthenticateActivity auth = signInScreen();
		auth.findViewById(R.id.signin_facebook_button).performClick();
		idle();
		assertEquals("No Facebook account is set (system property facebook.email)", ShadowToast.getTextOfLatestToast());
		assertNull(data().user());
		assertFalse(auth.isFinishing());
		assertNull(server.password(MEMBER_ID + 1));
	}

	// Job 5: the forgot-password link opens the config's forgot_password_url; not once the member has gone Back from the login screen.
	@Test
	public void forgotPasswordOpensTheConfiguredPage() throws Exception {
		AuthenticateActivity auth = loginForm();
		countRequests();
		auth.findViewById(R.id.login_forgot_password).performClick();
		auth.onBackPressed();
		awaitRequests();
		assertNull(shadowOf(auth).peekNextStartedActivity());

		auth.findViewById(R.id.signin_login_button).performClick();
		idle();
		auth.findViewById(R.id.login_forgot_password).performClick();
		waitFor("the page", () -> shadowOf(auth).peekNextStartedActivity() != null);
		Intent page = shadowOf(auth).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse(server.baseUrl() + "pages/forgot-password"), page.getData());
	}

	/** The sign-in screen as the launcher opens it with no member stored. */
	private static AuthenticateActivity signInScreen() {
		return follow(Robolectric.buildActivity(QbotMainActivity.class).setup().get(), AuthenticateActivity.class);
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, next).setup().get();
		idle();
		return activity;
	}

	private static AuthenticateActivity loginForm() {
		AuthenticateActivity auth = signInScreen();
		auth.findViewById(R.id.signin_login_button).performClick();
		idle();
		return auth;
	}

	private static AuthenticateActivity createAccountForm() throws Exception {
		AuthenticateActivity auth = signInScreen();
		auth.findViewById(R.id.signin_create_account_button).performClick();
		idle();
		waitFor("the markets", () -> data().markets().size() == 2);
		return auth;
	}

	private static IntentForResult tapCityField(Activity auth) {
		auth.findViewById(R.id.create_account_preferred_city_edit).performClick();
		IntentForResult pick = shadowOf(auth).getNextStartedActivityForResult();
		assertEquals(ChooseMarketActivity.class.getName(), pick.intent.getComponent().getClassName());
		return pick;
	}

	private static void fillAndClick(Activity a, int button, int field1, String text1, int field2, String text2) {
		((EditText) a.findViewById(field1)).setText(text1);
		((EditText) a.findViewById(field2)).setText(text2);
		a.findViewById(button).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertMainStarted(Activity auth) {
		assertTrue(auth.isFinishing());
		assertEquals(QbotMainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
	}

	/** Drops the in-memory data as a new launch would, so the member is read back from the database. */
	private static void relaunchData() throws Exception {
		Field instance = declaredField(QbotData.class, "instance");
		refreshExecutor((QbotData) instance.get(null)).shutdownNow();
		instance.set(null, null);
	}
}
