/*
 * Callback that gets each fix both as a map coordinate and as the raw Android Location.
 */
package com.synera.api;

import android.location.Location;

import com.synera.api.type.MapLocation;

/**
 * Gets the current location found by Map.getCurrentLocation or the location updates.
 */
public interface ILocationListener {
	public void onGetCurrentLocation(MapLocation location, Location rawLocation);
}
