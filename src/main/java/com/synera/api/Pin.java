/*
 * Holds one marker's state for the map's renderer: location, icon source (URL or resource id),
 * zoom range, weight, tag, popup and listener. Setters that change drawing call back through the
 * IRequestRender the map installs; the reload, rerender and isMoving flags are read and cleared by
 * Map. Loading has two halves. getPinBitmap runs off the GL thread and either finds a cached
 * texture or decodes a bitmap; Map then uploads and caches it under the returned key. toString
 * writes the pin as JSON that MapGLSurfaceView.restoreState reads back.
 */
package com.synera.api;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.synera.api.type.MapLocation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Icon drawn at a map location, loaded from a URL or an Android resource. It shows only between
 * its min and max zoom, and passes taps to its listener.
 */
public class Pin implements IMarker{

	/**
	 * Values of "resourcetype" in toString, as MapGLSurfaceView.restoreState reads them. Not the
	 * same numbers as Popup's resource constants.
	 */
	private static final int RESOURCE_URL = 1;
	private static final int RESOURCE_ID = 2;

	/**
	 * getMovingLocation returns this same object, so moving a pin means changing this location in
	 * place.
	 */
	private MapLocation location;
	private int resourceType;
	private String url;
	private Resources resources;
	private int resourceId;
	/**
	 * Starts empty rather than null, so toString always writes a "tag" value unless setTag(null)
	 * is called.
	 */
	private String tag = "";
	private Popup popup;
	private IPinListener listener;
	/**
	 * Null until the map installs it; every setter checks for null, so a pin not yet on a map just
	 * stores its values.
	 */
	private IRequestRender requestRender;

	/**
	 * By default the pin shows over the map's whole zoom range.
	 */
	protected int minZoom = Map.MIN_ZOOM_LEVEL;
	protected int maxZoom = Map.MAX_ZOOM_LEVEL;
	protected int weight = 0;

	/**
	 * Where the icon's anchor sits, seen from the icon's centre, as a fraction of its size, with y
	 * pointing up: the icon is drawn at location minus offset times realWidth/realHeight. The
	 * default (0, 0) centres the icon on the location; (0, -0.5) makes it stand on it.
	 */
	protected PointF offset;

	/**
	 * Icon size in pixels, known once getPinBitmap has loaded it or found it in the cache.
	 */
	protected int realWidth;
	protected int realHeight;

	/**
	 * The icon has to be (re)loaded; Map clears it when it starts loading.
	 */
	protected boolean reload = true;

	/**
	 * Map rebuilds the icon's quad and position on the next frame, then clears it unless isMoving.
	 * Starts true, as no quad is built yet.
	 */
	protected boolean rerender = true;

	/**
	 * While set (together with rerender), Map draws the pin at getMovingLocation and redraws every
	 * frame.
	 */
	protected boolean isMoving;

	/**
	 * A new PointF is (0, 0), so the icon is centred on the location.
	 */
	public Pin(MapLocation location, String url){
		this(location, url, new PointF());
	}

	public Pin(MapLocation location, String url, PointF offset){
		this.location = location;
		this.resourceType = RESOURCE_URL;
		this.url = url;
		this.offset = offset;
	}

	/**
	 * Only the Resources are kept from the context; decoding happens later in getPinBitmap.
	 */
	public Pin(MapLocation location, Context context, int resourceId, PointF offset){
		this.location = location;
		this.resourceType = RESOURCE_ID;
		this.resources = context.getResources();
		this.resourceId = resourceId;
		this.offset = offset;
	}

	public MapLocation getLocation(){
		return location;
	}

	/**
	 * Where Map draws a moving pin. A pin has one location, so whatever moves it changes that
	 * location in place (or a subclass returns its own point here).
	 */
	protected MapLocation getMovingLocation(){
		return location;
	}

	@Override
	public MapLocation[] getBound(){
		return new MapLocation[]{location, location, location, location};
	}

	public String getTag(){
		return tag;
	}

	public void setTag(String tag){
		this.tag = tag;
	}

	public int getMinZoom(){
		return minZoom;
	}

	public void setMinZoom(int minZoom){
		this.minZoom = minZoom;
		if (requestRender != null) requestRender.requestRender("pin set min zoom");
	}

	public int getMaxZoom(){
		return maxZoom;
	}

	public void setMaxZoom(int maxZoom){
		this.maxZoom = maxZoom;
		if (requestRender != null) requestRender.requestRender("pin set max zoom");
	}

