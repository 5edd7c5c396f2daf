// Stand-in for the Google Play services location API: it serves fixes from
// android.location.LocationManager and has only the members the library calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Client whose connection always succeeds: connect() posts onConnected to the main looper, so it
 * runs after connect() returns, once that looper runs its queue (under Robolectric's PAUSED
 * looper: shadowOf(getMainLooper()).idle()).
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		public void onConnected(Bundle connectionHint);
		/**
		 * This stub never calls onConnectionSuspended, while the real client calls it when its
		 * service connection drops.
		 */
		public void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		public void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean connecting = false;
	private volatile boolean connected = false;

	private final Runnable connectTask = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			connected = true;
			for (ConnectionCallbacks c : callbacks) {
				c.onConnected(null);
			}
		}
	};

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	/**
	 * The context whose LocationManager serves the fixes.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Does nothing while connecting or connected.
	 */
	public void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		handler.post(connectTask);
	}

	/**
	 * Also drops an onConnected not yet run. Updates requested through this client stop reaching
	 * their listener.
	 */
	public void disconnect() {
		handler.removeCallbacks(connectTask);
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static class Builder {

		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Location is the only API of the stand-in, so the API is not kept.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/**
		 * Connecting never fails here, so the listener is not kept.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, new ArrayList<ConnectionCallbacks>(callbacks));
		}
	}
}
