/*
 * Checks map layers against the StubWebServer: adding, removing and replacing layers while frames
 * are drawn, the URLs that WMS, WMTS and WMTS REST layers request for one tile, and the rule that
 * holds the base layer back until the other layers are ready. The map tests call startMap and then
 * drawUntil, which plays the GL thread's part. The URL tests call getTileAt directly through fetch
 * and read the server's newest recorded request, so each one relies on its own fetch being the
 * last request logged.
 */
package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/** Layers on the map, their tile URLs through the stand-in, and their drawing rules. */
public class LayerTest extends MapTestBase {
	/**
	 * Zoom, column and row passed to every direct tile fetch; the REST test expects the three
	 * numbers in its URL path in the order Z/X/Y.
	 */
	private static final int Z = 15, X = 25532, Y = 15122;

	/**
	 * Builds a table from alternating key and value arguments, so ("a","1","b","2") gives {a=1,
	 * b=2}. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key
	 * keeps its last value.
	 */
	private static Hashtable<String, String> table(String... kv) {
		Hashtable<String, String> t = new Hashtable<String, String>();
		for (int i = 0; i < kv.length; i += 2) t.put(kv[i], kv[i + 1]);
		return t;
	}

	/** One tile fetched as a tile load does it, without a disk cache; waits for a network permit. */
	private static Bitmap fetch(Layer layer) throws Exception {
		// getTileAt returns null while no network permit is free, so it is retried every 20 ms up
		// to 200 times, about 4 s, before the test fails. On success, element 1 of the returned
		// array is taken as the tile's bitmap.
		for (int i = 0; i < 200; i++) {
			Object[] r = layer.getTileAt(null, X, Y, Z, null, false, null, null, "k", null, false);
			if (r != null) return (Bitmap) r[1];
			Thread.sleep(20);
		}
		throw new AssertionError("no network permit");
	}

	/**
	 * The newest request the server recorded; throws IndexOutOfBoundsException if none was made.
	 */
	private String lastRequest() {
		List<String> r = server.requests();
		return r.get(r.size() - 1);
	}

	/**
	 * Layer i of the tile under the map's centre at zoom Z, looked up by the centre's tile number;
	 * index 0 is the first layer in that tile's list.
	 */
	private Map.Tile.EachLayerOfTile centreLayer(int i) throws Exception {
		return TileTest.tiles(map, Z).get(Map.locationToTileNumber(map.getLocation(), Z)).layers.get(i);
	}

	@Test
	public void layersAreAddedRemovedAndReplacedOnTheMap() throws Exception {
		startMap(null);
		Layer traffic = new SyneraLayer(activity, "traffic", 1, 1, 20);
		map.addLayer(traffic);
		map.addLayer(new SyneraLayer(activity, "traffic", 1, 1, 20));
		assertEquals(2, map.getAllLayer().length);
		// Waits until every tile is loaded and the centre tile's second layer is the first traffic
		// object, not the later one of the same name, with the map's "icons" layer still first.
		drawUntil(() -> TileTest.allLoaded(map, Z) && centreLayer(1).layer == traffic);
		assertEquals("icons", centreLayer(0).layer.layerName);
		// Counts recorded requests whose URL contains mode=traffic; at least 15 must have been
		// made for the traffic tiles.
		assertTrue(server.count("mode=traffic") >= 15);

		// Removing by name succeeds once, then reports false because no layer of that name is
		// left.
		assertTrue(map.removeLayer("traffic"));
		assertFalse(map.removeLayer("traffic"));
		Layer gray = new SyneraLayer(activity, "gray", 0, 1, 20);
		// After setBase only gray remains, so the "icons" layer seen before at index 0 is gone
		// too.
		map.setBase(gray);
		assertArrayEquals(new Layer[] {gray}, map.getAllLayer());
		drawUntil(() -> TileTest.allLoaded(map, Z) && centreLayer(0).layer == gray);
		// The centre tile then carries exactly one layer.
		assertEquals(1, TileTest.tiles(map, Z).get(Map.locationToTileNumber(map.getLocation(), Z)).layers.size());

		assertTrue(map.removeLayer("gray"));
		assertEquals(0, map.getAllLayer().length);
		// A frame with no layers at all must still draw without throwing.
		view.getRenderer().onDrawFrame(null);
	}

