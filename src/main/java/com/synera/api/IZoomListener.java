/*
 * Two callbacks, preZoom and postZoom, each given an int zoom level.
 */
package com.synera.api;

public interface IZoomListener {
	public void preZoom(int zoomLevel);
	public void postZoom(int zoomLevel);
}
