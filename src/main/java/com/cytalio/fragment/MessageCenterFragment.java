/*
 * Lists the messages in the host's shared MessageInbox, styling each row as read or unread and
 * showing its listing's logo when it has one. onAttach captures the host, and onCreateView builds
 * a MessageAdapter over the host's inbox and asks it to load. The adapter stores no rows: it reads
 * every count, item and id from the inbox and redraws through an observer registered on that
 * inbox. A long press offers delete by position, and a tap restyles the row and marks the message
 * read.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytalio.api.QbotApiClient;
import com.cytalio.db.MessageInbox;
import com.cytalio.db.QbotData;
import com.cytalio.model.Listing;
import com.cytalio.model.QBOTMessage;
import com.quatetec.R;

public class MessageCenterFragment extends SherlockListFragment {

	/**
	 * Set in onAttach, so every later callback that touches the inbox depends on attachment having
	 * happened first.
	 */
	private QbotFragmentHost fragmentHost;
	
	private QbotApiClient api;
	private QbotData data;
	private MessageAdapter adapter;
	private MessageInbox inbox;

	
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the fragment becomes visible, so returning to this screen sends another
		// screen view.
		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(getActivity());
		Tracker tracker = gaInstance.getDefaultTracker();
		tracker.sendView("Message Center Screen");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails at attach time, with a message naming
		// the activity, rather than at first use.
		try {
			fragmentHost = (QbotFragmentHost) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement QbotFragmentHost");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_message_center, container, false);
		
		api = QbotApiClient.instance(getSherlockActivity());
		data = QbotData.instance(getSherlockActivity());
		
		// Taken from the host on each view creation, so every new view reads the same inbox
		// instance.
		inbox = fragmentHost.inbox();
		adapter = new MessageAdapter(inbox, data);
		setListAdapter(adapter);
		
		// The list is not refreshed here directly; the redraw comes through the adapter's inbox
		// observer once the inbox reports a change.
		adapter.load();
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The inbox outlives this view; the next view registers a new adapter.
		inbox.unregisterObserver(adapter.inboxObserver);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// Registered only on the list view, so every long-pressed row gets this same menu.
		getSherlockActivity().getMenuInflater().inflate(R.menu.message_center_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// Adapter positions index inbox.messageList() directly, so info.position is also the
		// message's index in the inbox.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		
		switch(item.getItemId()) {
		case R.id.message_center_delete:
			adapter.removeItem(info.position);
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Waits for onActivityCreated because the list view only exists once the view has been
		// created.
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// The tapped row is restyled at once with the same colours getView uses for read messages.
		ImageView unreadIcon = (ImageView)v.findViewById(R.id.listitem_message_unread);
		TextView text = (TextView)v.findViewById(R.id.listitem_message_text);
		FrameLayout background = (FrameLayout)v.findViewById(R.id.listitem_message_background);
		
		unreadIcon.setVisibility(ImageView.INVISIBLE);
		background.setBackgroundColor(Color.WHITE);
		text.setTextColor(Color.BLACK);
		
		QBOTMessage message = (QBOTMessage)adapter.getItem(position);
		// getItem reads the inbox list at this position, so the message marked is the one shown in
		// the tapped row.
		inbox.markRead(message);
	}

	/**
	 * Holds no copy of the messages, so the list always shows the inbox's current contents and
	 * order.
	 */
	private class MessageAdapter extends BaseAdapter {

		private final QbotData data;
		private final MessageInbox inbox;
		private final DataSetObserver inboxObserver;
		
		public MessageAdapter(MessageInbox inbox, QbotData data) {
			this.data = data;
			this.inbox = inbox;
			// Forwards every inbox change to the list, so load, delete and markRead all redraw it,
			// until onDestroyView unregisters it.
			this.inboxObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					notifyDataSetChanged();
				}
			};
			this.inbox.registerObserver(inboxObserver);
		}

		public void load() {
			inbox.load();
		}
		
		public void removeItem(int position) {
			inbox.removeMessage(position);
		}
		
		@Override
		public int getCount() {
			return inbox.size();
		}

		@Override
		public Object getItem(int position) {
			return inbox.messageList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return inbox.messageList().get(position).id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QBOTMessage message = (QBOTMessage)getItem(position);
			
			Listing listing = null;
			// A listingId of 0 means the message has no listing; the lookup is skipped and the
			// launcher icon is shown instead of a logo.
			if (message.listingId() != 0) {
				listing = data.listing(message.listingId());
			}
			
			// convertView is not reused, so every call inflates a fresh row.
			View messageView = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.list_item_message, parent, false);
		
			TextView text = (TextView)messageView.findViewById(R.id.listitem_message_text);
			ImageView logoImage = (ImageView)messageView.findViewById(R.id.listitem_message_logo);
			FrameLayout background = (FrameLayout)messageView.findViewById(R.id.listitem_message_background);
			ImageView unreadIcon = (ImageView)messageView.findViewById(R.id.listitem_message_unread);
			
			ImageLoader loader = ImageLoader.getInstance();
			// Clears any image task tied to this ImageView before the logo load or the fallback
			// icon is set.
			loader.cancelDisplayTask(logoImage);
			
			if (listing != null) {
				loader.displayImage(listing.logoUrl(), logoImage);
			} else {
				logoImage.setImageResource(R.drawable.ic_launcher);
			}
			
			if (message.read()) {
				background.setBackgroundColor(Color.WHITE);
				text.setTextColor(Color.BLACK);
				unreadIcon.setVisibility(ImageView.INVISIBLE);
			} else {
				// Unread rows use a dark background, white text and a visible unread icon; read
				// rows use the reverse colours and hide the icon.
				background.setBackgroundColor(Color.rgb(0x0e, 0x2a, 0x36));
				text.setTextColor(Color.WHITE);
				unreadIcon.setVisibility(ImageView.VISIBLE);
			}
			
			text.setText(message.text());
			
			return messageView;
		}
		
	}

	
	
}
