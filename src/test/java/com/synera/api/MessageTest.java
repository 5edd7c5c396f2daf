/*
 * Reads the text the map sends to its message listener, which holds lines of the form name=number.
 * It checks the Tile and Pin counts reported there, and how the view's render mode follows the
 * map's render requests.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import com.synera.api.type.MapLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class MessageTest extends MapTestBase {
	/**
	 * Volatile because the listener may write it on a thread other than the one reading it in
	 * drawUntil.
	 */
	private volatile String message = "";

	private int count(String name) {
		// Multiline anchors match only whole lines such as "Pin=2"; the result is -1 when the name
		// is absent, as before the first message.
		Matcher m = Pattern.compile("(?m)^" + name + "=(\\d+)$").matcher(message);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	@Test
	public void messagesCountTheDrawnTilesAndPins() throws Exception {
		startMap(null);
		map.setMessageListener(m -> message = m);
		map.pushPin(new Pin(new MapLocation(100.5358, 13.7294), "http://icons.example/a.png"));
		map.pushPin(new Pin(new MapLocation(100.5359, 13.7295), "http://icons.example/b.png"));
		drawUntil(() -> count("Pin") == 2);
		// a 480 x 800 view at 256 px a tile shows parts of at least 2 x 4 tiles
		assertTrue(message, count("Tile") >= 8);
		// One level out, at 14, the pin whose minimum zoom is 15 drops out, leaving one drawn.
		map.setZoom(map.getZoom() - 1);
		map.getAllPin()[0].setMinZoom(15);
		drawUntil(() -> count("Pin") == 1);
	}

	@Test
	public void renderModeFollowsTheMapsRequests() throws Exception {
		startMap(null);
		final List<Integer> modes = new ArrayList<Integer>();
		view.setRenderModeListener(modes::add);
		// The idle map settles on RENDERMODE_WHEN_DIRTY.
		drawUntil(() -> view.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, (int) modes.get(modes.size() - 1));
		// requestRender switches to continuous mode at once, reports it to the mode listener and
		// the renderer, and the view returns to WHEN_DIRTY once frames have been drawn.
		map.requestRender("test");
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, (int) modes.get(modes.size() - 1));
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderer().getRenderModeWhenNoAnimation());
		drawUntil(() -> view.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
}
