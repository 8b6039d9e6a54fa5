/*
 * Drives the signed-in main screen through its sliding menu and checks the savings, how-it-works,
 * profile, change-password and privacy screens against the stub server. Each test signs in through
 * AppTestCase, taps a menu position with openMenuItem, then waits on the main looper until the
 * server's answers have landed before asserting. Results are checked both on screen and on the
 * server, by logging in again, and in QbotData. Menu positions are fixed: 3 savings, 4 how it
 * works, 5 profile, 6 privacy.
 */
package com.cytalio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cytalio.activity.ChooseMarketActivity;
import com.cytalio.activity.HowItWorksActivity;
import com.cytalio.activity.QbotMainActivity;
import com.cytalio.fragment.ChangePasswordFragment;
import com.cytalio.fragment.ProfileFragment;
import com.cytalio.fragment.SavingsFragment;
import com.quatetec.R;

import java.net.URL;
import java.text.NumberFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 16 (savings), 17 (how it works), 18 (profile and password) and 19 (privacy policy). */
public class AccountTest extends AppTestCase {

	// Job 16: Savings shows the server's savings as currency, the level badge and the next levels' badges.
	@Test
	public void savingsShowAmountAndBadges() throws Exception {
		// Three redemptions seed the member's savings on the server before the app asks for them.
		http("members/1/listings/1/rewards/1/redeem", null);
		http("members/1/listings/2/rewards/4/redeem", null);
		http("members/1/listings/4/rewards/7/redeem", null);
		QbotMainActivity main = signInAndOpenMain();
		View view = openMenuItem(main, 3, SavingsFragment.class);
		// The badge only turns visible once the savings answer has been shown, so this marks that
		// the answer has landed.
		waitFor("the savings", () -> view.findViewById(R.id.savings_badge).getVisibility() == View.VISIBLE);
		// The expected text comes from the default locale's currency format of 13.5, so it matches
		// only if the screen formats the same way.
		assertEquals(NumberFormat.getCurrencyInstance().format(13.5), ((TextView) view.findViewById(R.id.savings_saving_amount)).getText().toString());
		// Compares the resource ids the drawables were created from, the current level's badge and
		// then the next three.
		assertEquals(R.drawable.badge_ninja, image(view, R.id.savings_badge));
		assertEquals(R.drawable.badge_pennyton, image(view, R.id.savings_badge_next1));
		assertEquals(R.drawable.badge_discount, image(view, R.id.savings_badge_next2));
		assertEquals(R.drawable.badge_sultan, image(view, R.id.savings_badge_next3));
	}

