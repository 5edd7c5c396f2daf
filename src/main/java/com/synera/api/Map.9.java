package com.synera.api;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorPan;
import com.synera.api.type.MapLocation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @fn Map
 * @brief Map is core class to manipulate map
 * 
 */
public class Map implements IRequestRender, SensorEventListener {
	public static enum OVERLAYS{
		CAMERA,
		EVENT
	}
	protected float rotate;
	private boolean disableTouchWhenMoving;

	private HashMap<Integer,HashMap<Long,TileTag>> tileTagDict;
	private IMessageListener messageListener;

	private ISetRenderMode renderModeListener;

	private int densityInNx;

	private IMapListener listener;
	

	private class FlingRotation extends Thread{
		CustomInterpolatorPan cif = new CustomInterpolatorPan();
		
		float targetRotate;
		float currentRotate;
		int mode;
		float newTargetRotate;
		public FlingRotation(float _targetRotate){
			/* when the rotation crosses the -180/180 border,
			 * take the shorter way round.
			 */
			currentRotate = rotate;
			if(Map.this.renderModeListener != null){
				Map.this.renderModeListener.setRenderModeWhenNoAnimation(0,"MAP START FLINK ROTATE");
			}else{
				requestContinusly();
			}
			if(currentRotate > 0 && _targetRotate < 0){
				if(Math.abs(_targetRotate - currentRotate) > 180){
					LDLog.log(5,"Fling Rotate","Flip 1");
					LDLog.log(5,"Fling Rotate",currentRotate+":"+_targetRotate);
					mode = 1;
					_targetRotate += 360;
				}
			}else if(currentRotate < 0 && _targetRotate > 0){
				if(Math.abs(_targetRotate - currentRotate) > 180){
					LDLog.log(5,"Fling Rotate","Flip 2");
					LDLog.log(5,"Fling Rotate",currentRotate+":"+_targetRotate);
					mode = 2;
					_targetRotate = _targetRotate - 360;
				}
			}
			newTargetRotate = _targetRotate;
			targetRotate = newTargetRotate - rotate;
		}
		boolean cancel;
		@Override
		public void run() {
			int step = 100, pause = 10;

			for (int i = 0; i <= step; i++) {
				if(cancel){
					break;
				}
				float input = (float) i / step;
				float output = cif.getInterpolation(input);
				synchronized(Map.this){
					rotate(currentRotate + output * targetRotate,false);
				}
				if(renderModeListener != null){
					renderModeListener.requestRenderOnce("rotation animation");
				}
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {
				}
			}
			if(mode == 1 && rotate > 180){
				rotate(rotate - 360, false);
			}else if(mode == 2 && rotate < 180){
				rotate(rotate + 360, false);
			}
			
			Map.this.requestContinusly();
			
			super.run();
		}
		
		@Override
		public void interrupt() {
			if(mode == 1 && rotate > 180){
				rotate(rotate - 360, false);
			}else if(mode == 2 && rotate < 180){
				rotate(rotate + 360, false);
			}
			cancel = true;
			super.interrupt();
		}
		
	}
	private class TileTag{	
		public TileTag(){
			
		}
		private List<Pin> pins = new ArrayList<Pin>();
		private boolean isDownloaded;
		private TagLoader tagLoader;
		public void clear(String tag){
			if(tagLoader != null){
				tagLoader.cancel();
				tagLoader.interrupt();
			}
			for(Pin p : pins){
				if(tag.equals("*")){
					removePin(p);
				}else{
					if(p.getTag().equals(tag)){
						removePin(p);
					}
				}
			}
			isDownloaded = false;
		}
	}
	private class TagLoader extends Thread{
		private TileTag tileTag;
		private String[] args;
		private int zoomLevel;
		private long tileNumber;
		private boolean isCanceled;
		private HttpURLConnection connection;
		private InputStream input;
		private int status = 0; //0-init, 1-trying, 2-downloaded, 3-added, 4-finish
		
		public TagLoader(TileTag tileTag, String[] args){
			this.tileTag = tileTag;
			this.args = args;
			
		}
		
