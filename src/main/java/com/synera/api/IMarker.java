/*
 * Bounding-box contract; a Pin returns its one location as all four corners.
 */
package com.synera.api;

import com.synera.api.type.MapLocation;

/**
 * Something on the map that has a bounding box, given as its four corners.
 */
public interface IMarker {
	public MapLocation[] getBound();
}
