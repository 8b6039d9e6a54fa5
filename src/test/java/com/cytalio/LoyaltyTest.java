/*
 * Exercises loyalty cards, code scanning and reward redemption against the test server and the
 * app's data. Points are seeded by posting scans straight to the server, or earned by running the
 * scanner activity on a generated QR preview frame and handing its result back to main. Helpers
 * wait for list fragments to lay out a given number of rows and click rows the way a tap would.
 * They also simulate location fixes, which the app must see before a scan is sent, and check the
 * ten dot images and the reward tickers by the drawable resource each was built from.
 */
package com.cytalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytalio.activity.LoyaltyScannerActivity;
import com.cytalio.activity.QbotMainActivity;
import com.cytalio.fragment.ListingFragment;
import com.cytalio.fragment.ListingLoyaltyFragment;
import com.cytalio.fragment.LoyaltyFragment;
import com.cytalio.fragment.LoyaltyGroupFragment;
import com.cytalio.model.Listing;
import com.cytalio.model.Reward;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quatetec.R;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 14 (loyalty cards) and 15 (scanning a code), and the QbotData.redeemReward rule. */
public class LoyaltyTest extends AppTestCase {

	// Job 14: one card row per loyalty group, the group's members, a card's dots and rewards, the info toggle, cashing in.
	@Test
	public void loyaltyCardsShowPointsAndCashIn() throws Exception {
		// Five scans of the KF code at its place give listing 1 five points; the CB and LR codes
		// go to listings 2 and 3, and the wait below checks that listing 3 has one point.
		for (int i = 0; i < 5; i++) {
			scan("QB-1001-KF", 43.6160, -116.2030);
		}
		scan("QB-1002-CB", 43.6135, -116.1985);
		scan("QB-1003-LR", 43.6172, -116.2101);
		QbotMainActivity main = signInAndOpenMain();
		waitFor("the points", () -> data().listing(1).loyaltyPoints() == 5 && data().listing(3).loyaltyPoints() == 1);
		main.showLoyalty();
		ListView cards = waitForList(main, LoyaltyFragment.class, 2);
		// The card list has two rows, a group and listing 3 on its own, in no fixed order, so the
		// group's index is worked out from the first item.
		int group = ((Listing) cards.getItemAtPosition(0)).group() ? 0 : 1;
		Listing single = (Listing) cards.getItemAtPosition(1 - group);
		assertEquals(3, single.id());
		assertFalse(single.group());
		// Group cards show a left arrow; clicking one opens the group's members, here listings 1
		// and 2, again in either order.
		assertEquals(View.VISIBLE, cards.getChildAt(group).findViewById(R.id.loyalty_arrow_left).getVisibility());
		click(cards, group);
		ListView members = waitForList(main, LoyaltyGroupFragment.class, 2);
		int first = ((Listing) members.getItemAtPosition(0)).id() == 1 ? 0 : 1;
		assertEquals(2, ((Listing) members.getItemAtPosition(1 - first)).id());
		click(members, first);
		assertTrue(shown(main) instanceof ListingLoyaltyFragment);
		View card = shown(main).getView();
		// Listing 1's card shows five dots, all filled by its five points, and its first reward
		// reads as ready to use with no count.
		assertDots(card, 5, 5);
		ListView rewards = (ListView) card.findViewById(R.id.listing_loyalty_rewards);
		assertEquals(R.drawable.ready_to_use, image(rewards.getChildAt(0), R.id.listitem_loyalty_ticker));
		assertEquals(View.INVISIBLE, rewards.getChildAt(0).findViewById(R.id.listitem_loyalty_ticker_count).getVisibility());
		// The info button swaps each reward row from its title to its description.
		card.findViewById(R.id.listing_loyalty_info_button).performClick();
		idle();
		assertEquals(View.INVISIBLE, rewards.getChildAt(0).findViewById(R.id.listitem_loyalty_title_container).getVisibility());
		assertEquals(View.VISIBLE, rewards.getChildAt(0).findViewById(R.id.listitem_loyalty_description_container).getVisibility());

		// Redeeming takes several steps: tap the reward, confirm the alert, drag the slider of the
		// DIALOG fragment to its end and release it, then confirm a final alert.
		click(rewards, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Fragment redeem = main.getSupportFragmentManager().findFragmentByTag("DIALOG");
		SeekBar slider = (SeekBar) redeem.getView().findViewById(R.id.redeem_slide_to_redeem_seekbar);
		slider.setProgress(slider.getMax());
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The points are spent in the background; afterwards every dot is empty and the ticker
		// shows the count 5.
		waitFor("the redemption", () -> data().listing(1).loyaltyPoints() == 0);
		idle();
		assertDots(card, 5, 0);
		assertEquals(R.drawable.ticker, image(rewards.getChildAt(0), R.id.listitem_loyalty_ticker));
		assertEquals("5", ((TextView) rewards.getChildAt(0).findViewById(R.id.listitem_loyalty_ticker_count)).getText());
		// The server records one redemption of reward 3 for member 1.
		assertEquals("{\"3\":1}", http("members/1/redemptions", null));
	}

	// Job 15: scanner button -> prompt -> scanner decodes a QR frame (and frees the camera on pause) -> scan sent with the location, points stored, card shown.
	@Test
	public void scanningACodeEarnsAPoint() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		IntentForResult started = startScanner(main);
		assertEquals(LoyaltyScannerActivity.class.getName(), started.intent.getComponent().getClassName());
		// The request code is main's SCANNER constant, so the scanner's result comes back under
		// that code.
		assertEquals(QbotMainActivity.SCANNER, started.requestCode);
		ActivityController<LoyaltyScannerActivity> scanner = Robolectric.buildActivity(LoyaltyScannerActivity.class, started.intent).setup();
		// Reads the activity's camera field by reflection, so the test can feed it a preview frame
		// and later check that it was released.
		Camera camera = (Camera) declaredField(LoyaltyScannerActivity.class, "camera").get(scanner.get());
		// The frame is built at the camera's preview size; decoding it finishes the scanner with
		// RESULT_OK and the code under the LOYALTY CODE extra.
		shadowOf(camera).invokePreviewCallback(qrFrame("QB-1001-KF", camera.getParameters().getPreviewSize()));
		assertTrue(scanner.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
		Intent result = shadowOf(scanner.get()).getResultIntent();
		assertEquals("QB-1001-KF", result.getStringExtra("LOYALTY CODE"));
		scanner.pause();
		assertTrue(shadowOf(camera).isReleased());

		// The location is simulated before the result arrives because the scan is sent with it;
		// these are the same coordinates used to seed listing 1's scans.
		locate(43.6160, -116.2030);
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		waitFor("the loyalty card", () -> shown(main) instanceof ListingLoyaltyFragment);
		assertEquals(1, data().listing(1).loyaltyPoints());
		assertDots(shown(main).getView(), 5, 1);
		// Popping the card shows the listing screen beneath it.
		main.getSupportFragmentManager().popBackStackImmediate();
		assertTrue(shown(main) instanceof ListingFragment);
	}

	// Job 15 error paths: a scan refused by the server (too far away) shows its message; with no network the button alerts instead.
	@Test
	public void refusedOrOfflineScansShowAlerts() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		IntentForResult started = startScanner(main);
		// A fix far from the listing makes the server refuse the scan; its message appears as an
		// alert and no point is stored.
		locate(36.1525, -95.9910);
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("LOYALTY CODE", "QB-1001-KF"));
		String refused = "You need to be at Kettle & Fern Cafe to scan its code.";
		waitFor("the refusal", () -> refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(0, data().listing(1).loyaltyPoints());
		assertFalse(shown(main) instanceof ListingLoyaltyFragment);

		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as offline; queued activities are cleared first so the null
		// check below sees only this click.
		shadowOf(network).setActiveNetworkInfo(null);
		shadowOf(main).clearNextStartedActivities();
		main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_scanner).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No Active Network"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// Rule: QbotData.redeemReward spends scansRequired points (5 for reward 3), clamped at zero, here and in the database.
	@Test
	public void redeemingSpendsPointsClampedAtZero() throws Exception {
		// Waits for the listings to load before giving listing 1 seven points.
		waitFor("the listings", () -> data().listing(1) != null);
		data().processPoints(1, 7);
		Listing listing = data().listing(1);
		Reward reward = listing.loyaltyRewards().get(0);
		// Reward 3 needs five points: 7 - 5 leaves 2, and a second redemption would give 2 - 5 =
		// -3, clamped to 0. Both the passed listing and the one fetched again from data are
		// checked.
		data().redeemReward(reward, listing);
		assertEquals(2, listing.loyaltyPoints());
		assertEquals(2, data().listing(1).loyaltyPoints());
		data().redeemReward(reward, listing);
		assertEquals(0, listing.loyaltyPoints());
		assertEquals(0, data().listing(1).loyaltyPoints());
	}