	public int getWeight(){
		return weight;
	}

	/**
	 * Marks the map's pin weight order invalid before storing the new weight, then asks for one
	 * redraw.
	 */
	public void setWeight(int weight){
		// VALID_PIN_WEIGHT_ORDER is static on Map, so one weight change marks the order invalid
		// for every map.
		Map.VALID_PIN_WEIGHT_ORDER = false;
		this.weight = weight;
		if (requestRender != null) requestRender.requestRender("pin set weight");
	}

	public Popup getPopup(){
		return popup;
	}

	public void setPopup(Popup popup){
		this.popup = popup;
		if (requestRender != null) requestRender.requestRender("pin set popup");
	}

	public boolean hasListener(){
		return listener != null;
	}

	public void setListener(IPinListener listener){
		this.listener = listener;
	}

	protected void setRequestRenderCallback(IRequestRender requestRender){
		this.requestRender = requestRender;
	}

	/**
	 * The listener's answer, or false without a listener; Map then toggles the popup instead.
	 */
	protected boolean click(Pin pin, Pin[] pins){
		// The listener is not consulted when absent, and its answer passes through unchanged.
		return listener != null && listener.onPinClick(pin, pins);
	}

	protected boolean longClick(Pin pin, Pin[] pins){
		return listener != null && listener.onLongClickPin(pin, pins);
	}

	protected boolean doubleClick(Pin pin, Pin[] pins){
		return listener != null && listener.onPinDoubleClick(pin, pins);
	}

	/**
	 * Always true: getPinBitmap decodes a new bitmap for every load, so Map may recycle it once it
	 * is uploaded.
	 */
	protected boolean isRequireRecycle(){
		return true;
	}

	/**
	 * Runs off the GL thread. If the cache already holds a texture for this icon, returns
	 * {textureName, key, halfWidth, halfHeight} and loads nothing. Otherwise loads the icon and
	 * returns {key, bitmap}, the key (URL string or Integer resource id) being what Map caches the
	 * texture under. Throws if the icon can not be loaded, so Map retries on a later frame.
	 */
	protected Object[] getPinBitmap(ImageCache imc) throws IOException{
		Object key;
		ImageCacheData data;
		// The key's type (Integer or String) shows in the returned array which source the pin
		// uses.
		if (resourceType == RESOURCE_ID){
			key = Integer.valueOf(resourceId);
			data = imc.get(resourceId);
		} else {
			key = url;
			data = imc.get(url);
		}
		if (data != null){
			// The cache keeps only half sizes, so an odd size comes back one pixel smaller.
			realWidth = data.halfWidth * 2;
			realHeight = data.halfHeight * 2;
			// Callers can tell the two results apart by length: 4 elements for a cached texture, 2
			// for a new bitmap.
			return new Object[]{data.textureName, key, data.halfWidth, data.halfHeight};
		}
		Bitmap bitmap;
		if (resourceType == RESOURCE_ID) bitmap = BitmapFactory.decodeResource(resources, resourceId);
		else bitmap = downloadIcon();
		// BitmapFactory returns null for data it cannot decode; that is turned into an IOException
		// so the failure follows the retry path.
		if (bitmap == null) throw new IOException("Can not decode pin icon: " + key);
		realWidth = bitmap.getWidth();
		realHeight = bitmap.getHeight();
		return new Object[]{key, bitmap};
	}

	private Bitmap downloadIcon() throws IOException{
		// An HTTP error status makes getInputStream throw, and that IOException propagates to the
		// caller.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} finally {
			// Runs whether decoding finished or threw.
			conn.disconnect();
		}
	}

	/**
	 * The JSON MapGLSurfaceView.restoreState reads back: resourcetype 2 means resourceid is used,
	 * any other value url.
	 */
	@Override
	public String toString(){
		// put throws JSONException only for a non-finite number such as a NaN lon; the keys put
		// before it are kept and the rest are missing.
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("lon", location.lon);
			jObj.put("lat", location.lat);
			jObj.put("resourcetype", resourceType);
			jObj.put("resourceid", resourceId);
			// JSONObject.put with a null value removes the key, so resource pins get no "url"
			// entry, while URL pins still write a resourceid of 0.
			jObj.put("url", url);
			jObj.put("offsetx", offset.x);
			jObj.put("offsety", offset.y);
			jObj.put("tag", tag);
			jObj.put("weight", weight);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}
}
