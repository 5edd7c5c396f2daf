package com.synera.api;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.GLSurfaceView;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Map implements IRequestRender, SensorEventListener {
	private static int TILE_RESOLUTION;
	private static long MAP_OFFSET_X;
	private static long MAP_OFFSET_Y;
	SensorManager compassSensor;
	protected int zoomLevel;
	protected float xTranslate;
	protected float yTranslate;
	private float mapMinX;
	private float mapMinY;
	protected float scale;
	private double cx;
	private double cy;
	private int userMinZoomLevel = 1;
	private int userMaxZoomLevel = 20;
	protected float rotate;
	/**
	 * Bit 0x01 controls pins and 0x02 controls lines. All bits start set, so everything is
	 * visible.
	 */
	private short overlaysVisibility = 255;
	private boolean doTileAnimation = true;
	protected boolean canRotate;
	private boolean alwaysRenderLayerBeforeBase;
	protected static boolean VALID_PIN_WEIGHT_ORDER;
	protected static boolean VALID_LINE_WEIGHT_ORDER;
	/**
	 * Min starts at 20 and max at 1, so the first pushed pin sets both. After that the range only
	 * widens; removing pins never narrows it.
	 */
	private int minPinZoom = 20;
	private int maxPinZoom = 1;
	private int minTagZoom = 20;
	private int maxTagZoom = 1;
	private MapLocationManager mlm;
	private HashMap<Integer, HashMap<Long, Tile>> tileDict;
	private List<Layer> layerDict;
	private List<MapPin> pinDict;
	private List<Line> lineDict;
	private List<String> tags;
	private List<FixObject> fixObjectList;
	private List<Pin3D> pin3DList;
	private Hashtable<String, Integer[]> tagVisibleRange;
	private ISetRenderMode renderModeListener;
	private IMapListener listener;
	private IClickListener clickListener;
	private ILocationListener locationListener;
	private ICacheListener cacheListener;
	private IStatusListener statusListener;
	private IPinListener tagListener;
	private AddressFinder addressFinderThread;
	private Context context;
	/**
	 * Starts at 1, so isNoAnimation stays false until delAnimationCount has been called once more
	 * than addAnimationCount.
	 */
	private int animationCount = 1;
	private FlingLocation animation;
	private long maxTileResolution;

	public int setMaxZoom(int maxZoomLevel) {
		// The limit is capped at 20, and the capped value is returned: 25 gives 20.
		userMaxZoomLevel = Math.min(maxZoomLevel, 20);
		if (zoomLevel > maxZoomLevel) {
			setZoom(maxZoomLevel);
		}
		return userMaxZoomLevel;
	}

	public int setMinZoomIn(int minZoomLevel) {
		// The limit is floored at 1, and the floored value is returned: 0 gives 1.
		userMinZoomLevel = Math.max(minZoomLevel, 1);
		if (zoomLevel < minZoomLevel) {
			setZoom(minZoomLevel);
		}
		return userMinZoomLevel;
	}

	/**
	 * Inverse of the translate formula in setLocation. It also overwrites cx and cy. Example: with
	 * maxTileResolution * TILE_RESOLUTION = 512 and MAP_OFFSET_X = 0, xTranslate = -256 gives cx =
	 * 0.5.
	 */
	public MapLocation getLocation() {
		double tmp = maxTileResolution * Map.TILE_RESOLUTION;
		cx = (-(double) xTranslate + Map.MAP_OFFSET_X) / tmp;
		cy = ((double) yTranslate + Map.MAP_OFFSET_Y) / tmp;
		double lat = locationYToLat(cy);
		double lon = locationXToLon(cx);
		return new MapLocation(lon, lat);
	}

	public void cancelGetCurrentLocation() {
		mlm.cancelGetCurrentLocation();
	}

	public boolean getCurrentLocation() {
		return mlm.getSingleCurrentLocation();
	}
	
	protected void setCurrentLocationValue(MapLocation currentLocationValue, Location location){
		if(locationListener != null && currentLocationValue != null){
			locationListener.onGetCurrentLocation(currentLocationValue, location);
		}
	}
	
	/**
	 * Set map location, use ghosting effect to move map when user input location as new MapLocation
	 * @param location Map location user want move to
	 * @return duration of animation in millisecond
	 */
	public long setLocation(MapLocation location, boolean doAnimate) {
		return setLocation(location, doAnimate, true);
	}

	/**
	 * Set map location, use ghosting effect to move map when user input location as new MapLocation
	 * @param location Map location user want move to
	 * @return duration of animation in millisecond
	 */
	public long setLocation(MapLocation location, boolean doAnimate, boolean isUserAction) {
		// Any user fling is cancelled first so it cannot move the map after this jump.
		renderModeListener.cancelUserFlink();
		
		double lon = location.lon;
		double lat = location.lat;
		cx = lonToLocationX(lon);
		cy = latToLocationY(lat);
		// x is negated and y is not, so xTranslate and yTranslate hold the map offset in screen
		// pixels. location must not be null.
		double tmpCx = -(maxTileResolution * cx * Map.TILE_RESOLUTION - Map.MAP_OFFSET_X);
		double tmpCy = maxTileResolution * cy * Map.TILE_RESOLUTION - Map.MAP_OFFSET_Y;
		FlingLocation task = null;
		if (!doAnimate) {
			xTranslate = (float) tmpCx;
			yTranslate = (float) tmpCy;
			requestContinuously(false);
		} else {
			// Only one FlingLocation moves the map at a time; a running one is interrupted before
			// the new one starts.
			if (animation != null) {
				animation.interrupt();
			}
			animation = task = new FlingLocation((float) tmpCx, (float) tmpCy);
			animation.start();
		}
		// Status listeners are told only about user actions. Without animation the return value is
		// 0.
		if (statusListener != null && isUserAction) {
			statusListener.onMapStatusUpdated(location, zoomLevel, scale, "change location");
		}
		if(task != null)
			return task.getAnimationDuration();
		else
			return 0;
	}

	public void setLocation(MapLocation location) {
		setLocation(location, false);
	}

	
	
	/*********** LINE/PIN/TAG ************/
	
	public Line[] getLinesByTag(String regex) {
		List<Line> ret = new ArrayList<Line>();
		for (Line line : lineDict) {
			if(line.getTag() != null && line.getTag().toString().matches(regex))
			ret.add(line);
		}
		return ret.toArray(new Line[0]);
	}
	
	public Line[] getAllLines(){
		return lineDict.toArray(new Line[0]);
	}


	public void addLine(Line line) {
		line.setRequestRender(this);
		lineDict.add(line);
		VALID_LINE_WEIGHT_ORDER = false;
		requestContinuously(false);
	}

    /**
     * Remove a Line from this map.
     *
     * @return true if line is removed or false otherwise.
     */
    public boolean removeLine(Line line) {
    	boolean tmp = lineDict.remove(line);
		VALID_LINE_WEIGHT_ORDER = false;
		requestRender("map remove line");
		return tmp;
	}

	public void clearLine() {
		lineDict.clear();
		requestContinuously(false);
	}
	
	public void setLineVisibility(boolean show) {
		if (show) {
			overlaysVisibility |= 0x02;
		} else {
			overlaysVisibility &= ~(0x02);
		}
	}

	public boolean getLineVisibility() {
		if ((overlaysVisibility & 0x02) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Push a Pin object to map.
	 * 
	 * @param pin :
	 *            a pin which is going to add to map.
	 */
	public void pushPin(Pin pin) {
		// The flag is static, so it is reset for every Map instance.
		VALID_PIN_WEIGHT_ORDER = false;
		pin.setRequestRenderCallback(this);
		if (pin.minZoom < minPinZoom) {
			minPinZoom = pin.minZoom;
		}
		if (pin.maxZoom > maxPinZoom) {
			maxPinZoom = pin.maxZoom;
		}
		// While frozen, new pins are buffered and only reach pinDict on unFreezePin.
		if (isFreezePin) {
			synchronized (tmpPinDict) {
				tmpPinDict.add(new MapPin(pin));
			}
		}else{
			synchronized (pinDict) {
				pinDict.add(new MapPin(pin));
			}
		}

		requestContinuously(false);
	}

	private List<MapPin> tmpPinDict = new ArrayList<Map.MapPin>();
	private boolean isFreezePin = false;
	/**
	 * Returns false if already frozen, and leaves the buffer as it is.
	 */
	public boolean freezePin(){
		if(isFreezePin)return false;
		
		isFreezePin = true;
		tmpPinDict.clear();
		return true;
	}
	
	/**
	 * Buffered pins are merged with current ones: a pin in the visible area at the same lat/lon
	 * with an equal tag is kept in place of its buffered twin, so it keeps its state. Called while
	 * not frozen, the buffer is empty and every current pin is cleared.
	 */
	public void unFreezePin(){
		List<MapPin> newLayers = new ArrayList<Map.MapPin>();
		List<MapPin> copyOfPinDict = new ArrayList<Map.MapPin>(pinDict);

		synchronized (tmpPinDict) {
			for (MapPin tmpMp : tmpPinDict) {
				boolean found = false;
				MapPin moveToNewList = null;
				MapLocation lTmpMp =  tmpMp.pin.getLocation();
				for(MapPin mp : copyOfPinDict){
					// only pins inside the visible area are reused
					if (xTranslate - (mapMinX - (mp.halfWidth * 2))/scale > mp.tx && 
								xTranslate + (mapMinX - (mp.halfWidth * 2))/scale < mp.tx &&
								yTranslate - (mapMinY + (mp.halfHeight * 2))/scale < mp.ty &&
								yTranslate + (mapMinY + (mp.halfHeight * 2))/scale > mp.ty) {
						MapLocation lMp = mp.pin.getLocation();
						// Existing pins in the visible area need a non-null tag here.
						if(lMp.lat == lTmpMp.lat && lMp.lon == lTmpMp.lon && mp.pin.getTag().equals(tmpMp.pin.getTag())){
							moveToNewList = mp;
							found = true;
							break;
						}
					}
				}
				if(found)
					newLayers.add(moveToNewList);
				else
					newLayers.add(tmpMp);
			}
		
			// Pins that were reused must not be cleared, so they leave the copy before clearPin
			// runs on what remains.
			for(MapPin moved : newLayers){
				if(copyOfPinDict.contains(moved))
					copyOfPinDict.remove(moved);	
			}
			
			clearPin(copyOfPinDict);
			// The list swap happens under the old list's lock. The old list is emptied afterwards,
			// so any holder of that reference sees no pins.
			synchronized (pinDict) {
				copyOfPinDict = pinDict;
				pinDict = newLayers;
			}
			copyOfPinDict.clear();
			copyOfPinDict = null;
			tmpPinDict.clear();
			isFreezePin = false;
		}
	}
	
	/**
	 * Clear all pins in map view.
	 */
	public void clearPin() {
		synchronized (pinDict) {
		clearPin(pinDict);
		}
	}

	/**
	 * Each pin and its popup are cleared before the list is emptied.
	 */
	private void clearPin(List<MapPin> toBeClear){
		for (MapPin mp : toBeClear) {
			mp.clearPin(true);
			mp.clearPopup();
		}
		toBeClear.clear();
		requestContinuously(false);
	}


	/**
	 * Remove a Pin from this map.
	 * 
	 * @param toBeRemovedPin :
	 *            a Pin object which is going to remove from this map
	 * @return true if pin is removed or false otherwise.
	 */
	public boolean removePin(Pin toBeRemovedPin) {
		// Pins are matched by identity, not equals. The weight flag is reset even when nothing is
		// removed.
		VALID_PIN_WEIGHT_ORDER = false;
		MapPin toBeRemovedMapPin = null;
		synchronized (pinDict) {
		for (MapPin mp : pinDict) {
				if (mp.pin == toBeRemovedPin) {
					toBeRemovedMapPin = mp;
					break;
				}
			}

			if (toBeRemovedMapPin != null) {
				pinDict.remove(toBeRemovedMapPin);
				requestContinuously(false);
				return true;
			}
		}
		return false;
	}

	/**
	 * String.matches needs the whole tag to match the regex. Pins with a null tag are skipped. An
	 * invalid regex throws PatternSyntaxException.
	 */
	public Pin[] getPinByTag(String regex) {
		List<Pin> ret = new ArrayList<Pin>();
		synchronized (pinDict) {
		for (MapPin mp : pinDict) {
			if(mp.pin.getTag() != null && mp.pin.getTag().toString().matches(regex)){
				ret.add(mp.pin);
			}
		}
		}
		return ret.toArray(new Pin[0]);
	}
	
	public Pin[] getAllPin(){
		synchronized (pinDict) {
		Pin[] pins = new Pin[pinDict.size()];
		for (int i = 0; i < pins.length; i++) {
			pins[i] = pinDict.get(i).pin;
		}
		return pins;
		}
	}
	
	/**
	 * markerList must not be empty: with no markers the Double bounds stay null and unboxing them
	 * throws. All four corners from getBound are used for each marker.
	 */
	public void bound(List<IMarker> markerList){
		Double maxLat = null, maxLon = null;
		Double minLat = null, minLon = null;
		
		for(IMarker p : markerList){
			MapLocation[] bound = p.getBound();
			for(int i = 0; i < 4; i ++){
				if(maxLat == null || bound[i].lat > maxLat){
					maxLat = bound[i].lat;
				}
				
				if(maxLon == null || bound[i].lon > maxLon){
					maxLon = bound[i].lon;
				}
				
				if(minLat == null || bound[i].lat < minLat){
					minLat = bound[i].lat;
				}
				
				if(minLon == null || bound[i].lon < minLon){
					minLon = bound[i].lon;
				}
				
				if(p instanceof Pin){
				
				}
				
			}
		}
		
		MapLocation center = new MapLocation(minLon + ((maxLon - minLon) / 2d), minLat + ((maxLat - minLat) / 2d));
		
		this.setLocation(center);
		
		MapLocation topLeft = new MapLocation(minLon, maxLat);
		MapLocation bottomRight = new MapLocation(maxLon, minLat);
		PointF tl = mapLocationToTranslate(topLeft);
		PointF br = mapLocationToTranslate(bottomRight);
		
		float hDistance = Math.abs(br.x - tl.x);
		float vDistance = Math.abs(br.y - tl.y);
		boolean isH = false;
		float finalDistance;
		
		if (hDistance > vDistance) {
			finalDistance = hDistance;
			isH = true;
		} else {
			finalDistance = vDistance;
			isH = false;
		}	
		
		// The larger span is fitted to the matching viewport size. Example: a viewport of 1000 and
		// a span of 4000 give a scale of 0.25. The scale is capped at 1.
		float finalBoundRect = isH? Math.abs(mapMinX * 2) : Math.abs(mapMinY * 2);
		
		LDLog.log(5, "bound", finalDistance + ":" + finalBoundRect);
		float scale = Math.min(finalBoundRect / finalDistance, 1);
		
		LDLog.log(5, "bound", "scale=" + scale);	
		   
		this.setZoom(scaleToZoomlevel(scale, true, false));
		
		LDLog.log(5, "bound", mapMinX+":"+mapMinY);
	}
	
	/**
	 * Set visibility of pin on map.
	 * 
	 * @param show
	 *            true if need to show pin or false otherwise
	 */
	public void setPinVisibility(boolean show) {
		if (show) {
			overlaysVisibility |= 0x01;
		} else {
			overlaysVisibility &= ~(0x01);
		}
	}

	/**
	 * return pin visibility value.
	 */
	public boolean getPinVisibility() {
		if ((overlaysVisibility & 0x01) != 0) {
			return true;
		} else {
			return false;
		}
	}
	

	/*********** BASE & LAYER ************/
	
	/**
	 * Return the map's base layer.
	 */
	public Layer getBase() {
		// Index 0 is the base layer. Throws if no layer has been added.
		return layerDict.get(0);
	}
	
	public void setBase(Layer layer) {
		synchronized (layerDict) {
			try {
				layer.doCheckApiKey = false;
			} catch (Exception e) {
				LDLog.log(5, "", "Can to determine Base's domain from given url.");
			}
			// The new base is inserted at 0 and the previous base, now at index 1, is dropped. On
			// an empty list the layer is simply added.
			layerDict.add(0, layer);
			if (layerDict.size() > 1) {
				layerDict.remove(1);
			}
			requestContinusly();
		}
	}

	/**
	 * Add a Layer object to map.
	 * 
	 * @param layer :
	 *            a layer which is going to add to map.
	 */
	public void addLayer(Layer layer) {
		synchronized (layerDict) {
			try {
				layer.doCheckApiKey = false;
			} catch (Exception e) {
				LDLog.log(5, "", "Can to determine Base's domain from given url.");
			}
			// The weight is incremented even when the layer is then rejected as a duplicate.
			layer.weight++;
			boolean found = false;
			// Duplicates are detected by layerName, so every layer already in the list needs a
			// non-null name.
			for (Layer l : layerDict) {
				if (l.layerName.equals(layer.layerName)) {
					found = true;
					break;
				}
			}

			if (!found) {
				layerDict.add(layer);
				requestContinusly();
				LDLog.log(3, this.getClass().getSimpleName(),
						"Add " + layer.layerName + " to " + (layer.weight) + ".");

			} else {
				LDLog.log(3, this.getClass().getSimpleName(),
						"Try to add existing layer: " + layer.layerName + " to " + (layer.weight) + ".");
			}
		}
	}

	/**
	 * Remove a Layer from this map.
	 * 
	 * @param layerId
	 *            : name of the layer which is going to remove from this map, or "*"
	 * @return true if layer is removed or false otherwise.
	 */
	public boolean removeLayer(String layerId) {
		Layer toBeRemoved = null;
		// The loop keeps the last match, so one call removes at most one layer. With "*" that is
		// the last layer, which can be the base.
		for (Layer layer : layerDict) {
			if (layer.layerName == layerId
					|| (layer.layerName != null && layer.layerName.equals(layerId))
					|| layerId.equals("*")) {
				toBeRemoved = layer;
			}
		}

		if (toBeRemoved != null) {
			layerDict.remove(toBeRemoved);
			requestContinusly();
			return true;
		}

		return false;
	}
	
	public Layer[] getAllLayer(){
		// On an empty list this returns a one-element array holding null.
		return layerDict.toArray(new Layer[1]);
	}

	public boolean isalwaysRenderLayerBeforeBase() {
		return alwaysRenderLayerBeforeBase;
	}

	public void setalwaysRenderLayerBeforeBase(
			boolean alwaysRenderLayerBeforeBase) {
		this.alwaysRenderLayerBeforeBase = alwaysRenderLayerBeforeBase;
	}

	

	/*********** REQUEST RENDER ************/
	
	private synchronized void addAnimationCount(String tag) {
		animationCount++;
	}

	private synchronized void delAnimationCount(String tag) {
		animationCount--;
		// Going below zero is logged and clamped to 0. The tag is used only in the log.
		if (animationCount < 0) {
			LDLog.log(1, this.getClass().getSimpleName(), "Over reduce animation count.");
			LDLog.log(1, this.getClass().getSimpleName(), tag + ":" + animationCount);
			animationCount = 0;
		}
	}

	/**
	 * @return true if no item request frame render, otherwise return false.
	 */
	protected boolean isNoAnimation() {
		if (animationCount == 0)
			return true;
		return false;
	}

	private void requestContinuously(boolean delay) {
		renderModeListener.setRenderModeWhenNoAnimation(
				GLSurfaceView.RENDERMODE_CONTINUOUSLY, "SOMEONE REQUEST");
		if(delay){
		int i = 0;
		// With delay set, three extra requests run after 1000 * 2^i ms, that is 1000, 2000 and
		// 4000. Each one starts its own Timer, and so its own thread.
		while (i < 3) { // sometimes the surface stops updating after a request,
						// so repeat the request after 1, 2 and 4 seconds

			new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					renderModeListener
							.setRenderModeWhenNoAnimation(
									GLSurfaceView.RENDERMODE_CONTINUOUSLY,
									"SOMEONE REQUEST");
				}
			}, (long) (1000 * Math.pow(2, i)));
			i++;
		}
	}
	}

	/**
	 * Tell map to render next frame.
	 */
	protected void requestContinusly() {
		requestContinuously(true);
	}

	/**
	 * Tell map to render next frame.
	 */
	@Override
	public void requestRender(String reason) {
		requestContinuously(false);
	}
	
	/*********** COMPASS ************/

	protected void enableCompass() {
		canRotate = true;
		compassSensor.registerListener(this,
				compassSensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		compassSensor.registerListener(this,
				compassSensor.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
		compassSensor.registerListener(this,
				compassSensor.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				SensorManager.SENSOR_DELAY_UI);
	}

	protected void disableCompass() {
		compassSensor.unregisterListener(this);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private float[] accelerometerValues = new float[3];
	private float[] magneticFieldValues = new float[3];
	private short sensorResultCount = 0;

	/**
	 * Gyroscope events take neither branch but still pass the readiness check and advance the
	 * counter.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticFieldValues = event.values.clone();
		}

		// The sample arrays start at zero, so a zero reading counts as "no sample yet".
		if (accelerometerValues[2] == 0 || magneticFieldValues[0] == 0) {
			LDLog.log(4, "compass", "Sensor is not ready yet.");
			return;
		}

		float[] R = new float[9];
		float[] I = new float[9];
		boolean success = SensorManager.getRotationMatrix(R, I,
				accelerometerValues, magneticFieldValues);
		// Rotation is applied on every 32nd successful matrix: the counter runs 0 to 31, then
		// resets. A new azimuth in degrees, from -180 to 180, is applied only if it differs from
		// the current rotation by more than 5.
		if (success && sensorResultCount > 30) {
			sensorResultCount = 0;
			float[] orientation = new float[3];
			SensorManager.getOrientation(R, orientation);
			float azimut = orientation[0]; // orientation contains: azimut,
											// pitch and roll
			float newAzimut = (float) Math.toDegrees(azimut);
			if (Math.abs(getRotate() - newAzimut) > 5) {
				rotate(newAzimut, true);
			}
		} else if (success) {
			sensorResultCount++;
		} else {
			LDLog.log(4, "compass", "Can not computer azimut.");
		}
	}

	/*********** 3D ************/
	
	public void addFixObject(float[] vertices, int[] verticesCount, short renderMode) {
		// Each float takes 4 bytes. A direct, native-order buffer is what OpenGL reads, and
		// position is reset to 0 so reading starts at the first vertex.
		FloatBuffer fb = ByteBuffer.allocateDirect(vertices.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(vertices).position(0);

		FixObject fo = new FixObject(new FloatBuffer[] { fb }, verticesCount);
		// Fixed objects are drawn opaque red.
		fo.setColor(new float[] { 1, 0, 0, 1 });
		fo.renderMode = renderMode;
		fixObjectList.add(fo);
	}

	public void add3DModel(final float[] vertices, final int verticesCount, final float[] verticesTexture,
			final Bitmap texture, final MapLocation location) {
		// The default color is opaque white, with random color off.
		add3DModel(vertices, verticesCount, verticesTexture, texture, location, new float[] { 1, 1, 1, 1 }, false);
	}

	public void add3DModel(final float[] vertices, final int verticesCount, final float[] verticesTexture,
			final Bitmap texture, final MapLocation location, final float[] color) {
		add3DModel(vertices, verticesCount, verticesTexture, texture, location, color, false);
	}

	public void add3DModel(final float[] vertices, final int verticesCount, final float[] verticesTexture,
			final Bitmap texture, final MapLocation location, final float[] color, final boolean isRandomColor) {

		FloatBuffer fbv = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		fbv.put(vertices).position(0);

		FloatBuffer fbvt = ByteBuffer.allocateDirect(verticesTexture.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		fbvt.put(verticesTexture).position(0);

		Pin3D p3d = new Pin3D(fbv, verticesCount, fbvt, texture, location);
		p3d.setColor(color);
		p3d.setRandomColor(isRandomColor);
		pin3DList.add(p3d);
	}
	
	
	/*********** TAG ************/

	public void setTagListener(IPinListener tagListener) {
		this.tagListener = tagListener;
	}

	public boolean addTag(String tagName) {
		return addTag(tagName, 1, 20);
	}

	public boolean addTag(String tagName, int minZoom, int maxZoom) {
		// The duplicate check runs outside the lock.
		if (tags.contains(tagName)) {
			LDLog.log(4, "tag", "add duplicated tag: " + tagName);
			return false;
		}

		synchronized (tags) {
			LDLog.log(2, "tag", "add tag:" + tagName);
			tags.add(tagName);
			tagVisibleRange.put(tagName, new Integer[] { minZoom, maxZoom });
			// The combined tag zoom range only widens.
			if (minTagZoom > minZoom) {
				minTagZoom = minZoom;
			}
			if (maxTagZoom < maxZoom) {
				maxTagZoom = maxZoom;
			}
		}

		requestRender("add tag");
		return true;
	}

	/**
	 * All tags on the map are cleared whatever the result. The zoom range entry stays in
	 * tagVisibleRange.
	 */
	public boolean removeTag(String tagName) {
		boolean ret = false;
		synchronized (tags) {
			ret = tags.remove(tagName);
		}
		clearAllTag();
		return ret;
	}

	public List<String> getTag() {
		// Returns a copy, so callers cannot change the tag list.
		return new ArrayList<String>(tags);
	}

	
	/*********** ADDRESS ************/
	
	public void getAddress(MapLocation location, IAddressListener listener) {
		// A finder that is still running is cancelled, so only the newest request reports to its
		// listener.
		if (addressFinderThread != null && addressFinderThread.isAlive()) {
			addressFinderThread.cancel();
		}
		addressFinderThread = new AddressFinder(listener, location);
		addressFinderThread.start();
	}
	
	public void getAddress(IAddressListener listener) {
		getAddress(getLocation(), listener);
	}
	
	
	public long getCountTileInTileDict(){
		long count = 0;
		synchronized (tileDict) {
			// Sums the tile count of every inner map.
			for ( int key : tileDict.keySet()  ) {
				count += tileDict.get(key).keySet().size();
			}
		}
		return count;
	}
	

	/*********** SET/GET ************/
	
	public void setListener(IMapListener listener) {
		this.listener = listener;
		message("TILE_RESOLUTION = "
				+ context.getResources().getDisplayMetrics().density, 0);
	}
	
	public IClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(IClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	public ILocationListener getLocationListener() {
		return locationListener;
	}

	public void setLocationListener(ILocationListener locationListener) {
		this.locationListener = locationListener;
	}
	
	public ICacheListener getCacheListener() {
		return cacheListener;
	}

	public void setCacheListener(ICacheListener cacheListener) {
		this.cacheListener = cacheListener;
	}
	
	public IStatusListener getStatusListener() {
		return statusListener;
	}

	public void setStatusListener(IStatusListener statusListener) {
		this.statusListener = statusListener;
	}
	
	public boolean isDoTileAnimation() {
		return doTileAnimation;
	}
	
}
