/*
 * Runs the map library end to end inside one Robolectric test, the way an app would. It starts
 * StubWebServer, puts a MapGLSurfaceView in an activity, and plays the GL thread by calling the
 * renderer's surface and draw callbacks by hand. When onMapCreated hands over the Map, the test
 * adds a layer, a pin with a popup, a line, tag and camera overlays, the scale bar and an address
 * request. It then alternates frames with main-looper idles so loaders and listeners can finish,
 * taps the pin, and prints what the map ended up holding.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.synera.api.IAddressListener;
import com.synera.api.IMapListener;
import com.synera.api.IMessageListener;
import com.synera.api.Line;
import com.synera.api.Map;
import com.synera.api.MapGLSurfaceView;
import com.synera.api.MapGlRenderer;
import com.synera.api.Pin;
import com.synera.api.Popup;
import com.synera.api.SyneraLayer;
import com.synera.api.type.MapLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.web.StubWebServer;

/**
 * What an app does with the library, on Robolectric as the Android host and the stand-in web
 * server behind the JVM's proxy. The GL thread's part is played by calling the renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class MapExample {
	/**
	 * Single-slot holders written by the anonymous listeners below and read once the frames have
	 * run.
	 */
	private final Map[] created = new Map[1];
	private final String[] address = new String[1];
	private final String[] messages = new String[1];

	@Test
	public void run() throws Exception {
		StubWebServer server = StubWebServer.start();
		// The tile disk cache lives under the activity's external files dir (see
		// CacheTest.cacheDir), so storage has to look mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapGLSurfaceView view = new MapGLSurfaceView(activity);
		activity.setContentView(view);
		// Must be registered before the renderer callbacks below, because created[0] is read
		// straight after them.
		view.setListener(new IMapListener() {
			public void onMapCreated(Map map) {
				created[0] = map;
			}
		});
		MapGlRenderer renderer = view.getRenderer();
		// Null GL objects are passed because no real GL context exists here; the surface is then
		// sized to 480 x 800 pixels.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		// Runs the work the map posted to the main thread; created[0] is expected to be set once
		// this returns.
		shadowOf(Looper.getMainLooper()).idle();

		Map map = created[0];
		map.setMessageListener(new IMessageListener() {
			public void onMessage(String message) {
				messages[0] = message;
			}
		});
		MapLocation centre = map.getLocation();
		map.addLayer(new SyneraLayer(activity, "traffic", 1, 1, 20));
		// The pin sits exactly on the map's centre, which is why the tap below lands near the
		// view's middle.
		Pin pin = new Pin(centre, "http://api.synera.com/map/images/icons_1x/pin.png");
		pin.setPopup(new Popup(activity.getResources(), "Silom", "The map's centre"));
		map.pushPin(pin);
		map.addLine(new Line("Silom Road", new MapLocation[] { centre, new MapLocation(100.5300, 13.7250) }));
		// Pins this adds are counted later by matching their tag against a "type":"tag" pattern.
		map.addTag("hotel");
		map.overLaysLoad(Map.OVERLAYS.CAMERA, null, 1, 20);
		map.setDrawScaleBar(true);
		map.getAddress(new IAddressListener() {
			public void onGetAddress(String result) {
				address[0] = result;
			}
		});

		// About 250 rounds over 5 s: draw one frame, deliver posted callbacks, then give
		// background loaders 20 ms.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A tap on the pin, beside the view's centre, shows its popup.
		long now = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at (242, 402), 2 px from the centre (240, 400) of the 480 x 800
		// surface, so it counts as a tap, not a long press.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 242, 402, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 242, 402, 0));
		// One frame lets the tap's effect on the popup reach the pin before it is read.
		renderer.onDrawFrame(null);

		System.out.println("popup shown after the tap: " + !pin.getPopup().requireReload);
		System.out.println("map status:\n" + messages[0]);
		// Counts the requests whose path matched the tile endpoint during the run.
		System.out.println("tiles requested: " + server.count("/mmmap/img.php"));
		System.out.println("layers: " + map.getAllLayer().length + ", lines: " + map.getAllLines().length);
		// getPinByTag takes a regular expression matched against each pin's tag text.
		System.out.println("pins: " + map.getAllPin().length + " (tags " + map.getPinByTag(".*\"type\":\"tag\".*").length
				+ ", cameras " + map.getPinByTag(".*\"type\":\"camera\".*").length + ")");
		System.out.println("address: " + address[0]);
		System.out.println("zoom " + map.getZoom() + ", scale " + map.getScale());
		server.stop();
	}
}
