/*
 * Gets the new render mode as an int after the view switches it.
 */
package com.synera.api;

/**
 * Called when the view changes its GLSurfaceView render mode.
 */
public interface IRenderModeListener {
	public void onRenderModeChanged(int renderMode);
}
