/*
 * Returns (t-1)², falling from 1 at t=0 to 0 at t=1; t=0.5 gives 0.25.
 */
package com.synera.api.type;

import android.view.animation.Interpolator;

public class CustomInterpolatorFling implements Interpolator {

	public CustomInterpolatorFling() {

	}

	public float getInterpolation( float t) {
		return (float) Math.pow(t-1,2); 
	}

}
