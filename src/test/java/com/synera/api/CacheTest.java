/*
 * Tests the tile disk cache two ways: through a running map (MapTestBase's startMap, drawUntil and
 * server) and by calling Layer.getTileAt directly on a private directory. Each tile is a PNG with
 * a .txt sidecar whose second line is "Expires:<ms>". The helpers read that line, overwrite a tile
 * with a solid red image and a long-expired sidecar, and total the bytes under a directory. The
 * red marker shows what revalidation did: a 304 leaves the cached bytes red, and a full download
 * changes them. ICacheListener answers go into blocking queues polled with a 10 s limit, so a
 * missing callback fails the test instead of hanging it.
 */
package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.web.StubWebServer;

/** The tile disk cache: expiry, 304 revalidation, pre-draw refresh, clearing and size. */
public class CacheTest extends MapTestBase {
	/**
	 * The zoom every test works at; GestureTest's long press reports 15 as the starting zoom.
	 */
	private static final int Z = 15;
	/**
	 * The 30L keeps the product in long: 30 × 24 × 3600 × 1000 = 2,592,000,000, which is more than
	 * an int can hold.
	 */
	private static final long DAYS_30 = 30L * 24 * 3600 * 1000;

	private static long size(File dir) throws Exception {
		// A missing directory counts as 0 bytes, so a cache whose folders were deleted reads as
		// empty.
		if (!dir.exists()) return 0;
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			return s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		}
	}

	/** The sidecar's Expires, or 0 while it cannot be read (it is being rewritten). */
	private static long expires(File png) {
		try {
			// Sidecar lines are Last-Modified, Expires, Age, so index 1 holds Expires.
			String[] lines = new String(Files.readAllBytes(new File(png + ".txt").toPath()), StandardCharsets.UTF_8).split("\n");
			return Long.parseLong(lines[1].replaceFirst("Expires:", ""));
		} catch (Exception e) {
			return 0;
		}
	}

	/** Puts a red tile in place of png and marks it expired long ago; returns the file's bytes. */
	private static byte[] expireWithMarker(File png) throws Exception {
		Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Files.write(new File(png + ".txt").toPath(),
				("Last-Modified:" + StubWebServer.LAST_MODIFIED + "\nExpires:1\nAge:-1\n").getBytes(StandardCharsets.UTF_8));
		return Files.readAllBytes(png.toPath());
	}

	private File cacheDir() {
		return new File(activity.getExternalFilesDir("map_cache"), "longdomap_cache");
	}

	@Test
	public void cacheSizeAndClearingReachTheCacheListener() throws Exception {
		final BlockingQueue<Long> sizes = new LinkedBlockingQueue<Long>(), cleared = new LinkedBlockingQueue<Long>();
		// The map starts before the listener is set; only calls made after setCacheListener are
		// awaited.
		startMap(null);
		map.setCacheListener(new ICacheListener() {
			public void onFinishClearCache(long remainingSize) {
				cleared.add(remainingSize);
			}

			public void onFihishCheckCacheSize(long cacheSize) {
				sizes.add(cacheSize);
			}
		});
		map.addLayer(new SyneraLayer(activity, "traffic", 1, 1, 20));
		// Two layers on the centre tile: the base layer plus traffic.
		drawUntil(() -> TileTest.allLoaded(map, Z) && centre().layers.size() == 2);
		map.getCacheSize();
		// Unboxing a null poll result throws, so a callback that never arrives fails the test
		// here.
		long all = sizes.poll(10, TimeUnit.SECONDS);
		// The reported size must equal the bytes actually on disk.
		assertEquals(size(cacheDir()), all);

		// Clears only the traffic layer's files; the "icons" folder of the same zoom must stay.
		map.clearCache(false, "traffic");
		assertFalse(new File(cacheDir(), Z + "/traffic").exists());
		assertTrue(new File(cacheDir(), Z + "/icons").isDirectory());
		long left = size(cacheDir());
		// Something is left, but less than before.
		assertTrue(left > 0 && left < all);
		assertEquals(left, (long) cleared.poll(10, TimeUnit.SECONDS));

		// true clears everything, so both the listener and the disk report 0.
		map.clearCache(true);
		assertEquals(0L, (long) cleared.poll(10, TimeUnit.SECONDS));
		assertEquals(0L, size(cacheDir()));
		map.getCacheSize();
		assertEquals(0L, (long) sizes.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void maxAgeSetsTheExpiryAndAnExpiredTileIsRevalidatedWith304() throws Exception {
		// A directory of its own, apart from the map's cache, for direct getTileAt calls.
		File dir = new File(activity.getCacheDir(), "tiles");
		dir.mkdirs();
		Layer layer = new SyneraLayer(activity, "gray", 0, 1, 20);
		// 5 × 2^15 + 7 = 5 × 32768 + 7 = 163847, built from the 7 and 5 passed to getTileAt.
		File png = TileTest.cached(dir, Z, "gray", 5L * (1 << Z) + 7);
		// 30 days in seconds, 2,592,000; the sidecar's Expires should come out as now plus
		// DAYS_30.
		server.setMaxAge(30 * 24 * 3600);
		long now = System.currentTimeMillis();
		Object[] got = layer.getTileAt(null, 7, 5, Z, dir, false, null, null, "k", null, false);
		assertEquals(Layer.CACHE_READ_FROM_SERVER, got[0]);
		assertEquals(now + DAYS_30, expires(png), 60000);

		// A fresh entry is served from disk, so the server count stays at 1.
		got = layer.getTileAt(null, 7, 5, Z, dir, false, null, null, "k", null, false);
		assertEquals(Layer.CACHE_READ_FROM_CACHE, got[0]);
		assertEquals(1, server.count("mode=gray"));

		byte[] marker = expireWithMarker(png);
		got = layer.getTileAt(null, 7, 5, Z, dir, false, null, null, "k", null, false);
		// The expired entry is asked for again (count 2) and reported as read from the server, yet
		// the pixel is still red and the bytes are unchanged: the server's answer kept the cached
		// body and only moved the expiry 30 days ahead.
		assertEquals(2, server.count("mode=gray"));
		assertEquals(Layer.CACHE_READ_FROM_SERVER, got[0]);
		assertEquals(Color.RED, ((Bitmap) got[1]).getPixel(128, 128));
		assertArrayEquals(marker, Files.readAllBytes(png.toPath()));
		assertEquals(System.currentTimeMillis() + DAYS_30, expires(png), 60000);

		// Expired a second time: the next If-Modified-Since is still an HTTP-date, so 304 again.
		marker = expireWithMarker(png);
		layer.getTileAt(null, 7, 5, Z, dir, false, null, null, "k", null, false);
		assertEquals(3, server.count("mode=gray"));
		assertArrayEquals(marker, Files.readAllBytes(png.toPath()));

		// Expired for longer than its must-revalidate age: downloaded again in full.
		expireWithMarker(png);
		// A sidecar with Last-Modified:1 and Age:1000 leads to a full download: the server is
		// asked a fourth time and the pixel is no longer red.
		Files.write(new File(png + ".txt").toPath(), "Last-Modified:1\nExpires:1\nAge:1000\n".getBytes(StandardCharsets.UTF_8));
		got = layer.getTileAt(null, 7, 5, Z, dir, false, null, null, "k", null, false);
		assertEquals(4, server.count("mode=gray"));
		assertTrue(Color.RED != ((Bitmap) got[1]).getPixel(128, 128));
		assertEquals(System.currentTimeMillis() + DAYS_30, expires(png), 60000);
	}

	@Test
	public void withoutStorageTheCacheListenerStillHearsBack() throws Exception {
		// Set before the map starts, so the map never has a storage cache; both requests must
		// still be answered, with 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		final BlockingQueue<Long> heard = new LinkedBlockingQueue<Long>();
		startMap(null).setCacheListener(new ICacheListener() {
			public void onFinishClearCache(long remainingSize) {
				heard.add(remainingSize);
			}

			public void onFihishCheckCacheSize(long cacheSize) {
				heard.add(cacheSize);
			}
		});
		map.getCacheSize();
		assertEquals(Long.valueOf(0), heard.poll(10, TimeUnit.SECONDS));
		map.clearCache(true);
		assertEquals(Long.valueOf(0), heard.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void anExpiredTileOnScreenIsShownFromCacheAndRefreshedInTheBackground() throws Exception {
		startMap(null);
		drawUntil(() -> TileTest.allLoaded(map, Z));
		// The centre tile's number at zoom 15, used to find its cached PNG.
		long centre = Map.locationToTileNumber(map.getLocation(), Z);
		File png = TileTest.cached(cacheDir(), Z, "icons", centre);
		byte[] marker = expireWithMarker(png);
		int requests = server.requests().size();
		// Dropping all textures makes the centre tile load again from disk, where it now finds the
		// expired sidecar.
		map.clearMapCache(Map.CLEAR_TEXTURE_MODE_ALL);
		// Waits until the sidecar has been rewritten with a future Expires and every tile is
		// loaded again.
		drawUntil(() -> expires(png) > System.currentTimeMillis() && TileTest.allLoaded(map, Z));
		// Exactly one request: the background refresh of that one tile.
		assertEquals(requests + 1, server.requests().size());
		// The red bytes remain, so the screen was fed from cache and the refresh did not replace
		// them.
		assertArrayEquals(marker, Files.readAllBytes(png.toPath()));
	}

	@Test
	public void clearMapCacheModesTakeEffectOnTheNextFrame() throws Exception {
		startMap(null);
		map.addLayer(new SyneraLayer(activity, "traffic", 1, 1, 20));
		drawUntil(() -> TileTest.allLoaded(map, Z) && centre().layers.size() == 2);
		int requests = server.requests().size();

		// Targets the traffic layer only; clearing waits for a frame, so layer 1 still reads
		// loaded before onDrawFrame.
		map.clearMapCache(Map.CLEAR_TEXTURE_MODE_ONLY_TARGET, "none|traffic");
		assertEquals(Map.Tile.EachLayerOfTile.TEXTURE_LOADED, TileTest.status(centre().layers.get(1)));
		view.getRenderer().onDrawFrame(null);
		// After the frame the base layer is untouched and only the traffic layer has lost its
		// texture.
		assertEquals(Map.Tile.EachLayerOfTile.TEXTURE_LOADED, TileTest.status(centre().layers.get(0)));
		assertTrue(TileTest.status(centre().layers.get(1)) != Map.Tile.EachLayerOfTile.TEXTURE_LOADED);

		map.clearMapCache(Map.CLEAR_TEXTURE_MODE_ALL);
		view.getRenderer().onDrawFrame(null);
		assertTrue(TileTest.status(centre().layers.get(0)) != Map.Tile.EachLayerOfTile.TEXTURE_LOADED);
		drawUntil(() -> TileTest.allLoaded(map, Z) && centre().layers.size() == 2);
		// Reloading every texture needed no request: all of them came from disk.
		assertEquals("reloaded from disk", requests, server.requests().size());

		Map.Tile before = centre();
		long count = map.getCountTileInTileDict();
		// Tile objects are replaced only on the next frame, and the dictionary ends up with the
		// same tile count.
		map.clearMapCache(Map.CLEAR_TILE_MODE_ALL);
		assertSame(before, centre());
		view.getRenderer().onDrawFrame(null);
		assertNotSame(before, centre());
		assertEquals(count, map.getCountTileInTileDict());
	}

	private Map.Tile centre() throws Exception {
		return TileTest.tiles(map, Z).get(Map.locationToTileNumber(map.getLocation(), Z));
	}
}
