/*
 * Holds the signed-in user's messages fetched from the server and tells registered
 * DataSetObservers when the list changes. load replaces the whole list on a successful fetch,
 * while markRead and removeMessage change the local list first, send the matching request to the
 * server, and then notify observers. messageList hands out the same list object, so readers see
 * each later change without fetching it again.
 */
package com.cytalio.db;

import android.database.DataSetObservable;

import com.cytalio.api.QbotApiClient;
import com.cytalio.model.QBOTMessage;
import com.cytalio.model.User;

import java.util.ArrayList;
import java.util.List;

public class MessageInbox extends DataSetObservable {
	private final QbotApiClient api;
	private final QbotData data;
	private final List<QBOTMessage> inbox;
	
	public MessageInbox(QbotApiClient api, QbotData data) {
		this.api = api;
		this.data = data;
		inbox = new ArrayList<QBOTMessage>();
	}
	
	/**
	 * Does nothing without a stored user, and a failed fetch leaves the current list as it was.
	 */
	public void load() {
		User user = data.user();
		if (user != null) {
			api.messagesForUser(user, new QbotApiClient.ApiMessagesResponse() {
				
				@Override
				public void success(List<QBOTMessage> messages) {
					inbox.clear();
					inbox.addAll(messages);
					notifyChanged();
				}
				
				@Override
				public void error(String error) {
					
				}
			});
		}
	}
	
	public List<QBOTMessage> messageList() {
		return inbox;
	}
	
	public int unreadCount() {
		int unreadCount = 0;
		for (QBOTMessage message : inbox) {
			if (!message.read()) {
				++unreadCount;
			}
		}
		return unreadCount;
	}
	
	public int size() {
		return inbox.size();
	}
	
	public void markRead(QBOTMessage message) {
		// The local flag is set before the server call, so unreadCount drops at once, and observers
		// hear of it through onChanged as they do for load and removeMessage.
		message.setRead(true);
		api.updateMessageForUser(data.user(), message, true);
		notifyChanged();
	}
	
	public void removeMessage(int position) {
		QBOTMessage message = inbox.remove(position);
		api.deleteMessageForUser(data.user(), message);
		notifyChanged();
	}
}
