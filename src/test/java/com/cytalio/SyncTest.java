/*
 * Tests QbotData's sync and member-data rules against the stub server. The first test changes
 * server state over http, runs the private Refresh task by reflection on the data's refresh
 * executor, and compares a one-line summary built by state(). The other tests call QbotData's
 * update and market methods directly and read the results back. awaitState polls until the summary
 * matches, and otherwise fails with a plain string comparison.
 */
package com.cytalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cytalio.api.QbotApiClient;
import com.cytalio.db.QbotData;
import com.cytalio.model.Listing;
import com.cytalio.model.Market;
import com.cytalio.model.Reward;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SyncTest extends AppTestCase {

	// Job 22: the background refresh brings changed and removed listings, markets and the member's loves, points and uses.
	@Test
	public void refreshBringsServerChanges() throws Exception {
		// Server state is seeded before signIn, so the first load after sign-in has to bring it:
		// listing 1 loved, one scan, and one redemption of reward 1 at listing 1.
		http("members/1/listings/1/vip", "{\"vip\": true}");
		http("members/1/scanpoint", "{\"code\": \"QB-1002-CB\", \"latitude\": 43.6135, \"longitude\": -116.1985}");
		http("members/1/listings/1/rewards/1/redeem", null);
		signIn();
		awaitState("loved [1], points 0/1, uses 1/0, listing 3 true, Kettle & Fern Cafe");
		waitFor("both markets", () -> marketIds(data().markets()).equals(Arrays.asList(1, 2)));

		server.removeListing(3);
		server.renameListing(1, "Kettle & Fern Roastery");
		http("members/1/listings/1/vip", "{\"vip\": false}");
		http("members/1/listings/2/vip", "{\"vip\": true}");
		http("members/1/scanpoint", "{\"code\": \"QB-1001-KF\", \"latitude\": 43.616, \"longitude\": -116.203}");
		http("members/1/listings/2/rewards/4/redeem", null);
		// One direct Refresh must bring every change made above: the love moves from listing 1 to
		// listing 2, listing 1's points go from 0 to 1, reward 4 gains a use, listing 3 disappears
		// and listing 1 is renamed.
		refresh();
		awaitState("loved [2], points 1/1, uses 1/1, listing 3 false, Kettle & Fern Roastery");
	}

	// Rules: updateMarkets keeps the preferred flag; setPreferredCities leaves only the given ones; selectedMarket falls back.
	@Test
	public void preferredAndSelectedMarkets() throws Exception {
		QbotData data = waitForCatalogue();
		// With no preferred city yet, no market is selected; preferring only Tulsa makes Tulsa the
		// selected market.
		assertNull(data.selectedMarket());
		Market boise = data.marketById(1);
		Market tulsa = data.marketById(2);
		data.setPreferredCities(Collections.singletonList(tulsa));
		assertEquals(2, data.selectedMarket().id());
		data.setPreferredCities(Collections.singletonList(boise));
		// Market 1 comes back renamed. The preferred list still holds only id 1, and
		// selectedMarket returns the new name, so it reads the updated record.
		data.updateMarkets(Arrays.asList(new Market(1, "Boise City", "ID", 43.6, -116.2), tulsa));
		assertEquals(Arrays.asList(1), marketIds(data.preferredCities()));
		assertEquals("Boise City", data.selectedMarket().name());
	}

	// Rule: with no stored update date (first refresh failed), listings are asked for since epoch 0.
	@Test
	public void updatedDateIsEpochWithoutStoredDate() throws Exception {
		System.setProperty("qbot.api.url", "http://127.0.0.1:9/");
		// A time of 0 ms is the Unix epoch.
		assertEquals(0, data().updatedDate().getTime());
	}

	// Rules: updateLoved, updateLoyalty and updateRedemptions take the given list as the complete set.
	@Test
	public void memberUpdatesReplaceTheWholeSet() throws Exception {
		QbotData data = waitForCatalogue();
		data.updateLoved(Arrays.asList(data.listing(1), data.listing(2)));
		// The second call's list replaces the first, so listing 1 drops out of the loved set.
		data.updateLoved(Collections.singletonList(data.listing(2)));
		assertEquals(Arrays.asList(2), listingIds(data.loveListings()));

		data.updateLoyalty(Arrays.asList(withPoints(1, 3), withPoints(2, 2)));
		data.updateLoyalty(Collections.singletonList(withPoints(2, 4)));
		// withPoints set 3 on the object that data().listing(1) returns, yet it reads 0 once the
		// second call leaves it out, so listings missing from the list are reset.
		assertEquals(0, data.listing(1).loyaltyPoints());
		assertEquals(4, data.listing(2).loyaltyPoints());

		data.updateRedemptions(Arrays.asList(Reward.rewardWithUses(1, 1), Reward.rewardWithUses(4, 1)));
		data.updateRedemptions(Collections.singletonList(Reward.rewardWithUses(4, 2)));
		// The same holds for uses: reward 1 is reset to 0, and reward 4 takes the new count 2
		// instead of adding it to 1.
		assertEquals(0, reward(1, 1).numUses());
		assertEquals(2, reward(2, 4).numUses());
	}

	/** Waits until the member's data and listings held locally read as expected. */
	private static void awaitState(String expected) throws Exception {
		try {
			waitFor(expected, () -> expected.equals(state()));
		} catch (AssertionError timedOut) {
			// On timeout the comparison is repeated with assertEquals, so the failure shows the
			// expected and actual summaries side by side.
			assertEquals(expected, state());
		}
	}

	private static String state() {
		// Fields in order: the loved listing ids, the points of listings 1 and 2, the uses of
		// reward 1 at listing 1 and of reward 4 at listing 2, whether listing 3 exists, and
		// listing 1's name.
		return "loved " + listingIds(data().loveListings()) + ", points " + data().listing(1).loyaltyPoints() + "/"
				+ data().listing(2).loyaltyPoints() + ", uses " + reward(1, 1).numUses() + "/" + reward(2, 4).numUses()
				+ ", listing 3 " + (data().listing(3) != null) + ", " + data().listing(1).name();
	}

	/** Runs QbotData's Refresh on its executor, as the five-minute schedule does. */
	private static void refresh() throws Exception {
		// Refresh is a private nested class built through its (QbotData, QbotApiClient)
		// constructor. It is made accessible and run on the data's own executor, and get() blocks
		// until it ends, rethrowing any failure wrapped in ExecutionException.
		Constructor<?> make = Class.forName(QbotData.class.getName() + "$Refresh")
				.getDeclaredConstructor(QbotData.class, QbotApiClient.class);
		make.setAccessible(true);
		Runnable refresh = (Runnable) make.newInstance(data(), QbotApiClient.instance(RuntimeEnvironment.getApplication()));
		refreshExecutor(data()).submit(refresh).get();
	}

	private static Listing withPoints(int id, int points) {
		// Changes the points on the object that data().listing returns and passes that same object
		// on.
		Listing listing = data().listing(id);
		listing.setLoyaltyPoints(points);
		return listing;
	}

	private static Reward reward(int listingId, int rewardId) {
		// Looks the reward up by id among listing listingId's rewards and fails with an
		// AssertionError when it is absent.
		for (Reward reward : data().listing(listingId).rewards()) {
			if (reward.id() == rewardId) {
				return reward;
			}
		}
		throw new AssertionError("no reward " + rewardId);
	}

	private static List<Integer> marketIds(List<Market> markets) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Market market : markets) {
			ids.add(market.id());
		}
		return ids;
	}

	private static List<Integer> listingIds(List<Listing> listings) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Listing listing : listings) {
			ids.add(listing.id());
		}
		return ids;
	}
}
