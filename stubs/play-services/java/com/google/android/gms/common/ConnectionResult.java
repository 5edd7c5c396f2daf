// Stand-in for the Google Play services location API: it serves fixes from
// android.location.LocationManager and has only the members the library calls.
package com.google.android.gms.common;

/**
 * Why a connection failed. The stand-in always connects, so it never makes one.
 */
public class ConnectionResult {
}