		@Override
		public void run() {
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if(status < 3){
						LDLog.log(5,"tag", "download tag timeout!");
						TagLoader.this.cancel();
					}
				}
			}, 5000);
			this.status = 1;
			zoomLevel = Integer.parseInt(args[1]);
			tileNumber = Long.parseLong(args[2]);
			try {
				URL url = new URL(args[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("Referer", "synera://"+apiReferer);
				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setConnectTimeout(1000);
				connection.connect();
				long timer = System.currentTimeMillis();
				LDLog.log(3,"tag","executing");
				String result = "";
				input = connection.getInputStream();
				LDLog.log(3,"tag","executing transfer in "+(System.currentTimeMillis() - timer)+"ms");
				timer = System.currentTimeMillis();
				BufferedInputStream bis = new BufferedInputStream(input);
				byte[] s = new byte[512]; 
				byte[] out = new byte[0];
				int len;
				while((len = bis.read(s)) != -1 && !isCanceled){
					byte[] tmp = new byte[out.length + len];
					System.arraycopy(out, 0,tmp, 0, out.length);
					System.arraycopy(s, 0,tmp, out.length, len);
					out = tmp;
				}
				result = new String(out,"UTF-8");
				input.close();
				connection.disconnect();
				status = 2;
				LDLog.log(3,"tag","executing done["+zoomLevel+"/"+tileNumber+"] in "+(System.currentTimeMillis() - timer)+"ms");
				if(result != null && !isCanceled){
					JSONObject jObj = new JSONObject(result);
					JSONArray jAry = jObj.getJSONArray("data");
					synchronized (tileTagDict) {
						for(int i = 0; i < jAry.length() && !isCanceled; i++){
							JSONObject o = jAry.getJSONObject(i);
							o.put("type", "tag");
							Pin p = new Pin(new MapLocation(o.getDouble("lon"),o.getDouble("lat")),String.format("%sicons_%dx/%s","http://api.synera.com/map/images/",densityInNx,o.getString("icon")));
							p.setTag(o.toString());
							if(tagListener != null){
								p.setListener(tagListener);
							}
							p.setMinZoom(zoomLevel);
							p.setMaxZoom(zoomLevel);
							p.setWeight(99);
							tileTagDict.get(zoomLevel).get(tileNumber).pins.add(p);
							pushPin(p);
						}
					}
					status = 3;
				}else{
					LDLog.log(3,"tag","result="+result+",cancel="+isCanceled);
				}
			}catch (MalformedURLException e) {
				e.printStackTrace();
				tileTag.isDownloaded = false;
			} catch (IOException e) {
				e.printStackTrace();
				tileTag.isDownloaded = false;
			} catch (Exception e) {
				e.printStackTrace();
				tileTag.isDownloaded = false;
			}finally{
				try {
					input.close();
					connection.disconnect();
				} catch (Exception e) {
				}
				requestRender("after download tag");
				status = 4;
			}
		}
		public void cancel() {
			isCanceled = true;
			tileTag.isDownloaded = false;
		}
	}
	private class CameraLoader extends Thread{
		private IPinListener listener;
		private int minZoom;
		private int maxZoom;
		public CameraLoader(IPinListener listener,int minZoom,int maxZoom){
			this.listener = listener;
			this.minZoom = minZoom;
			this.maxZoom = maxZoom;
		}
		public void run(){
			String src = "http://camera.synera.com/feed/?command=json";		
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				connection.setRequestProperty("Referer", "synera://"+apiReferer);
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(input));
				String result = "";
				String readResult = "";

				while((readResult = br.readLine()) != null){
					result += readResult;
				}    			
				/* parsing all icons */
				JSONArray jary = new JSONArray(result);
				for(int i = 0; i < jary.length(); i++){
					JSONObject jObj = jary.getJSONObject(i);
					if(jObj.getString("motion").equals("N")){
						Pin camera = new Pin(new MapLocation(jObj.getDouble("longitude"),jObj.getDouble("latitude")),"http://event.synera.com/sites/default/files/icons_"+densityInNx+"x/camera-still.png");
						camera.setMinZoom(minZoom);
						camera.setMaxZoom(maxZoom);
						jObj.put("type", "camera");
						camera.setTag(jObj.toString());
						camera.setListener(listener);
						pushPin(camera);
					}else if(jObj.getString("motion").equals("Y")){
						Pin camera = new Pin(new MapLocation(jObj.getDouble("longitude"),jObj.getDouble("latitude")),"http://event.synera.com/sites/default/files/icons_"+densityInNx+"x/camera-motion.png");	
						camera.setMinZoom(minZoom);
						camera.setMaxZoom(maxZoom);
						jObj.put("type", "camera");
						camera.setTag(jObj.toString());
						camera.setListener(listener);
						pushPin(camera);
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	private class EventLoader extends Thread{
		private IPinListener listener;
		private int minZoom;
		private int maxZoom;
		public EventLoader(IPinListener listener,int minZoom,int maxZoom){
			this.listener = listener;
			this.minZoom = minZoom;
			this.maxZoom = maxZoom;
		}
		public void run(){
			String src = "http://event.synera.com/feed/json";		
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				connection.setRequestProperty("Referer", "synera://"+apiReferer);
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(input));
				String result = "";
				String readResult = "";

				while((readResult = br.readLine()) != null){
					result += readResult;
				}    			
				/* parsing all icons */
				JSONArray jary = new JSONArray(result);
				for(int i = 0; i < jary.length(); i++){
					JSONObject jObj = jary.getJSONObject(i);
					Pin event = new Pin(new MapLocation(jObj.getDouble("longitude"),jObj.getDouble("latitude")),"http://event.synera.com/sites/default/files/icons_"+densityInNx+"x/"+jObj.getString("icon")+".png");
					event.setMinZoom(minZoom);
					event.setMaxZoom(maxZoom);
					jObj.put("type", "event");
					event.setTag(jObj.toString());
					event.setListener(listener);
					pushPin(event);

				}			
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}

	}
	
	private class AddressFinder extends Thread{
		private IAddressListener listener;
		private MapLocation location;
		private boolean cancel;
		public AddressFinder(IAddressListener listener,MapLocation location){
			this.listener = listener;
			this.location = location;
		}
		@Override
		public void run() {
			String src = "http://api.synera.com/map/services/address?lon="+location.lon+"&lat="+location.lat+"&locale=th&key="+apiKey;
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("Referer", "synera://"+apiReferer);
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(input));
				String result = "";
				String readResult = "";
				while((readResult = br.readLine()) != null){
					result += readResult;
				}
				if(listener != null && !cancel){
					listener.onGetAddress(result);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		public void cancel() {
			cancel = true;
		}
	}
	
	private String apiKey;
	private String apiReferer;
	private IPinListener tagListener;
	private short count;
	private short step;
	private void checkGlError(String op) {
	    int error;
	    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
	    	LDLog.log(5, getClass().getSimpleName(), op + ": " + error);
	        throw new RuntimeException(op + ": glError " + error);
	    }
	}
	
	
	
	public IMessageListener getMessageListener() {
		return messageListener;
	}
	public void setMessageListener(IMessageListener messageListener) {
		this.messageListener = messageListener;
	}
	public void readGeoJson(String data) throws JSONException{
		JSONObject jObj = new JSONObject(data);
		if(jObj.has("type") && jObj.getString("type").equals("Feature")){
			if(jObj.has("geometry")){
				JSONObject geometry = jObj.getJSONObject("geometry");
				JSONArray coordinates = geometry.getJSONArray("coordinates");
				for(int j = 0; j < coordinates.length();j++){
					JSONArray coordinate = coordinates.getJSONArray(j);
					Line l = new Line("Line from GeoJson");
					MapLocation[] lineLocations = new MapLocation[coordinate.length()];
					for(int i = 0; i < coordinate.length();i++){
						JSONArray location = coordinate.getJSONArray(i);
						lineLocations[i] = new MapLocation(location.getDouble(0),location.getDouble(1));
					}
					l.setLocation(lineLocations);
					addLine(l);
				}
			}else{
				throw new JSONException("Not supported JSON format, require geometry={...}");
			}
			
		}else{
			throw new JSONException("Not supported JSON format, require type=Feature");
		}
	}
	public boolean isDisableTouchWhenMoving() {
		return disableTouchWhenMoving;
	}
	public void setDisableTouchWhenMoving(boolean disableTouchWhenMoving) {
		this.disableTouchWhenMoving = disableTouchWhenMoving;
	}
	public void overLaysLoad(OVERLAYS component, IPinListener listener,int minZoom, int maxZoom) {
		if(component == OVERLAYS.CAMERA){
			new CameraLoader(listener,minZoom,maxZoom).start();
		}else if(component == OVERLAYS.EVENT){
			new EventLoader(listener,minZoom,maxZoom).start();
		}
	}
	
	public void overLaysUnload(OVERLAYS component) {
	
	}
	public static String getVersion(){
		return "0.1.3";
	}
}
