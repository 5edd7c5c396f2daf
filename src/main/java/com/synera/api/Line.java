/*
 * Holds a polyline of MapLocations and builds from it a direct float buffer of GL line-segment
 * vertex pairs. It also keeps two bounding boxes, one in lon/lat and one in Map's translated
 * coordinates. setLocation is the single place where the buffer and both bounds are rebuilt, so
 * they stay in step with the location array. toString and toJSONObject write the same fields.
 * setWeight clears Map.VALID_LINE_WEIGHT_ORDER and asks the attached IRequestRender for a frame.
 */
package com.synera.api;

import android.graphics.PointF;
import android.graphics.RectF;

import com.synera.api.type.MapLocation;
import com.synera.api.type.RectD;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Line implements IMarker{

	public String name;
	private int width;
	private MapLocation[] locations;
	/**
	 * In lon/lat: left and right are the minimum and maximum lon, top is the minimum lat and
	 * bottom the maximum.
	 */
	private RectD bound;
	/**
	 * Same layout as bound but in translated x/y, before the sign flip applied to the vertices.
	 */
	private RectF translateBound;
	private boolean drawBound;
	public float[] color = {0f, 0f, 0f, 1f};
	private String tag = "";
	protected int weight = 0;
	private ILineListener listener;
	private IRequestRender requestRender;
	
	/**
	 * Number of vertices in floatBuffer, two per segment: 2 * (points - 1).
	 */
	public int vertextCount;
	public FloatBuffer floatBuffer;
	
	public Line(){
		this("");
	}
	
	public Line(String name){
		this.name = name;
		bound = new RectD();
		translateBound = new RectF();
	}
	
	public Line(MapLocation[] location){
		this("", location);
		setLocation(location);
	}
	
	public Line(String name, MapLocation[] location){
		this(name);
		setLocation(location);
	}
	
	public MapLocation[] getLocations(){
		return locations;
	}
	
	public void setLocation(MapLocation[] location){
		locations = location;
		int i;
		PointF p;
		int tmpi = 0;
		// Three floats per vertex and two vertices per segment. Three points A, B, C give 12
		// floats, laid out as A, B, B, C. At least two locations are needed: with one, the array
		// is empty and the first write below throws.
		float tmpf[] = new float[(locations.length - 1) * 2 * 3]; 
		// Seeding both boxes with the first point lets the loop only widen them.
		p = Map.mapLocationToTranslate(locations[0]);
		translateBound.left = translateBound.right = p.x;
		translateBound.top = translateBound.bottom = p.y;
		bound.left = bound.right = locations[0].lon;
		bound.top = bound.bottom = locations[0].lat;
		// Each point is written once as the end of the previous segment. Each interior point is
		// written again at 6*i as the start of the next segment. Tracing A, B, C: A goes to index
		// 0, B to 3 and again to 6, and C to 9.
		for (i = 0; i < locations.length; i ++ ){
			p = Map.mapLocationToTranslate(locations[i]);
			// Translated x and y are stored negated with z = 0.
			tmpf[tmpi] = -p.x;
			tmpf[tmpi + 1] = -p.y;
			tmpf[tmpi + 2] = 0;
			tmpi += 3;
			if (i != 0 && i != locations.length - 1) {
				tmpi = 6 * i;
				tmpf[tmpi] = -p.x;
				tmpf[tmpi + 1] = -p.y;
				tmpf[tmpi + 2] = 0;
				tmpi += 3;
			}	
			if (locations[i].lon > bound.right) bound.right = locations[i].lon; 
			if (locations[i].lon < bound.left) bound.left = locations[i].lon;
			if (locations[i].lat > bound.bottom) bound.bottom = locations[i].lat;
			if (locations[i].lat < bound.top) bound.top = locations[i].lat;
			if (p.x > translateBound.right) translateBound.right = p.x; 
			if (p.x < translateBound.left) translateBound.left = p.x;
			if (p.y > translateBound.bottom) translateBound.bottom = p.y;
			if (p.y < translateBound.top) translateBound.top = p.y;
		}
		setLine(tmpf);
	}
	
	@Override
	public MapLocation[] getBound(){
		// Corners in the order left-top, right-top, right-bottom, left-bottom, in lon/lat.
		MapLocation[] b = new MapLocation[4];
		b[0] = new MapLocation(bound.left, bound.top);
		b[1] = new MapLocation(bound.right, bound.top);
		b[2] = new MapLocation(bound.right, bound.bottom);
		b[3] = new MapLocation(bound.left, bound.bottom);
		return b;
	}
	
	public Line getLineBound(){
		Line l = new Line();
		// Five points, with the first repeated last, so the outline closes: setLocation turns them
		// into 4 segments and 8 vertices.
		MapLocation ml[] = new MapLocation[5];
		ml[0] = new MapLocation(bound.left, bound.top);
		ml[1] = new MapLocation(bound.right, bound.top);
		ml[2] = new MapLocation(bound.right, bound.bottom);
		ml[3] = new MapLocation(bound.left, bound.bottom);
		ml[4] = new MapLocation(bound.left, bound.top);
		l.setLocation(ml);	
		return l;
	}
	
	public RectF getTranslatedBound(){
		return translateBound;
	}
	
	public void setDrawBound(boolean b){
		drawBound = b;
	}
	
	public boolean isDrawBound(){
		return drawBound;
	}
	
	private void setLine(float[] line){
		vertextCount = line.length / 3;
		// A direct, native-order buffer of four bytes per float, the layout GL vertex attribute
		// arrays read.
		floatBuffer = ByteBuffer.allocateDirect(line.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewinding to position 0 lets readers start at the first vertex instead of after the last
		// one put.
		floatBuffer.put(line).position(0);
	}
	
	@Override
	public String toString(){
		// Writes name, the lon/lat list, width, weight, tag and RGBA color as a JSON string; a
		// failing location entry is skipped after a printed stack trace.
		JSONObject jObj = new JSONObject();
		JSONArray jary = new JSONArray();
		if (locations != null) for (MapLocation location : locations){
			try {
				jary.put(new JSONObject().put("lon", location.lon).put("lat", location.lat));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			jObj.put("name", name);
			jObj.put("locations", jary);
			jObj.put("width", width);
			jObj.put("weight", weight);
			jObj.put("tag", tag);
			jObj.put("red", color[0]);
			jObj.put("green", color[1]);
			jObj.put("blue", color[2]);
			jObj.put("alpha", color[3]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}
	
	public JSONObject toJSONObject(){
		JSONObject jObj = new JSONObject();
		JSONArray jary = new JSONArray();
		if (locations != null) for (MapLocation location : locations){
			try {
				jary.put(new JSONObject().put("lon", location.lon).put("lat", location.lat));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			jObj.put("name", name);
			jObj.put("locations", jary);
			jObj.put("width", width);
			jObj.put("weight", weight);
			jObj.put("tag", tag);
			jObj.put("red", color[0]);
			jObj.put("green", color[1]);
			jObj.put("blue", color[2]);
			jObj.put("alpha", color[3]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}
	
	public boolean setColor(float[] color){
		// Arrays of any length other than 4 are rejected and the old color kept; an accepted array
		// is stored as the same reference, not a copy.
		if (color.length != 4) return false;
		this.color = color;
		return true;
	}
	
	public float[] getColor(){
		return color;
	}
	
	public void setWidth(int width){
		this.width = width;
	}
	
	public int getWidth(){
		return width;
	}
	
	public String getTag(){
		return tag;
	}
	
	public void setTag(String tag){
		this.tag = tag;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		// Clearing this static Map flag marks the line weight order as no longer valid before the
		// new weight is stored.
		Map.VALID_LINE_WEIGHT_ORDER = false;
		this.weight = weight;
		if (requestRender != null) requestRender.requestRender("line set weight");
	}

	public ILineListener getListener() {
		return listener;
	}

	public void setListener(ILineListener listener) {
		this.listener = listener;
	}

	protected IRequestRender getRequestRender() {
		return requestRender;
	}

	protected void setRequestRender(IRequestRender requestRender) {
		this.requestRender = requestRender;
	}
}
