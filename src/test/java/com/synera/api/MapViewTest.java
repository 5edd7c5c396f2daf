/*
 * Checks that the listener passed to startMap receives the same map the renderer holds, and that
 * the map opens at its default centre and zoom 15.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.synera.api.type.MapLocation;

import org.junit.Test;

public class MapViewTest extends MapTestBase {

	@Test
	public void mapIsCreatedAtTheDefaultLocationAndZoom() {
		// A one-element array, so that the anonymous listener can store the map it receives.
		final Map[] created = new Map[1];
		startMap(new IMapListener() {
			@Override
			public void onMapCreated(Map m) {
				created[0] = m;
			}
		});
		assertSame(map, created[0]);
		MapLocation location = created[0].getLocation();
		assertEquals(100.535811, location.lon, 1e-5);
		assertEquals(13.729446, location.lat, 1e-5);
		assertEquals(15, created[0].getZoom());
	}
}
