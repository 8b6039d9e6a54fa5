/*
 * Checks the listing screen, the love toggle and the LOVE list against the signed-in main activity
 * and the test server. tapRow finds a Home row by listing id and opens that listing, while
 * current, listView and text read the fragment in the main container. confirmLoveToggle finds the
 * action-bar button by its label, confirms the dialog tagged DIALOG and checks that the label
 * flipped. Server state is read back over http, and waitFor polls wherever the app talks to the
 * server in the background.
 */
package com.cytalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cytalio.activity.QbotMainActivity;
import com.cytalio.fragment.AboutFragment;
import com.cytalio.fragment.ListingFragment;
import com.cytalio.fragment.RewardsFragment;
import com.cytalio.fragment.WebsiteFragment;
import com.cytalio.model.Listing;
import com.quatetec.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class ListingTest extends AppTestCase {

	// Job 9: a home row opens the listing; its texts, Call/Directions/Email/Website/About, and the logged view.
	@Test
	public void listingScreenShowsTheListingAndOpensItsActions() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		// Listing 2 is Crumbwell Bakery, whose phone, coordinates, email address and website the
		// intents below carry.
		tapRow(main, 2);
		View view = current(main).getView();
		assertEquals("Crumbwell Bakery", text(view, R.id.listing_name));
		assertEquals("Food & Drink,Shopping", text(view, R.id.listing_categories));
		assertEquals("LOVE us to unlock VIP rewards", text(view, R.id.listing_love_status));
		// Opening the screen logs a view on the server in the background, so the count is polled
		// rather than read once.
		waitFor("the logged view", () -> server.viewCount(2) == 1);

		view.findViewById(R.id.listing_call_button).performClick();
		// Each button starts an activity that Robolectric queues instead of launching;
		// getNextStartedActivity takes them in order, so each one is read right after its click.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:208-555-0102", call.getDataString());
		view.findViewById(R.id.listing_directions_button).performClick();
		Intent directions = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertTrue(directions.getDataString(), directions.getDataString().endsWith("daddr=43.6135,-116.1985"));
		view.findViewById(R.id.listing_email_button).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email intent is wrapped in a chooser and travels as the chooser's EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "orders@crumbwell.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		view.findViewById(R.id.listing_website_button).performClick();
		idle();
		WebsiteFragment website = (WebsiteFragment) current(main);
		// The website fragment's root holds the WebView as its first child; going back returns to
		// the listing screen, whose About button opens the about fragment.
		assertEquals("http://crumbwell.example", shadowOf((WebView) ((ViewGroup) website.getView()).getChildAt(0)).getLastLoadedUrl());
		main.onBackPressed();
		idle();
		current(main).getView().findViewById(R.id.listing_about_button).performClick();
		idle();
		WebView about = (WebView) ((AboutFragment) current(main)).getView().findViewById(R.id.listing_about_webview);
		// Loaded as it is, since in a data URL a %, # or ? would change the text.
		waitFor("the profile", () -> shadowOf(about).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("Sourdough and pastries baked every morning."));
	}

	// Job 10: LOVE on the listing screen loves the listing locally, on screen and on the server; UNLOVE reverses it.
	@Test
	public void loveToggleLovesAndUnlovesTheListing() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		tapRow(main, 1);
		// After the confirmation the button reads UNLOVE, so the second call below passes the new
		// label.
		confirmLoveToggle(main, "LOVE");
		assertTrue(data().listing(1).loved());
		assertEquals("You LOVE us!", text(current(main).getView(), R.id.listing_love_status));
		assertEquals(1, data().loveListings().size());
		// The server keeps its own loved list for the member, read through serverLoved; it updates
		// asynchronously, hence the wait.
		waitFor("the love on the server", () -> serverLoved().equals(Arrays.asList(1)));

		confirmLoveToggle(main, "UNLOVE");
		assertFalse(data().listing(1).loved());
		assertEquals("LOVE us to unlock VIP rewards", text(current(main).getView(), R.id.listing_love_status));
		assertTrue(data().loveListings().isEmpty());
		waitFor("the unlove on the server", () -> serverLoved().isEmpty());
	}

	// Job 11: the LOVE menu item lists only loved listings; a row opens the listing, its offer strip the rewards.
	@Test
	public void loveListShowsLovedListingsAndOpensThem() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		// Marks listings 1 and 3 loved straight in the data layer, so the LOVE list has two rows
		// without going through the dialog.
		data().loveStatusForListing(data().listing(1), true);
		data().loveStatusForListing(data().listing(3), true);
		ListView menu = (ListView) main.findViewById(R.id.slide_menu_list);
		// The slide menu's second entry is LOVE, and clicking position 1 opens the loved list.
		assertEquals("LOVE", menu.getAdapter().getItem(1));
		shadowOf(menu).performItemClick(1);
		ListView list = listView(main);
		// Waits for the adapter count, then idles so the rows are laid out and getChildAt can read
		// their names.
		waitFor("the loved rows", () -> list.getAdapter().getCount() == 2);
		idle();
		assertEquals("Kettle & Fern Cafe", ((TextView) list.getChildAt(0).findViewById(R.id.listitem_listing_name)).getText().toString());
		assertEquals("Lantern Row Tavern", ((TextView) list.getChildAt(1).findViewById(R.id.listitem_listing_name)).getText().toString());

		shadowOf(list).performItemClick(0);
		idle();
		assertEquals("Kettle & Fern Cafe", text(((ListingFragment) current(main)).getView(), R.id.listing_name));
		main.onBackPressed();
		// Going back rebuilds the loved list, so the view is looked up again rather than reusing
		// list.
		ListView again = listView(main);
		waitFor("the loved rows again", () -> again.getAdapter().getCount() == 2);
		idle();
		again.getChildAt(1).findViewById(R.id.listitem_listing_irresistible_offer).performClick();
		idle();
		assertTrue(current(main) instanceof RewardsFragment);
		main.onBackPressed();
		idle();
		// Back from the rewards lands on the tavern's listing screen, so the offer strip leaves
		// that listing beneath the rewards on the back stack.
		assertEquals("Lantern Row Tavern", text(((ListingFragment) current(main)).getView(), R.id.listing_name));
	}

	/** Taps the home list's row of the listing and waits for the listing screen. */
	static void tapRow(QbotMainActivity main, int listingId) throws Exception {
		ListView list = listView(main);
		// The adapter may not be set or filled yet, so the wait covers both before the rows are
		// searched.
		waitFor("the home rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches by listing id rather than position, so the order of the Home list does not
			// matter.
			if (((Listing) list.getAdapter().getItem(i)).id() == listingId) {
				shadowOf(list).performItemClick(i);
			}
		}
		idle();
		assertTrue(current(main) instanceof ListingFragment);
	}

	static ListView listView(QbotMainActivity main) {
		// Idles first so pending fragment transactions finish and the list found belongs to the
		// fragment now in the container.
		idle();
		return (ListView) main.findViewById(R.id.main_fragment_container).findViewById(android.R.id.list);
	}

	static Fragment current(QbotMainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps the action bar's love toggle, which must read the label, and confirms its dialog. */
	private static void confirmLoveToggle(QbotMainActivity main, String label) {
		ViewGroup actions = (ViewGroup) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_action_container);
		Button toggle = null;
		// The container holds other views too; only a Button whose text equals the label is taken,
		// so passing the label of the other state finds nothing.
		for (int i = 0; i < actions.getChildCount(); i++) {
			if (actions.getChildAt(i) instanceof Button && label.equals(((Button) actions.getChildAt(i)).getText().toString())) {
				toggle = (Button) actions.getChildAt(i);
			}
		}
		toggle.performClick();
		idle();
		// The confirmation is shown as a DialogFragment tagged DIALOG, and pressing its positive
		// button carries out the toggle.
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG");
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(label.equals("LOVE") ? "UNLOVE" : "LOVE", toggle.getText().toString());
	}

	private List<Integer> serverLoved() throws Exception {
		// Reads the member's VIP list from the server as a JSON array of objects and keeps each
		// object's id, in the server's order.
		JSONArray loved = new JSONArray(http("members/" + MEMBER_ID + "/vip", null));
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < loved.length(); i++) {
			ids.add(loved.getJSONObject(i).getInt("id"));
		}
		return ids;
	}
}
