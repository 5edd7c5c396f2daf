/*
 * Checks static helpers that the map's own code rests on, each against a computation made
 * independently here or against a recorded result: lon/lat conversions and tile numbers, the LDLog
 * switches, and MapLocation and Projections equality.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.util.Log;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Rules of the helpers that callers and the map's own code rest on. */
public class MapHelpersTest extends MapTestBase {

	@Test
	public void conversionsRoundTripAndMatchTheMapsPosition() {
		// The points cover both hemispheres and the origin.
		for (double[] ll : new double[][] {{100.535811, 13.729446}, {-73.98, 40.75}, {151.2, -33.87}, {0, 0}}) {
			assertEquals(ll[0], Map.locationXToLon(Map.lonToLocationX(ll[0])), 1e-9);
			assertEquals(ll[1], Map.locationYToLat(Map.latToLocationY(ll[1])), 1e-9);
			int z = 15, n = 1 << z;
			// The usual Web Mercator tile formula: the row comes from the latitude and the column
			// from the longitude, and the tile number is row times n plus column, with n = 2^15 =
			// 32768. For (0, 0) both are 16384, giving 16384 × 32768 + 16384.
			double y = (1 - Math.log(Math.tan(Math.toRadians(ll[1])) + 1 / Math.cos(Math.toRadians(ll[1]))) / Math.PI) / 2;
			long x = (long) Math.floor((ll[0] + 180) / 360 * n);
			assertEquals((long) Math.floor(y * n) * n + x, Map.locationToTileNumber(new MapLocation(ll[0], ll[1]), z));
		}
		startMap(null);
		MapLocation at = new MapLocation(100.7, 13.9);
		map.setLocation(at);
		// After setLocation the map's pan must equal the location's translate within 1 unit.
		PointF translate = Map.mapLocationToTranslate(at);
		assertEquals(translate.x, map.getPanX(), 1);
		assertEquals(translate.y, map.getPanY(), 1);
	}

	@Test
	public void logLevelsAndSwitches() {
		// The log is cleared first so that only this test's entries are read.
		ShadowLog.clear();
		try {
			LDLog.log(LDLog.LEVEL_DEBUG, "t", "shown");
			// A null message produces no entry, since only two entries are expected.
			LDLog.log(LDLog.LEVEL_DEBUG, "t", null);
			LDLog.FORCE_DISABLE_UNDER_INFO_LOG = true;
			LDLog.log(LDLog.LEVEL_DEBUG, "t", "hidden");
			LDLog.log(LDLog.LEVEL_WARN, "t", "warned");
			LDLog.FORCE_DISABLE_LOG = true;
			LDLog.log(LDLog.LEVEL_ERROR, "t", "hidden");
		} finally {
			LDLog.FORCE_DISABLE_UNDER_INFO_LOG = false;
			LDLog.FORCE_DISABLE_LOG = false;
		}
		StringBuilder seen = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("t")) seen.append(item.type).append(item.msg).append(' ');
		// Debug shows before the switches; after the under-info switch only warn shows; with both
		// switches on nothing shows.
		assertEquals(Log.DEBUG + "shown " + Log.WARN + "warned ", seen.toString());
	}

	@Test
	public void locationsAndProjectionsCompare() {
		// The out-of-range value is kept in the public field, while getLon gives 0 for it;
		// setLocation with valid values returns true, and equality compares by value.
		MapLocation bad = new MapLocation(200, 95);
		assertEquals(200, bad.lon, 0);
		assertEquals(0, bad.getLon(), 0);
		assertTrue(bad.setLocation(100.5, 13.7));
		assertEquals(new MapLocation(100.5, 13.7), bad);
		assertEquals(new Projections.EPSG3857(), new Projections.EPSG3857());
		assertFalse(new Projections.EPSG3857().equals(new Projections.EPSG4326()));
	}
}
