// Stand-in for Google Play services' GoogleApiClient: there is no services process to bind to,
// so connect() succeeds at once and calls onConnected on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {
	private final Context context;
	private final List<ConnectionCallbacks> connectionCallbacks = new CopyOnWriteArrayList<>();
	private volatile boolean connecting;
	private volatile boolean connected;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// disconnect() before this ran cancels the connection.
				if (!connecting) {
					return;
				}
				connecting = false;
				connected = true;
				for (ConnectionCallbacks callbacks : connectionCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		connectionCallbacks.remove(callbacks);
	}

	/** Connecting never fails here, so failure listeners are never kept. */
	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final GoogleApiClient client;

		public Builder(Context context) {
			client = new GoogleApiClient(context);
		}

		/** Every API of the stand-in works through any client, so there is nothing to note. */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}
}
