/*
 * Checks pins: icon download and reuse, icons made locally, clicks and their fall-through to the
 * map, visibility and zoom ranges, lookup, removal and freezing, and popups. Icons and popups
 * become textures only as frames are drawn, so checks that depend on their size keep drawing
 * frames and retrying. Listener calls go into events; message keeps the map's latest status text.
 */
package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;

import com.synera.api.type.MapLocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Pins, their icons, clicks and popups. */
public class PinTest extends TouchTestBase {
	private static final String ICON = "http://icons.example/pin.png";
	private final List<String> events = new ArrayList<String>();
	private String message = "";

	private final IPinListener pinListener = new IPinListener() {
		// A click records the tag and the length of the pins array, so "+0" means the array was
		// empty.
		public boolean onPinClick(Pin pin, Pin[] pins) { return events.add("click " + pin.getTag() + " +" + pins.length); }
		public boolean onLongClickPin(Pin pin, Pin[] pins) { return events.add("long " + pin.getTag()); }
		public boolean onPinDoubleClick(Pin pin, Pin[] pins) { return events.add("double " + pin.getTag()); }
	};

	private final IClickListener mapListener = new IClickListener() {
		public void onClick(MapLocation location, int type) { events.add("map click"); }
		public void onLongClick(Bundle data) { events.add("map long"); }
		public void onDoubleClick(MapLocation location, int type) { events.add("map double"); }
	};

	private Pin pin(MapLocation location, String url, String tag, IPinListener listener) {
		Pin p = new Pin(location, url);
		p.setTag(tag);
		p.setListener(listener);
		map.pushPin(p);
		return p;
	}

	/**
	 * A location the given number of degrees of longitude east of the current centre at the same
	 * latitude, keeping pins apart on screen.
	 */
	private MapLocation east(double degrees) {
		return new MapLocation(map.getLocation().lon + degrees, map.getLocation().lat);
	}

	/** Draws until a tap dx px right of the pin hits it: the icon's size is known once it is a texture. */
	private void drawUntilTapHits(Pin p, float dx, String event) throws Exception {
		drawUntil(() -> {
			// Events are cleared on every pass, so a miss on an earlier frame leaves nothing
			// behind.
			events.clear();
			tap(screen(p.getLocation(), dx, 0));
			return events.contains(event);
		});
	}

	/** The popup size that pin p's popup is drawn at. */
	private String popupSize(Pin p) throws Exception {
		// Walks a copy of the map's private pinDict; an entry whose pin field is p gives
		// popupWidth x popupHeight, and null means p has no entry.
		for (Object shown : new ArrayList<Object>((List<?>) field(map, "pinDict"))) {
			if (field(shown, "pin") == p) return field(shown, "popupWidth") + "x" + field(shown, "popupHeight");
		}
		return null;
	}

	@Test
	public void iconBecomesATextureTheTapReachesTheListenerAndASecondPinReusesIt() throws Exception {
		startMap(null);
		Pin first = pin(map.getLocation(), ICON, "first", pinListener);
		drawUntilTapHits(first, 10, "click first +0"); // 24 px icon, so 10 px off its centre
		events.clear();
		tap(new PointF(WIDTH / 2f, HEIGHT / 2f)); // the pin sits on the view's centre pixel
		assertEquals("[click first +0]", events.toString());

		Pin second = pin(east(0.003), ICON, "second", pinListener);
		drawUntilTapHits(second, 10, "click second +0");
		// Both pins use the same URL, and the icon was downloaded only once.
		assertEquals(1, server.count(ICON));
	}

	@Test
	public void resourceAndClusterIconsAreMadeWithoutDownloads() throws Exception {
		startMap(null);
		Pin resource = new Pin(east(-0.003), activity, android.R.drawable.ic_menu_add, new PointF());
		resource.setTag("resource");
		resource.setListener(pinListener);
		map.pushPin(resource);
		// A null URL with this tag gives an icon made locally, drawn 100 px wide.
		Pin cluster = pin(east(0.006), null, "binarytree-7", pinListener);
		drawUntilTapHits(cluster, 40, "click binarytree-7 +0"); // drawn 100 px wide
		drawUntil(() -> resource.realWidth > 0);
		// realWidth is read only once positive, so the tap just inside half the width lands on the
		// icon.
		drawUntilTapHits(resource, resource.realWidth / 2 - 1, "click resource +0");
		// Every request was to the tile image path, so neither pin's icon was downloaded.
		for (String r : server.requests()) assertTrue(r, r.contains("/mmmap/img.php"));
	}

	@Test
	public void longAndDoubleClicksReachThePinAndNotWhileHidden() throws Exception {
		startMap(null);
		map.setClickListener(mapListener);
		map.setMessageListener(m -> message = m);
		Pin p = pin(east(0.003), ICON, "p", pinListener);
		PointF at = screen(p.getLocation(), 0, 0);
		longPress(at);
		doubleTap(at);
		// The long press gives long; the double tap gives a click and then double.
		assertEquals("[long p, click p +0, double p]", events.toString());
		assertEquals(15, map.getZoom()); // the pin took the double tap: no zoom

		map.setPinVisibility(false);
		events.clear();
		tap(at);
		longPress(at);
		assertEquals("[map click, map long]", events.toString());

		map.setPinVisibility(true);
		// At zoom 15 a maximum of 14 takes the pin out of range; Pin=0 in the message confirms it
		// is no longer drawn.
		p.setMaxZoom(14);
		drawUntil(() -> message.contains("Pin=0"));
		events.clear();
		tap(at); // out of its zoom range the pin is not drawn and takes no tap
		assertEquals("[map click]", events.toString());
	}

