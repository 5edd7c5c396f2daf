/*
 * Feeds the view gestures as sequences of multi-pointer MotionEvents placed around its centre,
 * then checks the map's location, zoom, rotation, tilt and camera against computed values.
 * lonShift converts screen pixels to longitude using the map's scale on a 2^28-unit world, so
 * expected positions follow from pixel offsets. The click listener registered in start records
 * single, double and long clicks into fields. Between gestures waitIdle advances the main looper's
 * clock so pending timeouts, such as the double-tap window, run out before the next gesture
 * starts.
 */
package com.synera.api;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.synera.api.type.MapLocation;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

/** Gestures as the view gets them from Android, one MotionEvent at a time. */
public class GestureTest extends MapTestBase {
	/**
	 * Action codes with pointer index 1 in their index bits, for the second finger going down or
	 * up.
	 */
	private static final int POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int POINTER_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private final MapLocation[] clicked = new MapLocation[2];
	private Bundle longClick;
	private long downTime;
	private float cx, cy;

	/** Sends one event of the gesture begun at downTime, t ms in, with x,y from the centre per finger. */
	private void touch(int action, long t, float... xy) {
		// Each finger takes one x,y pair, so two fingers mean four values.
		int n = xy.length / 2;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new PointerProperties();
			// Ids follow array position, so finger 0 keeps id 0 when a second finger is added.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = cx + xy[2 * i];
			coords[i].y = cy + xy[2 * i + 1];
		}
		// Only a gesture's first down resets downTime; every later event of that gesture shares
		// it, as MotionEvent expects.
		if (action == ACTION_DOWN && t == 0) downTime = SystemClock.uptimeMillis();
		// Pressure 1, size 1, no meta state and touchscreen as the source, like a real finger.
		view.onTouchEvent(MotionEvent.obtain(downTime, downTime + t, action, n, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	private void tap(float x, float y) {
		touch(ACTION_DOWN, 0, x, y);
		touch(ACTION_UP, 50, x, y);
	}

	private static void assertAt(MapLocation expected, MapLocation actual, double tolerance) {
		assertEquals(expected.lon, actual.lon, tolerance);
		assertEquals(expected.lat, actual.lat, tolerance);
	}

	/** The map, its surface sized as the view is laid out, as a device's GL host sizes it. */
	private void start() {
		startMap(null);
		// Sizes the GL surface to the view's laid-out size so screen pixels and map coordinates
		// agree.
		view.getRenderer().onSurfaceChanged(null, view.getWidth(), view.getHeight());
		// Integer division: an odd width or height puts the centre half a pixel left or up.
		cx = view.getWidth() / 2;
		cy = view.getHeight() / 2;
		map.setClickListener(new IClickListener() {
			public void onClick(MapLocation l, int type) { clicked[0] = l; }
			public void onLongClick(Bundle data) { longClick = data; }
			public void onDoubleClick(MapLocation l, int type) { clicked[1] = l; }
		});
	}

	/** Longitude shift of the map's centre when its content moves dx px to the right. */
	private double lonShift(float dx) {
		// Content moving right brings ground from the west into the middle, hence the minus: dx =
		// 100 gives -100 / scale / 2^28 × 360 degrees.
		return -dx / map.getScale() / (1 << 28) * 360;
	}

	private void waitIdle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void dragPansAndFlingKeepsMoving() throws Exception {
		start();
		MapLocation before = map.getLocation();
		touch(ACTION_DOWN, 0, 0, 0);
		touch(ACTION_MOVE, 300, 50, 0);
		touch(ACTION_MOVE, 600, 100, 0);
		// While the finger is down the map follows it exactly: 100 px to the right.
		assertAt(new MapLocation(before.lon + lonShift(100), before.lat), map.getLocation(), 1e-6);
		// Lifted 1400 ms after the last move, so there is no fling speed.
		touch(ACTION_UP, 2000, 100, 0);
		waitIdle(1000);
		final double afterDrag = map.getLocation().lon;
		touch(ACTION_DOWN, 0, 0, 0);
		// 120 px in 20 ms is fast enough to fling; the wait ends once the map has moved more than
		// 500 px' worth, well beyond the finger's travel.
		touch(ACTION_MOVE, 10, 60, 0);
		touch(ACTION_MOVE, 20, 120, 0);
		touch(ACTION_UP, 30, 120, 0);
		drawUntil(() -> map.getLocation().lon < afterDrag + lonShift(500));
	}

	@Test
	public void tapsReachTheClickListenerAndDoubleTapZoomsInAroundIt() throws Exception {
		start();
		MapLocation centre = map.getLocation();
		tap(100, 0);
		// A tap 100 px right of centre lands east of the centre by lonShift(100).
		assertAt(new MapLocation(centre.lon - lonShift(100), centre.lat), clicked[0], 1e-5);
		waitIdle(1000);
		tap(100, 0);
		// A down at 150 ms into the gesture the previous tap began, 100 ms after its up, so the
		// pair is a double tap on the same point.
		touch(ACTION_DOWN, 150, 100, 0);
		touch(ACTION_UP, 200, 100, 0);
		assertEquals(clicked[0].lon, clicked[1].lon, 1e-5);
		// The double tap zooms from 15 to 16 once enough frames have run.
		drawUntil(() -> map.getZoom() == 16);
		waitIdle(1000);
		clicked[0] = null;
		tap(100, 0);
		// After the zoom the same screen point still maps to the double-tapped location, so the
		// zoom pivots on the tap.
		assertAt(clicked[1], clicked[0], 3e-5);
	}

	@Test
	public void tapOnARotatedMapGivesThePointUnderTheFinger() {
		start();
		map.setCanRotate(true);
		map.rotate(90, false);
		tap(100, 0);
		// Restores the rotation without animation; the tap before was reported while the map was
		// turned 90°.
		map.rotate(0, false);
		waitIdle(1000);
		MapLocation turned = clicked[0];
		tap(0, 100);
		// On the map turned 90°, a point 100 px right of centre matched the ground that lies 100
		// px below centre when unturned.
		assertAt(clicked[0], turned, 1e-5);
	}

	@Test
	public void longPressGivesTheBundle() {
		start();
		touch(ACTION_DOWN, 0, 100, 0);
		// Holding the finger down for 1000 ms of looper time makes the press a long click.
		waitIdle(1000);
		touch(ACTION_UP, 1000, 100, 0);
		assertNotNull(longClick);
		MapLocation at = new MapLocation(longClick.getDouble(Map.LONGCLICK_BUNDLE_LON), longClick.getDouble(Map.LONGCLICK_BUNDLE_LAT));
		assertAt(new MapLocation(map.getLocation().lon - lonShift(100), map.getLocation().lat), at, 1e-5);
		assertEquals(15, longClick.getInt(Map.LONGCLICK_BUNDLE_ZOOMLEVEL));
		// The bundle's tile number is the same one Map.locationToTileNumber gives for its lon/lat
		// at zoom 15.
		assertEquals(Map.locationToTileNumber(at, 15), longClick.getLong(Map.LONGCLICK_BUNDLE_TILENUMBER));
	}

	@Test
	public void pinchZoomsInAndTwoFingerTapZoomsOut() throws Exception {
		start();
		touch(ACTION_DOWN, 0, -50, 0);
		touch(POINTER_DOWN, 10, -50, 0, 50, 0);
		// The fingers spread from 100 px apart to 300 px apart over four moves.
		for (int i = 1; i <= 4; i++) touch(ACTION_MOVE, 10 + 20 * i, -50 - 25 * i, 0, 50 + 25 * i, 0);
		touch(POINTER_UP, 200, -150, 0, 150, 0);
		touch(ACTION_UP, 210, -150, 0);
		assertEquals(16, map.getZoom());
		waitIdle(1000);
		touch(ACTION_DOWN, 0, -50, 0);
		touch(POINTER_DOWN, 10, -50, 0, 50, 0);
		// Both fingers lifted within 30 ms of the second going down: a two-finger tap, which zooms
		// back out to 15.
		touch(POINTER_UP, 40, -50, 0, 50, 0);
		touch(ACTION_UP, 50, -50, 0);
		drawUntil(() -> map.getZoom() == 15);
	}

	@Test
	public void twoFingersRotateAndTilt() throws Exception {
		start();
		map.setCanRotate(true);
		touch(ACTION_DOWN, 0, -50, 0);
		touch(POINTER_DOWN, 10, -50, 0, 50, 0);
		// 43.30127 = 50 × cos 30° and 25 = 50 × sin 30°: the line between the fingers turns 30° at
		// the same length, so only rotation changes.
		touch(ACTION_MOVE, 30, -43.30127f, 25, 43.30127f, -25);
		assertEquals(30, map.getRotate(), 0.01);
		Thread.sleep(110); // two fingers lifted within 100 ms are a two-finger tap
		touch(POINTER_UP, 300, -43.30127f, 25, 43.30127f, -25);
		touch(ACTION_UP, 310, -43.30127f, 25);
		map.setCanRotate(false);
		map.rotate(0, false);
		map.setCanTilt(true);
		float scale = map.getScale();
		touch(ACTION_DOWN, 0, -50, 1);
		touch(POINTER_DOWN, 10, -50, 1, 50, 0);
		// Both fingers move up together, about 50 px and then 100 px, which tilts the map without
		// changing their spacing, so the scale must stay exactly the same.
		touch(ACTION_MOVE, 30, -50, -49, 50, -50);
		touch(ACTION_MOVE, 50, -50, -99, 50, -100);
		assertEquals(10, map.getTilt(), 0.01);
		assertEquals(scale, map.getScale(), 0);

		map.setCanTilt(false);
		map.setCanRotateCamera(true);
		// Cloned so that a matrix updated in place can still be compared with what was drawn
		// before.
		float[] drawn = ((float[]) field(view.getRenderer(), "mMVPMatrix")).clone();
		touch(ACTION_DOWN, 0, -50, 0);
		touch(POINTER_DOWN, 10, -50, 0, 50, 0);
		touch(ACTION_MOVE, 30, -43.30127f, 25, 43.30127f, -25);
		assertEquals(120, view.getRenderer().getCameraRotate(), 0.01);
		assertFalse(Arrays.equals(drawn, (float[]) field(view.getRenderer(), "mMVPMatrix"))); // the frame rolls too
	}
}