	private static IntentForResult startScanner(QbotMainActivity main) {
		// Clearing queued activities makes the one returned below the scanner started by this tap.
		shadowOf(main).clearNextStartedActivities();
		main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_scanner).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().startsWith("To earn a scan"));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** An NV21 frame whose luminance plane holds the code as a QR code filling the frame. */
	private static byte[] qrFrame(String code, Camera.Size size) throws Exception {
		// The encoder scales the code to the frame's full width and height, one matrix cell per
		// pixel.
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 holds a full-size luminance plane followed by interleaved chroma at quarter
		// resolution, so the buffer is width × height × 3/2; for 640 × 480 that is 307200
		// luminance bytes plus 153600 chroma bytes, 460800 in all. Only the luminance plane is
		// written, dark modules as 0 and light ones as 255, and the chroma stays zero.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}

	private static void locate(double latitude, double longitude) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Location accuracy is in meters, so this fix claims to be within 10 m.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		// Waiting on the latitude, not just on a non-null location, makes sure the new fix has
		// replaced any earlier one.
		waitFor("the location", () -> data().location() != null && data().location().getLatitude() == latitude);
	}

	/** Scans the code on the server at the given place, as the member. */
	private void scan(String code, double latitude, double longitude) throws Exception {
		// Posts the scan as a JSON body holding the code and coordinates, so points are earned on
		// the server without running the scanner.
		http("members/1/scanpoint", "{\"code\":\"" + code + "\",\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}");
	}

	private static void assertDots(View card, int shown, int filled) {
		// Dots are looked up by name, listing_loyalty_point1 to listing_loyalty_point10. Dot i is
		// visible when i is at most shown and filled when i is at most filled, so assertDots(card,
		// 5, 1) expects dots 1 to 5 visible, only dot 1 filled, and dots 6 to 10 invisible.
		for (int i = 1; i <= 10; i++) {
			ImageView dot = (ImageView) card.findViewById(card.getResources().getIdentifier("listing_loyalty_point" + i, "id", "com.quatetec"));
			assertEquals("dot " + i, i <= shown ? View.VISIBLE : View.INVISIBLE, dot.getVisibility());
			assertEquals("dot " + i, i <= filled ? R.drawable.point : R.drawable.point_empty, image(dot, dot.getId()));
		}
	}

	private static int image(View parent, int id) {
		// Compares drawables by the resource id they were created from, which Robolectric's shadow
		// records.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static ListView waitForList(QbotMainActivity main, Class<?> type, int rows) throws Exception {
		// Counts laid-out child views rather than adapter items, so it also waits for layout; the
		// fragment type is checked first so the cast holds.
		waitFor(type.getSimpleName(), () -> type.isInstance(shown(main)) && ((ListFragment) shown(main)).getListView().getChildCount() == rows);
		return ((ListFragment) shown(main)).getListView();
	}

	private static void click(ListView list, int position) {
		// Passes the row's view, position and id as a real tap would, then idles to run the work
		// the click posts.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}
}
