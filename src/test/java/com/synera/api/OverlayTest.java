/*
 * Checks overlay feeds served by the StubWebServer, which become one pin per entry, and address
 * lookups for a given location and for the map's centre. Each pin's tag holds its entry as JSON,
 * and the checks read its fields to work out the icon URL, location and zoom range the pin must
 * have.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;

import com.synera.api.type.MapLocation;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** Camera and event overlays, and the address of a place. */
public class OverlayTest extends MapTestBase {
	/**
	 * Regexes matched against pin tags to pick out camera or event pins.
	 */
	private static final String CAMERAS = ".*\"type\":\"camera\".*", EVENTS = ".*\"type\":\"event\".*";
	private static final String ICONS = "http://event.synera.com/sites/default/files/icons_1x/";

	@Test
	public void feedsBecomeOnePinPerEntryAndUnloadRemovesOnlyItsOwn() throws Exception {
		startMap(null);
		// The zoom ranges given here, 10–18 for cameras and 12–20 for events, must reach every pin
		// of that overlay.
		map.overLaysLoad(Map.OVERLAYS.CAMERA, null, 10, 18);
		map.overLaysLoad(Map.OVERLAYS.EVENT, null, 12, 20);
		// The server's feeds hold 8 cameras and 6 events.
		drawUntil(() -> map.getPinByTag(CAMERAS).length == 8 && map.getPinByTag(EVENTS).length == 6);
		for (Pin p : map.getAllPin()) {
			JSONObject tag = new JSONObject(p.getTag()), pin = new JSONObject(p.toString());
			boolean camera = tag.getString("type").equals("camera");
			// A camera's icon is camera-motion when its motion field is Y and camera-still
			// otherwise; an event names its own icon.
			String icon = camera ? (tag.getString("motion").equals("Y") ? "camera-motion" : "camera-still") : tag.getString("icon");
			assertEquals(ICONS + icon + ".png", pin.getString("url"));
			assertEquals(tag.getDouble("longitude"), p.getLocation().lon, 1e-9);
			assertEquals(camera ? 10 : 12, p.getMinZoom());
			assertEquals(camera ? 18 : 20, p.getMaxZoom());
		}
		// Unloading cameras leaves the 6 event pins in place.
		map.overLaysUnload(Map.OVERLAYS.CAMERA);
		assertEquals(0, map.getPinByTag(CAMERAS).length);
		assertEquals(6, map.getAllPin().length);
	}

	@Test
	public void addressComesForALocationAndForTheMapCentre() throws Exception {
		startMap(null);
		BlockingQueue<String> answers = new ArrayBlockingQueue<String>(2);
		// The answer arrives on another thread, so each poll waits up to 10 s; the call without a
		// location asks about the map's centre, and both calls must have reached the address
		// service.
		map.getAddress(new MapLocation(100.5319, 13.7261), answers::add);
		assertEquals("Convent Corner", new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getString("name"));
		map.getAddress(answers::add);
		assertEquals("Silom Junction", new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getString("name"));
		assertEquals(2, server.count("/map/services/address?lon="));
	}
}
