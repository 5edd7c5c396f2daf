/*
 * Receives the map's status report as a single string.
 */
package com.synera.api;

/**
 * Gets the map's status messages (density, tile and pin counts).
 */
public interface IMessageListener {
	public void onMessage(String message);
}
