// Stand-in for the Google Play services location API: it serves fixes from
// android.location.LocationManager and has only the members the library calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;

/**
 * Fixes from the LocationManager of the client's context.
 */
public class FusedLocationProviderApi {

	private static final String[] UPDATE_PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final HashMap<LocationListener, android.location.LocationListener> forwarders =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	/**
	 * The newest (by getTime) last-known location of all the providers, or null if none has one.
	 */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager lm = getLocationManager(client);
		if (lm == null) {
			return null;
		}
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			Location location;
			try {
				location = lm.getLastKnownLocation(provider);
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission, or no such provider
				continue;
			}
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	/**
	 * Listens to the GPS and network providers on the main looper and forwards their fixes while
	 * the client is connected. A listener already registered is registered anew.
	 */
	public synchronized void requestLocationUpdates(final GoogleApiClient client,
			LocationRequest request, final LocationListener listener) {
		// Nothing is returned here, where the real call returns a PendingResult.
		removeLocationUpdates(client, listener);
		final LocationManager lm = getLocationManager(client);
		if (lm == null) {
			return;
		}
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (client.isConnected()) {
					listener.onLocationChanged(location);
				} else {
					lm.removeUpdates(this);
				}
			}

			// The three below are abstract before API 30, so they are kept.
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		List<String> providers = lm.getAllProviders();
		for (String provider : UPDATE_PROVIDERS) {
			if (!providers.contains(provider)) {
				continue;
			}
			try {
				// Only the request's minimum time is used. Its priority and smallest displacement
				// are ignored and the distance is always 0, whereas the fused provider honours
				// them.
				lm.requestLocationUpdates(provider, request.getMinTime(), 0f, forwarder,
						Looper.getMainLooper());
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission for this provider: the other one may still serve
			}
		}
		forwarders.put(listener, forwarder);
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		LocationManager lm = getLocationManager(client);
		if (forwarder != null && lm != null) {
			lm.removeUpdates(forwarder);
		}
	}

	private static LocationManager getLocationManager(GoogleApiClient client) {
		Context context = client.getContext();
		return context == null ? null
				: (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
