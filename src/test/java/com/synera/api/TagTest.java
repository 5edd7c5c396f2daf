/*
 * Tests tag points of interest. After addTag, the map asks the tag service about each tile it
 * walks and turns the answers into pins whose tag is JSON text. It passes taps on those pins to
 * the tag listener and drops the pins on removeTag. Requests are read from the local server's log
 * and reduced to zoom/tile strings. One test holds them behind a proxy selector to check that a
 * zoom change throws away the loads of the old level.
 */
package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synera.api.type.MapLocation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** Points of interest from the tag server become pins for the visible tiles. */
public class TagTest extends TouchTestBase {
	/**
	 * This is used as a pattern over the whole tag text, so it matches any JSON tag whose type is
	 * tag.
	 */
	private static final String TAG_PINS = ".*\"type\":\"tag\".*";

	private List<String> tagRequests() {
		List<String> r = new ArrayList<String>();
		// Keeps only hotel cluster requests and rewrites each to zoom/tile, e.g.
		// ...&zoom=15&tile=42&... becomes 15/42; zoom must come just before tile in the query.
		for (String u : server.requests()) if (u.contains("/ClusterService/json/cluster/?tag=hotel&")) r.add(u.replaceAll(".*&zoom=(\\d+)&tile=(\\d+)&.*", "$1/$2"));
		return r;
	}

	@Test
	public void tagPinsComeForTheVisibleTilesTakeTapsAndLeaveWithTheirTag() throws Exception {
		startMap(null);
		List<String> clicked = new ArrayList<String>();
		map.setTagListener(new IPinListener() {
			public boolean onPinClick(Pin pin, Pin[] pins) { return clicked.add(pin.getTag()); }
			public boolean onLongClickPin(Pin pin, Pin[] pins) { return false; }
			public boolean onPinDoubleClick(Pin pin, Pin[] pins) { return false; }
		});
		map.addTag("hotel");
		assertEquals(Collections.singletonList("hotel"), map.getTag());
		drawUntil(() -> map.getPinByTag(TAG_PINS).length == 4);
		TreeSet<String> names = new TreeSet<String>();
		Pin riverside = null;
		for (Pin p : map.getPinByTag(TAG_PINS)) {
			JSONObject tag = new JSONObject(p.getTag());
			assertEquals("hotel", tag.getString("tag"));
			// A tag pin shows only at the zoom whose tile brought it.
			assertEquals(15, p.getMinZoom());
			assertEquals(15, p.getMaxZoom());
			if (names.add(tag.getString("name")) && tag.getString("name").startsWith("Riverside")) riverside = p;
		}
		assertEquals("[Garden Stub Inn, Park Side Lodge, Riverside Stub Hotel, Tower Stub Hotel]", names.toString());

		// Each tile under the view's corners asked once, at this zoom.
		List<String> asked = tagRequests();
		assertEquals(new TreeSet<String>(asked).size(), asked.size());
		// span is one pixel at zoom 15, counting location units as 1 per 256·2^15 pixels. The four
		// points lie 239 px across and 399 px up or down from the centre.
		double span = 1.0 / (256 << 15), cx = Map.lonToLocationX(map.getLocation().lon), cy = Map.latToLocationY(map.getLocation().lat);
		for (int sx = -1; sx <= 1; sx += 2)
			for (int sy = -1; sy <= 1; sy += 2)
				assertTrue(asked.contains("15/" + Map.locationToTileNumber(cx + sx * 239 * span, cy + sy * 399 * span, 15)));

		tap(screen(riverside.getLocation(), 0, 0));
		assertEquals(Collections.singletonList(riverside.getTag()), clicked);

		assertTrue(map.removeTag("hotel"));
		assertEquals(0, map.getAllPin().length);
		assertEquals(0, map.getTag().size());
	}

	@Test
	public void tagRequestsNameTilesOfTheZoomThatWasWalked() throws Exception {
		startMap(null);
		map.addTag("hotel");
		map.setMessageListener(m -> map.zoomIn()); // between the frame's tile walk and its tag requests
		drawUntil(() -> map.getZoom() == 20 && tagRequests().stream().anyMatch(r -> r.startsWith("20/")));
		for (String r : tagRequests()) {
			int z = Integer.parseInt(r.split("/")[0]);
			long tile = Long.parseLong(r.split("/")[1]), centre = Map.locationToTileNumber(map.getLocation(), z), n = 1L << z;
			// Tile numbers are row·2^z + column, so % n gives the column and / n the row. A tile
			// numbered at another zoom would fall far outside this three-tile window.
			assertTrue(r, Math.abs(tile % n - centre % n) <= 3 && Math.abs(tile / n - centre / n) <= 3);
		}
	}

	@Test
	public void zoomInCancelsTheTagLoadsOfTheOldLevel() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		ProxySelector old = ProxySelector.getDefault();
		// Holds tag cluster requests for up to 10 seconds until the gate opens, and sends every
		// request through the local server as an HTTP proxy.
		ProxySelector.setDefault(new ProxySelector() { // holds tag requests until the gate opens
			public List<Proxy> select(URI uri) {
				try {
					if (uri.getPath().contains("/ClusterService/")) gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
			}
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
		});
		try {
			startMap(null);
			map.addTag("hotel");
			view.getRenderer().onDrawFrame(null); // the level-15 loads start, held at the gate
			assertTrue(map.zoomIn());
			gate.countDown();
			// Waits for new tag pins, for the request of the level-15 centre tile once it is
			// released, and until ended reports TagLoader done.
			drawUntil(() -> map.getPinByTag(TAG_PINS).length > 0 && tagRequests().contains("15/" + Map.locationToTileNumber(map.getLocation(), 15))
					&& ended("TagLoader"));
			// Only level-16 pins remain: nothing from the cancelled level-15 loads got through.
			for (Pin p : map.getPinByTag(TAG_PINS)) assertEquals(16, p.getMinZoom());
		} finally {
			ProxySelector.setDefault(old);
		}
	}
}
