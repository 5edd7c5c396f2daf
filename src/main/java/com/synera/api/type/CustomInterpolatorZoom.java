/*
 * Returns t², an ease-in curve from 0 to 1; t=0.5 gives 0.25.
 */
package com.synera.api.type;

import android.view.animation.Interpolator;

public class CustomInterpolatorZoom implements Interpolator {

	public CustomInterpolatorZoom() {

	}

	public float getInterpolation(float t) {
		return (float) Math.pow(t,2); 
	}

}
