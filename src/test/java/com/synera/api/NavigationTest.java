/*
 * Checks moving the map: jumping and animated setLocation, zooming with and without animation,
 * zoom limits, animated rotation across 180 degrees, and fitting a set of markers. Animations run
 * on background tasks and are advanced by drawUntil; ended waits for the tasks' threads, named
 * SetZoomTask, ZoomingTask and FlingRotation, to finish before results are read.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.synera.api.type.MapLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class NavigationTest extends MapTestBase {

	/**
	 * Tolerance of 1e-5 degrees in both coordinates.
	 */
	private static boolean near(MapLocation a, double lon, double lat) {
		return Math.abs(a.lon - lon) < 1e-5 && Math.abs(a.lat - lat) < 1e-5;
	}

	@Test
	public void setLocationJumpsOrAnimatesToTheTarget() throws Exception {
		startMap(null);
		final List<MapLocation> told = new ArrayList<MapLocation>();
		map.setStatusListener(new IStatusListener() {
			public void onScale(float s) {}
			public void onMapStatusUpdated(MapLocation l, int z, float s, String from) { told.add(l); }
		});
		map.setLocation(new MapLocation(100.6, 13.8));
		assertTrue(near(map.getLocation(), 100.6, 13.8));
		assertTrue(near(told.get(0), 100.6, 13.8));
		// The animated call returns a positive value, and the centre arrives only as frames are
		// drawn.
		assertTrue(map.setLocation(new MapLocation(100.4, 13.6), true) > 0);
		drawUntil(() -> near(map.getLocation(), 100.4, 13.6));
	}

	@Test
	public void zoomListenerGetsBothCallsOnEveryZoom() {
		startMap(null);
		final List<String> calls = new ArrayList<String>();
		map.setZoomListener(new IZoomListener() {
			public void preZoom(int z) { calls.add("pre" + z); }
			public void postZoom(int z) { calls.add("post" + z); }
		});
		assertTrue(map.zoomIn());
		assertTrue(map.zoomOut());
		assertTrue(map.setZoom(10));
		assertFalse(map.setZoom(21));
		// Each zoom calls preZoom with the old level and postZoom with the new one: 15→16, 16→15,
		// 15→10; the refused setZoom(21) calls neither.
		assertEquals(Arrays.asList("pre15", "post16", "pre16", "post15", "pre15", "post10"), calls);
		assertEquals(10, map.getZoom());
		// The scale is 2^(zoom − 20), so zoom 10 gives 1/1024, zoom 12 gives 1/256 and zoom 18
		// gives 1/4.
		assertEquals(1f / (1 << 10), map.getScale(), 0);
	}

	@Test
	public void animatedZoomsReachTheirLevel() throws Exception {
		startMap(null);
		assertTrue(map.zoomIn(true));
		drawUntil(() -> map.getZoom() == 16);
		assertTrue(map.zoomOut(true));
		drawUntil(() -> map.getZoom() == 15);
		assertTrue(map.setZoom(12, true));
		drawUntil(() -> map.getZoom() == 12 && map.getScale() == 1f / (1 << 8)); // the level's own scale
		assertTrue(map.setZoom(14, true));
		drawUntil(() -> map.getZoom() == 14 && map.getScale() == 1f / (1 << 6));

		assertTrue(map.setZoom(11, true));
		// The pause lets the first animation start before the second request arrives.
		Thread.sleep(30);
		assertTrue(map.setZoom(17, true)); // stops the first
		drawUntil(() -> ended("SetZoomTask"));
		assertEquals(17, map.getZoom());

		map.setMaxZoom(18);
		// The call is accepted, but the animation stops at the maximum of 18.
		assertTrue(map.setZoom(20, true)); // ends where the map refuses the next level
		drawUntil(() -> ended("SetZoomTask"));
		assertEquals(18, map.getZoom());
		assertEquals(1f / 4, map.getScale(), 0);
	}

	@Test
	public void oneZoomAnimationAtATimeAndAStoppedOneChangesNoLevel() throws Exception {
		startMap(null);
		assertTrue(map.zoomIn(true));
		drawUntil(() -> map.getZoom() == 16 && ended("ZoomingTask"));
		assertTrue(map.zoomIn(true));
		assertFalse(map.zoomIn(true)); // the second still runs
		drawUntil(() -> map.getZoom() == 17 && ended("ZoomingTask"));

		assertTrue(map.zoomOut(true));
		Thread.sleep(30);
		map.setLocation(map.getLocation()); // stops it
		while (!ended("ZoomingTask")) Thread.sleep(10);
		// The stopped animation clears isZooming and leaves the level at 17.
		assertFalse(map.isZooming);
		assertEquals(17, map.getZoom());

		// The latch opens when the first task enters preZoom; only that first call sleeps, so
		// setZoom(18) is issued while the first task is held in the middle of a level change, and
		// the later request's level is the one that remains.
		final CountDownLatch changing = new CountDownLatch(1);
		map.setZoomListener(new IZoomListener() {
			public void preZoom(int z) {
				if (changing.getCount() == 0) return;
				changing.countDown();
				try {
					Thread.sleep(300); // a slow listener holds the task while the level changes
				} catch (InterruptedException e) {
				}
			}
			public void postZoom(int z) {}
		});
		assertTrue(map.setZoom(19, true));
		changing.await();
		assertTrue(map.setZoom(18, true));
		drawUntil(() -> ended("SetZoomTask"));
		assertEquals(18, map.getZoom());
	}

	@Test
	public void minAndMaxZoomLimitZoomingInAndOut() {
		startMap(null);
		// setMaxZoom returns the limit it set; from 15 one zoomIn reaches 16, and further zoomIn
		// calls, animated or not, are refused.
		assertEquals(16, map.setMaxZoom(16));
		assertTrue(map.zoomIn());
		assertFalse(map.zoomIn());
		assertFalse(map.zoomIn(true));
		// With a minimum of 14, two zoomOut calls go from 16 to 14 and a third is refused.
		assertEquals(14, map.setMinZoomIn(14));
		assertTrue(map.zoomOut() && map.zoomOut());
		assertFalse(map.zoomOut());
		assertEquals(14, map.getZoom());
		// Lowering the maximum below the current level pulls the zoom down to 12.
		assertEquals(12, map.setMaxZoom(12));
		assertEquals(12, map.getZoom());
	}

	@Test
	public void animatedRotationTakesTheShortWayAcross180() throws Exception {
		startMap(null);
		// The short way from 170 to -170 is 20 degrees through 180, so the smallest |rotation|
		// seen must stay above 169.99 and the map never turns back through 0.
		map.rotate(170, false);
		map.rotate(-170, true);
		final float[] least = {170};
		drawUntil(() -> {
			least[0] = Math.min(least[0], Math.abs(map.getRotate()));
			return Math.abs(map.getRotate() + 170) < 1e-3;
		});
		assertTrue(least[0] > 169.99f);

		// Going back to 170 crosses 180 again, so the angle first runs down past -172; the
		// animation is cancelled there and the angle must still lie within ±180.
		map.rotate(170, true); // the other way across 180, stopped on its way there
		drawUntil(() -> map.getRotate() < -172);
		map.cancelAnimation();
		drawUntil(() -> ended("FlingRotation"));
		assertTrue(String.valueOf(map.getRotate()), Math.abs(map.getRotate()) <= 180);
	}

	@Test
	public void boundCentresAndFitsTheLongerSpan() {
		startMap(null);
		MapLocation a = new MapLocation(100.50, 13.70), b = new MapLocation(100.60, 13.80);
		map.bound(Arrays.<IMarker>asList(new Pin(a, "http://icons.example/a.png"), new Pin(b, "http://icons.example/b.png")));
		// The centre is the midpoint of the two pins: (100.55, 13.75).
		assertEquals(100.55, map.getLocation().lon, 1e-5);
		assertEquals(13.75, map.getLocation().lat, 1e-5);
		PointF ta = Map.mapLocationToTranslate(a), tb = Map.mapLocationToTranslate(b);
		// Screen spans are the translate distances times the current scale.
		float spanX = Math.abs(ta.x - tb.x) * map.getScale(), spanY = Math.abs(ta.y - tb.y) * map.getScale();
		assertTrue(spanY > spanX); // the longer span fits its own side, at the closest zoom that holds it
		// The closest zoom that holds the span: it fits the height, and one level closer would
		// double it past the height.
		assertTrue(spanY <= HEIGHT && spanY * 2 > HEIGHT);
	}
}
