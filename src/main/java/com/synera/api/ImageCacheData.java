/*
 * Immutable record of a GL texture name plus half the icon's width and height. Pin doubles the
 * halves to recover its size, so records with the same values can be shared.
 */
package com.synera.api;

/**
 * A pin icon already uploaded to GL: its texture name and half its size in pixels, so pins with
 * the same icon can share the texture.
 */
public class ImageCacheData {

	public final int textureName;
	public final int halfWidth;
	public final int halfHeight;

	public ImageCacheData(int textureName, int halfWidth, int halfHeight){
		this.textureName = textureName;
		this.halfWidth = halfWidth;
		this.halfHeight = halfHeight;
	}
}
