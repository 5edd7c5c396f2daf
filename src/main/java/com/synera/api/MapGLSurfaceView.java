/*
 * Turns touch input into pan, pinch zoom, tilt and rotation of a map drawn by MapGlRenderer on an
 * OpenGL ES 2.0 surface, and saves and restores the map's contents across instance-state changes.
 * onTouchEvent first passes each event to a gesture detector (double tap, long press, single tap,
 * fling), then handles down, move, extra-pointer and up events itself, changing renderer.map's
 * translation, scale, tilt and rotation while holding that object's lock. Fling, animated zoom and
 * set-zoom run on their own threads (FlingingTask, ZoomingTask, SetZoomTask), which step the same
 * map under the same lock and request renders. While a finger or an animation is active the view
 * renders only on demand, and it goes back to continuous rendering once isTouching, isFlinging and
 * isZooming allow it; isZooming is claimed and released under zoomingLockObj. State saved by
 * onSaveInstanceState is held until onMapReady applies it to the new map.
 */
package com.synera.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorFling;
import com.synera.api.type.CustomInterpolatorZoom;
import com.synera.api.type.MapLocation;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is its own render-mode controller, map-ready listener and zoom control; the interface
 * methods near the end of the class route to the animated zoom tasks and the render-mode rules.
 */
