/*
 * Drives the Home screen of the signed-in main activity through Robolectric to check its list, its
 * search and its Sort menu. Helpers reach the Home fragment in the main container and read its
 * list in two ways: every adapter item by name, or the distance text of the rows laid out on
 * screen. They act through the custom action bar: the search button opens a box whose search
 * action submits the text and hides the box, and the sort button opens a popup whose click
 * listener the test calls directly. Each test signs in, waits for the Boise rows, then acts and
 * polls with waitFor until the list matches, since the data arrives asynchronously.
 */
package com.cytalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cytalio.activity.ChooseMarketActivity;
import com.cytalio.activity.QbotMainActivity;
import com.cytalio.fragment.HomeFragment;
import com.cytalio.model.Listing;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quatetec.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class HomeTest extends AppTestCase {
	/**
	 * Listing names of market 1, in the order the Home list shows them; waitForRows compares with
	 * equals, so the order counts.
	 */
	private static final List<String> BOISE = Arrays.asList("Crumbwell Bakery", "Kettle & Fern Cafe", "Lantern Row Tavern");

	/**
	 * Reads whatever fragment sits in the main container, so the cast holds only while Home is the
	 * screen shown.
	 */
	private static HomeFragment home(QbotMainActivity main) {
		return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	private static ListView list(QbotMainActivity main) {
		return (ListView) home(main).getView().findViewById(android.R.id.list);
	}

	/** The names of the listings in the Home list (it has more rows than fit on the screen). */
	private static List<String> rows(QbotMainActivity main) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list(main).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is cast to Listing, so this works only while the Home adapter
			// holds listings.
			names.add(((Listing) adapter.getItem(i)).name());
		}
		return names;
	}

	/** The distances the shown rows of the Home list show. */
	private static List<String> distances(QbotMainActivity main) {
		List<String> distances = new ArrayList<String>();
		ListView list = list(main);
		// Only laid-out child views are visited, so this reads what is on screen; a row whose
		// distance view is hidden adds nothing.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView distance = (TextView) list.getChildAt(i).findViewById(R.id.listitem_listing_distance);
			if (distance.isShown()) {
				distances.add(distance.getText().toString());
			}
		}
		return distances;
	}

	private static void waitForRows(QbotMainActivity main, List<String> names) throws Exception {
		// The condition is checked again until it holds, so this tolerates the list refilling
		// after an asynchronous load or filter; an empty names list waits for an empty adapter.
		waitFor("rows " + names, () -> names.equals(rows(main)));
	}

	private static View actionBar(QbotMainActivity main, int id) {
		return main.getSupportActionBar().getCustomView().findViewById(id);
	}

	private static void search(QbotMainActivity main, String text) {
		// Tapping the search action is what shows the box; asserting that it is shown before
		// typing catches a tap that did nothing.
		actionBar(main, R.id.actionbar_search_action).performClick();
		EditText box = (EditText) main.findViewById(R.id.home_searchbox);
		assertTrue(box.isShown());
		box.setText(text);
		// Firing the IME search action submits the text, and the box must hide afterwards, which
		// the next assertion checks.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertFalse(box.isShown());
	}

	/** Opens the Sort popup and clicks the item, returning what its click listener returns. */
	private static boolean sortMenu(QbotMainActivity main, int itemId) {
		actionBar(main, R.id.actionbar_sort_action).performClick();
		// Robolectric records the most recently built popup, so this picks up the one the tap just
		// opened.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(popup).isShowing());
		// Calls the popup's listener with the real menu item instead of tapping, so the boolean it
		// returns reaches the caller; idle then runs the work the handler posted.
		boolean handled = shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		idle();
		return handled;
	}

	// Job 7: Home lists the selected market's listings by name; search narrows them by name or by keyword.
	@Test
	public void homeListsMarketAndSearches() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		waitForRows(main, BOISE);
		search(main, "Fern");
		waitForRows(main, Arrays.asList("Kettle & Fern Cafe"));
		search(main, "sourdough");
		waitForRows(main, Arrays.asList("Crumbwell Bakery"));
	}

	// Rule: HomeAdapter's filter is case-sensitive, and searching empty text shows every listing again.
	@Test
	public void searchIsCaseSensitiveAndEmptyShowsAll() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		waitForRows(main, BOISE);
		search(main, "kettle");
		waitForRows(main, Arrays.<String>asList());
		search(main, "");
		waitForRows(main, BOISE);
	}

	// Job 8: the Sort menu's Nearby, Map and List, Choose City, and Category ("All" included) items.
	@Test
	public void sortMenuItems() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		waitForRows(main, BOISE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(36.1525);
		here.setLongitude(-95.9910);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(here);
		// Nearby needs a fix in the app's data, so the test waits until the simulated location has
		// reached it before choosing the menu item.
		waitFor("the location", () -> data().location() != null);
		assertTrue(sortMenu(main, R.id.action_sort_nearby));
		// Nearby switches the selected market to id 2 and lists its listings nearest first, as the
		// distances of 0.00 and 0.44 miles show.
		waitForRows(main, Arrays.asList("Quillfeather Books", "Prairie Spoke Cycles"));
		assertEquals(2, data().selectedMarket().id());
		waitFor("distances", () -> Arrays.asList("0.00 mi", "0.44 mi").equals(distances(main)));
		// A search keeps the rows in Nearby order.
		search(main, "Books");
		waitForRows(main, Arrays.asList("Quillfeather Books"));
		search(main, "");
		waitFor("both rows", () -> rows(main).size() == 2);
		assertEquals(Arrays.asList("Quillfeather Books", "Prairie Spoke Cycles"), rows(main));

		assertTrue(sortMenu(main, R.id.action_view_map));
		// The map lives in Home's child fragment manager at home_root; choosing Map shows it and
		// hides the list, and choosing List reverses both.
		SupportMapFragment map = (SupportMapFragment) home(main).getChildFragmentManager().findFragmentById(R.id.home_root);
		assertTrue(map.isVisible());
		assertFalse(list(main).isShown());
		List<String> titles = new ArrayList<String>();
		// Marker titles come back in the same order as the Nearby rows.
		for (MarkerOptions marker : map.getMap().markers()) {
			titles.add(marker.getTitle());
		}
		assertEquals(Arrays.asList("Quillfeather Books", "Prairie Spoke Cycles"), titles);
		assertEquals(36.1540, map.getMap().cameraTarget().latitude, 1e-6);
		assertEquals(-95.9928, map.getMap().cameraTarget().longitude, 1e-6);
		assertTrue(sortMenu(main, R.id.action_view_list));
		assertFalse(map.isVisible());
		assertTrue(list(main).isShown());

		assertTrue(sortMenu(main, R.id.action_sort_choose_city));
		// Choose City starts the market chooser for a result; the test builds that activity from
		// the same intent, picks the Boise row, and hands the chooser's result code and intent
		// back to main as the system would.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ChooseMarketActivity.class.getName(), pick.getComponent().getClassName());
		ChooseMarketActivity chooser = Robolectric.buildActivity(ChooseMarketActivity.class, pick).setup().get();
		ListView cities = chooser.getListView();
		shadowOf(cities).performItemClick(texts(cities).indexOf("Boise"));
		assertTrue(chooser.isFinishing());
		shadowOf(main).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		waitForRows(main, BOISE);
		assertEquals(1, data().selectedMarket().id());

		assertTrue(sortMenu(main, R.id.action_category));
		AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("All", "Food & Drink", "Nightlife", "Shopping"),
				Arrays.asList(shadowOf(categories).getItems()));
		// Item 2 is Nightlife, which leaves only the tavern; item 0, All, clears the filter again.
		shadowOf(categories).clickOnItem(2);
		waitForRows(main, Arrays.asList("Lantern Row Tavern"));
		sortMenu(main, R.id.action_category);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForRows(main, BOISE);
	}

	// Rule: Nearby without a location fix is not handled (the click returns false); market and list stay as they were.
	@Test
	public void nearbyWithoutLocationChangesNothing() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		waitForRows(main, BOISE);
		// No location was simulated in this test, so Nearby has no fix to use.
		assertFalse(sortMenu(main, R.id.action_sort_nearby));
		assertEquals(1, data().selectedMarket().id());
		assertEquals(BOISE, rows(main));
	}
}
