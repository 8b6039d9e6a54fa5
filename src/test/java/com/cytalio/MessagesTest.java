/*
 * Drives the message center and push flow through QbotMainActivity under Robolectric against the
 * stub server. Each test signs in, opens the main screen, clicks action-bar views or list rows,
 * and checks both what the views show and what the server returns over http. The private helpers
 * work together: badge and openMessageCenter reach into the action bar's custom view, tapRow and
 * rowText address list rows by child position, and serverMessages reads the member's messages back
 * as a JSON array. Row positions only mean something after openMessageCenter has waited for both
 * rows to be laid out.
 */
package com.cytalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Observable;
import android.graphics.Color;
import android.provider.Settings;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.cytalio.activity.QbotMainActivity;
import com.cytalio.fragment.HomeFragment;
import com.cytalio.fragment.MessageCenterFragment;
import com.cytalio.receiver.GcmBroadcastReceiver;
import com.quatetec.R;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class MessagesTest extends AppTestCase {
	/**
	 * These are the texts the tests expect the server's two messages to show, in list order; the
	 * checks on row 0 and row 1 rely on that order.
	 */
	private static final String FIRST = "Kettle & Fern Cafe: double points this weekend!";
	private static final String SECOND = "Welcome! Scan codes at your favourite places to earn rewards.";

	// Job 20: the message center lists, marks read, deletes (locally and on the server) and pops on a second tap.
	@Test
	public void messageCenterListsMarksReadAndDeletes() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		TextView badge = badge(main);
		// The wait ends once the action-bar count reads 2, one for each unread message.
		waitFor("the badge", () -> "2".equals(badge.getText().toString()));
		ListView list = openMessageCenter(main);
		// This count is taken after the first visit. The end of the test compares against it, so a
		// second visit that left the first list still registered would show up as a larger number.
		int observers = inboxObservers(main);
		assertEquals(2, list.getChildCount());
		assertEquals(FIRST, rowText(list, 0).getText().toString());
		assertEquals(SECOND, rowText(list, 1).getText().toString());

		// Tapping row 0 must mark only that message read: its text turns black, its unread marker
		// becomes invisible, and the server flips read on its first message while the second stays
		// false.
		tapRow(list, 0);
		assertEquals(Color.BLACK, rowText(list, 0).getCurrentTextColor());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.listitem_message_unread).getVisibility());
		waitFor("the read flag on the server", () -> serverMessages().getJSONObject(0).getBoolean("read"));
		assertFalse(serverMessages().getJSONObject(1).getBoolean("read"));

		MessageCenterFragment center = (MessageCenterFragment) shown(main);
		// The fragment's context-menu handler is called directly. RoboMenuItem is subclassed so
		// that getMenuInfo returns the adapter info a long press on the second row would carry:
		// its view, position 1 and id 2.
		assertTrue(center.onContextItemSelected(new RoboMenuItem(R.id.message_center_delete) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(list.getChildAt(1), 1, 2);
			}
		}));
		idle();
		// After the delete the adapter holds one entry, and the server keeps only the message with
		// id 1, so id 2 is gone from both places.
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(texts(list).contains(SECOND));
		waitFor("the delete on the server", () -> serverMessages().length() == 1);
		assertEquals(1, serverMessages().getJSONObject(0).getInt("id"));

		// Tapping the message-center button while the center is shown returns to HomeFragment
		// instead of opening the center again.
		main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_messagecenter).performClick();
		idle();
		assertTrue(shown(main) instanceof HomeFragment);
		// Only the list shown now hears the inbox, not the one of the first visit too.
		main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_messagecenter).performClick();
		awaitRequests();
		assertEquals(observers, inboxObservers(main));
	}

	private static int inboxObservers(QbotMainActivity main) throws Exception {
		// Reads the protected mObservers list of android.database.Observable by reflection,
		// because Observable has no public count, and returns how many observers the activity's
		// inbox holds.
		return ((List<?>) declaredField(Observable.class, "mObservers").get(main.inbox())).size();
	}

	// Issue 6: reading a message in the message center updates the badge at once (1 visible, then gone).
	@Test
	public void readingLowersAndHidesBadgeWithoutReload() throws Exception {
		QbotMainActivity main = signInAndOpenMain();
		TextView badge = badge(main);
		ListView list = openMessageCenter(main);
		assertEquals("2", badge.getText().toString());

		tapRow(list, 1);
		// The badge goes from 2 to 1 and stays visible; once the count reaches zero it becomes
		// GONE instead of showing 0.
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		tapRow(list, 0);
		assertEquals(View.GONE, badge.getVisibility());
	}

	// Job 21: GCM token reaches the server once a user is stored; a push notifies and opens the message center.
	@Test
	public void pushRegistersNotifiesAndOpensMessageCenter() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Robolectric has no ANDROID_ID, which the app uses as its device id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		Robolectric.buildActivity(QbotMainActivity.class).setup();
		// A token already exists before signIn. The later wait requires the server's token for
		// this member and device to equal the locally held one, which shows it is sent after
		// sign-in.
		waitFor("the GCM token", () -> data().device().token() != null);
		String deviceId = data().device().deviceId();
		signIn();
		waitFor("the token on the server", () -> data().device().token().equals(server.deviceToken(MEMBER_ID, deviceId)));

		// Sent the way a GCM push arrives: the RECEIVE action, a category, and the text in the
		// message extra.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.quatetec")
				.putExtra("message", "Half-price pastries today"));
		idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by GcmBroadcastReceiver.NOTIFICATION_ID and must carry the
		// pushed text.
		Notification notification = shadowOf(manager).getNotification(GcmBroadcastReceiver.NOTIFICATION_ID);
		assertNotNull(notification);
		assertEquals("Half-price pastries today", shadowOf(notification).getContentText().toString());
		// The content intent must target QbotMainActivity with message_center true, and launching
		// the activity with that same intent must show MessageCenterFragment.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(QbotMainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("message_center", false));

		QbotMainActivity main = Robolectric.buildActivity(QbotMainActivity.class, open).setup().get();
		idle();
		assertTrue(shown(main) instanceof MessageCenterFragment);
	}

	private static TextView badge(QbotMainActivity main) {
		return (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_message_count);
	}

	private static ListView openMessageCenter(QbotMainActivity main) throws Exception {
		main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_messagecenter).performClick();
		awaitRequests(); // the message center's own inbox load, after the one on resume
		MessageCenterFragment center = (MessageCenterFragment) shown(main);
		ListView list = center.getListView();
		// Rows appear only after the load, so the list is polled until both exist; callers then
		// index rows 0 and 1 by child position.
		waitFor("the messages", () -> list.getChildCount() == 2);
		return list;
	}

	private static void tapRow(ListView list, int position) {
		// Passes the row view, its position and the adapter's id, the three values a real item
		// click hands to the listener, and calls idle() before any caller reads the row.
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		idle();
	}

	private static TextView rowText(ListView list, int position) {
		return (TextView) list.getChildAt(position).findViewById(R.id.listitem_message_text);
	}

	private JSONArray serverMessages() throws Exception {
		// The body of members/<MEMBER_ID>/messages is parsed as a JSON array whose entries carry
		// the id and read fields the tests check.
		return new JSONArray(http("members/" + MEMBER_ID + "/messages", null));
	}
}
