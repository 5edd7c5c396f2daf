/*
 * Single callback that hands the app its Map once the map exists.
 */
package com.synera.api;

/**
 * Called once the map is created on the GL thread and ready to use.
 */
public interface IMapListener {
	public void onMapCreated(Map map);
}
