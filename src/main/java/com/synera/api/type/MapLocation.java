/*
 * Stores a coordinate twice: the public lat/lon fields take the last value given, while the
 * private copies read by getLat/getLon change only for values strictly inside ±90 latitude and
 * ±180 longitude. equals and toString use the public fields.
 */
package com.synera.api.type;

import com.synera.api.logging.LDLog;

public class MapLocation {
	
	public double lat;
	public double lon;
	
	private double pLat;
	private double pLon;
	
	public MapLocation(double lon, double lat) {

		// An invalid pair is still stored in lat/lon, while both getters keep returning 0.
		if(setLocation(lon, lat) == false) {
			LDLog.log(LDLog.LEVEL_WARN, this.getClass().getSimpleName(),  "Invalid location: lon=" +lon+",lat="+lat);
		}
	}
	
	public boolean setLocation(double lon, double lat) {
		if(this.isValidValue(lon, lat) == true) {
			this.setLon(lon);
			this.setLat(lat);
			return true;
		}
		else {
			this.lat = lat;
			this.lon = lon;
			return false;
		}
	}
	
	private boolean isValidValue(double lon, double lat) {
		if(lat > -90 && lat < 90 && lon > -180 && lon < 180) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean setLat(double lat) {
		this.lat = lat;
		// Passing 0 for the other coordinate tests only latitude; lat=90 fails because the bounds
		// are exclusive.
		if(this.isValidValue(0, lat) == true) {
			 pLat = lat;
			 return true;
		}
		else {
			return false;
		}
	}
	
	public boolean setLon(double lon) {
		this.lon = lon;
		if(this.isValidValue(lon, 0) == true) {
			pLon = lon;
			return true;
		}
		else {
			return false;
		}
	}
	
	public double getLat() {
		return pLat;
	}

	public double getLon() {
		return pLon;
	}

	@Override
	public boolean equals(Object o) {
		
		if(o instanceof MapLocation) {
			if(((MapLocation)o).lat == this.lat && ((MapLocation)o).lon == this.lon) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return super.equals(o);
		}
	}
	
	
	@Override
	public String toString() {
		return "lat=" + lat + ",lon=" + lon;
	}
}
