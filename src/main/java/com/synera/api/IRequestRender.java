/*
 * Pin calls it after a setter changes how the pin draws, passing a label such as "pin set weight".
 */
package com.synera.api;

/**
 * Asks the map for one more frame; reason is a caller label for the log.
 */
public interface IRequestRender {
	public void requestRender(String reason);
}
