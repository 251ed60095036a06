// Stand-in for Google Play services' GcmPubSub: keeps the topics this install subscribes to in
// SharedPreferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
	private final SharedPreferences preferences;

	private GcmPubSub(Context context) {
		preferences = context.getSharedPreferences("com.google.android.gms.gcm.GcmPubSub", Context.MODE_PRIVATE);
	}

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub(context.getApplicationContext());
	}

	/**
	 * Only stores the topic; the real GcmPubSub subscribes the token at the GCM server.
	 */
	public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		Set<String> topics = new HashSet<>(preferences.getStringSet("topics", new HashSet<String>()));
		topics.add(topic);
		preferences.edit().putStringSet("topics", topics).commit();
	}
}
