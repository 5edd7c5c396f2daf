/*
 * Sends touches to the view as MotionEvents and moves Robolectric's main-looper clock so that
 * gesture timers fire. screen turns a map location into the view pixel where it is drawn.
 */
package com.synera.api;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.synera.api.type.MapLocation;

import java.time.Duration;

/** Touches sent to the view as the host sends them, and where a location sits on screen. */
public abstract class TouchTestBase extends MapTestBase {

	private void touch(int action, long down, float x, float y) {
		// The down and up events share downTime, so they form one gesture.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	private void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A single tap; waits out the double-tap window so the next touch starts afresh. */
	protected void tap(PointF p) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, p.x, p.y);
		touch(MotionEvent.ACTION_UP, t, p.x, p.y);
		// 400 ms is longer than Android's default 300 ms double-tap timeout.
		later(400);
	}

	protected void longPress(PointF p) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, p.x, p.y);
		later(1000);
		touch(MotionEvent.ACTION_UP, t, p.x, p.y);
		later(400);
	}

	protected void doubleTap(PointF p) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, p.x, p.y);
		touch(MotionEvent.ACTION_UP, t, p.x, p.y);
		// 100 ms stays within that timeout, so the second tap makes a double tap.
		later(100);
		t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, p.x, p.y);
		touch(MotionEvent.ACTION_UP, t, p.x, p.y);
		later(400);
	}

	/** Where location is drawn in view pixels, dx/dy further on. */
	protected PointF screen(MapLocation location, float dx, float dy) {
		PointF c = Map.mapLocationToTranslate(map.getLocation()), l = Map.mapLocationToTranslate(location);
		// The centre sits at the middle of the view. Screen x grows opposite to the translate's x,
		// and screen y grows with it. For example, a location equal to the centre gives (WIDTH/2 +
		// dx, HEIGHT/2 + dy).
		return new PointF(WIDTH / 2f + (c.x - l.x) * map.getScale() + dx, HEIGHT / 2f + (l.y - c.y) * map.getScale() + dy);
	}
}
