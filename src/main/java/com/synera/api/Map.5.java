package com.synera.api;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.MotionEvent;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class Map implements IRequestRender, SensorEventListener {

	/**
	 * The tile resolution in pixels
	 */
	private static int TILE_RESOLUTION;
	/**
	 * This is the padding area from touch point (in pixel)
	 */
	private static int TOUCHPADDING_AREA;
	/**
	 * The distance to x-axis zero point in tile
	 */
	private static long MAP_OFFSET_X;
	/**
	 * The distance to y-axis zero point in tile
	 */
	private static long MAP_OFFSET_Y;

	/**
	 * MAP ZOOm
	 */
	private int userMinZoomLevel = 1;
	private int userMaxZoomLevel = 20;
	protected int zoomLevel;
	private int previousZoomLevel;
	/**
	 * The current x and y offset in tile number
	 */
	protected float xTranslate;
	protected float yTranslate;
	private float defaultMapMinX;
	private float defaultMapMinY;

	private float mapMinX;
	private float mapMinY;

	/**
	 * MAP Dimension
	 */
	private int mapWidth;
	private int mapHeight;
	/**
	 * The current scale factor of the map
	 */
	protected float scale;

	/**
	 * the current center of Map in double Cx, CY
	 */
	private double cx;
	private double cy;

	protected boolean isZooming;

	/**
	 * maximum distance to allow screen panning
	 */
	private double lockX;
	private double lockY;

	/**
	 * Camera
	 */
	protected float rotate;
	private int screenOffsetX = 0;
	private int screenOffsetY = 0;
	private int originalScreenOffsetX = 0;
	private int originalScreenOffsetY = 0;
	private MapLocationManager mlm;

	protected boolean canRotateCamera;
	protected boolean canRotate;
	protected boolean canTilt;

	private int squarOffset = -1;

	// visual options
	private List<MapPin> pinDict;
	private List<Line> lineDict;
	private BlockingQueue<Runnable> linkedBlockingDeque;

	private ISetRenderMode renderModeListener;

	private ZoomControlListener zoomControlListener;
	private IZoomListener zoomListener;
	private IClickListener clickListener;
	private IStatusListener statusListener;

	private FlingRotation animationRotation;
	private long maxTileResolution;

	private List<MapPin> pinList;
	private List<MapPin> targetPins;

	private boolean longClickPin(double cx, double cy, MotionEvent e) {
		if (e.getPointerCount() == 1) {
			List<MapPin> pinList = new ArrayList<MapPin>();
			synchronized (pinDict) {
				for (MapPin mp : pinDict) {
					// X subtracts the pin from the map, and y subtracts the map from the pin. This
					// matches the negated x axis in mapLocationToTranslate, so screen x grows to
					// the right and screen y grows downward.
					int xPinPx = mapWidth / 2 + (int) distanceInTranslateToPx(xTranslate, mp.tx);
					int yPinPx = mapHeight / 2 + (int) distanceInTranslateToPx(mp.ty, yTranslate);

					// xPinPx and yPinPx are the pin's position on screen (in pixels)
					float minPinX = xPinPx - mp.halfWidth - mp.pin.offset.x * (mp.pin.realWidth);
					float maxPinx = minPinX + 2 * mp.halfWidth;
					float minPinY = yPinPx - mp.halfHeight + mp.pin.offset.y * (mp.pin.realHeight);
					float maxPinY = minPinY + 2 * mp.halfHeight;

					if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinx
							&& e.getY() + TOUCHPADDING_AREA > minPinY
							&& e.getY() - TOUCHPADDING_AREA < maxPinY) {
						pinList.add(mp);
					}
				}
			}
			if (pinList.size() != 0) {
				for (int i = 0; i < pinList.size(); i++) {
					for (int j = i + 1; j < pinList.size(); j++) {
						// This swaps entries i and j in place, using add and remove. The list ends
						// up in ascending weight, so the lowest-weight pin becomes bestPin. The
						// filter below keeps this order.
						if (pinList.get(i).pin.getWeight() > pinList.get(j).pin.getWeight()) {
							MapPin tmpMp = pinList.get(i);
							pinList.add(i, pinList.get(j));
							pinList.remove(i + 1);
							pinList.add(j, tmpMp);
							pinList.remove(j + 1);
						}
					}
				}
				List<MapPin> targetPins = new ArrayList<MapPin>();
				for (MapPin mp : pinList) {
					// only pins with a listener or a popup can take the click
					if (mp.pin.hasListener() || mp.pin.getPopup() != null) {
						targetPins.add(mp);
					}
				}
				if (targetPins.size() == 0) {
					return false;
				}
				MapPin bestPin = targetPins.get(0);
				targetPins.remove(bestPin);
				Pin[] otherPins = new Pin[targetPins.size()];
				for (int i = 0; i < otherPins.length; i++) {
					otherPins[i] = targetPins.get(i).pin;
				}

				if (!bestPin.pin.longClick(bestPin.pin, otherPins)) {
					return false;
				}

				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	private boolean longClickLine(double cx, double cy, MotionEvent e) {
		if (e.getPointerCount() == 1) {

			List<Line> lineList = new ArrayList<Line>();

			synchronized (lineDict) {
				for (Line l : lineDict) {
					// Only the line's vertices are hit-tested, not the segments between them. The
					// break stops after the first hit, so each line is listed at most once.
					for (MapLocation ml : l.getLocations()) {
						PointF locationInTranslate = mapLocationToTranslate(ml);

						int xPinPx = mapWidth / 2 + (int) distanceInTranslateToPx(xTranslate, locationInTranslate.x);
						int yPinPx = mapHeight / 2 + (int) distanceInTranslateToPx(locationInTranslate.y, yTranslate);

						float minPinX = xPinPx - 50;
						float maxPinx = minPinX + 50;
						float minPinY = yPinPx - 50;
						float maxPinY = minPinY + 50;

						if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinx
								&& e.getY() + TOUCHPADDING_AREA > minPinY
								&& e.getY() - TOUCHPADDING_AREA < maxPinY) {
							lineList.add(l);
							break;
						}
					}
				}
			}
			if (lineList.size() != 0) {

				for (int i = 0; i < lineList.size(); i++) {
					for (int j = i + 1; j < lineList.size(); j++) {
						if (lineList.get(i).getWeight() > lineList.get(j).getWeight()) {
							Line tmpLine = lineList.get(i);
							lineList.add(i, lineList.get(j));
							lineList.remove(i + 1);
							lineList.add(j, tmpLine);
							lineList.remove(j + 1);
						}
					}
				}

				List<Line> targetLines = new ArrayList<Line>();
				for (Line l : lineList) {
					if (l.getListener() != null) {
						targetLines.add(l);
					}
				}
				if (targetLines.size() == 0) {
					return false;
				}

				Line bestLine = targetLines.get(0);
				targetLines.remove(bestLine);
				Line[] otherLines = new Line[targetLines.size()];

				for (int i = 0; i < otherLines.length; i++) {
					otherLines[i] = targetLines.get(i);
				}

				return bestLine.getListener().onLineLongClick(bestLine, otherLines);
			}

			return false;
		} else {
			return false;
		}
	}

	protected boolean doubleClickMap(MotionEvent e) {
		PointF touchTranslate = getTouchTranslate(new PointF(e.getX(), e.getY()));
		PointF touchCxy = translateToCxy(touchTranslate);

		double cy = locationYToLat(touchCxy.y);
		double cx = locationXToLon(touchCxy.x);

		// Pins are tested before lines. The map's clickListener is called only when neither one
		// consumes the event, and this method then still returns false.
		if (getPinVisibility() && (doubleClickPin(cx, cy, e))) {
			return true;
		}
		if (getLineVisibility() && (doubleClickLine(cx, cy, e))) {
			return true;
		}

		if (clickListener != null) {
			clickListener.onDoubleClick(new MapLocation(cx, cy), 2);
		}
		return false;
	}

	private boolean doubleClickPin(double cx, double cy, MotionEvent e) {
		if (e.getPointerCount() == 1) {
			// pinList and targetPins are shared fields, so each call clears whatever the previous
			// double click left in them.
			pinList.clear();
			synchronized (pinDict) {
				for (MapPin mp : pinDict) {
					int xPinPx = mapWidth / 2 + (int) distanceInTranslateToPx(xTranslate, mp.tx);
					int yPinPx = mapHeight / 2 + (int) distanceInTranslateToPx(mp.ty, yTranslate);

					// xPinPx and yPinPx are the pin's position on screen (in pixels)
					float minPinX = xPinPx - mp.halfWidth - mp.pin.offset.x * (mp.pin.realWidth);
					float maxPinx = minPinX + 2 * mp.halfWidth;
					float minPinY = yPinPx - mp.halfHeight + mp.pin.offset.y * (mp.pin.realHeight);
					float maxPinY = minPinY + 2 * mp.halfHeight;

					if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinx
							&& e.getY() + TOUCHPADDING_AREA > minPinY
							&& e.getY() - TOUCHPADDING_AREA < maxPinY) {
						pinList.add(mp);
					}
				}
			}
			if (pinList.size() != 0) {
				for (int i = 0; i < pinList.size(); i++) {
					for (int j = i + 1; j < pinList.size(); j++) {
						if (pinList.get(i).pin.getWeight() > pinList.get(j).pin.getWeight()) {
							MapPin tmpMp = pinList.get(i);
							pinList.add(i, pinList.get(j));
							pinList.remove(i + 1);
							pinList.add(j, tmpMp);
							pinList.remove(j + 1);
						}
					}
				}
				targetPins.clear();
				for (MapPin mp : pinList) {
					// only pins with a listener or a popup can take the click
					if (mp.pin.hasListener() || mp.pin.getPopup() != null) {
						targetPins.add(mp);
					}
				}
				if (targetPins.size() == 0) {
					return false;
				}
				MapPin bestPin = targetPins.get(0);
				targetPins.remove(bestPin);
				Pin[] otherPins = new Pin[targetPins.size()];
				for (int i = 0; i < otherPins.length; i++) {
					otherPins[i] = targetPins.get(i).pin;
				}

				// If the pin does not consume the double click, its popup is toggled, but false is
				// still returned. In that case, doubleClickMap goes on to test lines and the map
				// listener.
				if (!bestPin.pin.doubleClick(bestPin.pin, otherPins)) {
					if (bestPin.pin.getPopup() != null) {
						bestPin.togglePopup();
					}
					return false;
				}

				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	private boolean doubleClickLine(double cx, double cy, MotionEvent e) {
		if (e.getPointerCount() == 1) {

			List<Line> lineList = new ArrayList<Line>();

			synchronized (lineDict) {
				for (Line l : lineDict) {
					for (MapLocation ml : l.getLocations()) {
						PointF locationInTranslate = mapLocationToTranslate(ml);

						int xPinPx = mapWidth / 2 + (int) distanceInTranslateToPx(xTranslate, locationInTranslate.x);
						int yPinPx = mapHeight / 2 + (int) distanceInTranslateToPx(locationInTranslate.y, yTranslate);

						float minPinX = xPinPx - 50;
						float maxPinx = minPinX + 50;
						float minPinY = yPinPx - 50;
						float maxPinY = minPinY + 50;

						if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinx
								&& e.getY() + TOUCHPADDING_AREA > minPinY
								&& e.getY() - TOUCHPADDING_AREA < maxPinY) {
							lineList.add(l);
							break;
						}
					}
				}
			}
			if (lineList.size() != 0) {

				for (int i = 0; i < lineList.size(); i++) {
					for (int j = i + 1; j < lineList.size(); j++) {
						if (lineList.get(i).getWeight() > lineList.get(j).getWeight()) {
							Line tmpLine = lineList.get(i);
							lineList.add(i, lineList.get(j));
							lineList.remove(i + 1);
							lineList.add(j, tmpLine);
							lineList.remove(j + 1);
						}
					}
				}

				List<Line> targetLines = new ArrayList<Line>();
				for (Line l : lineList) {
					if (l.getListener() != null) {
						targetLines.add(l);
					}
				}
				if (targetLines.size() == 0) {
					return false;
				}

				Line bestLine = targetLines.get(0);
				targetLines.remove(bestLine);
				Line[] otherLines = new Line[targetLines.size()];

				for (int i = 0; i < otherLines.length; i++) {
					otherLines[i] = targetLines.get(i);
				}

				return bestLine.getListener().onLineDoubleClick(bestLine, otherLines);
			}

			return false;
		} else {
			return false;
		}
	}

	private float distanceInTranslateToPx(float translate1, float translate2) {
		// Scale is screen pixels per translate unit.
		return (translate1 - translate2) * scale;
	}

	/**
	 * translate the touchpoint to translate
	 * 
	 * @param touchPoint
	 * @return
	 */
	private PointF getTouchTranslate(PointF touchPoint) {
		LDLog.log(Log.VERBOSE, "map touch", mapWidth + ":" + mapHeight);
		// This is the inverse of the pin-to-screen mapping. At scale 0.25, a touch 40 px right of
		// center gives xTranslate - 160.
		return new PointF(xTranslate - (touchPoint.x - mapWidth / 2f) / scale, yTranslate
				+ (touchPoint.y - mapHeight / 2f) / scale);
	}

	private PointF translateToCxy(PointF translate) {
		// This undoes mapLocationToTranslate only while maxTileResolution is 1048576.
		float touchCX = (-(translate.x - MAP_OFFSET_X) / (float) (maxTileResolution * TILE_RESOLUTION));
		float touchCY = ((translate.y + MAP_OFFSET_Y) / (float) (maxTileResolution * TILE_RESOLUTION));

		return new PointF(touchCX, touchCY);
	}

	public static PointF mapLocationToTranslate(MapLocation location) {
		// 1048576 is 2^20, the number of tiles per side at zoom 20, so one translate unit is one
		// pixel at zoom 20. X is negated, so a larger longitude gives a smaller translate x.
		return new PointF((float) -((lonToLocationX(location.lon) * 1048576 * TILE_RESOLUTION) - MAP_OFFSET_X),
				(float) ((latToLocationY(location.lat) * 1048576 * TILE_RESOLUTION) - MAP_OFFSET_Y));
	}

	public static long locationToTileNumber(MapLocation location, int zoomLevel) {
		// The result is row * 2^zoom + column, which is the numbering that getTilePosition splits
		// back apart. For example, cx 0.6 and cy 0.3 at zoom 2 give 1 * 4 + 2 = 6.
		return (long) (latToLocationY(location.lat) * (1 << zoomLevel)) * (1 << zoomLevel)
				+ (long) (lonToLocationX(location.lon) * (1 << zoomLevel));
	}

	public static long locationToTileNumber(double cx, double cy, int zoomLevel) {
		return (long) (cy * (1 << zoomLevel)) * (1 << zoomLevel) + (long) (cx * (1 << zoomLevel));
	}

	private int scaleToZoomlevel(float scale, boolean floor, boolean ceil) {
		// Scale 1 is zoom 20 and each halving is one level down, so scale 0.25 gives a realZoom of
		// 18.
		float realZoom = (float) (20 + (Math.log(scale) / Math.log(2)));
		int baseZoom = (int) Math.floor(realZoom);
		if (floor) {
			return baseZoom;
		} else if (ceil) {
			return baseZoom + 1;
		} else {
			// This rounds to the nearest level in log space. For scale 0.375, realZoom is about
			// 18.58 and baseScale is 0.25, so the ratio is 1.5. Since 1.5 is above sqrt(2), the
			// result is 19.
			float baseScale = (float) 1 / (1 << (20 - baseZoom));
			float ratioScale = scale / baseScale;
			if (ratioScale > Math.sqrt(2)) {
				return baseZoom + 1;
			} else if (ratioScale < 1 / Math.sqrt(2)) {
				return baseZoom - 1;
			} else {
				return baseZoom;
			}
		}
	}

	protected void calculateOffset() {
		if (canTilt) {
			screenOffsetX = originalScreenOffsetX + TILE_RESOLUTION;
			screenOffsetY = originalScreenOffsetY + TILE_RESOLUTION;

			mapMinX = -mapWidth / 2 - screenOffsetX;
			mapMinY = mapHeight / 2 + screenOffsetX;
		} else if (!canRotateCamera && !canRotate) {
			screenOffsetX = originalScreenOffsetX;
			screenOffsetY = originalScreenOffsetY;

			mapMinX = defaultMapMinX - screenOffsetX;
			mapMinY = defaultMapMinY + screenOffsetY;
		} else {
			// can rotate and rotate camera
			squarOffset = (int) Math.ceil(Math.sqrt(defaultMapMinX * defaultMapMinX + defaultMapMinY * defaultMapMinY));

			screenOffsetX = (int) (squarOffset - (-defaultMapMinX));
			screenOffsetY = (int) (squarOffset - (defaultMapMinY));

			mapMinY = mapHeight / 2 + screenOffsetY;
			mapMinX = -mapWidth / 2 - screenOffsetX;
		}
	}

	private float[] getTilePosition(long tileNumber, int zoomLevel) {
		float[] tmpTilePosition = new float[12];
		// A tile is 2^(20 - zoomLevel) * TILE_RESOLUTION translate units wide, so at zoom 18 it
		// spans 4 * TILE_RESOLUTION. Tile numbers are row * 2^zoom + column; for example, 6 at
		// zoom 2 is row 1, column 2.
		long vertexStep = (1 << (20 - zoomLevel)) * TILE_RESOLUTION;
		int squar = (1 << zoomLevel);

		long top = MAP_OFFSET_Y + vertexStep * -(int) (tileNumber / squar);
		long left = -MAP_OFFSET_X + vertexStep * (tileNumber % squar);

		// four vertices of (x, y, z)
		for (int i = 0; i < 12; i++) {
			int mod = i % 3;
			int row = (int) Math.floor(i / 3);
			// z is always 0
			if (mod == 2) {
				tmpTilePosition[i] = 0f;
			} else
			// coordinates on the far side of the tile
			if ((row + mod == 2) || (row + mod == 3)) {
				tmpTilePosition[i] = (mod == 0 ? left : top) + (mod == 0 ? vertexStep : -vertexStep);
			}
			// coordinates on the top or left edge
			else {
				tmpTilePosition[i] = (mod == 0 ? left : top);
			}

		}
		return tmpTilePosition;
	}

	private boolean isLongArray2contains(long[][] array2, long value) {
		boolean found = false;
		for (int i = 0; i < array2.length; i++)
			for (int j = 0; j < array2[i].length; j++) {
				// The search returns at the first match. An empty array returns false.
				found = array2[i][j] == value;
				if (found) {
					return found;
				}
			}

		return found;
	}

	protected void pan(float x, float y, boolean isUserAction) {
		// Each axis is checked on its own. An out-of-range x is ignored while y can still move. X
		// stays in (-lockX, MAP_OFFSET_X), and y stays in (-MAP_OFFSET_Y, lockY).
		if (MAP_OFFSET_X > x && -lockX < x) {
			xTranslate = x;
		}
		if (MAP_OFFSET_Y + y > 0 && y < lockY) {
			yTranslate = y;
		}

		if (statusListener != null && isUserAction) {
			statusListener.onMapStatusUpdated(getLocation(), zoomLevel, scale, "move location");
		}

		// status 1: the location manager is still getting the current location
		if (mlm.getStatus() == 1 && isUserAction) {
			cancelGetCurrentLocation();
			LDLog.log(Log.DEBUG, getClass().getSimpleName(), "Cancel get location!");
		}

		calculateDistanceRatio(false);
	}

	protected void scale(float newScale) {
		this.scale = newScale;
		calculateDistanceRatio(false);

		if (statusListener != null) {
			statusListener.onScale(scale);
		}
	}

	public void rotate(float angle, boolean animation) {
		if (animation) {
			// Only one rotation animation runs at a time. A running one is interrupted before the
			// new thread starts.
			if (animationRotation != null && animationRotation.getState() != Thread.State.TERMINATED) {
				animationRotation.interrupt();
			}
			animationRotation = new FlingRotation(angle);
			animationRotation.start();
		} else {

			rotate = angle;
			requestRender("map rotate");
		}
	}

	public float getRotate() {
		return rotate;
	}

	protected float getPanX() {
		return xTranslate;
	}

	protected float getPanY() {
		return yTranslate;
	}

	public double getCx() {
		return cx;
	}

	public double getCy() {
		return cy;
	}

	public float getScale() {
		return scale;
	}

	/**
	 * Sets the new map zoom level without animation
	 * 
	 * @param newZoomLevel
	 *            the new zoom level of the map. Maximum is 20 and minimum is 1
	 * @return true if the map zoom to that level
	 */
	public boolean setZoom(final int newZoomLevel) {
		return setZoom(newZoomLevel, false);
	}

	/**
	 * Sets the new map zoom level
	 * 
	 * @param newZoomLevel
	 *            the new zoom level of the map. Maximum is 20 and minimum is 1
	 * @param doAnimation
	 * @return true if the map zoom to that level
	 */
	public boolean setZoom(final int newZoomLevel, boolean doAnimation) {
		// This checks only the fixed 1..20 range. Unlike zoomIn and zoomOut, it does not apply
		// userMinZoomLevel or userMaxZoomLevel.
		if (newZoomLevel > 20 || newZoomLevel < 1) {
			return false;
		}
		if (doAnimation) {
			return zoomControlListener.setZoom(newZoomLevel);
		} else {

			if (zoomListener != null) {
				// preZoom receives the level before the change, and postZoom receives the new one.
				zoomListener.preZoom(zoomLevel);
			}

			renderModeListener.cancelUserFlink();
			previousZoomLevel = zoomLevel;
			zoomLevel = newZoomLevel;
			// Zoom 20 gives scale 1 and zoom 18 gives 0.25, which matches scaleToZoomlevel.
			scale = (float) 1 / (1 << (20 - zoomLevel));
			clearTileVisibleFlag();
			cancelLoadTextureInvisibleTile();
			requestRender("map set zoom");

			if (statusListener != null) {
				if (zoomListener != null) {
					zoomListener.postZoom(zoomLevel);
				}
				statusListener.onMapStatusUpdated(getLocation(), zoomLevel, scale, "set zoom");
			}

			return true;
		}
	}

	/**
	 * Zoom the map in without animation
	 * 
	 * @return true if the map zoom to that level
	 */
	public boolean zoomIn() {
		return _zoomIn(true);
	}

	/**
	 * Zoom the map out without animation
	 * 
	 * @return true if the map zoom to that level
	 */
	public boolean zoomOut() {
		return _zoomOut(true);
	}

	/**
	 * Zoom the map in
	 * 
	 * @param doAnimation
	 * 
	 * @return true if the map zoom to that level
	 */
	public boolean zoomIn(boolean doAnimation) {
		if (doAnimation) {
			return zoomControlListener.zoomIn();
		} else {
			return _zoomIn(true);
		}
	}

	/**
	 * Zoom the map out
	 * 
	 * @param doAnimation
	 * 
	 * @return true if the map zoom to that level
	 */
	public boolean zoomOut(boolean doAnimation) {
		if (doAnimation) {
			return zoomControlListener.zoomOut();
		} else {
			return _zoomOut(true);
		}
	}

	protected boolean _zoomIn(boolean requestRender) {
		if (canZoomIn()) {
			isZooming = true;
			renderModeListener.cancelUserFlink();

			if (zoomListener != null) {
				zoomListener.preZoom(zoomLevel);
			}

			// Queued tasks are dropped before the level changes.
			linkedBlockingDeque.clear();
			previousZoomLevel = zoomLevel;
			zoomLevel = zoomLevel + 1;
			scale = (float) 1 / (1 << (20 - zoomLevel));
			cancelDownloadTag(zoomLevel);

			if (zoomListener != null) {
				zoomListener.postZoom(zoomLevel);
			}

			if (statusListener != null) {
				statusListener.onMapStatusUpdated(getLocation(), zoomLevel, scale, "zoom in");
			}

			if (requestRender) {
				requestContinusly();
			}

			return true;
		} else {
			return false;
		}
	}

	protected boolean _zoomOut(boolean requestRender) {
		if (canZoomOut()) {
			isZooming = true;
			renderModeListener.cancelUserFlink();

			if (zoomListener != null) {
				zoomListener.preZoom(zoomLevel);
			}

			linkedBlockingDeque.clear();
			previousZoomLevel = zoomLevel;
			zoomLevel = zoomLevel - 1;
			scale = (float) 1 / (1 << (20 - zoomLevel));
			cancelDownloadTag(zoomLevel);

			if (zoomListener != null) {
				zoomListener.postZoom(zoomLevel);
			}

			if (statusListener != null) {
				statusListener.onMapStatusUpdated(getLocation(), zoomLevel, scale, "zoom out");
			}

			if (requestRender) {
				requestContinusly();
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean canZoomIn() {
		// The zoom is capped both by the hard limit of 20 and by userMaxZoomLevel.
		if (zoomLevel < Math.min(20, userMaxZoomLevel)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean canZoomOut() {
		if (zoomLevel > Math.max(1, userMinZoomLevel)) {
			return true;
		} else {
			return false;
		}
	}

	public int getZoom() {
		return this.zoomLevel;
	}

	public IZoomListener getZoomListener() {
		return zoomListener;
	}

	public void setZoomListener(IZoomListener zoomListener) {
		this.zoomListener = zoomListener;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
		// defaultMapMinY is +height/2 and defaultMapMinX is -width/2. Offsets are recomputed
		// whenever either dimension changes.
		this.defaultMapMinY = mapHeight / 2;
		calculateOffset();
		requestContinusly();
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
		this.defaultMapMinX = -mapWidth / 2;
		calculateOffset();
		requestContinusly();
	}

}
