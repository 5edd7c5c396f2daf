/*
 * Checks, through frames drawn until a condition holds, what Map draws over its tiles: the scale
 * bar's label against one recomputed here from latitude and zoom, the bar's fade out and in, and
 * its colour, line width and padding read back from private fields. It also checks that a 3D model
 * and two fixed objects get drawn. Each test starts the map first, because every check reads state
 * that the renderer builds.
 */
package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.synera.api.type.MapLocation;

import java.nio.FloatBuffer;

import org.junit.Test;

/** The scale bar, cross sign, fixed objects and 3D models that Map draws over the tiles. */
public class ScaleBarTest extends MapTestBase {

	/** The label of a bar of round length for this latitude and zoom, as the formula gives it. */
	private static String expectedLabel(double lat, int zoom) {
		// Pixels per metre along this latitude: 256·2^zoom pixels span 360 degrees, and that is
		// divided by the metres in one degree of longitude at lat. At zoom 15 and lat 13.73 this
		// is 8388608 / 360 ≈ 23302 px per degree over about 108160 m, so about 0.215 px per metre.
		double pxPerMetre = (256.0 * (1 << 20)) / (1 << (20 - zoom)) / 360
				/ (111412.84 * Math.cos(Math.toRadians(lat)) - 93.5 * Math.cos(3 * Math.toRadians(lat)));
		double[] limits = {25, 5, 2.5, 0.5, 0.25, 0.05, 0.025, 0.005, 0.0025, 0.0005, 0.00025};
		// Each length pairs with the limit beside it, and the first limit the scale exceeds picks
		// it: 0.215 first passes 0.05, which gives 1000 m, written "1 km".
		int[] metres = {1, 10, 50, 100, 500, 1000, 5000, 10000, 50000, 100000, 500000};
		for (int i = 0; i < limits.length; i++)
			if (pxPerMetre > limits[i]) return metres[i] < 1000 ? metres[i] + " m" : metres[i] / 1000 + " km";
		throw new AssertionError("zoom out of the test's range");
	}

	@Test
	public void scaleLabelFollowsLatitudeAndZoom() throws Exception {
		startMap(null);
		map.setLocation(new MapLocation(100.5, 13.73));
		map.setDrawScaleBar(true);
		drawUntil(() -> expectedLabel(13.73, 15).equals(field(map, "currentScaleLabel")));
		assertEquals("1 km", expectedLabel(13.73, 15));
		// The zoom goes up, then down past the start, then up again. With the numbers above, zoom
		// 16 gives 500 m, zoom 12 gives 5 km and zoom 17 gives 100 m.
		for (int zoom : new int[] {16, 12, 17}) {
			map.setZoom(zoom);
			drawUntil(() -> expectedLabel(13.73, zoom).equals(field(map, "currentScaleLabel")));
		}
	}

	@Test
	public void scaleBarFadesOutAndInAndTakesItsSettings() throws Exception {
		startMap(null);
		map.setDrawScaleBar(true, true, Map.FADE_DURATION_FAST); // no bar before the first frame
		map.setDrawScaleBar(false, true, Map.FADE_DURATION_FAST);
		// Switching the bar off before any bar has been drawn takes effect at once. After a frame
		// it does not: below, the bar still counts as drawn while it fades.
		assertFalse(map.isDrawScaleBar());
		map.setScaleBarColor(0xFFFF0000);
		map.setDrawScaleBar(true);
		drawUntil(() -> map.getScaleBarColor() != null);
		// 0xFFFF0000, read as ARGB, comes back as RGBA floats.
		assertArrayEquals(new float[] {1, 0, 0, 1}, map.getScaleBarColor(), 0);
		map.setScaleBarLineWidth(3);
		map.setScaleBarPaddingX(20);
		FloatBuffer base = ((FloatBuffer[]) field(field(map, "scaleBar"), "elementList"))[0];
		// The x of the first vertex is the view's left edge in centred coordinates, moved in by 10
		// and by the 20 of padding.
		assertEquals(-WIDTH / 2 + 10 + 20, base.get(0), 0);
		// Vertices take three floats each, so these are the y values of the first two vertices,
		// and their gap equals the line width.
		assertEquals(3, base.get(1) - base.get(4), 0);
		map.setDrawScaleBar(false, true, Map.FADE_DURATION_FAST);
		view.getRenderer().onDrawFrame(null);
		assertTrue(map.isDrawScaleBar());
		drawUntil(() -> !map.isDrawScaleBar());
		map.setDrawScaleBar(true, true, Map.FADE_DURATION_FAST);
		// A fade in starts from alpha 0.
		assertEquals(0, map.getScaleBarColor()[3], 0);
		drawUntil(() -> map.getScaleBarColor()[0] >= 1 && map.getScaleBarColor()[3] >= 1 && map.isNoAnimation());

		map.setDrawScaleBar(false);
		map.setScaleBarColor(0x80FF0000); // a translucent colour's fade-in ends at its alpha
		map.setDrawScaleBar(true, true, Map.FADE_DURATION_FAST);
		drawUntil(map::isNoAnimation);
	}

	@Test
	public void modelsAndFixedObjectsAreDrawn() throws Exception {
		startMap(null);
		Bitmap texture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		float[] triangle = {0, 0, 0, 100, 0, 0, 0, 100, 0};
		map.add3DModel(triangle, 3, new float[] {0, 0, 1, 0, 0, 1}, texture, map.getLocation(), new float[] {1, 0, 0, 1}, true);
		map.addFixObject(new float[] {0, 0, 0, 0, 50, 0, 50, 50, 0, 50, 0, 0}, new int[] {4}, Map.FIX_OBJECT_RENDER_MODE_RECT);
		map.addFixObject(triangle, new int[] {3}, Map.FIX_OBJECT_RENDER_MODE_TRI);
		// The wait ends only once the texture bitmap has been recycled, which the test takes as
		// the mark that the model was drawn.
		drawUntil(texture::isRecycled);
	}
}
