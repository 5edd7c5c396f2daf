/*
 * Receives scale changes and combined status updates carrying location, heading, scale and a
 * source string.
 */
package com.synera.api;

import com.synera.api.type.MapLocation;

public interface IStatusListener {
	public void onScale(float newScale);
	public void onMapStatusUpdated(MapLocation location, int newHeading, float newScale, String from);
}
