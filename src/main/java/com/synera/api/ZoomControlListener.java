/*
 * Callbacks for zooming in, zooming out or jumping to a given level.
 */
package com.synera.api;

public interface ZoomControlListener {
	public abstract boolean zoomIn();
	public abstract boolean zoomOut();
	public abstract boolean setZoom(int zoomLevel);
}
