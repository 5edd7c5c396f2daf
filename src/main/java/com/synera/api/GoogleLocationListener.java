/*
 * Connects Google Play Services fused location to a MapLocationManager, in one of two modes chosen
 * by setMode. In single mode onConnected reads the last known location. It reports that location
 * only if MapLocationManager.isBetterLocation prefers it over the stored fix, reports null when
 * there is none, and then disconnects. In continuous mode onConnected subscribes this object to
 * updates using the stored LocationRequest, and onLocationChanged passes every fix on unfiltered.
 * setLocationClient, plus setLocationRequest for continuous mode, must be called before the client
 * connects, because onConnected uses both. reset clears the stored fix that single-mode results
 * are compared against.
 */
package com.synera.api;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.synera.api.logging.LDLog;

public class GoogleLocationListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{

	/**
	 * Read in onConnected for both modes and disconnected there after a single lookup; stays null
	 * until setLocationClient is called.
	 */
	private GoogleApiClient locationClient;
	private MapLocationManager mlm;
	/**
	 * Best fix accepted in single mode; continuous updates never change it.
	 */
	private Location currentLocation;
	private LocationRequest locationRequest;
	private final static short MODE_SINGLE = 0;
	private final static short MODE_CONTINUE = 1;
	/**
	 * Only the values 0 and 1 select a branch in onConnected; any other value set through setMode
	 * makes onConnected do nothing.
	 */
	private short mode = MODE_SINGLE;

	public GoogleLocationListener(MapLocationManager mlm) {
		super();
		this.mlm = mlm;
	}
	
	public void setLocationClient(GoogleApiClient locationClient){
		this.locationClient = locationClient;
	}
	
	public void setLocationRequest(LocationRequest locationRequest){
		this.locationRequest = locationRequest;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LDLog.log(Log.WARN, this.getClass().getSimpleName(), "Connection failed");
		// A single lookup ends with no fix, as when none is known.
		if (mode == MODE_SINGLE) mlm.onGetNewLocation(null);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (mode == MODE_SINGLE) {
			Location location = LocationServices.FusedLocationApi.getLastLocation(locationClient);
			if (location != null){
				LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Google play location! " + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy());
				// A fix that is not better than the stored one gives no callback at all, so the
				// manager hears nothing from this lookup.
				if (MapLocationManager.isBetterLocation(location, currentLocation)){
					currentLocation = location;
					mlm.onGetNewLocation(location);
				}
			} else {
				LDLog.log(Log.INFO, this.getClass().getSimpleName(), "Google play location not available.");
				mlm.onGetNewLocation(null);
			}
			// Runs whether or not a fix was found, so every single lookup ends the connection and
			// the next lookup needs a new connect.
			locationClient.disconnect();
		} else if (mode == MODE_CONTINUE) {
			// Passing this makes onLocationChanged receive the updates; locationRequest must
			// already be set.
			LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Google play update location.");
		// No comparison with currentLocation here, unlike the single-mode path.
		mlm.onGetNewLocation(location);
	}
	
	public void setMode(short mode){
		this.mode = mode;
	}
	
	public void reset(){
		// After this, the next single-mode fix is compared against null instead of the previous
		// fix.
		currentLocation = null;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Suspended");
	}
	
}