	@Test
	public void pinsAreFoundRemovedClearedAndSwappedWhileFrozen() throws Exception {
		startMap(null);
		Pin a1 = pin(map.getLocation(), ICON, "a1", null), a2 = pin(east(0.001), ICON, "a2", null);
		Pin b1 = pin(east(0.002), ICON, "b1", null);
		assertArrayEquals(new Pin[] {a1, a2}, map.getPinByTag("a.*"));
		assertTrue(map.removePin(a2));
		assertFalse(map.removePin(a2));
		assertArrayEquals(new Pin[] {a1, b1}, map.getAllPin());

		// freezePin succeeds once and is refused while already frozen.
		assertTrue(map.freezePin());
		assertFalse(map.freezePin());
		pin(new MapLocation(a1.getLocation().lon, a1.getLocation().lat), ICON, "a1", null);
		Pin c1 = pin(east(0.004), ICON, "c1", null);
		// Pins pushed while frozen are not yet listed.
		assertArrayEquals(new Pin[] {a1, b1}, map.getAllPin());
		map.unFreezePin(); // a1's twin is on screen, so the shown a1 stays; b1 was not pushed again
		assertArrayEquals(new Pin[] {a1, c1}, map.getAllPin());

		// clearPin removes every pin.
		map.clearPin();
		assertEquals(0, map.getAllPin().length);
	}

	@Test
	public void aTapTogglesTheSimplePopupOfAPinWithoutListener() throws Exception {
		startMap(null);
		map.setClickListener(mapListener);
		Popup popup = new Popup(activity.getResources(), "Title", "Detail");
		Pin p = pin(east(0.003), ICON, "p", null);
		p.setPopup(popup);
		tap(screen(p.getLocation(), 0, 0));
		// The first tap shows the popup; requireReload clears once its bitmap is built and
		// uploaded.
		drawUntil(() -> !popup.requireReload); // its bitmap is built and uploaded
		tap(screen(p.getLocation(), 0, 0));
		drawUntil(() -> true);
		assertTrue(popup.requireReload); // hidden, its texture dropped
		// Neither the pin, which has no listener, nor the map's click listener got the taps.
		assertEquals("[]", events.toString());
	}

	@Test
	public void popupsWithEmptyOrShortTitlesAreBuilt() throws Exception {
		startMap(null);
		// Empty strings, a two-line title and an empty subtitle must all build without error.
		Popup simple = new Popup(activity.getResources(), "", "");
		Popup card = new Popup(activity.getResources(), "a\nb");
		card.setSubtitle("");
		card.setPopupStyle(Popup.POPUP_STYLE_DEFAULT);
		for (Popup popup : new Popup[] {simple, card}) {
			Pin p = pin(east(popup == simple ? -0.003 : 0.003), ICON, "p", null);
			p.setPopup(popup);
			tap(screen(p.getLocation(), 0, 0));
			drawUntil(() -> !popup.requireReload);
		}
	}

	@Test
	public void defaultAndImagePopupsAreBuiltFromTheirImages() throws Exception {
		startMap(null);
		Popup card = new Popup(activity.getResources(), "Title", "Detail");
		card.setPopupStyle(Popup.POPUP_STYLE_DEFAULT);
		pin(east(-0.003), ICON, "card", null).setPopup(card);
		// A 60 x 40 bitmap owned by the test, used for an image popup.
		Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		Popup picture = new Popup(image);
		picture.setRequireRecycle(false); // the caller keeps its bitmap, to be drawn again
		pin(east(0.003), ICON, "picture", null).setPopup(picture);
		tap(screen(east(-0.003), 0, 0));
		// The default style fetches its placeholder image exactly once while the card is built.
		drawUntil(() -> server.count("http://images.example/popup_noimg.png") == 1 && !card.requireReload);

		// Each pass shows the picture popup and then hides it with a second tap; the bitmap must
		// survive both.
		for (int shown = 0; shown < 2; shown++) { // shown, hidden, shown again
			tap(screen(east(0.003), 0, 0));
			drawUntil(() -> !picture.requireReload);
			assertFalse("the caller's bitmap was recycled", image.isRecycled());
			tap(screen(east(0.003), 0, 0));
		}

		Popup fetched = new Popup(activity.getResources(), "Title", "Detail");
		fetched.setPopupStyle(Popup.POPUP_STYLE_IMAGE);
		fetched.setImage("http://images.example/photo.png"); // 24 x 24 from the stand-in
		Pin p = pin(east(0.006), ICON, "fetched", null);
		p.setPopup(fetched);
		tap(screen(p.getLocation(), 0, 0));
		// An image-style popup takes its size from the fetched image, 24 x 24.
		drawUntil(() -> "24x24".equals(popupSize(p)));
	}
}
