// Stand-in for the Google Play services location API: it serves fixes from
// android.location.LocationManager and has only the members the library calls.
package com.google.android.gms.location;

/**
 * How often updates are wanted. The fastest interval (or the interval, if that is unset) is the
 * minimum time between fixes given to LocationManager.
 */
public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval = 0;
	long fastestInterval = -1;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * Negative values are kept here and in setFastestInterval, where Play services throws
	 * IllegalArgumentException for a negative interval.
	 */
	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	/**
	 * The stand-in always listens to GPS and network, so the priority is not kept.
	 */
	public LocationRequest setPriority(int priority) {
		return this;
	}

	long getMinTime() {
		return fastestInterval >= 0 ? fastestInterval : interval;
	}
}
