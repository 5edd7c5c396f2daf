/*
 * Base class of the map tests. For each test it starts a StubWebServer and a Robolectric Activity
 * with external storage reported as mounted, and it stops the server afterwards. startMap builds a
 * MapGLSurfaceView, calls the renderer's surface callbacks itself because no GL thread runs, and
 * takes the map the renderer holds. The helpers drawUntil, idle, field and ended let subclasses
 * step frames, run main-looper work, read private fields and wait for background threads.
 */
package com.synera.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.web.StubWebServer;

/**
 * Starts the map as an app does: a MapGLSurfaceView in an Activity, with the stand-in web server
 * behind the JVM's proxy settings. The test plays the GL thread's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestBase {
	/**
	 * The surface size passed to onSurfaceChanged; tests use it for the view's centre pixel and
	 * for fit checks.
	 */
	protected static final int WIDTH = 480, HEIGHT = 800;
	protected StubWebServer server;
	protected Activity activity;
	protected MapGLSurfaceView view;
	protected Map map;

	@Before
	public void startServer() {
		server = StubWebServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A new view in the activity, its surface created and sized; returns its map. */
	protected Map startMap(IMapListener listener) {
		view = new MapGLSurfaceView(activity);
		view.setId(1);
		activity.setContentView(view);
		// The listener is set before onSurfaceCreated and onSurfaceChanged run, so it is already
		// in place during them.
		if (listener != null) view.setListener(listener);
		view.getRenderer().onSurfaceCreated(null, null);
		view.getRenderer().onSurfaceChanged(null, WIDTH, HEIGHT);
		// Runs work posted to the main looper during setup before the map is read.
		idle();
		map = view.getRenderer().map;
		return map;
	}

	/** A field of o's own class, private or not. */
	protected static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** No thread of the library's inner class task is running. */
	protected static boolean ended(String task) {
		// Matches live threads whose own class name ends in $task, meaning a nested Thread
		// subclass; a Runnable run on a plain Thread is not seen.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$" + task));
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws frames, as the GL thread would, until done says so (at most 10 s). */
	protected void drawUntil(Callable<Boolean> done) throws Exception {
		// Each pass draws one frame, runs the main looper and then checks the condition, so a
		// condition met on the last frame before the deadline still passes; the 20 ms sleep gives
		// background threads time to work.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			view.getRenderer().onDrawFrame(null);
			idle();
			if (done.call()) return;
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
