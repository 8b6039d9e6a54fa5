/*
 * Checks navigation in QbotMainActivity: the sliding menu, the network check made on resume, the
 * Sort dialog's map button, and the rebuilding of screens and dialogs after the activity is
 * recreated. The tests act on real views or on the ActivityController. They identify what is on
 * screen by the class of the fragment that shown(main) returns, or by texts found in a view tree.
 * The titles helper turns an options menu filled by onCreatePanelMenu into an ordered list of its
 * titles.
 */
package com.cytalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.cytalio.activity.QbotMainActivity;
import com.cytalio.fragment.AboutFragment;
import com.cytalio.fragment.ChooseCategoryFragment;
import com.cytalio.fragment.HomeFragment;
import com.cytalio.fragment.HowItWorksFragment;
import com.cytalio.fragment.ListingFragment;
import com.cytalio.fragment.ListingLoyaltyFragment;
import com.cytalio.fragment.LoveFragment;
import com.cytalio.fragment.LoveStatusDialogFragment;
import com.cytalio.fragment.LoveStatusDialogFragment.LoveDialogMode;
import com.cytalio.fragment.LoyaltyFragment;
import com.cytalio.fragment.LoyaltyGroupFragment;
import com.cytalio.fragment.PrivacyPolicyFragment;
import com.cytalio.fragment.ProfileFragment;
import com.cytalio.fragment.RedeemRewardFragment;
import com.cytalio.fragment.RewardsFragment;
import com.cytalio.fragment.SavingsFragment;
import com.cytalio.fragment.SortFragment;
import com.cytalio.fragment.WebsiteFragment;
import com.cytalio.model.Listing;
import com.cytalio.model.Reward;
import com.google.android.gms.maps.SupportMapFragment;
import com.quatetec.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class NavigationTest extends AppTestCase {

	// Job 6: the menu button opens the sliding menu; each item shows its screen and closes the menu; the button closes it.
	@Test
	public void slidingMenuShowsEachScreen() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		View button = main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_menu);
		ListView menu = (ListView) main.findViewById(R.id.slide_menu_list);
		// The screens are listed in the same order as the menu's rows, so item i must open
		// screens[i]. The class comparison is exact, so a subclass would fail.
		Class<?>[] screens = { HomeFragment.class, LoveFragment.class, LoyaltyFragment.class, SavingsFragment.class,
				HowItWorksFragment.class, ProfileFragment.class, PrivacyPolicyFragment.class };
		assertFalse(menu.isShown());
		// Each pass opens the menu, checks all seven labels in order, taps one item and expects
		// the menu to be closed again.
		for (int i = 0; i < screens.length; i++) {
			button.performClick();
			idle();
			assertTrue(menu.isShown());
			assertEquals(Arrays.asList("Home", "LOVE", "Loyalty", "Savings", "How it Works", "View Profile",
					"Privacy Policy"), texts(menu));
			shadowOf(menu).performItemClick(i);
			idle();
			assertEquals(screens[i], shown(main).getClass());
			assertFalse(menu.isShown());
		}
		// Outside the loop the button alone toggles the menu: one click opens it and the next
		// closes it.
		button.performClick();
		assertTrue(menu.isShown());
		button.performClick();
		assertFalse(menu.isShown());
	}

	// Job 23: resuming the main screen with no active network shows the no-network warning.
	@Test
	public void resumeWithoutNetworkWarns() throws Exception {
		signIn();
		ActivityController<QbotMainActivity> controller = Robolectric.buildActivity(QbotMainActivity.class).setup();
		idle();
		// The first resume runs with a network present, so no alert exists yet. An alert appears
		// only after a pause and resume with the active network set to null, which shows the check
		// runs on resume and not only at creation.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		controller.pause().resume();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("No Active Network Connection."));
	}

	// Job 24: the Sort dialog's Map button shows a map in the main container, with the home menu, and closes the dialog.
	@Test
	public void sortDialogMapButtonShowsMap() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		main.showDialog(new SortFragment());
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button_map).performClick();
		idle();
		// The same click puts the map into the main container and dismisses the Sort dialog.
		assertTrue(shown(main) instanceof SupportMapFragment);
		assertFalse(dialog.isShowing());
		Menu menu = new RoboMenu(main);
		// The options menu is built into a fresh RoboMenu, and its five titles, in order, are
		// those of the home menu.
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals(Arrays.asList("Nearby", "Choose City", "List", "Map", "Category"), titles(menu));
	}

	// Job 6 rules: the screens and dialogs are rebuilt, with what they show, when the system recreates the main screen (as on rotation).
	@Test
	public void screensAndDialogsSurviveRecreation() throws Exception {
		signIn();
		ActivityController<QbotMainActivity> controller = Robolectric.buildActivity(QbotMainActivity.class).setup();
		// Start-up requests are awaited before listing 2 is read from data().
		awaitRequests();
		Listing listing = data().listing(2);
		Fragment[] screens = { new ListingFragment(listing), new AboutFragment(listing), new WebsiteFragment(listing),
				new RewardsFragment(listing), new ListingLoyaltyFragment(listing), new LoyaltyGroupFragment(listing),
				new SortFragment.HomeMenuMapFragment() };
		// There is no assertion inside this loop: it passes when showing each screen, recreating
		// the activity and awaiting the follow-up requests all finish without an exception.
		for (Fragment screen : screens) {
			controller.get().showFragment(screen, true, false);
			idle();
			// recreate() replaces the activity, so controller.get() returns the new instance and
			// each screen is shown on the current one.
			controller.recreate();
			awaitRequests();
		}
		Reward reward = listing.standardRewards().get(0);
		DialogFragment[] dialogs = { new ChooseCategoryFragment(data().categoriesForMarket(data().selectedMarket())),
				new LoveStatusDialogFragment(LoveDialogMode.Unsubscribe), new RedeemRewardFragment(listing, reward) };
		// shown[i] is the text expected in dialogs[i] after recreation: a category name from the
		// selected market, the unsubscribe title string, and the reward's title.
		String[] shown = { "Nightlife", controller.get().getString(R.string.love_unsubscribe_title), reward.title() };
		for (int i = 0; i < dialogs.length; i++) {
			controller.get().showDialog(dialogs[i]);
			idle();
			controller.recreate();
			awaitRequests();
			// The dialog is looked up by the DIALOG tag in the recreated activity's fragment
			// manager, so the one checked is the restored instance and not the object created
			// above.
			DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("DIALOG");
			assertTrue(texts(dialog.getDialog().getWindow().getDecorView()).contains(shown[i]));
			// It is dismissed before the next pass, so the next lookup under the same tag finds
			// only the next dialog.
			dialog.dismiss();
			idle();
		}
	}

	private static List<String> titles(Menu menu) {
		// Collects the titles by index, in menu order; the Sort test checks that order.
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}
}
