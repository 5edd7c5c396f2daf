// Stand-in for the Google Play services location API: it serves fixes from
// android.location.LocationManager and has only the members the library calls.
package com.google.android.gms.common.api;

/**
 * Names an API that a GoogleApiClient is built with, e.g. LocationServices.API.
 */
public final class Api {
}
