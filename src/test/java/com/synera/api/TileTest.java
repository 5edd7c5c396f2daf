/*
 * Tests the base tiles. After start, the tiles under the whole view must be requested from the
 * local server and kept in Map's private tileDict by zoom and tile number. Every layer of each
 * tile must reach texture-loaded status, and each tile must be cached as a PNG file with a header
 * sidecar. A far move is then drawn once, to check that the dictionary swaps the old tiles for new
 * ones while keeping the same count. Private fields are read by reflection because Map exposes
 * neither of them.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synera.api.type.MapLocation;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import stubs.web.StubWebServer;

/** The base tiles of the visible area are fetched, cached on disk and made textures. */
public class TileTest extends MapTestBase {
	private static final Pattern TILE = Pattern.compile("res=(\\d+)&imgid=(\\d+)");

	/** The map's tiles of one zoom (the dictionary is private and nothing else shows it). */
	@SuppressWarnings("unchecked")
	static HashMap<Long, Map.Tile> tiles(Map map, int zoom) throws Exception {
		Field f = Map.class.getDeclaredField("tileDict");
		f.setAccessible(true);
		// The outer key is the zoom and the inner key the tile number; a zoom with no entry gives
		// null.
		return ((HashMap<Integer, HashMap<Long, Map.Tile>>) f.get(map)).get(zoom);
	}

	static short status(Map.Tile.EachLayerOfTile layer) throws Exception {
		Field f = Map.Tile.EachLayerOfTile.class.getDeclaredField("textureStatus");
		f.setAccessible(true);
		return f.getShort(layer);
	}

	/** Every layer of every tile of this zoom in the dictionary is a texture. */
	static boolean allLoaded(Map map, int zoom) throws Exception {
		synchronized (tiles(map, zoom)) {
			for (Map.Tile t : tiles(map, zoom).values()) {
				// A tile without layers counts as not loaded, and so does an empty dictionary, so
				// the wait cannot end before tiles exist.
				if (t.layers.isEmpty()) return false;
				for (Map.Tile.EachLayerOfTile l : t.layers) {
					if (status(l) != Map.Tile.EachLayerOfTile.TEXTURE_LOADED) return false;
				}
			}
			return !tiles(map, zoom).isEmpty();
		}
	}

	static File cached(File dir, int zoom, String layer, long tile) {
		// The tile number is zero-padded to 15 digits and split in threes for folders, e.g. tile
		// 1234567 becomes 000/000/001/234/567.png.
		String n = String.format("%015d", tile);
		return new File(dir, zoom + "/" + layer + "/" + n.substring(0, 3) + "/" + n.substring(3, 6) + "/"
				+ n.substring(6, 9) + "/" + n.substring(9, 12) + "/" + n.substring(12) + ".png");
	}

	File cacheDir() {
		return new File(activity.getExternalFilesDir("map_cache"), "longdomap_cache");
	}

	/** Tile numbers of zoom z that the stand-in was asked for, for the given layer mode. */
	Set<Long> requested(int z, String mode) {
		Set<Long> out = new HashSet<Long>();
		for (String r : server.requests()) {
			Matcher m = TILE.matcher(r);
			// res is the number of tiles per side, 2^z, e.g. 32768 at zoom 15. imgid is read as a
			// BigInteger and divided by the constant to give the tile number.
			if (m.find() && r.contains("mode=" + mode) && Long.parseLong(m.group(1)) == 1L << z) {
				out.add(new BigInteger(m.group(2)).divide(BigInteger.valueOf(923456789)).longValue());
			}
		}
		return out;
	}

	/** Tile number under a screen pixel offset from the centre, in plain Web Mercator. */
	static long tileAt(MapLocation c, int z, double dx, double dy) {
		double n = 256.0 * (1 << z), lat = Math.toRadians(c.lat);
		double x = (c.lon + 180) / 360 * n + dx;
		double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n + dy;
		// The tile number is row·2^z + column. At lon 0, lat 0 and zoom 15, x = y = 4194304, so
		// row and column are both 16384 and the tile is 536887296.
		return (long) (y / 256) * (1 << z) + (long) (x / 256);
	}

	@Test
	public void baseTilesOfTheViewAreFetchedCachedAndMadeTextures() throws Exception {
		startMap(null);
		final MapLocation centre = map.getLocation();
		final long centreTile = Map.locationToTileNumber(centre, 15);
		// This checks that the map's own tile numbering agrees with the formula above.
		assertEquals(tileAt(centre, 15, 0, 0), centreTile);
		drawUntil(() -> allLoaded(map, 15) && tiles(map, 15).containsKey(centreTile));

		Set<Long> asked = requested(15, "icons");
		// Samples three columns (left edge, centre, right edge) against five rows spaced a quarter
		// of the height apart.
		for (int dx = -WIDTH / 2; dx <= WIDTH / 2; dx += WIDTH / 2) {
			for (int dy = -HEIGHT / 2; dy <= HEIGHT / 2; dy += HEIGHT / 4) {
				long t = tileAt(centre, 15, dx, dy);
				assertTrue("tile " + t + " requested", asked.contains(t));
				assertTrue("tile " + t + " in the map", tiles(map, 15).containsKey(t));
			}
		}
		for (long t : tiles(map, 15).keySet()) {
			File png = cached(cacheDir(), 15, "icons", t);
			assertTrue(png + " cached", png.isFile());
			String sidecar = new String(Files.readAllBytes(new File(png + ".txt").toPath()), StandardCharsets.UTF_8);
			assertTrue(sidecar, sidecar.startsWith("Last-Modified:" + StubWebServer.LAST_MODIFIED + "\nExpires:"));
		}

		int before = tiles(map, 15).size();
		MapLocation far = new MapLocation(-0.1276, 51.5072);
		final long farTile = Map.locationToTileNumber(far, 15);
		map.setLocation(far);
		view.getRenderer().onDrawFrame(null);
		assertFalse(tiles(map, 15).containsKey(centreTile));
		assertTrue(tiles(map, 15).containsKey(farTile));
		// One frame after the move the count is unchanged, so the old tiles were dropped as the
		// new ones came in.
		assertEquals(before, map.getCountTileInTileDict());
		drawUntil(() -> requested(15, "icons").contains(farTile));
	}
}
