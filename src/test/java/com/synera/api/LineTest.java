/*
 * Exercises Line overlays on a running map. It checks that taps, long presses and double taps at a
 * vertex go to the line's listener rather than the map's click listener, and it checks the outline
 * built by setDrawBound, lookup by tag regex, removal and clearing, and GeoJSON import.
 * TouchTestBase supplies screen, which turns a map location plus a pixel offset into a view point,
 * and the gesture helpers. Every listener call is appended to events, so a whole sequence is
 * compared as one string.
 */
package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.PointF;
import android.os.Bundle;

import com.synera.api.type.MapLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

/** Lines. */
public class LineTest extends TouchTestBase {
	private final List<String> events = new ArrayList<String>();

	/**
	 * Each callback records its kind with the line's tag and returns List.add's result, which is
	 * always true for an ArrayList.
	 */
	private final ILineListener lineListener = new ILineListener() {
		public boolean onLineClick(Line line, Line[] lines) { return events.add("click " + line.getTag()); }
		public boolean onLineLongClick(Line line, Line[] lines) { return events.add("long " + line.getTag()); }
		public boolean onLineDoubleClick(Line line, Line[] lines) { return events.add("double " + line.getTag()); }
	};

	/**
	 * Reads the varargs as lon, lat pairs, so (100.538, 13.731, 100.540, 13.728) gives two points;
	 * an odd trailing value is dropped by the integer division.
	 */
	private Line line(String tag, double... lonLat) {
		MapLocation[] points = new MapLocation[lonLat.length / 2];
		for (int i = 0; i < points.length; i++) points[i] = new MapLocation(lonLat[2 * i], lonLat[2 * i + 1]);
		Line l = new Line(points);
		l.setTag(tag);
		l.setListener(lineListener);
		map.addLine(l);
		return l;
	}

	@Test
	public void tapsOnALineReachItsListenerWhileLinesAreShown() throws Exception {
		startMap(null);
		map.setClickListener(new IClickListener() {
			public void onClick(MapLocation location, int type) { events.add("map click"); }
			public void onLongClick(Bundle data) { events.add("map long"); }
			public void onDoubleClick(MapLocation location, int type) { events.add("map double"); }
		});
		Line l = line("road", 100.538, 13.731, 100.540, 13.728);
		l.setDrawBound(true);
		// One frame is drawn so the line is on screen before the gestures.
		drawUntil(() -> true);
		PointF vertex = screen(l.getLocations()[1], 0, 0);
		tap(vertex);
		longPress(vertex);
		doubleTap(vertex);
		tap(screen(l.getLocations()[1], 20, 20)); // the box spans 50 px on every side
		// The double tap shows up as a click followed by double, while the long press gives only
		// long.
		assertEquals("[click road, long road, click road, double road, click road]", events.toString());
		// The zoom is still 15, so the line took the double tap and the map did not zoom.
		assertEquals(15, map.getZoom());
		// The outline is the points' lon/lat box, traced corner by corner from (min lon, min lat)
		// and closed by repeating the first corner: 100.538..100.540 by 13.728..13.731.
		double[][] outline = {{100.538, 13.728}, {100.540, 13.728}, {100.540, 13.731}, {100.538, 13.731}, {100.538, 13.728}};
		MapLocation[] drawn = l.getLineBound().getLocations();
		assertEquals(5, drawn.length);
		for (int i = 0; i < 5; i++) assertArrayEquals(outline[i], new double[] {drawn[i].lon, drawn[i].lat}, 1e-9);
		assertFalse(Arrays.asList(l.getBound()).contains(null)); // as Map.bound reads every corner

		// With lines hidden, the same gestures fall through to the map's click listener.
		map.setLineVisibility(false);
		events.clear();
		tap(vertex);
		longPress(vertex);
		assertEquals("[map click, map long]", events.toString());
	}

	@Test
	public void linesAreFoundRemovedAndCleared() {
		startMap(null);
		Line a = line("a1", 100.53, 13.72, 100.54, 13.73), b = line("b1", 100.53, 13.72, 100.52, 13.71);
		Line a2 = line("a2", 100.51, 13.70, 100.54, 13.75);
		// "a.*" matches a1 and a2 but not b1, and the results keep the order the lines were added
		// in.
		assertArrayEquals(new Line[] {a, a2}, map.getLinesByTag("a.*"));
		assertTrue(map.removeLine(a));
		assertFalse(map.removeLine(a));
		// Removal keeps the order of the lines that remain.
		assertArrayEquals(new Line[] {b, a2}, map.getAllLines());
		map.clearLine();
		assertEquals(0, map.getAllLines().length);
	}

	@Test
	public void geoJsonFeatureBecomesOneLinePerPartAndOtherTypesAreRefused() throws Exception {
		startMap(null);
		// A MultiLineString with two parts becomes two lines, in the order of the parts.
		map.readGeoJson("{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiLineString\",\"coordinates\":"
				+ "[[[100.53,13.72],[100.54,13.73],[100.55,13.73]],[[100.52,13.71],[100.51,13.70]]]}}");
		Line[] lines = map.getAllLines();
		assertEquals(2, lines.length);
		assertEquals(3, lines[0].getLocations().length);
		assertEquals(100.51, lines[1].getLocations()[1].lon, 1e-9);
		assertEquals(13.70, lines[1].getLocations()[1].lat, 1e-9);
		// A FeatureCollection and a Feature without geometry both throw JSONException and leave
		// the two lines that were there.
		for (String wrong : new String[] {"{\"type\":\"FeatureCollection\",\"features\":[]}", "{\"type\":\"Feature\"}"}) {
			try {
				map.readGeoJson(wrong);
				fail(wrong);
			} catch (JSONException expected) {
				assertEquals(2, map.getAllLines().length);
			}
		}
		map.readGeoJson("{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[100.53,13.72],[100.54,13.73]]}}");
		// A LineString Feature adds one more line, at index 2.
		assertEquals(2, map.getAllLines()[2].getLocations().length);
	}
}
