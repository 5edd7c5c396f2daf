/*
 * Sets and reads the render mode used without animation, requests single renders and
 * cancelUserFlink.
 */
package com.synera.api;

public interface ISetRenderMode {
	public void setRenderModeWhenNoAnimation(int renderMode, String from);
	public int getRenderModeWhenNoAnimation();
	public void requestRenderOnce(String from);
	public void cancelUserFlink();
}
