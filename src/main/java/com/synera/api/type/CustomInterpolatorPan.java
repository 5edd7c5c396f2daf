/*
 * Returns 1-(t-1)², an ease-out curve from 0 to 1; t=0.5 gives 0.75.
 */
package com.synera.api.type;

import android.view.animation.Interpolator;

public class CustomInterpolatorPan implements Interpolator {

	public CustomInterpolatorPan() {

	}

	public float getInterpolation( float t) {
		return (float) (1 - Math.pow(t-1,2)); 
	}

}
