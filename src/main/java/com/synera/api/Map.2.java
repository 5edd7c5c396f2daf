package com.synera.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.synera.api.logging.LDLog;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Map implements IRequestRender, SensorEventListener {

	private class LineWeightSort implements Comparator<Line> {
		@Override
		public int compare(Line line1, Line line2) {
			// Heavier lines sort first.
			return line2.weight - line1.weight;
		}
	}

	private class PinWeightSort implements Comparator<MapPin> {
		@Override
		public int compare(MapPin pin1, MapPin pin2) {
			// Heavier pins sort first.
			return pin2.pin.weight - pin1.pin.weight;
		}
	}

	private static int TILE_RESOLUTION;
	private static int TOUCHPADDING_AREA;
	private static long MAP_OFFSET_X;
	private static long MAP_OFFSET_Y;
	private int mProgram;
	private int simpleMProgram;
	private static int mPositionHandle;
	private static int mColorHandle;
	private int mMVPMatrixHandle;
	private int simpleMPositionHandle;
	private int simpleMColorHandle;
	private int simpleMVPMatrixHandle;
	private int mTextureCoordinateHandle;
	private static ShortBuffer drawOrderListBuffer;
	private FloatBuffer mCubeTextureCoordinates;
	SensorManager compassSensor;
	protected int zoomLevel;
	private int previousZoomLevel;
	protected float scale;
	protected float zoomStep;
	private double lockX;
	private double lockY;
	private boolean isLoadMapBackground;
	private boolean drawCrossSign = true;
	private float[] targetScaleBarColor;
	private MapLocationManager mlm;
	private HashMap<Integer, HashMap<Long, Tile>> tileDict;

	private class BackgroundTile {
		private Buffer locationBuffer;
		public float[] location;

		public BackgroundTile(int tileZoomLevel, long tileNumber) {
			location = getTilePosition(tileNumber, tileZoomLevel);
			// 64 bytes hold 16 floats; a longer location array overflows the buffer. The position
			// is reset to 0 so GL reads from the first vertex.
			locationBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().put(location).position(0);
		}
		
		public void draw(Context context, boolean purge, boolean justLoad) {
			// 3 floats per vertex, tightly packed (stride 0).
			GLES20.glVertexAttribPointer(mPositionHandle, 3, 
					GLES20.GL_FLOAT, false, 0, locationBuffer);
			
			// 6 indices from drawOrderListBuffer make two triangles, which together form the tile
			// quad.
			GLES20.glDrawElements (
					GLES20.GL_TRIANGLES, 6,
					GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
		}
	}

	private class TileTag {
		private boolean isDownloaded;
		private TagLoader tagLoader;
		private List<Pin> pins = new ArrayList<Pin>();

		public TileTag() {}

		/**
		 * The loader is stopped before any pins are removed. The tile is then marked as not
		 * downloaded so it can be fetched again.
		 */
		public void clear(String tagName) {
			if (tagLoader != null) {
				tagLoader.cancel();
				tagLoader.interrupt();
			}
			for (Pin p : pins) {
				// "*" removes every pin of this tile
				if (tagName.equals("*")) {
					removePin(p);
					continue;
				}
				if (p.getTag().equals(tagName)) {
					removePin(p);
				}
			}
			isDownloaded = false;
		}
	}

	private HashMap<Integer, HashMap<Long, BackgroundTile>> backgroundDict;
	private List<Layer> layerDict;
	private List<MapPin> pinDict;
	private FixObject crossSign;
	private FixObject scaleBar;
	private FixImageObject scaleLabel;
	private List<Line> lineDict;
	private Bitmap mapBackground;
	private int mapBackgroundTextureName;
	private List<String> tags;
	private HashMap<Integer, HashMap<Long, TileTag>> tileTagDict;
	private List<FixObject> fixObjectList;
	private List<Pin3D> pin3DList;
	private Hashtable<String, Integer[]> tagVisibleRange;
	private short clearMapCache = -1;
	private List<Integer> textureToBeRemoved;
	private int[] tileDictToBeRemoveZoomLevel;
	private long[] tileDictToBeRemoveTileNumber;
	private int tileDictToBeRemoveIndex;
	private int[] tileTagDictToBeRemoveZoomLevel;
	private long[] tileTagDictToBeRemoveTileNumber;
	private int tileTagDictToBeRemoveIndex;
	private BlockingQueue<Runnable> linkedBlockingDeque;
	private ThreadPoolExecutor fixThreadPool;
	/**
	 * At most 3 network jobs run at once, granted in arrival order.
	 */
	protected static final Semaphore semaphoreForNetwork = new Semaphore(3, true);
	protected static final Object forceSingleBackgroundThread = new Object();
	protected static final Semaphore semaphoreManualRender = new Semaphore(1, true);
	private ISetRenderMode renderModeListener;
	private IMapListener listener;
	private ZoomControlListener zoomControlListener;
	private IZoomListener zoomListener;
	private IMessageListener messageListener;
	private IClickListener clickListener;
	private ILocationListener locationListener;
	private ICacheListener cacheListener;
	private IStatusListener statusListener;
	private IPinListener tagListener;
	private AddressFinder addressFinderThread;
	private Context context;
	private File cacheDir;
	private int animationCount = 1;
	private FlingLocation animation;
	private FlingRotation animationRotation;
	private float density;
	private int densityInNx;
	private Layer defaultLayer;
	public HashMap<String, Bitmap> iconCacheDict;
	private String apiKeyCheckerUrl;
	private String apiReferer;
	private String apiKey;
	private float[] borderColor = {0, 0, 0, 1};
	private static final long centerOfMapTranslateX = 817000L;
	private static final long centerOfMapTranslateY = 483000L;
	private long maxTileResolution;
	private long tileMaxPixelLength;
	private int currentRenderedTileCount;
	private float[] whiteColor = {1, 1, 1, 1};
	private static final double myPI = 4.0 * Math.atan(1.0);  
	private static final double RAD = Math.PI / 180;
	private List<MapPin> toBeShowedPin;
	private PinWeightSort pinWeightSort;
	private LineWeightSort lineWeightSort;
	private List<MapPin> pinList;
	private List<MapPin> targetPins;
	private ImageCache imc;
	private int tagsHash;
	
	/**
	 * Converts a latitude in degrees to Mercator y in degree units. Example: lat 0 gives
	 * log(tan(pi/4)) = 0.
	 */
	public static double mercLat2Norm(double norm) {
		return Math.log(Math.tan(myPI * (0.25 + norm / 360.0))) * 180.0 / myPI;
	}
	
	/**
	 * Inverse of mercLat2Norm; 0 gives back latitude 0.
	 */
	public static double mercNorm2Lat(double cY) {
		return 360.0 * (Math.atan(Math.exp((cY * myPI) / 180.0)) - (myPI/4)) / myPI;
	}
	
	/**
	 * locationY runs from 0 at the top edge to 1 at the bottom. Example: 0.5 gives norm 0, which
	 * is latitude 0.
	 */
	public static double locationYToLat(double locationY) {
		double norm = 180 - locationY * 360;
		double lat = Map.mercNorm2Lat(norm);
		return lat;
	}
	
	/**
	 * Inverse of locationYToLat; latitude 0 gives 0.5.
	 */
	public static double latToLocationY(double lat) {
		double norm = Map.mercLat2Norm(lat);
		double locationY = (-norm + 180.0) / 360;
		return locationY;
	}
	
	/**
	 * Example: 0 gives -180, 0.5 gives 0, 1 gives 180.
	 */
	public static double locationXToLon(double valX) {
		return valX * 360.0 - 180.0;
	}
	
	public static double lonToLocationX(double lon) {
		return (lon + 180.0) / 360.0;
	}
	
	/**
	 * Metres per degree of longitude at this latitude. Example: at the equator, 111412.84 - 93.5 =
	 * 111319.34.
	 */
	public static double longitudeLength(double lat) {
		double rLat = lat * RAD;
		return 111412.84 * Math.cos(rLat) + (-93.5) * Math.cos(3.0 * rLat);
	}

	/**
	 * initGL issues GLES20 calls, so the constructor must run on a thread with a current GL
	 * context. init must come before initGL because it fills the static buffers that drawing
	 * reads.
	 */
	public Map(Context context, int defaultZommLevel, ISetRenderMode setRenderModeListener,
			ZoomControlListener zoomControlListener) {
		this.context = context;
		renderModeListener = setRenderModeListener;
		this.zoomControlListener = zoomControlListener;
		printVresion();
		init(defaultZommLevel);
		initCacheFile();
		initLocation();
		initGL();
	}

	private void printVresion() {
		LDLog.log(Log.DEBUG, "VERSION", "#############################");
		LDLog.log(Log.DEBUG, "VERSION", "##### SDK VERSION 0.1.3 #####");
		LDLog.log(Log.DEBUG, "VERSION", "#############################");
	}
	
	@SuppressLint("UseSparseArrays") 
	private void init(int zommLevel) {
		tileDict = new HashMap<Integer, HashMap<Long, Tile>>();
		backgroundDict = new HashMap<Integer, HashMap<Long, BackgroundTile>>();
		layerDict = new ArrayList<Layer>();
		pinDict = new ArrayList<MapPin>();
		imc = new ImageCache();
		pinWeightSort = new PinWeightSort();
		lineWeightSort = new LineWeightSort();
		toBeShowedPin = new ArrayList<MapPin>();
		pinList = new ArrayList<MapPin>();
		targetPins = new ArrayList<MapPin>();
		tags = new ArrayList<String>();
		iconCacheDict = new HashMap<String, Bitmap>();
		fixObjectList = new ArrayList<FixObject>();
		pin3DList = new ArrayList<Pin3D>();
		
		tileTagDict = new HashMap<Integer, HashMap<Long, TileTag>>();
		
		tileDictToBeRemoveZoomLevel = new int[100];
		tileDictToBeRemoveTileNumber = new long[100];
		
		tileTagDictToBeRemoveZoomLevel = new int[100];
		tileTagDictToBeRemoveTileNumber = new long[100];
		
		lineDict = new ArrayList<Line>();
		textureToBeRemoved = new CopyOnWriteArrayList<Integer>();
		tagVisibleRange = new Hashtable<String, Integer[]>();
		
		// The queue holds at most 200 tasks. With the default abort policy, tasks submitted to the
		// full pool are rejected with RejectedExecutionException.
		linkedBlockingDeque = new LinkedBlockingDeque<Runnable>(200);
		
		compassSensor = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		
		targetScaleBarColor = new float[] {0, 0, 0, 1};
		// Exactly 4 worker threads; core and maximum sizes are equal, so extra work waits in the
		// queue.
		fixThreadPool = new ThreadPoolExecutor(4, 4, 0l, TimeUnit.MILLISECONDS, linkedBlockingDeque);
		
		final float realDensity = context.getResources().getDisplayMetrics().density; 
		density = realDensity;
		// Example: density 1.5 gives 2; density 5 is capped at 4.
		densityInNx = (int)Math.ceil(Math.min(4, density));
		// TILE_RESOLUTION and the map offsets are static, so every Map shares the values set by
		// the last constructor. Example: density 1.5 gives 384.
		TILE_RESOLUTION = (int)(256 * density);
		LDLog.log(Log.DEBUG, "", "tile's resolution=" + TILE_RESOLUTION);
		
		if (realDensity > 1) {
			// Only densities strictly above 1 use the larger factor. Example: density 2 gives
			// 532.48, density 1 gives 133.12.
			zoomStep = 266.24f * realDensity;
		} else {
			zoomStep =  133.12f * realDensity;
		}
		
		// Example at density 1: 817000 * 256 = 209,152,000.
		MAP_OFFSET_X = centerOfMapTranslateX * TILE_RESOLUTION;
		MAP_OFFSET_Y = centerOfMapTranslateY * TILE_RESOLUTION;
		
		//tail number is the level of tile
		maxTileResolution = (long) Math.pow(2, 20);
		// 256 * 2^20 = 268,435,456 pixels across the whole map at the deepest level.
		tileMaxPixelLength = 256 * maxTileResolution;
		
		// Truncated to whole pixels; density 1.5 gives 7.
		TOUCHPADDING_AREA = (int)(5 * realDensity);
		
		defaultLayer = new Layer(context, "icons", 0, 0, "http://ms2.synera.com/mmmap/img.php", 
				1, 20);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("c", "1");
		params.put("proj", "epsg3857");
		params.put("mode", "icons");
		if (defaultLayer.density > 1) {
			params.put("HD", "1");
		}
		defaultLayer.setGETExtraParams(params);
		defaultLayer.setTransparent(false);
		defaultLayer.doCheckApiKey = true;
		setBase(defaultLayer);
		
		synchronized (tileDict) {
			// Only levels 1 to 20 get maps, so a lookup for any other level returns null.
			for (int i = 1; i <= 20; i++) {
				tileDict.put(i, new HashMap<Long, Tile>());
				backgroundDict.put(i, new HashMap<Long, BackgroundTile>());
			}
		}
		
		// Triangles 0-1-2 and 0-2-3 share the diagonal 0-2 and together cover the quad. Each short
		// takes 2 bytes in the buffer below.
		short[] drawOrder = new short[] { 0, 1, 2, 0, 2, 3 }; // order to draw
		
		drawOrderListBuffer = ByteBuffer.allocateDirect(drawOrder.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		drawOrderListBuffer.put(drawOrder).position(0);
		
		previousZoomLevel = zommLevel;
		zoomLevel = zommLevel;
		// scale is 1 at zoom 20 and halves per level, so zoom 10 gives 1/1024. zoomLevel is
		// expected in 1..20, matching the levels created below.
		scale = 1f / (1 << (20 - zoomLevel));
		
		// Example at density 1: 2^20 * 256 - 209,152,000 = 59,283,456.
		lockX = maxTileResolution * TILE_RESOLUTION - MAP_OFFSET_X;
		lockY = maxTileResolution * TILE_RESOLUTION - MAP_OFFSET_Y;
		
		// 4 corners * 2 floats * 4 bytes; the UV order must match the vertex order of the quads.
		mCubeTextureCoordinates =  ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mCubeTextureCoordinates.put(new float[] {
				0, 0,
				0, 1,
				1, 1,
				1, 0
		}).position(0);
		
		// Half-thickness and half-length of the cross arms. At density 1 this gives x=1, y=5; at
		// density 0.5 the minimums give x=0.5, y=3.
		float x = Math.max(Math.round(density * 1.5 / 2), 0.5f);
		float y = Math.max(Math.round(density * 9 / 2), 3f);
		float[] vertex1 = new float[] {
				-x, y, 0,
				-x, -y, 0,
				x, -y, 0,
				x, y, 0
		};
		
		// The same bar as vertex1 with x and y swapped, so the two buffers draw a plus sign.
		float[] vertex2 = new float[] {
				-y, x, 0,
				-y, -x, 0,
				y, -x, 0,
				y, x, 0
		};
		
		FloatBuffer[] vertex = new FloatBuffer[2];
		
		vertex[0] = ByteBuffer.allocateDirect(4 * vertex1.length).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertex1);
		vertex[0].position(0);
		
		vertex[1] = ByteBuffer.allocateDirect(4 * vertex2.length).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertex2);
		vertex[1].position(0);
		
		crossSign = new FixObject(vertex, null);
		crossSign.setColor(new float[]{1, 0, 0, 1});
		
		// One-shot timer. animationCount drops from 1 to 0 after 500 ms, on the Timer thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				animationCount--;
			}
		}, 500);
		
		try {
		    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle bundle = ai.metaData;
		    // metaData is null when the manifest declares no meta-data. The resulting
		    // NullPointerException is caught below and leaves the key, referer and checker URL
		    // null.
		    apiKey = bundle.getString("synera.map.key");
		    if (apiKey == null) {
		    	LDLog.log(Log.INFO, "api key", "API key is empty");
		    	LDLog.log(Log.INFO, "api key", "API key is not set, "
		    			+ "make sure you have "
		    			+ "<meta-data android:name=\"synera.map.key\" android:value=\"REPLACE_WITH_YOUR_KEY\" /> in your manifest file.");
		    }
		    // The key itself is never logged, only whether it is set.
		    LDLog.log(Log.DEBUG, "api key", "API key=" + (apiKey == null ? null : "****"));
		    
		    apiReferer = bundle.getString("synera.map.referer");
		    if (apiReferer == null) {
		    	// Without a configured referer, the package name is used instead.
		    	apiReferer = context.getPackageName();
		    }
		    LDLog.log(Log.DEBUG, "api referer", "API referer=" + apiReferer);
		    
		    apiKeyCheckerUrl = bundle.getString("synera.map.apikeychecker");
		    if (apiKeyCheckerUrl == null) {
		    	apiKeyCheckerUrl = "http://api.synera.com/map/services/checkkey";
		    }
		    LDLog.log(Log.DEBUG, "api checker", "API checker=" + apiKeyCheckerUrl);
		    
		} catch (PackageManager.NameNotFoundException e) {
			LDLog.log(Log.WARN, "api key", "Failed to load meta-data for api key/referer/checker, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			LDLog.log(Log.WARN, "api key", "Failed to load meta-data meta-data for api key/referer/checker, NullPointer: " + e.getMessage());
		}
	}
	
	private void initCacheFile() {
		// When storage is not mounted writable, cacheDir stays null and no disk cache is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			LDLog.log(Log.DEBUG, getClass().getSimpleName(), "Can read and write to external storage.");
			cacheDir = new File(context.getExternalFilesDir("map_cache"), "longdomap_cache");
		} else if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || 
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()))) {
			LDLog.log(Log.INFO, getClass().getSimpleName(), 
	    			"Can not read and write external storage. Use internal storage instead.");
			return;
		} else {
			LDLog.log(Log.INFO, getClass().getSimpleName(), 
	    			"Can not write to external storage, but still able to read.");
			//TODO Implement this branch
		}

		// no cache directory was chosen for read-only storage
		if (cacheDir == null) {
			return;
		}

		if (cacheDir.exists()) {
			LDLog.log(Log.DEBUG, getClass().getSimpleName(), 
					cacheDir.getAbsolutePath() + " is exist.");
		} else {
			LDLog.log(Log.DEBUG, getClass().getSimpleName(), 
					cacheDir.getAbsolutePath() + " is not exist");
			if (!cacheDir.mkdirs()) {
				LDLog.log(Log.WARN, getClass().getSimpleName(), 
						"Can not create cache directory.");
			}
		}

		// A plain file at this path, or a failed mkdirs, leaves cacheDir null. Callers must handle
		// a null cache directory.
		if (!cacheDir.isDirectory()) {
			LDLog.log(Log.WARN, getClass().getSimpleName(), 
					cacheDir.getAbsolutePath() + " is not a directoty.");
			cacheDir = null;
		}
	}

	private void initLocation() {
		mlm = new MapLocationManager(context, this);
	}
	
	private void initGL() {
		compileAndLinkOpenGLProgram();
		getHandler();
		setOpenGLCharacteristic();
	}
	
	private void loadMapBackground() {
		int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		if (textureHandle[0] != 0) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
	                GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
	                GLES20.GL_LINEAR);
			try {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mapBackground, 0);
				// The bitmap is recycled once it is in GL memory, and the field is cleared so it
				// is never uploaded again.
				mapBackground.recycle();
				mapBackground = null;
			} catch (Exception e) {
				LDLog.log(Log.WARN, getClass().getSimpleName(), 
						"Error while loading map's background texture into GL memory: "
						+ e.getMessage());
			}
			// The texture name is kept even if the upload threw.
			mapBackgroundTextureName = textureHandle[0];
			LDLog.log(Log.DEBUG, getClass().getSimpleName(), 
					"Map's background texture name = " + mapBackgroundTextureName);
		} else {
			LDLog.log(Log.WARN, getClass().getSimpleName(), 
					"Can not generate new texture for map's background.");
		}
	}
	
	private void compileAndLinkOpenGLProgram() {
		String vertexShaderCode = 
				// This matrix member variable provides a hook to manipulate
				// the coordinates of the objects that use this vertex shader

				"uniform mat4 uMVPMatrix;" +

				"attribute vec4 vPosition;" +
				"attribute vec2 a_TexCoordinate;" +
				"varying vec2 v_TexCoordinate;" +
				"void main() {" +
				// the matrix must be included as a modifier of gl_Position
				"\tgl_Position = uMVPMatrix * vPosition;" +
				"\tv_TexCoordinate = a_TexCoordinate;" +
				"}";

		String fragmentShaderCode =
				"precision mediump float;" +
						"uniform vec4 vColor;" +
						"uniform sampler2D u_Texture;" +
						"varying vec2 v_TexCoordinate;" +
						"void main() {" +
						"  gl_FragColor = (vColor * texture2D(u_Texture, v_TexCoordinate));" +
						"}";

		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

		mProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
		GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
		GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
		GLES20.glLinkProgram(mProgram); 

		String simpleVertexShaderCode = 
				"uniform mat4 uMVPMatrix;" +

				"attribute vec4 vPosition;" +
				"void main() {" +
				// the matrix must be included as a modifier of gl_Position
				"  gl_Position = uMVPMatrix*vPosition;" +
				"}";

		String simpleVragmentShaderCode =
				"precision mediump float;" +
						"uniform vec4 vColor;" +

						"void main() {" +
						"  gl_FragColor = vColor;" +
						"}";

		int simpleVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, simpleVertexShaderCode);
		int simpleVragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, simpleVragmentShaderCode);
		
		simpleMProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
		GLES20.glAttachShader(simpleMProgram, simpleVertexShader);   // add the vertex shader to program
		GLES20.glAttachShader(simpleMProgram, simpleVragmentShader); // add the fragment shader to program
		GLES20.glLinkProgram(simpleMProgram); 
	}
	
	private void getHandler() {
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
		mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		
		simpleMVPMatrixHandle = GLES20.glGetUniformLocation(simpleMProgram, "uMVPMatrix");
		simpleMPositionHandle = GLES20.glGetAttribLocation(simpleMProgram, "vPosition");
		simpleMColorHandle = GLES20.glGetUniformLocation(simpleMProgram, "vColor");
	}
	
	private static int loadShader(int type, String shaderCode) {
		// create a vertex shader type (GLES20.GL_VERTEX_SHADER)
		// or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
		int shader = GLES20.glCreateShader(type);

		// add the source code to the shader and compile it
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

		return shader;
	}
	
	/**
	 * Quads are drawn with counter-clockwise winding, so a reversed vertex order culls them.
	 * Blending uses GL_ONE for the source, so colours and textures are expected to have
	 * premultiplied alpha. With depth func ALWAYS every fragment passes the depth test, so draw
	 * order alone decides what ends up on top.
	 */
	private static void setOpenGLCharacteristic() {
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
	}
	
	protected void draw(float[] mvpMatrix) {
		// The background bitmap is uploaded lazily here because GLES20 calls need the GL thread.
		// It is uploaded at most once, and only after mapBackground has been set.
		if (!isLoadMapBackground) {
			if (mapBackground != null) {
				loadMapBackground();
				isLoadMapBackground = true;
			}
		}
		// Draw order is paint order: background first, then tiles, lines, pins, 3D models, fixed
		// objects, scale and the cross sign last. Reordering these calls changes what covers what.
		synchronized (this) {
			checkAndClearCache(zoomLevel);
			
			drawMapBackground(mvpMatrix);
			drawMap(mvpMatrix);
			drawLine(mvpMatrix);
			drawPin(mvpMatrix);
			draw3DModel(mvpMatrix);
			drawFixObject(mvpMatrix);
			drawScale(mvpMatrix);
			drawCrossSign(mvpMatrix);
			drawTag();
		}
	}
	
	private String tagsGETParams = null;
	private float additionalScale;
	private long squar;
	private long top;
	private long left;
	private long tileNumber;
	private int numWidthTile;
	private int numHeightTile;
	private long[][] tileLocation;
	private short count;
	private int startX;
	private int startY;
	private short step;
	private short stepCount;
	private short tmpStep;
	private short type;
	private long tileTop;
	private long tileLeft;
	
	private void drawFixObject(float[] mvpMatrix) {
		preDrawFixObject();
		
		for (FixObject fo : fixObjectList) {
			fo.drawElements(mvpMatrix);
		}
		
		postDrawFixObject();
	}
}