	// Job 17: the How it Works button starts HowItWorksActivity, which plays the config's video URL.
	@Test
	public void howItWorksPlaysTheConfiguredVideo() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		// Empties the queue so the next started activity read is the one the button started.
		shadowOf(main).clearNextStartedActivities();
		openMenuItem(main, 4, Fragment.class).findViewById(R.id.howitworks_play_video).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HowItWorksActivity.class.getName(), intent.getComponent().getClassName());
		// Started by hand from the captured intent, since Robolectric doesn't launch it.
		HowItWorksActivity activity = Robolectric.buildActivity(HowItWorksActivity.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.howitworks_video));
		waitFor("the video", () -> video.getCurrentVideoState() == ShadowVideoView.START);
		assertEquals(server.baseUrl() + "media/howitworks.mp4", video.getVideoURIString());
	}

	// Job 18: profile edits (phone, gender, city chosen in ChooseMarketActivity) saved with Save reach the server and are stored.
	@Test
	public void profileEditsReachServerAndAreStored() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		// Waits until both markets are stored, so the chooser lists them.
		waitFor("the markets", () -> data().markets().size() == 2);
		View view = openMenuItem(main, 5, ProfileFragment.class);
		((EditText) view.findViewById(R.id.phone_edit)).setText("208-555-0123");
		view.findViewById(R.id.button_male).performClick();
		shadowOf(main).clearNextStartedActivities();
		// Tapping the city field starts ChooseMarketActivity for a result.
		view.findViewById(R.id.profile_preferred_city).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ChooseMarketActivity chooser = Robolectric.buildActivity(ChooseMarketActivity.class, started.intent).setup().get();
		ListView markets = chooser.getListView();
		// With exactly two markets stored, Tulsa is whichever of positions 0 and 1 holds it.
		int tulsa = markets.getItemAtPosition(0).equals("Tulsa") ? 0 : 1;
		markets.performItemClick(null, tulsa, tulsa);
		// Hands the chooser's result to main as if the started activity had returned it.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertEquals("Tulsa", ((EditText) view.findViewById(R.id.profile_preferred_city)).getText().toString());
		view.findViewById(R.id.button_save).performClick();
		waitFor("the save", () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));

		// Logging in again returns the member as the server now stores it.
		JSONObject member = new JSONObject(http("auth/login", "{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}"));
		assertEquals("208-555-0123", member.getString("phone"));
		assertEquals("male", member.getString("gender"));
		// Market id 2 is Tulsa.
		assertEquals(2, member.getJSONArray("preferred_cities").getJSONObject(0).getInt("id"));
		assertEquals("208-555-0123", data().user().phone());
		assertEquals("male", data().user().gender());
		assertEquals("Tulsa", data().preferredCities().get(0).name());

		// The answer to a save is stored when the member has left the screen before it lands.
		((EditText) view.findViewById(R.id.phone_edit)).setText("208-555-0124");
		view.findViewById(R.id.button_save).performClick();
		// Leaves the profile screen before the save's answer arrives.
		main.showHome();
		// Makes the screen switch happen at once rather than on a later looper turn.
		main.getSupportFragmentManager().executePendingTransactions();
		awaitRequests();
		assertEquals("208-555-0124", data().user().phone());
	}

	// Job 18 rules: Change Password (the Password action button) refuses an empty current or new password and a mismatch, each with its message; a good change reaches the server.
	@Test
	public void changePasswordChecksFieldsThenReachesServer() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		openMenuItem(main, 5, ProfileFragment.class);
		// On the profile screen the action bar's sort action is relabelled Password.
		TextView action = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_sort_action);
		assertEquals("Password", action.getText().toString());
		action.performClick();
		idle();
		View view = top(main, ChangePasswordFragment.class).getView();
		// Each row holds the current, new and confirm password and the toast expected at the
		// click. Null means no toast is shown at once, since the valid change only sends a
		// request.
		String[][] cases = {
			{ "", "newpass1", "newpass1", "You must enter your current password" },
			{ PASSWORD, "", "", "You must enter a new password" },
			{ PASSWORD, "newpass1", "newpass2", "Your passwords don't match or you left the password field blank, please try retyping them." },
			{ PASSWORD, "newpass1", "newpass1", null } };
		for (String[] c : cases) {
			// Clears earlier toasts so each case is judged by its own toast alone.
			ShadowToast.reset();
			((EditText) view.findViewById(R.id.current_password_edit)).setText(c[0]);
			((EditText) view.findViewById(R.id.new_password_edit)).setText(c[1]);
			((EditText) view.findViewById(R.id.confirm_password_edit)).setText(c[2]);
			view.findViewById(R.id.button_save).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// Waits until the server has recorded the new password.
		waitFor("the new password", () -> "newpass1".equals(server.password(MEMBER_ID)));
	}

	// Job 19: Privacy Policy loads the config's privacy_policy_url.
	@Test
	public void privacyPolicyLoadsConfiguredPage() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		// Takes the screen's view as a group whose first child is the web view.
		WebView web = (WebView) ((ViewGroup) openMenuItem(main, 6, Fragment.class)).getChildAt(0);
		// Waits until the last loaded URL is the server's pages/privacy, which the stub config
		// gives as privacy_policy_url.
		waitFor("the page", () -> (server.baseUrl() + "pages/privacy").equals(shadowOf(web).getLastLoadedUrl()));
	}

	/** Opens the sliding menu, taps the item and returns the view of the screen it shows. */
	private static View openMenuItem(QbotMainActivity main, int position, Class<? extends Fragment> type) {
		// Opens the sliding menu through the action bar's menu button.
		main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_menu).performClick();
		// Lets the menu open so its list has child views.
		idle();
		ListView menu = (ListView) main.findViewById(R.id.slide_menu_list);
		// Passes the position as the id too.
		menu.performItemClick(menu.getChildAt(position), position, position);
		// Runs the fragment transaction the tap queued.
		idle();
		// Throws ClassCastException if the shown screen isn't of the given type.
		return top(main, type).getView();
	}

	private static Fragment top(QbotMainActivity main, Class<? extends Fragment> type) {
		return type.cast(shown(main));
	}

	private static int image(View parent, int id) {
		// Gets the resource id that the ImageView's drawable was created from.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