public class MapGLSurfaceView extends GLSurfaceView implements ISetRenderMode, MapGlRenderer.IMapReadyListener, ZoomControlListener {	
	/**
	 * Notified before every render-mode change, including the changes the view makes for itself
	 * during gestures and animations.
	 */
	private IRenderModeListener renderModeListener;
	/**
	 * True from the first finger down until the last finger up; while set, FlingingTask,
	 * ZoomingTask and setRenderModeWhenNoAnimation do not switch back to continuous rendering.
	 */
	private boolean isTouching = false;
	/**
	 * panStartPoint is the screen anchor of a one-finger pan, center is the two-finger midpoint at
	 * the previous event, and startCenter is the midpoint when the second finger landed (used by
	 * the tilt test).
	 */
	private PointF panStartPoint, center, startCenter;
	/**
	 * One-finger pan sets the translation to this start value plus the whole finger offset since
	 * the anchor, rather than adding up per-event deltas.
	 */
	private float startPanX;
	private float startPanY;
	private float diffX;
	private float diffY;
	/**
	 * For a level scale s = 1/2^(MAX_ZOOM_LEVEL - zoomLevel), pinch zoom and SetZoomTask move up a
	 * level above s·√2 and down a level below s·√2/2. Example: s = 1/8 gives about 0.177 and
	 * 0.088; if the level then rises by one, the scale is set to (1/4)·√2/2 ≈ 0.177, so the
	 * picture does not jump.
	 */
	public static double pointToChangeLevel = Math.sqrt(2);
	/**
	 * baseDistance is the finger spacing when the second finger landed; diffDistance holds the
	 * spacing of the previous move and, briefly during a move, the change since then.
	 */
	private float baseDistance;
	private float diffDistance;
	private MapGlRenderer renderer;
	private float tmpSpacing;
	/**
	 * One Timer thread runs the delayed pan re-enable tasks and the delayed return to continuous
	 * rendering.
	 */
	private Timer timer;
	private FlingingTask animateTask;
	private ZoomingTask animateTaskZoom;
	private SetZoomTask setZoomAnimationTask;
	/**
	 * Read and written from the UI thread and the animation threads alike.
	 */
	private boolean isZooming = false;
	private boolean isFlinging = false;
	/**
	 * cameraAngle and angle both hold the finger-line angle when the second finger landed;
	 * cameraAngleBase, angleBase and startTilt hold the camera rotation, map rotation and tilt at
	 * that moment.
	 */
	private float cameraAngle, cameraAngleBase, angle, angleBase, startTilt;
	/**
	 * Guards the single isZooming claim shared by zoomInWithAnimation, zoomOutWithAnimation and
	 * ZoomingTask.
	 */
	private Object zoomingLockObj = new Object();
	/**
	 * Once a two-finger move fails the tilt test this stays true until the next finger lands, so
	 * the gesture cannot switch back to tilting.
	 */
	private boolean alreadyOutOfSetTilt;
	/**
	 * In track-user mode panning is blocked (allowPan false) until this task runs after a delay.
	 */
	private TimerTask allowPanTask;
	private boolean allowPan = true;
	private Context context;
	/**
	 * Bundle from onRestoreInstanceState, applied later by restoreState.
	 */
	private Bundle savedState;
	private GestureDetectorCompat mDetector;
	/**
	 * In milliseconds; a first finger down waits half of it, a finger lift waits all of it.
	 */
	private long delayAfterPinchInTrackUserMode = 300;
	private long twoPointerDownTimestamp;
	/**
	 * Set when a finger lands and cleared once the spacing moves more than 20 px from
	 * baseDistance, so only a two-finger tap that does not spread or pinch zooms out.
	 */
	private boolean doTwoPinchZoomOut;
	protected boolean cancelUserFlink;
	public MapGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}
	
	public MapGLSurfaceView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}
	
	public void setListener(IMapListener listener) {
		renderer.setListener(listener);
		
	}
	
	@Override
	public void onPause() {
		// Stops the location request and the compass before the GL thread is paused.
		renderer.map.cancelGetCurrentLocation();
		renderer.map.disableCompass();
		super.onPause();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init(Context context) {
		// Create an OpenGL ES 2.0 context.
		setEGLContextClientVersion(2);
				
		// Set the Renderer for drawing on the GLSurfaceView
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		// This view fills three of the renderer's constructor arguments, matching the
		// renderer-facing interfaces it implements.
		renderer =  new MapGlRenderer(context, this, this, this);
		setRenderer(renderer);
		
		// Render the view continuously by default
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		timer = new Timer();
		// The points start at (-1, -1) and get real values only from the first touch.
		panStartPoint = new PointF(-1, -1);
		center = new PointF(-1, -1);
		startCenter = new PointF(-1, -1);
		// The detector feeds MapGestureListener from onTouchEvent.
		mDetector = new GestureDetectorCompat(context, new MapGestureListener());
	}
	
	/**
	 * Sets the scale to 1/2^(20 - zoomLevel) while holding the map; for zoomLevel 17 that is
	 * 1/(1<<3) = 0.125.
	 */
	protected void scaleToDefaule() {
		synchronized (renderer.map) {
			renderer.map.scale((float)(1.0 / (1<<(20-renderer.map.zoomLevel))));
		}
	}
	
	@Override
	public void setRenderMode(int renderMode) {
		// The listener hears the new mode before GLSurfaceView applies it.
		if(renderModeListener != null) renderModeListener.onRenderModeChanged(renderMode);
		super.setRenderMode(renderMode);
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
	private float x, y;
	private float panX, panY;
	private float tmpRotate;
	private float cos, sin;   
	private boolean isTilt;
	private float dx, dy;
	public boolean onTouchEvent(final MotionEvent event) {
		// Without a map the event is not consumed.
		if(renderer.map == null) return false;
		// When the detector's listener reports an event handled (a double tap that started a
		// zoom), the manual handling below is skipped.
		if(mDetector.onTouchEvent(event)) {
			return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			isTouching = true;
			
			isTilt = false;
			
			// Keeps a scrolling parent from taking the gesture, except when the map sits in a
			// drawer.
			if(getParent() != null && !renderer.map.isDrawerChild()) getParent().requestDisallowInterceptTouchEvent(true);
			// During a gesture frames are drawn only on request; each handled event calls
			// requestRender at the end of this method.
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			// A new touch stops a running fling and set-zoom animation and any map animation, so
			// the finger takes over from where they left the map.
			if (animateTask != null && animateTask.isAlive()) {
				animateTask.interrupt();
			}
			if (setZoomAnimationTask != null && setZoomAnimationTask.isAlive()) {
				setZoomAnimationTask.interrupt();
			}
			
			renderer.map.cancelAnimation();
			// in track-user mode panning is enabled only after a short delay
			if ((renderer.map.mode & Map.MODE_TRACK_USER) != 0) {
				// Only the most recent re-enable task may fire.
				if(allowPanTask != null) allowPanTask.cancel();
				// After the delay the task anchors the pan at this down event and sets ignoreOnce,
				// so the first move after it re-anchors at the finger's position at that time.
				allowPanTask = new TimerTask() {
					@Override
					public void run() {
						panStartPoint.set(event.getX(), event.getY());
						startPanX = renderer.map.xTranslate;
						startPanY = renderer.map.yTranslate;
						ignoreOnce = true;
						allowPan = true;
					}
				};
				allowPan = false;
				// With the default delay this is 150 ms.
				timer.schedule(allowPanTask, delayAfterPinchInTrackUserMode/2);
			} else {
				// Outside track-user mode the pan is anchored right away.
				panStartPoint.set(event.getX(), event.getY());
				startPanX = renderer.map.xTranslate;
				startPanY = renderer.map.yTranslate;
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// While the map ignores touch, moves are consumed without changing the map.
			if (renderer.map.isIgnoreTouch()){
				LDLog.log(Log.DEBUG, "touch","Ignore touch");
				return true;
			}
			if(getParent() != null && !renderer.map.isDrawerChild()) getParent().requestDisallowInterceptTouchEvent(true);
			
			if (event.getPointerCount() == 1) {
				diffX = event.getX() - panStartPoint.x;
				diffY = event.getY() - panStartPoint.y;
				// ignoreOnce is set when a finger lifts and by the delayed pan task. The next
				// single-finger move then only re-anchors panStartPoint and startPan, so the map does
				// not jump to the remaining finger.
				if (!ignoreOnce && allowPan) {
					synchronized (renderer.map) {
						// Screen pixels become map units by dividing by the scale; at scale 0.5 a
						// 10 px drag moves 20 units.
						x = diffX / renderer.map.scale;
						y = diffY / renderer.map.scale;
	
						// tmpRotate is the camera rotation when the camera can rotate, otherwise
						// the map rotation plus 90, so the unrotated view always gives 90.
						if (renderer.map.isCanRotateCamera()) {
							tmpRotate = renderer.getCameraRotate();
						} else {
							tmpRotate = renderer.map.rotate + 90;
						}
	
						// At 90, sin is 1 and cos is 0 and the rotated formula reduces to (x, -y),
						// which the else branch uses directly; screen y grows downward while map y
						// runs the other way.
						if (tmpRotate != 90) {
							cos = (float) Math.cos(Math.toRadians(tmpRotate));
							sin = (float) Math.sin(Math.toRadians(tmpRotate));
							renderer.map.pan(startPanX + (x * sin + y * cos),
									startPanY + (x * cos - y * sin), true);
							
						} else {
							renderer.map.pan(startPanX + x, startPanY - y, true);
						}
					}
				} else if (allowPan) {
					LDLog.log(Log.VERBOSE, "touch","Ignore once but allow pan");
					panStartPoint.set(event.getX(), event.getY());
					startPanX = renderer.map.xTranslate;
					startPanY = renderer.map.yTranslate;
					ignoreOnce = false;
				}
			} else if (event.getPointerCount() == 2) {
				synchronized (renderer.map) {
					// In track-user mode two fingers never pan; they still zoom and rotate below.
					if ((renderer.map.mode & Map.MODE_TRACK_USER) == 0) {
						// x and y are the midpoint's movement since the previous event in map
						// units, so this pan adds to the current translation.
						x = ((float) (event.getX(1) + event.getX(0)) / 2 - center.x) / renderer.map.scale;
						y = ((float) (event.getY(1) + event.getY(0)) / 2 - center.y) / renderer.map.scale;
						
						if (renderer.map.isCanRotateCamera()) {
							tmpRotate = renderer.getCameraRotate();
						} else {
							tmpRotate = renderer.map.getRotate() + 90;
						}
						
						if (tmpRotate != 90) {
							cos = (float) Math.cos(tmpRotate * Math.PI / 180);
							sin = (float) Math.sin(tmpRotate * Math.PI / 180);
							dx = (x * sin + y * cos);
							dy = (x * cos - y * sin);
						} else {
							dx = x;
							dy = -y;
						}
						
						
						// A tilt is tried until the gesture has once failed the test below.
						if (renderer.map.canTilt && !alreadyOutOfSetTilt) {
							float tx = (float) (event.getX(1) + event.getX(0)) / 2 - startCenter.x;
							float ty = (float) (event.getY(1) + event.getY(0)) / 2 - startCenter.y;
							
							// The fingers must have started roughly side by side: their line
							// within 20° of horizontal, in either order of fingers (near 0°/360°
							// or near 180°).
							boolean isCorrectAngleForSetTilt = (cameraAngle > 0 && cameraAngle < 20) || (cameraAngle > 340 && cameraAngle < 360) || (cameraAngle > 160 && cameraAngle < 200);
							// The midpoint must drift less than 100 px sideways from where it
							// started, the finger line must turn less than 10°, and the spacing
							// must change by no more than 100 px.
							boolean isCenterPointGoingUpStraight = Math.abs(tx) < 100;
							boolean isAngleNotChange = Math.abs(getAngle(event) - cameraAngle) < 10;
							boolean isHorizontalZoom = Math.abs(spacing(event) - baseDistance) > 100;
						
							if (isCorrectAngleForSetTilt && isCenterPointGoingUpStraight && isAngleNotChange && !isHorizontalZoom)  {
								// Moving the midpoint up 50 px (ty = -50) raises the tilt by 5; a
								// value outside 0..MAX_TILT is dropped, but the gesture stays a
								// tilt.
								float tiltTemp = (float) (startTilt - ty / 10.0);
								if (tiltTemp >= 0 && tiltTemp <= Map.MAX_TILT) {
									renderer.map.tilt = tiltTemp;
									isTilt = true;
								}
							} else {
								// Failing the test pans instead and latches alreadyOutOfSetTilt.
								renderer.map.pan(renderer.map.xTranslate + dx,
										renderer.map.yTranslate + dy, true);
								isTilt = false;
								alreadyOutOfSetTilt = true;
							}
						} else {
							renderer.map.pan(renderer.map.xTranslate + dx,
									renderer.map.yTranslate + dy, true);
							isTilt = false;
						}
					}
					tmpSpacing = spacing(event);
		
					// diffDistance held the previous spacing, so it now holds the change; spacing
					// 200 then 210 gives +10.
					diffDistance = tmpSpacing - diffDistance;
					if (Math.abs(tmpSpacing - baseDistance) > 20) {
						doTwoPinchZoomOut = false;
					}
					// panX/panY is the translation that puts the previous midpoint at the view
					// centre at the old scale; after scaling, the offset is added back at the new
					// scale, so the map point under the fingers stays put.
					panX = 0; panY = 0;
					if ((renderer.map.mode & Map.MODE_TRACK_USER) == 0) {
						panX = renderer.map.xTranslate - (center.x - getWidth()/2) / renderer.map.scale;
						panY = renderer.map.yTranslate + (center.y - getHeight()/2) / renderer.map.scale;
					}
					
					if (diffDistance > 0) {
						// The scale step is diffDistance·scale/zoomStep, so it grows with the
						// current scale; it is applied only while it stays below the upper limit
						// of the level.
						if (renderer.map.scale + diffDistance / (renderer.map.zoomStep / renderer.map.scale) < (1.0f/(1 << (Map.MAX_ZOOM_LEVEL - renderer.map.zoomLevel))) * pointToChangeLevel) {
							if ((renderer.map.mode & Map.MODE_TRACK_USER) == 0) {
								renderer.map.pan(panX, panY, false);
							}

							// While a tilt gesture is active the scale is left as it is.
							if (!isTilt) {
								renderer.map.scale(renderer.map.scale + diffDistance / (renderer.map.zoomStep / renderer.map.scale));
							}
							
							if ((renderer.map.mode & Map.MODE_TRACK_USER) == 0) {
								panX = renderer.map.xTranslate + (center.x - getWidth()/2) / renderer.map.scale;
								panY = renderer.map.yTranslate - (center.y - getHeight()/2) / renderer.map.scale;
								renderer.map.pan(panX, panY, false);
							}
						} else {
							// At the upper limit the map is asked for the next level; when it
							// agrees, the scale lands on the new level's lower limit s·√2/2.
							if (renderer.map._zoomIn(false)) {
								if (!isTilt) {
									renderer.map.scale((float)(1.0 /(1 << (Map.MAX_ZOOM_LEVEL - renderer.map.zoomLevel))) * (float) (pointToChangeLevel/2));	
								}
							}
						}
					} else {
						// Shrinking is compared with the level's lower limit s·√2/2.
						if (renderer.map.scale - (-diffDistance) / (renderer.map.zoomStep / renderer.map.scale) > ((1.0f/(1 << (Map.MAX_ZOOM_LEVEL - renderer.map.zoomLevel))) * pointToChangeLevel)/2) {
							if ((renderer.map.mode & Map.MODE_TRACK_USER) == 0) {
								renderer.map.pan(panX, panY, false);
							}

							if (!isTilt) {
								renderer.map.scale(renderer.map.scale - (-diffDistance) / (renderer.map.zoomStep / renderer.map.scale));
							}

							if ((renderer.map.mode & Map.MODE_TRACK_USER) == 0) {
								panX = renderer.map.xTranslate + (center.x - getWidth()/2) / renderer.map.scale;
								panY = renderer.map.yTranslate - (center.y - getHeight()/2) / renderer.map.scale;
								renderer.map.pan(panX, panY, false);
							}
						} else {
		
							// At the lower limit the map is asked for the previous level; when it
							// agrees, the scale lands on that level's upper limit s·√2.
							if (renderer.map._zoomOut(false)) {
								if (!isTilt) {
									renderer.map.scale((float)(1.0 /(1 << (Map.MAX_ZOOM_LEVEL - renderer.map.zoomLevel))) * (float) (pointToChangeLevel));
								}							
							}
						}
					}
					// Spacing and midpoint are kept for the next move's difference.
					diffDistance = tmpSpacing;
					center.set((float) (event.getX(1) + event.getX(0)) / 2,
							   (float) (event.getY(1) + event.getY(0)) / 2);
		
					if (renderer.map.canRotate) {
						// Turning the fingers from 30° to 50° adds 20° to the map rotation held
						// when they landed.
						renderer.map.rotate = (angleBase + (getAngle(event) - angle)) % 360;
					} else if (renderer.map.canRotateCamera) {
				        // Java's % keeps the sign, so the angle can be negative; -270 is the same
				        // direction as 90, hence the second snap range.
				        newCameraAngle = (cameraAngleBase + (getAngle(event) - cameraAngle)) % 360;
				        // snap to the default camera angle
				        if ( (newCameraAngle > 87 && newCameraAngle < 93) || (newCameraAngle > -273 && newCameraAngle < -267)) {
				        	newCameraAngle = 90;
				        }
				        renderer.setCameraRotate(newCameraAngle);
				        // At 90° the up vector is about (0, 1, 0).
				        renderer.setLookAtUp(-(float)Math.cos(newCameraAngle * Math.PI / 180),
				        		             (float)Math.sin(newCameraAngle * Math.PI / 180),
				        		             0);
				        // The scale bar and cross sign are drawn only at the default camera angle.
				        if(renderer.getCameraRotate() != 90) {
				        	renderer.map.setDrawScaleBar(false);
				        	renderer.map.setDrawCrossSign(false);
				        } else {
				        	renderer.map.setDrawScaleBar(true);
				        	renderer.map.setDrawCrossSign(true);
				        }
					}
				}
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			// Another finger lands: this records the baseline for pinch, tilt and rotation that
			// the move handler measures against.
			if(getParent() != null && !renderer.map.isDrawerChild()) getParent().requestDisallowInterceptTouchEvent(true);
			isTouching = true;
			isTilt = false;
			diffDistance = spacing(event);
			baseDistance = diffDistance;
			center.set((float) (event.getX(1) + event.getX(0)) / 2,
					(float) (event.getY(1) + event.getY(0)) / 2);
			startCenter.set((float) (event.getX(1) + event.getX(0)) / 2,
					(float) (event.getY(1) + event.getY(0)) / 2);

			startPanX = renderer.map.xTranslate;
			startPanY = renderer.map.yTranslate;
			startTilt = renderer.map.tilt;
			cameraAngleBase = renderer.getCameraRotate();
			angleBase = renderer.map.getRotate();

			// Both angle baselines take the current finger-line angle; getAngle gives -1 when the
			// pointer count is not two.
			cameraAngle = angle = getAngle(event);
			// Each new pinch may try tilting again.
			alreadyOutOfSetTilt = false;
			if (animateTask != null && animateTask.isAlive()) {
				animateTask.interrupt();
			}
			doTwoPinchZoomOut = true;
			// Only the landing of exactly the second finger starts the tap timer.
			if (event.getPointerCount() == 2) twoPointerDownTimestamp = System.currentTimeMillis();
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			if(getParent() != null && !renderer.map.isDrawerChild()) getParent().requestDisallowInterceptTouchEvent(false);
			// The finger still down re-anchors on its next move instead of panning by its offset
			// from the old anchor.
			ignoreOnce  = true;
			// In track-user mode panning stays off for the full delay after a lift, 300 ms by
			// default.
			if ((renderer.map.mode & Map.MODE_TRACK_USER) != 0) {
				if(allowPanTask != null) allowPanTask.cancel();
				allowPanTask = new TimerTask() {
					@Override
					public void run() {
						allowPan = true;
					}
				};
				allowPan = false;
				timer.schedule(allowPanTask, delayAfterPinchInTrackUserMode);
			}
			// downTime is the time since the second finger landed; 80 ms without spreading past 20
			// px zooms out around the two fingers' midpoint.
			long downTime = System.currentTimeMillis();
			downTime -= twoPointerDownTimestamp;
			// a quick two-finger tap zooms out
			if (event.getPointerCount() == 2 && downTime < 100 && doTwoPinchZoomOut) zoomOutWithAnimation(event);
			
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			try {
				if(getParent() != null && !renderer.map.isDrawerChild()) getParent().requestDisallowInterceptTouchEvent(false);
			} catch (Exception e) {
				
			}
			isTouching = false;
			// After 100 ms continuous rendering returns, unless a fling or zoom thread is still
			// alive.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if ((animateTask == null || !animateTask.isAlive()) && (animateTaskZoom == null || !animateTaskZoom.isAlive())) {
						setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
					}
				}
			}, 100);
		} else {
			// Other actions, such as a cancel, go to performClick.
			performClick();
		}
		requestRender("user touch event");
		return true;
	}
	
	/**
	 * Gives the direction from pointer 0 to pointer 1 in degrees 0 to 360; y is negated because
	 * screen y grows downward, so pointer 1 straight to the right gives 0 and straight above gives
	 * 90.
	 */
	private float getAngle(MotionEvent xy) {
	    if (xy.getPointerCount() != 2) {
	        return -1;
	    } else {
	        double tmp = Math.atan2(-(xy.getY(1) - xy.getY(0)),
	                xy.getX(1) - xy.getX(0));
	        tmp = tmp >= 0 ? tmp : tmp + 2 * Math.PI;
	        return (float) Math.toDegrees(tmp);
	    }
	}
	/**
	 * Euclidean distance in pixels between pointers 0 and 1.
	 */
	private float spacing(MotionEvent event) {
		return (float)Math.sqrt((event.getX(0) - event.getX(1))*(event.getX(0) - event.getX(1)) + (event.getY(0) - event.getY(1))*(event.getY(0) - event.getY(1))); 
	}

	/**
	 * Package-private and also set from Timer threads.
	 */
	boolean ignoreOnce;

	private float newCameraAngle;
	
	class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			
			if (!renderer.map.canZoomIn()) return false;
			
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			
			// When doubleClickMap returns true the map has handled the tap and no zoom starts;
			// otherwise any previous zoom is interrupted and a new one zooms in around the tap
			// point.
			if (!renderer.map.doubleClickMap(e)) {
				if (animateTaskZoom != null) {
					animateTaskZoom.interrupt();
				}
				animateTaskZoom = new ZoomingTask(renderer, true, e);
				animateTaskZoom.start();
			}
			
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			renderer.map.longClickOnMap(e);
			// The view may be rendering on demand, so the change from the long press is drawn
			// explicitly.
			renderer.requestRenderOnce("user long press");
			super.onLongPress(e);
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// map the tap point through the map rotation around the map center
			float x = e.getX();
			float y = e.getY();
			float centerX = renderer.map.getMapWidth()/2;
			float centerY = renderer.map.getMapHeight()/2;
			float distance = (float)Math.sqrt( (x-centerX)*(x-centerX) +  (y-centerY)*(y-centerY));
			float beta = renderer.map.getRotate();
			float alpha ;
			float newX = x;
			float newY = y;
			// With beta 0, l1 is 0 and the point is unchanged; with beta 180 the point is
			// reflected through the centre, newX = 2·centerX - x.
			if(y >= centerY) {
				float dx = x-centerX;
				float dy = y-centerY;
				if(beta != 180) {
					alpha = (float)Math.toDegrees(Math.atan(dx/dy));
					float gamma = 90-alpha;
					float chi = (180-beta)/2;
					float epsilon = 180 - gamma - chi;
					float l1 = (float)(distance*Math.sin(Math.toRadians(beta)));
					// l2 = d·sin β / sin((180 - β)/2) = 2d·sin(β/2), the chord a point at distance
					// d travels when turned by β; ang = gamma - chi gives that chord's direction.
					float l2 = (float)(l1/Math.sin(Math.toRadians(chi)));
					float ang = 180 - (2*chi + epsilon);
					float newDx  = (float)(l2*Math.cos(Math.toRadians(ang)));
					float newDy  = (float)(l2*Math.sin(Math.toRadians(ang)));
					newX = x - newDx;
					newY = y - newDy;
				} else {
					newX = x - 2*dx;
					newY = y - 2*dy;
				}
			} else {
				// Above the centre the offsets are measured from the point toward the centre, so
				// the signs of the result flip.
				float dx = centerX-x;
				float dy = centerY-y;
				if(beta != 180) {
					alpha = (float)Math.toDegrees(Math.atan(dx/dy));
					float gamma = 90-alpha;
					float chi = (180-beta)/2;
					float epsilon = 180 - gamma - chi;
					float l1 = (float)(distance*Math.sin(Math.toRadians(beta)));
					float l2 = (float)(l1/Math.sin(Math.toRadians(chi)));
					float ang = 180 - (2*chi + epsilon);
					float newDx  = (float)(l2*Math.cos(Math.toRadians(ang)));
					float newDy  = (float)(l2*Math.sin(Math.toRadians(ang)));
					newX = x + newDx;
					newY = y + newDy;
				} else {
					newX = x + 2*dx;
					newY = y + 2*dy;
				}
			}
			// The event is changed in place, so clickOnMap and the superclass see the adjusted
			// location. A tap on the centre itself stays there (the sums above give NaN for it).
			if (distance > 0) e.setLocation(newX, newY);
			renderer.map.clickOnMap(e);
			return super.onSingleTapUp(e);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
			// Flings are dropped while touch is ignored and during a tilt gesture.
			if (renderer.map.isIgnoreTouch() || isTilt){
				LDLog.log(Log.DEBUG, "Touch/Tilt", "Ignore fling");
				return true;
			}
			if ((renderer.map.mode & Map.MODE_TRACK_USER) != 0) {
				LDLog.log(Log.DEBUG, "Flink", "Ignore fling gesture because user is in TRACK_USER mode.");
				return true;
			}
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			
			// An earlier fling was already interrupted by the ACTION_DOWN that began this gesture.
			animateTask = new FlingingTask(renderer, velocityX, velocityY);
			animateTask.start();
			
			// SimpleOnGestureListener.onFling returns false, so onTouchEvent still runs its
			// ACTION_UP branch for the same event.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	
	/**
	 * Runs on its own thread and writes the outer x, y, tmpRotate, cos and sin, which onTouchEvent
	 * also uses.
	 */
	class FlingingTask extends Thread {
		private MapGlRenderer renderer;
		private float velocityX, velocityY;
		private CustomInterpolatorFling interpolator;
		private boolean cancel = false;
		public FlingingTask(MapGlRenderer renderer, float velocityX, float velocityY) {
			this.renderer = renderer;
			this.velocityX = velocityX;
			this.velocityY = velocityY;
			interpolator = new CustomInterpolatorFling();
		}
		
		@Override
		public void run() {
			isFlinging = true;
			
			// Velocity in px/s becomes map units per step; 2000 px/s at scale 0.5 gives 40,
			// multiplied by the interpolator value for each step, and each step adds to the
			// current translation.
			float tmpX = velocityX / 100 / renderer.map.scale;
			float tmpY = velocityY / 100 / renderer.map.scale;
			// Steps 0 to 60 with 15 ms sleeps, about 0.9 s plus drawing time.
			int loop = 60;
			int timeInterval = 15;
			for (int i = 0; i <= loop; i++) {
				if (cancel) break;
				synchronized (renderer.map) {
					float diff = interpolator.getInterpolation((float)i/loop);
					x = tmpX * diff;
					y = tmpY * diff;		
					
					if (renderer.map.isCanRotateCamera()) {
						tmpRotate = renderer.getCameraRotate();
					} else {
						tmpRotate = renderer.map.getRotate() + 90;
					}
					if (tmpRotate != 90) {
						cos = (float) Math.cos(tmpRotate * Math.PI / 180);
						sin = (float) Math.sin(tmpRotate * Math.PI / 180);
						// The same rotation mapping as the one-finger pan.
						renderer.map.pan(renderer.map.xTranslate + (y * cos + x * sin),
								renderer.map.yTranslate + (x * cos - y * sin), false);
					} else {
						renderer.map.pan(renderer.map.xTranslate + x,
								renderer.map.yTranslate - y, false);
					}
				}
				
				requestRender("user flinging");
				try {
					Thread.sleep(timeInterval);
				} catch (InterruptedException e) {
					// An interrupt ends the fling without onPostExecute, so the render mode is
					// left to whoever interrupted it.
					isFlinging = false;
					return;
				}
			}
			isFlinging = false;
			onPostExecute();
		}
		
		private void onPostExecute() {
			if (!isTouching && !isZooming) setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
		
		@Override
		public void interrupt() {
			// The flag also stops the loop when the interrupt arrives outside sleep.
			cancel = true;
			isFlinging = false;
			super.interrupt();
		}
	}
	
	class ZoomingTask extends Thread {
		private MapGlRenderer renderer;
		private float x, y;
		private boolean isZoomIn;
		private float currentScale;
		private float diffScale;
		private CustomInterpolatorZoom interpolator;
		private boolean cancel = false;
		public ZoomingTask(MapGlRenderer renderer, boolean isZoomIn, MotionEvent e) {
			this.renderer = renderer;
			this.isZoomIn = isZoomIn;
			
			float scaleTo;
			if (isZoomIn) {
				// The target is the scale of the next level up or down; with MAX_ZOOM_LEVEL -
				// zoomLevel = 3, 1/8 goes to 1/4 (diffScale 0.125) or to 1/16 (diffScale -0.0625).
				scaleTo = (1.0f/(1 << (Map.MAX_ZOOM_LEVEL - (renderer.map.zoomLevel + 1))));
			} else {
				scaleTo = (1.0f/(1 << (Map.MAX_ZOOM_LEVEL - (renderer.map.zoomLevel - 1))));
			}
			
			currentScale = renderer.map.scale;
			diffScale = scaleTo - currentScale;
			
			// x and y are the anchor's offset from the view centre; a null event anchors at the
			// centre (offset 0).
			if (e == null) {
				x = 0;
				y = 0;
			} else {
				if (e.getPointerCount() == 2) {
					
					x = ((float) (e.getX(0) + e.getX(1)) / 2 - getWidth()/2);
					y = ((float) (e.getY(0) + e.getY(1)) / 2 - getHeight()/2);
				} else {
					x = e.getX() - getWidth()/2;
					y = e.getY() - getHeight()/2;
				}
			}			
			interpolator = new CustomInterpolatorZoom();
		}
		
		@Override
		public void run() {
			// Steps 0 to 15 with 10 ms sleeps.
			int loop = 15;
			int interval = 10;
			renderer.map.isZooming = true;
			for (int i = 0; i <= loop; i++) {
				if (cancel) break;
				
				float tmpX1 = 0, tmpY1 = 0;
				
				// Each step moves the anchor to the centre, scales, then moves it back at the new
				// scale, so the point under the finger stays fixed; in track-user mode only the
				// scale changes.
				if ((renderer.map.mode & Map.MODE_TRACK_USER) == 0) {
					tmpX1 = renderer.map.xTranslate - x/renderer.map.scale;
					tmpY1 = renderer.map.yTranslate + y/renderer.map.scale;
				}
				
				synchronized (renderer.map) {
					if ((renderer.map.mode & Map.MODE_TRACK_USER) == 0) {
						renderer.map.pan(tmpX1, tmpY1, false);
					}
					renderer.map.scale(currentScale + interpolator.getInterpolation((float) i/loop)*diffScale);
					tmpX1 = renderer.map.xTranslate + x/renderer.map.scale;
					tmpY1 = renderer.map.yTranslate - y/renderer.map.scale;
					if ((renderer.map.mode & Map.MODE_TRACK_USER) == 0) {
						renderer.map.pan(tmpX1, tmpY1, false);
					}
				}

				requestRender("zooming task");
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					// An interrupt sets cancel first, so onPostExecute is skipped.
					break;
				}
			}
			renderer.map.isZooming = false;
			if (!cancel) onPostExecute();
		}
		
		/**
		 * Releases the isZooming claim and sets cancel so a later interrupt cannot release a newer
		 * claim, then commits the level through zoomIn or zoomOut.
		 */
		protected void onPostExecute() {
			synchronized (zoomingLockObj) {
				isZooming = false;
				cancel = true;
			}
			if (isZoomIn) renderer.map.zoomIn(false);
			else renderer.map.zoomOut(false);
			if (!isTouching && !isFlinging) {
				setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				renderer.map.requestContinusly();
			}
		}
		
		/**
		 * Gives up the view's claim unless the task already did, so a newer claim stays.
		 */
		@Override
		public void interrupt() {
			synchronized (zoomingLockObj) {
				if (!cancel) isZooming = false;
				cancel = true;
			}
			super.interrupt();
		}
	}
	
	/**
	 * Steps the scale by a growing increment (2, 4, 6 ... in spacing units), using the same
	 * level-crossing limits as pinch zoom. currentZoomLevel changes only when a level is actually
	 * crossed; the task stops when the map refuses the next level.
	 */
	class SetZoomTask extends Thread {
		int targetZoomLevel;
		int currentZoomLevel;
		boolean cancel;
		public SetZoomTask(int targetZoomLevel, int currentZoomLevel) {
			this.targetZoomLevel = targetZoomLevel;
			this.currentZoomLevel = currentZoomLevel;
		}
		
		@Override
		public void run() {
			float diffDistance = 0;
			// The task renders only while it holds a permit of the shared manual-render semaphore,
			// and keeps the permit until the loop ends.
			boolean doRequestRender = Map.semaphoreManualRender.tryAcquire();
			while (currentZoomLevel != targetZoomLevel && !cancel) {
				if (currentZoomLevel > targetZoomLevel) diffDistance -= 2;
				else diffDistance += 2;
				
				// Each step holds the map, as ZoomingTask does; a stopped task takes no further step.
				synchronized (renderer.map) {
					// setZoomWithAnimation interrupts while holding the map, so cancel is checked
					// again once this task has the lock.
					if (cancel) break;
					if (diffDistance > 0) {
						if (renderer.map.scale + diffDistance / (renderer.map.zoomStep / renderer.map.scale) < (1.0f/(1 << (Map.MAX_ZOOM_LEVEL - renderer.map.zoomLevel))) * pointToChangeLevel) {

							renderer.map.scale(renderer.map.scale + diffDistance / (renderer.map.zoomStep / renderer.map.scale));
						} else {
							// If the map refuses the level, the loop ends rather than pushing the
							// scale further.
							if (renderer.map._zoomIn(false)) {
							
								renderer.map.scale((float)(1.0 /(1 << (Map.MAX_ZOOM_LEVEL - renderer.map.zoomLevel))) * (float) (pointToChangeLevel/2));
								currentZoomLevel++;
							} else break;
						}
					} else {
						if (renderer.map.scale - (-diffDistance) / (renderer.map.zoomStep / renderer.map.scale) > ((1.0f/(1 << (Map.MAX_ZOOM_LEVEL - renderer.map.zoomLevel))) * pointToChangeLevel)/2) {
						
							renderer.map.scale(renderer.map.scale - (-diffDistance) / (renderer.map.zoomStep / renderer.map.scale));
						} else {
	
							if (renderer.map._zoomOut(false)) {
								renderer.map.scale((float)(1.0 /(1 << (Map.MAX_ZOOM_LEVEL - renderer.map.zoomLevel))) * (float) (pointToChangeLevel));
								currentZoomLevel--;
							} else break;
						}
					}
				}
				if (doRequestRender) {
					requestRender("set zoom animation");
				} else {
					// Without a permit, acquisition is tried again at each step; once acquired it
					// is kept.
					if(doRequestRender = Map.semaphoreManualRender.tryAcquire()) {
						LDLog.log(Log.DEBUG, "", "Do render from zoom animation");
						requestRender("set zoom animation");
					}
				}
				// An interrupt during sleep is swallowed; the loop then stops through the cancel
				// flag.
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			if (doRequestRender) Map.semaphoreManualRender.release();
			// It ends on the level's own scale, as setZoom without animation does.
			if (!cancel) renderer.map.scale(1f / (1 << (Map.MAX_ZOOM_LEVEL - renderer.map.zoomLevel)));
			
			// A frame is requested now and again 500 ms later from a fresh Timer.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					requestRender("after set zoom animation");
				}
			}, 500);
			requestRender("after set zoom animation");
		}
		
		@Override
		public void interrupt() {
			cancel = true;
			
			super.interrupt();
		}
	}
	
	/**
	 * Saves the map as the "data" JSON that restoreState reads: location, zoom, scale, base, and
	 * the other layers, lines and pins as arrays of their JSON texts.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		// The superclass state goes under "super", which onRestoreInstanceState unwraps.
		Bundle state = new Bundle();
		state.putParcelable("super", super.onSaveInstanceState());
		if (renderer.map != null) {
			try {
				MapLocation location = renderer.map.getLocation();
				JSONArray layers = new JSONArray(), lines = new JSONArray(), pins = new JSONArray();
				Layer[] allLayers = renderer.map.getAllLayer();
				// Starts at index 1, so the first entry of getAllLayer is left out of "layers".
				for (int i = 1; i < allLayers.length; i++) layers.put(allLayers[i].toString());
				for (Line line : renderer.map.getAllLines()) lines.put(line.toString());
				for (Pin pin : renderer.map.getAllPin()) pins.put(pin.toString());
				// The scale is stored as text and read back with Float.parseFloat; without a map,
				// or after a JSONException, the bundle holds only "super".
				state.putString("data", new JSONObject().put("lon", location.lon).put("lat", location.lat)
						.put("zoomlevel", renderer.map.getZoom()).put("scale", String.valueOf(renderer.map.getScale()))
						.put("base", renderer.map.getBase().toString()).put("layers", layers.toString())
						.put("lines", lines.toString()).put("pins", pins.toString()).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return state;
	}

	/**
	 * The state waits in savedState until the new surface's map is ready.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The Parcelable is the Bundle built by onSaveInstanceState.
		savedState = (Bundle) state;
		super.onRestoreInstanceState(savedState.getParcelable("super"));
	}

	/**
	 * Applies location, zoom, scale, base layer, other layers, lines and pins in that order; a
	 * JSONException stops the remaining steps, and the steps before it stay applied.
	 */
	private void restoreState(Map map) {
		if (savedState != null) {
			try {
				JSONObject mainJsonObj = new JSONObject(savedState.getString("data"));
				map.setLocation(new MapLocation(mainJsonObj.getDouble("lon"), mainJsonObj.getDouble("lat")));
				map.setZoom(mainJsonObj.getInt("zoomlevel"));

				
				// Set after setZoom, so the saved scale wins over the level's own scale.
				map.scale(Float.parseFloat(mainJsonObj.getString("scale")));
				

				JSONObject baseJobj = new JSONObject(mainJsonObj.getString("base"));
				
				Layer layer = new Layer(context, baseJobj.getString("layerid"), baseJobj.getInt("layertype"),
										 baseJobj.getInt("weight"), baseJobj.getString("layerurl"), baseJobj.getInt("minlevel"),
										 baseJobj.getInt("maxlevel"));
				JSONObject baseParamsObj = baseJobj.getJSONObject("params");
				
				// Each entry of the layer's "params" object becomes a string pair for
				// setGETExtraParams.
				Hashtable<String, String> params = new Hashtable<String, String>();
				Iterator<?> keys = baseParamsObj.keys();
				
				while (keys.hasNext()) {
					String key = keys.next().toString();
					String value = baseParamsObj.getString(key);
					params.put(key, value);
				}

				layer.setGETExtraParams(params);
			    map.setBase(layer);
			    
			    // The layers, lines and pins arrays are optional; each element is itself a JSON
			    // text.
			    if (mainJsonObj.has("layers")) {
			    	JSONArray layerJary = new JSONArray(mainJsonObj.getString("layers"));
			    	for (int i = 0; i < layerJary.length(); i++) {
			    		JSONObject layerJobj = new JSONObject(layerJary.getString(i));
			    		layer = new Layer(context, layerJobj.getString("layerid"), layerJobj.getInt("layertype"),
									 layerJobj.getInt("weight"), layerJobj.getString("layerurl"), layerJobj.getInt("minlevel"),
									 layerJobj.getInt("maxlevel"));
						baseParamsObj = layerJobj.getJSONObject("params");
						
						params.clear();
						keys = baseParamsObj.keys();
						
						while (keys.hasNext()) {
							String key = keys.next().toString();
							String value = baseParamsObj.getString(key);
							params.put(key, value);
						}

						layer.setGETExtraParams(params);
					    map.addLayer(layer);
			    	}
			    }
			    
			    if (mainJsonObj.has("lines")) {
			    	JSONArray lineJary = new JSONArray(mainJsonObj.getString("lines"));
			    	for (int i = 0; i < lineJary.length(); i++) {
			    		JSONObject lineObj = new JSONObject(lineJary.getString(i));
			    		// A line's "locations" is a JSON array of JSON texts with lon and lat.
			    		JSONArray eachLineJary = new JSONArray(lineObj.getString("locations"));
			    		MapLocation[] locations = new MapLocation[eachLineJary.length()];
			    		for (int j = 0; j < locations.length; j++) {
			    			JSONObject jObj = new JSONObject(eachLineJary.getString(j));
			    			locations[j] = new MapLocation(jObj.getDouble("lon"), jObj.getDouble("lat"));
			    		}
			    		Line line = new Line(lineObj.getString("name"), locations);
			    		line.setWeight(lineObj.getInt("weight"));
			    		line.setWidth(lineObj.getInt("width"));
			    		line.setTag(lineObj.getString("tag"));
			    		// The colour is four floats: red, green, blue, alpha.
			    		line.setColor(new float[]{(float)lineObj.getDouble("red"),
			    								  (float)lineObj.getDouble("green"),
			    								  (float)lineObj.getDouble("blue"),
			    								  (float)lineObj.getDouble("alpha")});
			    		map.addLine(line);
			    	}
			    }
			    
			    if (mainJsonObj.has("pins")) {
			    	JSONArray pinJary = new JSONArray(mainJsonObj.getString("pins"));
			    	for (int i = 0; i < pinJary.length(); i++) {
			    		JSONObject pinObj = new JSONObject(pinJary.getString(i));
			    		Pin p;
			    		// Resource type 2 builds the pin from a resource id through the context;
			    		// any other type builds it from the URL.
			    		if (pinObj.getInt("resourcetype") ==  2) {
			    			p = new Pin(new MapLocation(pinObj.getDouble("lon"), pinObj.getDouble("lat")), context, pinObj.getInt("resourceid"), new PointF((float)pinObj.getDouble("offsetx"), (float)pinObj.getDouble("offsety")));
			    		} else {
				    		p = new Pin(new MapLocation(pinObj.getDouble("lon"), pinObj.getDouble("lat")), pinObj.getString("url"), new PointF((float)pinObj.getDouble("offsetx"), (float)pinObj.getDouble("offsety")));
			    		}
			    		p.setTag(pinObj.getString("tag"));
			    		p.setWeight(pinObj.getInt("weight"));
			    		try {
			    			// The pin listener is set only when the context implements
			    			// IPinListener; otherwise the ClassCastException is logged and the pin
			    			// is still added.
			    			p.setListener((IPinListener)context);
			    		} catch (Exception e) {
			    			LDLog.log(Log.WARN, this.getClass().getSimpleName(), "Can not cast context to IPinListener: " + e.getMessage());
			    		}
			    		map.pushPin(p);
			    	}
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onMapReady(Map map) {
		// Saved state is applied only once the renderer reports the map ready.
		restoreState(map);
	}

	@Override
	public void setRenderModeWhenNoAnimation(int renderMode, String reason) {
		// Requests made during a touch, fling or zoom are dropped.
		if (!(isTouching || isFlinging || isZooming)) {
			setRenderMode(renderMode);
		}
	}

	@Override
	public int getRenderModeWhenNoAnimation() {
		return getRenderMode();
	}

	@Override
	public void requestRenderOnce(String reason) {
		requestRender(reason);
	}
	
	public long getDelayAfterPinchInTrackUserMode() {
		return delayAfterPinchInTrackUserMode;
	}

	public void setDelayAfterPinchInTrackUserMode(long delayAfterPinchInTrackUserMode) {
		this.delayAfterPinchInTrackUserMode = delayAfterPinchInTrackUserMode;
	}

	@Override
	public boolean zoomIn() {
		// A null event zooms around the view centre.
		return zoomInWithAnimation(null);
	}

	@Override
	public boolean zoomOut() {
		return zoomOutWithAnimation(null);
	}

	@Override
	public boolean setZoom(int zoomLevel) {
		return setZoomWithAnimation(zoomLevel);
	}
	
	@Override
	public void cancelUserFlink() {
		// Interrupting the zoom task also releases the isZooming claim unless that task had
		// already finished.
		if(animateTask != null) animateTask.interrupt();
		if(animateTaskZoom != null) animateTaskZoom.interrupt();
	}

	public MapGlRenderer getRenderer() {
		return renderer;
	}
	
	/**
	 * Returns false when the map cannot zoom in or another animated zoom holds the claim;
	 * otherwise it takes the claim, which the task releases when it ends or is interrupted.
	 */
	protected boolean zoomInWithAnimation(MotionEvent e) {
		if (!renderer.map.canZoomIn()) return false;
		
		
		synchronized (zoomingLockObj) {
			if (isZooming) {
				LDLog.log(Log.INFO, this.getClass().getSimpleName() ,"Can not zoom in/out while current zoom in/out has not done yet.");
				return false;
			} else {
				isZooming = true;
			}
		}
		
		
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		if (animateTaskZoom != null) {
			animateTaskZoom.interrupt();
		}
		animateTaskZoom = new ZoomingTask(renderer, true, e);
		animateTaskZoom.start();
		return true;
	}
	
	protected boolean zoomOutWithAnimation(MotionEvent e) {
		if (!renderer.map.canZoomOut()) return false;
		
		
		synchronized (zoomingLockObj) {
			if (isZooming) {
				LDLog.log(Log.INFO, this.getClass().getSimpleName() ,"Can not zoom in/out while current zoom in/out has not done yet.");
				return false;
			} else {
				isZooming = true;
			}
		}
		
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		if (animateTaskZoom != null) {
			animateTaskZoom.interrupt();
		}
		animateTaskZoom = new ZoomingTask(renderer, false, e);
		animateTaskZoom.start();
		return true;
	}
	
	protected boolean setZoomWithAnimation(int zoomLevel) {
		// Under the map's lock a running task ends its step first, so the new one starts from the
		// level that step left.
		synchronized (renderer.map) {
			if (setZoomAnimationTask != null) setZoomAnimationTask.interrupt();
			setZoomAnimationTask = new SetZoomTask(zoomLevel, renderer.map.zoomLevel);
		}
		// The task takes the map lock for each step, so it is started outside the block above.
		setZoomAnimationTask.start();
		return true;
	}

	public IRenderModeListener getRenderModeListener() {
		return renderModeListener;
	}

	public void setRenderModeListener(IRenderModeListener renderModeListener) {
		this.renderModeListener = renderModeListener;
	}

	/**
	 * Logs the reason at verbose level, then asks GLSurfaceView for one frame; this can be called
	 * from any thread.
	 */
	public void requestRender(String reason) {
		LDLog.log(Log.VERBOSE, "requestRender", reason);
		requestRender();
	}
}
