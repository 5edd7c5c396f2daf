/*
 * Drives location and compass features through Robolectric shadows of LocationManager and
 * SensorManager. start opens the map and registers a listener that keeps the last delivered
 * MapLocation in got. Fixes are pushed with shadowOf(lm) and reach the map only when the main
 * looper is idled. The static isBetterLocation ranking is also checked on its own, with fixes made
 * up here.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.synera.api.type.MapLocation;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class LocationTest extends MapTestBase {
	private MapLocation got;

	/**
	 * Time and elapsed realtime are both 1000 s plus the offset, so two fixes differ in age by
	 * exactly their seconds arguments, and an offset of -121 still gives a positive time.
	 */
	private static Location fix(String provider, double lon, double lat, long seconds, float accuracy) {
		Location l = new Location(provider);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setAccuracy(accuracy);
		l.setTime(TimeUnit.SECONDS.toMillis(1000 + seconds));
		l.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(1000 + seconds));
		return l;
	}

	private LocationManager start() {
		startMap(null);
		map.setLocationListener((location, raw) -> got = location);
		return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void currentLocationComesFromTheLastKnownFix() {
		LocationManager lm = start();
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 100.52, 13.75, 0, 10));
		assertTrue(map.getCurrentLocation());
		// Cancelling before the looper runs means no fix reaches got.
		map.cancelGetCurrentLocation();
		idle();
		assertNull(got);
		// The second request delivers the last known fix, yet the map's centre stays at the
		// default: getCurrentLocation reports a location and does not move the map.
		assertTrue(map.getCurrentLocation());
		idle();
		assertEquals(100.52, got.lon, 1e-9);
		assertEquals(13.75, got.lat, 1e-9);
		assertEquals(100.535811, map.getLocation().lon, 1e-5);
	}

	@Test
	public void aFailedConnectionEndsTheLookup() throws Exception {
		start();
		assertTrue(map.getCurrentLocation());
		// Reads the private mlm field and its listener, so that a failed connection can be
		// reported straight to the listener; the status must then be 0.
		MapLocationManager manager = (MapLocationManager) field(map, "mlm");
		((GoogleLocationListener) field(manager, "listener")).onConnectionFailed(null); // as Play services reports it
		assertEquals(0, manager.getStatus());
	}

	@Test
	public void trackingModeFollowsNewFixesUntilItIsTurnedOff() {
		LocationManager lm = start();
		map.setMode((short) (Map.MODE_UPDATING_LOCATION | Map.MODE_TRACK_USER));
		idle();
		// While the mode updates the location, a one-off getCurrentLocation request is refused.
		assertFalse(map.getCurrentLocation());
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 100.55, 13.76, 0, 10));
		idle();
		assertEquals(100.55, map.getLocation().lon, 1e-5);
		assertEquals(13.76, map.getLocation().lat, 1e-5);
		// A fix 2 s newer replaces the first, and the map follows it.
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 100.56, 13.77, 2, 10));
		idle();
		assertEquals(100.56, map.getLocation().lon, 1e-5);
		assertEquals(13.77, got.lat, 1e-9);
		// After MODE_NORMAL a later fix no longer moves the centre, which stays at 100.56.
		map.setMode(Map.MODE_NORMAL);
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 100.57, 13.78, 4, 10));
		idle();
		assertEquals(100.56, map.getLocation().lon, 1e-5);
	}

	@Test
	public void compassTurnsTheMapToTheHeading() throws Exception {
		start();
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = Shadow.extract(sm);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadow.addSensor(accelerometer);
		shadow.addSensor(magnetometer);
		map.setMode(Map.MODE_COMPASS);
		// The expected heading comes from SensorManager's own routines applied to the same
		// readings; with gravity along z and the field along +x and downward it is -90 degrees, as
		// the last assertion confirms.
		float[] gravity = {0, 0, 9.81f}, field = {20, 0, -40};
		float[] r = new float[9], orientation = new float[3];
		SensorManager.getRotationMatrix(r, null, gravity, field);
		final float heading = (float) Math.toDegrees(SensorManager.getOrientation(r, orientation)[0]);
		// Sends 40 events alternating between the two sensors, accelerometer on even i, 20 of
		// each.
		for (int i = 0; i < 40; i++) {
			boolean a = i % 2 == 0;
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(a ? accelerometer : magnetometer).setValues(a ? gravity : field).build());
		}
		// The rotation is applied as frames are drawn, so frames are drawn until it reaches the
		// heading.
		drawUntil(() -> Math.abs(map.getRotate() - heading) < 1e-3);
		assertEquals(-90, heading, 1e-3);
	}

	@Test
	public void betterLocationRules() {
		// The reference fix is gps with 50 m accuracy at offset 0; each case below changes one of
		// age, accuracy or provider.
		Location best = fix("gps", 100, 13, 0, 50);
		assertTrue(MapLocationManager.isBetterLocation(best, null));
		assertFalse(MapLocationManager.isBetterLocation(null, best));
		// 121 s newer wins even at 1000 m, and 121 s older loses even at 1 m.
		assertTrue(MapLocationManager.isBetterLocation(fix("network", 100, 13, 121, 1000), best));
		assertFalse(MapLocationManager.isBetterLocation(fix("gps", 100, 13, -121, 1), best));
		// 60 s older but more accurate, 40 m against 50 m, still wins.
		assertTrue(MapLocationManager.isBetterLocation(fix("network", 100, 13, -60, 40), best));
		assertTrue(MapLocationManager.isBetterLocation(fix("gps", 100, 13, 60, 50), best));
		assertFalse(MapLocationManager.isBetterLocation(fix("gps", 100, 13, -60, 50), best));
		// Newer from the same provider wins while at most 200 m less accurate (250 m) and loses at
		// 201 m; a newer network fix only 10 m less accurate also loses.
		assertTrue(MapLocationManager.isBetterLocation(fix("gps", 100, 13, 60, 250), best));
		assertFalse(MapLocationManager.isBetterLocation(fix("gps", 100, 13, 60, 251), best));
		assertFalse(MapLocationManager.isBetterLocation(fix("network", 100, 13, 60, 60), best));
	}
}
