/*
 * Exercises redeeming rewards through a listing's rewards list and the RedeemRewardFragment
 * dialog, and checks two Listing rules on plain objects. The UI path runs openRewards to open a
 * listing and its rewards list, then tapReward to turn a reward id into a row and click it, then
 * slide to drag the SeekBar, then confirmRedeem to accept the Redeem alert. redeem chains all four
 * and waits for the success buttons. Redemptions are checked both in the server's JSON and in the
 * Reward objects held by data(), and the redeem dialog is fetched from the fragment manager under
 * the DIALOG tag in every test here.
 */
package com.cytalio;

import static com.cytalio.ListingTest.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytalio.activity.QbotMainActivity;
import com.cytalio.fragment.RedeemRewardFragment;
import com.cytalio.fragment.RewardsFragment;
import com.cytalio.model.Listing;
import com.cytalio.model.Reward;
import com.cytalio.model.RewardType;
import com.facebook.widget.WebDialog;
import com.quatetec.R;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RewardsTest extends AppTestCase {

	// Job 12: slide and confirm redeems on the server and locally, starts the countdown; the used reward then looks used and does nothing.
	@Test
	public void redeemingARewardCountsTheUseAndStartsTheCountdown() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		RedeemRewardFragment redeem = redeem(main, 2, 4);
		// The server reports redemptions as an object keyed by reward id as a string. Key 4
		// counting 1 matches the single redeem, and so does numUses on the local reward.
		assertEquals(1, new JSONObject(http("members/" + MEMBER_ID + "/redemptions", null)).getInt("4"));
		assertEquals(1, reward(data().listing(2), 4).numUses());
		TextView timer = (TextView) redeem.getView().findViewById(R.id.redeem_timer_textview);
		// A fresh countdown must read between 4:51 and 5:00, that is 291 to 300 seconds. Advancing
		// the main looper by 65 seconds must lower it by 65, within one second; for example 299
		// becomes 234, shown as 3:54.
		int left = seconds(timer);
		assertTrue(timer.getText() + " left", left > 290 && left <= 300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		assertEquals(left - 65, seconds(timer), 1);

		redeem.getView().findViewById(R.id.redeem_close_button).performClick();
		idle();
		ListView list = ((RewardsFragment) current(main)).getListView();
		View row = list.getChildAt(position(list, 4));
		// The used row is recognised by the drawable resource its background was created from. A
		// second tap on it must open no dialog.
		assertEquals(R.drawable.reward_bg_used,
				shadowOf(row.findViewById(R.id.listitem_reward_background).getBackground()).getCreatedFromResId());
		tapReward(main, 4);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("DIALOG"));
	}

	// Job 12 rules: no network alerts, a VIP reward asks to LOVE first, a short slide snaps back, a refused redeem resets.
	@Test
	public void rewardRulesGuardTheRedeem() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		openRewards(main, 1);
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is saved so it can be restored later. While it is null, the tap
		// raises the no-network alert and opens no redeem dialog.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tapReward(main, 1);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No Active Network Connection"));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("DIALOG"));
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// Reward 2 of listing 1 is a VIP reward. The tap shows a LOVE alert first; accepting it
		// loves the listing both locally and on the server, and then the redeem dialog opens.
		tapReward(main, 2);
		AlertDialog love = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("LOVE", shadowOf(love).getTitle().toString());
		love.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(data().listing(1).loved());
		waitFor("the love on the server", () -> http("members/" + MEMBER_ID + "/vip", null).contains("Kettle"));
		RedeemRewardFragment redeem = (RedeemRewardFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG");
		SeekBar slider = (SeekBar) redeem.getView().findViewById(R.id.redeem_slide_to_redeem_seekbar);

		// A slide to 75 snaps back to 0 with the prompt still visible and no new alert, while
		// redeem() succeeds at 80, so the threshold lies above 75 and at most at 80.
		slide(slider, 75);
		assertEquals(0, slider.getProgress());
		assertEquals(View.VISIBLE, redeem.getView().findViewById(R.id.redeem_slide_to_redeem_textview).getVisibility());
		assertSame(love, ShadowAlertDialog.getLatestAlertDialog());

		// The love is removed on the server only, so the local listing still reads loved but the
		// server refuses the redeem. The dialog must then reset to the slider, with no success
		// buttons and no use counted.
		http("members/" + MEMBER_ID + "/listings/1/vip", "{\"vip\":false}");
		slide(slider, 100);
		confirmRedeem();
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Love Kettle & Fern Cafe to use its VIP reward.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, slider.getProgress());
		assertEquals(View.VISIBLE, redeem.getView().findViewById(R.id.redeem_slider_container).getVisibility());
		assertEquals(View.GONE, redeem.getView().findViewById(R.id.redeem_redemption_buttons).getVisibility());
		assertEquals(0, reward(data().listing(1), 2).numUses());
	}

	// Job 13: after a redeem, Share opens the Facebook feed dialog naming the reward and listing, once an account is set.
	@Test
	public void shareOpensTheFacebookFeedDialogAfterARedeem() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		View share = redeem(main, 2, 4).getView().findViewById(R.id.redeem_redemption_facebook_button);
		share.performClick();
		// Without the facebook.email system property no feed dialog opens; once the property is
		// set, the same button opens a WebDialog with the feed action.
		assertFalse(ShadowDialog.getLatestDialog() instanceof WebDialog);

		System.setProperty("facebook.email", "pat.lee@example.com");
		share.performClick();
		WebDialog feed = (WebDialog) ShadowDialog.getLatestDialog();
		assertTrue(feed.isShowing());
		assertEquals("feed", feed.action());
		Bundle params = feed.params();
		assertEquals("I just redeemed the Reward \"Buy one loaf, get one free\" at Crumbwell Bakery!", params.getString("name"));
		assertEquals("http://crumbwell.example", params.getString("link"));
	}

	// Rules: Listing.irresistibleReward returns the last irresistible reward; loyaltyRewards keeps only Loyalty, by scans, stably.
	@Test
	public void listingPicksItsOfferAndOrdersLoyaltyRewards() throws Exception {
		Reward ten = reward(1, RewardType.Loyalty, 10, true);
		Reward fiveA = reward(2, RewardType.Loyalty, 5, false);
		Reward vip = reward(3, RewardType.VIP, 0, true);
		Reward fiveB = reward(4, RewardType.Loyalty, 5, false);
		Listing listing = new Listing(9, 1, "n", "p", "a", "c", "s", "z", 0, 0, "e", "w", "l", 0, "k",
				Arrays.asList(ten, fiveA, vip, fiveB), Arrays.asList());
		// Trace: the input order is ten, fiveA, vip, fiveB. The irresistible flag is true on ten
		// and on vip, and vip comes later, so vip is picked. The Loyalty rewards are ten, fiveA
		// and fiveB, sorted by scans 5, 5, 10, with fiveA kept before fiveB as in the input. A
		// list with no irresistible reward gives null.
		assertSame(vip, listing.irresistibleReward());
		assertEquals(Arrays.asList(fiveA, fiveB, ten), listing.loyaltyRewards());
		assertNull(new Listing(9, 1, "n", "p", "a", "c", "s", "z", 0, 0, "e", "w", "l", 0, "k",
				Arrays.asList(fiveA), Arrays.asList()).irresistibleReward());
	}

	private static Reward reward(int id, RewardType type, int scans, boolean irresistible) {
		// Only the id, type, scan count and irresistible flag vary; the text fields and the two
		// numbers after scans are the same for every reward built here.
		return new Reward(id, type, "t", "te", "td", "d", "tr", scans, 1, 0, irresistible);
	}

	/** Opens the listing's rewards, redeems the reward by slide and confirm, and waits for the success. */
	private static RedeemRewardFragment redeem(QbotMainActivity main, int listingId, int rewardId) throws Exception {
		openRewards(main, listingId);
		tapReward(main, rewardId);
		RedeemRewardFragment redeem = (RedeemRewardFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG");
		slide((SeekBar) redeem.getView().findViewById(R.id.redeem_slide_to_redeem_seekbar), 80);
		confirmRedeem();
		View buttons = redeem.getView().findViewById(R.id.redeem_redemption_buttons);
		// The success buttons becoming visible marks the end of the redeem round trip.
		waitFor("the redemption", () -> buttons.getVisibility() == View.VISIBLE);
		return redeem;
	}

	/** The countdown's m:ss as seconds; the pattern requires two-digit seconds. */
	private static int seconds(TextView timer) {
		String text = timer.getText().toString();
		// The pattern check protects the fixed offsets: the minute is at index 0 and the seconds
		// start at index 2, so "3:54" gives 3*60+54 = 234.
		assertTrue(text, text.matches("\\d:\\d\\d"));
		return Integer.parseInt(text.substring(0, 1)) * 60 + Integer.parseInt(text.substring(2));
	}

	private static void openRewards(QbotMainActivity main, int listingId) throws Exception {
		// ListingTest.tapRow opens the listing with id listingId, and then the rewards button on
		// that listing's screen is clicked.
		ListingTest.tapRow(main, listingId);
		current(main).getView().findViewById(R.id.listing_rewards_button).performClick();
		idle();
	}

	private static void tapReward(QbotMainActivity main, int rewardId) {
		ListView list = ((RewardsFragment) current(main)).getListView();
		// The click takes a row position, so the reward id is turned into a position first.
		shadowOf(list).performItemClick(position(list, rewardId));
		idle();
	}

	private static int position(ListView list, int rewardId) {
		// Scans the adapter's item ids in a straight line; an id that is not present fails the
		// test with an AssertionError instead of returning a sentinel.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == rewardId) {
				return i;
			}
		}
		throw new AssertionError("no reward " + rewardId);
	}

	private static void slide(SeekBar slider, int progress) {
		// SeekBar.setProgress does not call onStartTrackingTouch or onStopTrackingTouch, so the
		// app's own listener is called by hand around it to reproduce a full drag from touch to
		// release.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(slider);
		slider.setProgress(progress);
		listener.onStopTrackingTouch(slider);
		idle();
	}

	private static void confirmRedeem() {
		// The latest alert must be the Redeem confirmation, so a LOVE or no-network alert at this
		// point fails the title check. This helper does not idle; callers wait for the outcome
		// themselves.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Redeem", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static Reward reward(Listing listing, int rewardId) {
		// Finds the reward by id among the listing's rewards and fails with an AssertionError when
		// it is absent.
		for (Reward reward : listing.rewards()) {
			if (reward.id() == rewardId) {
				return reward;
			}
		}
		throw new AssertionError("no reward " + rewardId);
	}
}
