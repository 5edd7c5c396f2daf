/*
 * Draws a Map with OpenGL ES 2.0 inside a GLSurfaceView. onSurfaceCreated builds the Map, places
 * it at a fixed start location and sets the view matrix. It must run before the other callbacks,
 * which all use map. onSurfaceChanged passes the size to the map, rebuilds the projection and the
 * shared mMVPMatrix, and, on the first call after creation, announces the map to the listeners.
 * onDrawFrame clears the frame, draws with mMVPMatrix and drops to render-when-dirty once the map
 * reports no animation. The ISetRenderMode methods forward to the object given at construction,
 * and the Map receives this renderer as that interface.
 */
package com.synera.api;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapGlRenderer implements GLSurfaceView.Renderer,ISetRenderMode{

	public Map map;

	/**
	 * Projection times view; rebuilt by onSurfaceChanged and setLookAtUp and read on every frame.
	 */
	private final float[] mMVPMatrix = new float[16];
	private final float[] mProjectionMatrix = new float[16];
	private final float[] mViewMatrix = new float[16];
	
	private float[] backgroundColor = {0.7f, 0.7f, 0.7f, 1.0f};
	private boolean calculateFPS = false;

	private Context context;
	private ISetRenderMode setRenderModeListener;
	/**
	 * Eye distance from the origin on z, shared by the view matrix and the frustum's near and far
	 * planes.
	 */
	private float dist = 1024f;

	private IMapReadyListener mapReadyListener;

	private ZoomControlListener zoomListener;
	private IMapListener listener;

	/**
	 * Set on surface creation and cleared after the first size change, so listeners hear of each
	 * new Map once and later resizes stay silent.
	 */
	private boolean isNewCreated = false;
	private float rotate = 90f;
	private long nLastTime;
	private int nFPS;
	
	public int defaultZoomLevel = 15;
	
	float upX, upY, upZ;
	
	public MapGlRenderer(Context context, ISetRenderMode setRenderMode, IMapReadyListener mapReadyListener, ZoomControlListener zoomListener){
		this.context = context;
		this.setRenderModeListener = setRenderMode;        
		this.mapReadyListener = mapReadyListener;
		this.zoomListener = zoomListener;
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		map.draw(mMVPMatrix);
		// The mode check avoids a forwarded call on every idle frame; the map switches back to
		// continuous rendering through the same interface.
		if (map.isNoAnimation() && setRenderModeListener.getRenderModeWhenNoAnimation() != GLSurfaceView.RENDERMODE_WHEN_DIRTY){
			setRenderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_WHEN_DIRTY, "NOTHING TO DRAW");
		}

		// Counts frames and logs the count whenever at least 1000 ms have passed since the last
		// log, then restarts the count.
		if (calculateFPS) {	
			nFPS++;
			long currentTime = System.currentTimeMillis();
			if (currentTime - nLastTime >= 1000L){
				LDLog.log(LDLog.LEVEL_VERBOSE, "FPS", "fps = " + nFPS);
				nFPS = 0;
				nLastTime = currentTime;
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		map.setMapWidth(width);
		map.setMapHeight(height);
		map.calculateOffset();
		
		GLES20.glClearDepthf(1f);
		GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glViewport(0, 0, width, height);
		LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Surface change:" + width + "/" + height);

		// Half-width is width/32, so a 1080-pixel width gives left and right of -33.75 and 33.75.
		// Near is dist/16 = 64 and far is dist*3 = 3072.
		Matrix.frustumM(mProjectionMatrix, 0, -width/32f, width/32f, -height/32f, height/32f, dist/16f, dist * 3f);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
		if (isNewCreated){
			if (listener != null){
				// With an Activity context onMapCreated is posted to the UI thread; otherwise it
				// runs on the GL thread calling this method.
				if (this.context instanceof Activity){
					((Activity)this.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onMapCreated(map);
						}
					});
				}
				else listener.onMapCreated(map);
			}
			if (mapReadyListener != null) mapReadyListener.onMapReady(map);
			isNewCreated = false;
		}
		
		int[] results = new int[50];
		// This GL query fills two values, the minimum and maximum line width. The loop logs
		// entries until it reaches a zero after the first one.
		GLES20.glGetIntegerv(GLES20.GL_ALIASED_LINE_WIDTH_RANGE, results, 0);
		for (int i = 0; i < results.length; i ++){
			if (i !=0 && results[i] == 0) break;
			LDLog.log(Log.DEBUG, "OpenGL", "OpenGL supports line width: " + results[i]);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The Map receives this renderer as its ISetRenderMode, so its render-mode calls come back
		// through the forwarding methods below.
		map = new Map(context, defaultZoomLevel, this, zoomListener);
		map.setLocation(new MapLocation(100.535811,13.729446));
		// Applies a listener set before the surface existed; setListener forwards later ones
		// directly.
		map.setListener(listener);
		
		GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
		//														  eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ
		Matrix.setLookAtM(mViewMatrix, 0, 0, 0, dist, 0, 0, 0, 0, 1f, 0);    
		
		// The announcement waits for onSurfaceChanged because the map has no width or height until
		// then.
		isNewCreated = true;
	}
	
	/**
	 * Rolls the camera about its view axis by changing only the up vector. The eye and center stay
	 * fixed; the drawing matrix follows.
	 */
	protected void setLookAtUp(float upX, float upY, float upZ){
		Matrix.setLookAtM(mViewMatrix, 0, 0, 0, dist, 0, 0, 0, upX, upY, upZ);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
		this.upX = upX;
		this.upY = upY;
		this.upZ = upZ;
	}
	
	public void setListener(IMapListener listener){
		this.listener = listener;
		// Before surface creation map is null, and onSurfaceCreated passes the stored listener on
		// instead.
		if (map != null) map.setListener(listener);
	} 
	
	@Override
	public void setRenderModeWhenNoAnimation(int renderMode, String from) {
		setRenderModeListener.setRenderModeWhenNoAnimation(renderMode, from);
	}

	@Override
	public int getRenderModeWhenNoAnimation() {
		return setRenderModeListener.getRenderModeWhenNoAnimation();
	}
	
	@Override
	public void requestRenderOnce(String from) {
		setRenderModeListener.requestRenderOnce(from);
	}
	
	public float[] getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(float[] backgroundColor) {
		this.backgroundColor = backgroundColor;
	} 
	
	@Override
	public void cancelUserFlink() {
		setRenderModeListener.cancelUserFlink();
	}
	
	public float getCameraRotate() {
		return rotate;
	}

	public void setCameraRotate(float rotate) {
		this.rotate = rotate;
	}
	
	/**
	 * Called on the GL thread once for each newly created Map, after its first size change.
	 */
	interface IMapReadyListener{
		public void onMapReady(Map map);
	}
}