	@Test
	public void wmsAndWmtsUrlsCarryEachParameterOnceAndTheHdSetting() throws Exception {
		Layer wms = new Layer(activity, "roads", Layer.LAYER_TYPE_WMS, 1, "http://wms.example/wms", 1, 20);
		wms.setOptions(table("srs", "EPSG:3857"));
		Layer wmts = new Layer(activity, "roads", Layer.LAYER_TYPE_WMTS, 1, "http://wmts.example/wmts", 1, 20);
		wmts.setOptions(table("srs", "EPSG:3857"));
		// Only the WMS layer is transparent; the check at the end reads request 0, which is the
		// WMS fetch because the loop fetches wms first.
		wms.setTransparent(true);
		for (Layer layer : new Layer[] {wms, wmts}) {
			// The extra parameters include HD=1 while setHD(false) is set; the tile must still
			// come back 256 px wide and c=1 must appear exactly once.
			layer.setGETExtraParams(table("HD", "1", "c", "1"));
			layer.setHD(false);
			Bitmap tile = fetch(layer);
			assertNotNull(lastRequest(), tile);
			assertEquals(lastRequest(), 256, tile.getWidth());
			// split with limit -1 keeps trailing empty pieces, so pieces minus one counts
			// occurrences: "a?c=1&c=1" splits into 3 pieces, giving 2, which fails.
			assertEquals(lastRequest(), 1, lastRequest().split("c=1", -1).length - 1);
		}
		assertTrue(server.requests().get(0).contains("TRANSPARENT=true"));
	}

	@Test
	public void wmsInEpsg4326AsksForTheMercatorTilesBoxInDegrees() throws Exception {
		startMap(null);
		Layer wms = new Layer(activity, "roads", Layer.LAYER_TYPE_WMS, 1, "http://wms.example/wms", 1, 20);
		wms.setOptions(table("srs", "EPSG:4326"));
		map.addLayer(wms);
		// the stand-in answers only a box that is one Mercator tile
		drawUntil(() -> TileTest.allLoaded(map, Z) && centreLayer(1).layer == wms);
		boolean held = false;
		for (String r : server.requests()) {
			if (!r.contains("SRS=EPSG:4326")) continue;
			// The regex keeps only the value after &BBOX= up to the next &, and the comma split
			// yields minx, miny, maxx, maxy.
			String[] b = r.replaceAll(".*&BBOX=([^&]*).*", "$1").split(",");
			// Passes if any EPSG:4326 request's box holds the default centre in degrees: longitude
			// between b[0] and b[2], latitude between b[1] and b[3].
			held |= Double.parseDouble(b[0]) < 100.535811 && 100.535811 < Double.parseDouble(b[2])
					&& Double.parseDouble(b[1]) < 13.729446 && 13.729446 < Double.parseDouble(b[3]);
		}
		assertTrue(held);
	}

	@Test
	public void wmtsRestUrlWithParamsNamesTheTile() throws Exception {
		Layer rest = new Layer(activity, "roads", Layer.LAYER_TYPE_WMTS_REST, 1, "http://tiles.example/wmts/", 1, 20);
		rest.setOptions(table("srs", "EPSG:3857"));
		rest.setGETExtraParams(table("c", "1"));
		assertNotNull(fetch(rest));
		// A REST URL is the base, then layer name, srs, z, x and y joined by slashes, with .png
		// and the extra parameters as the query string.
		assertEquals("http://tiles.example/wmts/roads/EPSG:3857/" + Z + "/" + X + "/" + Y + ".png?c=1", lastRequest());
	}

	@Test
	public void alwaysRenderLayerBeforeBaseHoldsTheBaseUntilEveryLayerInRangeIsReady() throws Exception {
		startMap(null);
		// With the flag on, the base layer is not drawn while a layer in range is not yet ready.
		map.setalwaysRenderLayerBeforeBase(true);
		// Never loads (the stand-in answers 404); its range ends at the current zoom.
		map.addLayer(new Layer(activity, "none", Layer.LAYER_TYPE_CUSTOM, 1, "http://void.example/none", 1, Z));
		// Waits until the centre tile's base texture is loaded, so that only the flag can hold it
		// back.
		drawUntil(() -> TileTest.status(centreLayer(0)) == Map.Tile.EachLayerOfTile.TEXTURE_LOADED);
		// Five more frames give the other layer time; the base stays undrawn because that layer,
		// in range at zoom Z, never loads.
		for (int i = 0; i < 5; i++) view.getRenderer().onDrawFrame(null);
		assertFalse(centreLayer(0).tileIsDrawn);
		// Turning the flag off lets the very next frame draw the base.
		map.setalwaysRenderLayerBeforeBase(false);
		view.getRenderer().onDrawFrame(null);
		assertTrue(centreLayer(0).tileIsDrawn);
	}
}
