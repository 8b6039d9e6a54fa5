/* Stand-in for Google Cloud Messaging's GoogleCloudMessaging, for running this app without the
 * push service: register() hands out a new random registration token on every call, and no
 * messages are ever delivered. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("No sender id given");
		}
		return UUID.randomUUID().toString();
	}
}
