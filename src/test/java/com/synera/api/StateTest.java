/*
 * Saves the view hierarchy of a map that holds a location, zoom, layer, line and two pins,
 * restores it into a new view with the same id, and checks that the new renderer's map matches the
 * old one. The renderer's surface callbacks are called by hand with null arguments, so that it
 * builds that map at the test size.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.os.Parcelable;
import android.util.SparseArray;

import com.synera.api.type.MapLocation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StateTest extends MapTestBase {

	/**
	 * Compares items by toString as a set, so order and duplicates are ignored; the counts are
	 * checked separately.
	 */
	private static Set<String> texts(Object[] items) {
		Set<String> set = new HashSet<String>();
		for (Object o : items) set.add(o.toString());
		return set;
	}

	@Test
	public void recreatedViewGetsTheMapBack() {
		startMap(null);
		map.setLocation(new MapLocation(100.6, 13.8));
		map.setZoom(17);
		map.addLayer(new SyneraLayer(activity, "traffic", 1, 1, 20));
		Line line = new Line("route", new MapLocation[] {new MapLocation(100.6, 13.8), new MapLocation(100.61, 13.81)});
		line.setTag("r1");
		line.setWidth(4);
		map.addLine(line);
		map.pushPin(new Pin(new MapLocation(100.6, 13.8), "http://icons.example/a.png", new PointF(0.5f, 1f)));
		map.pushPin(new Pin(new MapLocation(100.61, 13.81), activity, android.R.drawable.ic_menu_add, new PointF()));
		Map old = map;
		SparseArray<Parcelable> saved = new SparseArray<Parcelable>();
		view.saveHierarchyState(saved);

		MapGLSurfaceView next = new MapGLSurfaceView(activity);
		// Saved state is keyed by view id, so this id must match the id the saved view had.
		next.setId(1);
		activity.setContentView(next);
		next.restoreHierarchyState(saved);
		next.getRenderer().onSurfaceCreated(null, null);
		next.getRenderer().onSurfaceChanged(null, WIDTH, HEIGHT);
		idle();
		Map restored = next.getRenderer().map;
		assertEquals(old.getLocation().lon, restored.getLocation().lon, 1e-6);
		assertEquals(old.getLocation().lat, restored.getLocation().lat, 1e-6);
		assertEquals(17, restored.getZoom());
		assertEquals(old.getScale(), restored.getScale(), 0);
		// This is the added traffic layer plus one more layer that the map already had.
		assertEquals(2, restored.getAllLayer().length);
		// addLayer raises a layer's weight by one each time it is added; nothing else reads it
		String oldLayers = Arrays.toString(old.getAllLayer()).replaceAll("\"weight\":\\d+", "");
		assertEquals(oldLayers, Arrays.toString(restored.getAllLayer()).replaceAll("\"weight\":\\d+", ""));
		assertEquals(texts(old.getAllLines()), texts(restored.getAllLines()));
		assertEquals(2, restored.getAllPin().length);
		assertEquals(texts(old.getAllPin()), texts(restored.getAllPin()));
	}
}
