/*
 * Turns fused-location fixes into map updates. The constructor wires one GoogleApiClient to a
 * GoogleLocationListener and hands that listener both the client and a high-accuracy request (5 s
 * interval, 1 s fastest). To start single or continuous mode, the code disconnects the client,
 * sets the listener's mode and reconnects, so the new mode governs the next connection. status
 * tracks an awaited single fix and updating tracks continuous mode; cancelGetCurrentLocation
 * resets both. Fixes return through onGetNewLocation, which may recentre the map before telling
 * its location listener.
 */
package com.synera.api;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;

/**
 * Gets the device's location for a Map through Play-services fused location: one fix for
 * Map.getCurrentLocation, or continuous fixes while the map's mode has MODE_UPDATING_LOCATION.
 * Every fix goes to the map's ILocationListener.
 */
public class MapLocationManager {

	/**
	 * Values getStatus reports.
	 */
	private static final int STATUS_IDLE = 0;
	private static final int STATUS_GETTING_LOCATION = 1;
	/**
	 * Modes passed to listener.setMode.
	 */
	private static final short LISTENER_MODE_SINGLE = 0;
	private static final short LISTENER_MODE_CONTINUE = 1;
	private static final long UPDATE_INTERVAL = 5000;
	private static final long FASTEST_UPDATE_INTERVAL = 1000;
	/**
	 * 2 × 60 × 1000 = 120000 ms, the gap after which a fix's age alone decides in
	 * isBetterLocation.
	 */
	private static final long SIGNIFICANT_TIME = 2 * 60 * 1000;
	private static final float SIGNIFICANT_ACCURACY_LOSS = 200;

	private final Map map;
	private final GoogleApiClient locationClient;
	private final GoogleLocationListener listener;
	private int status = STATUS_IDLE;
	private boolean updating = false;

	public MapLocationManager(Context context, Map map) {
		this.map = map;
		listener = new GoogleLocationListener(this);
		locationClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(listener)
				.addOnConnectionFailedListener(listener)
				.build();
		// The listener was needed to build the client, so the client can only be handed to it
		// afterwards.
		listener.setLocationClient(locationClient);
		LocationRequest request = LocationRequest.create();
		request.setInterval(UPDATE_INTERVAL);
		request.setFastestInterval(FASTEST_UPDATE_INTERVAL);
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		listener.setLocationRequest(request);
	}

	/**
	 * 1 while a fix asked for by getSingleCurrentLocation is awaited, else 0. Continuous updates
	 * leave it 0, so a user pan does not stop them.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Starts one fix, delivered to onGetNewLocation. A fix already awaited is asked for anew.
	 * Returns false, starting nothing, while continuous updates run, since they deliver fixes
	 * anyway.
	 */
	public boolean getSingleCurrentLocation() {
		if (updating) {
			return false;
		}
		// Dropping any earlier connection makes connect() below start a fresh one under the new
		// mode.
		locationClient.disconnect();
		listener.setMode(LISTENER_MODE_SINGLE);
		// Forget the last fix, so the same last-known fix is delivered again.
		listener.reset();
		status = STATUS_GETTING_LOCATION;
		locationClient.connect();
		return true;
	}

	/**
	 * Starts continuous fixes, replacing a single fix still awaited. Does nothing if they already
	 * run.
	 */
	public void getUpdateLocation() {
		if (updating) {
			return;
		}
		locationClient.disconnect();
		// Continuous mode takes over from a pending single fix, so getStatus stops reporting 1.
		status = STATUS_IDLE;
		updating = true;
		listener.setMode(LISTENER_MODE_CONTINUE);
		locationClient.connect();
	}

	/**
	 * Stops both a single fix still awaited and continuous fixes.
	 */
	public void cancelGetCurrentLocation() {
		// Removing updates needs a connected client, so an unconnected client is only
		// disconnected.
		if (locationClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, listener);
		}
		locationClient.disconnect();
		updating = false;
		status = STATUS_IDLE;
	}

	/**
	 * Takes a fix, or null when there is none; either ends a single fix. A fix centres the map
	 * in MODE_TRACK_USER (a jump, not an animation) and then goes to the map's location listener.
	 */
	public void onGetNewLocation(Location location) {
		// Cleared even for a null fix, so a failed single fix does not leave getStatus stuck at 1.
		status = STATUS_IDLE;
		if (location == null) {
			LDLog.log(Log.INFO, getClass().getSimpleName(), "No location fix.");
			return;
		}
		// MapLocation takes longitude first.
		MapLocation mapLocation = new MapLocation(location.getLongitude(), location.getLatitude());
		// mode is a bit set; only the MODE_TRACK_USER bit decides whether the map moves.
		if ((map.mode & Map.MODE_TRACK_USER) != 0) {
			map.setLocation(mapLocation, false, false);
		}
		// Runs for every non-null fix, in single and in continuous mode alike.
		map.setCurrentLocationValue(mapLocation, location);
	}

	/**
	 * Whether location should replace currentBestLocation: a fix more than two minutes newer
	 * wins and one more than two minutes older loses; otherwise a more accurate fix wins, and so
	 * does a newer one as accurate, or at most 200 m less accurate from the same provider.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}
		if (location == null) {
			return false;
		}
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Example: a fix 3 minutes newer returns true here even if its accuracy is much worse.
		if (timeDelta > SIGNIFICANT_TIME) {
			return true;
		}
		if (timeDelta < -SIGNIFICANT_TIME) {
			return false;
		}
		boolean isNewer = timeDelta > 0;
		float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
		if (accuracyDelta < 0) {
			return true;
		}
		if (isNewer && accuracyDelta == 0) {
			return true;
		}
		String provider = location.getProvider();
		// Two null providers count as the same provider.
		boolean sameProvider = provider == null ? currentBestLocation.getProvider() == null
				: provider.equals(currentBestLocation.getProvider());
		// Example: best fix at time T with 20 m accuracy, new fix at T+30 s with 150 m, same
		// provider: delta 130 is at most 200 and newer, so true; from another provider, false.
		return isNewer && accuracyDelta <= SIGNIFICANT_ACCURACY_LOSS && sameProvider;
	}
}
