/*
 * Completion callback for a fade, carrying no arguments.
 */
package com.synera.api;

/**
 * Called when a fade in or out has finished.
 */
public interface IOnfade {
	public void onFinishFading();
}
