/*
 * Holds the constants for one map projection. The base defaults match EPSG3857, except that size
 * and srs are left unset. Both nested classes set every field in their constructors, and EPSG4326
 * halves ratio and maxPointY. Instances compare by srs alone.
 */
package com.synera.api;

public class Projections {
	public double pointPerDegree=745654.0444444445;
	public double ratio=1.0;
	public double maxY=2.0037508342789E7;
	public double minX=-2.0037508342789E7;
	public double normSize=4.0075016685578E7;
	public int maxZoom=20;
	public int minLon=-180;
	public int maxLat=180;
	public int size;
	public long maxPointY=268435456;
	public long maxPointX=268435456;
	public long maxResolution=1048576;
	public String srs;
	
	public static class EPSG3857 extends Projections{
		public EPSG3857(){
			pointPerDegree=745654.0444444445;
			ratio=1.0;
			maxY=2.0037508342789E7;
			minX=-2.0037508342789E7;
			normSize=4.0075016685578E7;
			maxZoom=20;
			minLon=-180;
			maxLat = 180;
			size = 360;
			maxPointX=268435456;
			maxPointY=268435456;
			maxResolution = 1048576;
			srs = "EPSG:3857";
		}
	}
	
	public static class EPSG4326 extends Projections{
		public EPSG4326(){
			pointPerDegree=745654.0444444445;
			ratio=0.5;
			maxY=90.0;
			minX=-180.0;
			normSize=360.0;
			maxZoom=20;
			minLon=-180;
			maxLat = 90;
			size = 360;
			maxPointX=268435456;
			maxPointY=134217728;
			maxResolution = 1048576;
			srs = "EPSG:4326";
		}
	}
	
	@Override
	public boolean equals(Object anObject){
	    // Only srs is compared, so two instances with the same srs string are equal whatever their
	    // other fields hold.
	    if (anObject instanceof Projections) {
	    	return ((Projections)anObject).srs.equals(this.srs);
	    }
	    return false;
	}
}
