// Stand-in for Google Play services' InstanceID: this install's token, made once as a random
// UUID and kept in SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		preferences = context.getSharedPreferences("com.google.android.gms.iid.InstanceID", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
		synchronized (InstanceID.class) {
			String token = preferences.getString("token", null);
			if (token == null) {
				token = UUID.randomUUID().toString();
				preferences.edit().putString("token", token).commit();
			}
			return token;
		}
	}
}
