// Stand-in for the Google Play services location API: it serves fixes from
// android.location.LocationManager and has only the members the library calls.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the fixes asked for with FusedLocationProviderApi.requestLocationUpdates.
 */
public interface LocationListener {
	public void onLocationChanged(Location location);
}
