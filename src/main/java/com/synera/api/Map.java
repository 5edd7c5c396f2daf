package com.synera.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.AsyncTask;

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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

public class Map implements IRequestRender, SensorEventListener
{

	private String				apiKey;
	private String				apiReferer;
	private Context				context;
	private File				cacheDir;
	private String				apiKeyCheckerUrl;
	private long				tileNumber;

	private static final String	SDK_VERSION	= "0.1.3";

	private boolean 			isDrawerChild = false;

	private static final String	tileFragmentShaderCode	= "precision mediump float;" +
														"uniform vec4 vColor;" +
														"uniform sampler2D u_Texture;" +
														"varying vec2 v_TexCoordinate;" +
														"void main() {" +
														"  gl_FragColor = (vColor * texture2D(u_Texture, v_TexCoordinate));" +
														"}";
	private static final String	tileVertexShaderCode	= "uniform mat4 uMVPMatrix;" +
														"attribute vec4 vPosition;" +
														"attribute vec2 a_TexCoordinate;" +
														"varying vec2 v_TexCoordinate;" +
														"void main() {" +
														"\tgl_Position = uMVPMatrix * vPosition;" +
														"\tv_TexCoordinate = a_TexCoordinate;" +
														"}";
	private static final String	simpleFragmentShaderCode	= "precision mediump float;" +
															"uniform vec4 vColor;" +
															"void main() {" +
															"  gl_FragColor = vColor;" +
															"}";
	private static final String	simpleVertexShaderCode		= "uniform mat4 uMVPMatrix;" +
															"attribute vec4 vPosition;" +
															"void main() {" +
															"  gl_Position = uMVPMatrix*vPosition;" +
															"}";

	public static final short	FIX_OBJECT_RENDER_MODE_RECT	= 1;
	public static final short	FIX_OBJECT_RENDER_MODE_TRI	= 2;
	public static final float	FADE_DURATION_SLOW			= 0.02f;
	public static final float	FADE_DURATION_FAST			= 0.1f;

	private int					mProgram;
	private int					simpleMProgram;
	private static int			mPositionHandle;
	private static int			mColorHandle;
	private int					mMVPMatrixHandle;
	private int					simpleMPositionHandle;
	private int					simpleMColorHandle;
	private int					simpleMVPMatrixHandle;
	private int					mTextureCoordinateHandle;
	private final static int	COORDS_PER_VERTEX	= 3;

	private static ShortBuffer	drawOrderListBuffer;
	private FloatBuffer			mCubeTextureCoordinates;
	private static final int	mTextureCoordinateDataSize	= 2;

	protected int				zoomLevel;
	private int					previousZoomLevel;
	protected float				xTranslate, yTranslate;
	private float				defaultMapMinX, defaultMapMinY;
	private float				mapMinX, mapMinY;
	private int					mapWidth, mapHeight;
	protected float				scale;

	private double				cx;
	private double				cy;

	private int					userMinZoomLevel	= 1;
	private int					userMaxZoomLevel	= 20;

	protected float				zoomStep;
	private static final float	zoomStepK			= 0.52f;
	private static final float	FRONT_TILE_OPACITY	= 1f;

	public boolean				forceUseCache;

	protected boolean			isZooming;
	private double				lockX, lockY;

	SensorManager				compassSensor;

	public static final String	DEFAULT_API_KEY_CHECKER_URL	= "http://api.mapservice.example/map/services/checkkey";

	protected short				mode;
	public static final short	MODE_NORMAL					= 0;
	public static final short	MODE_TRACK_USER				= 1;
	/**
	 * Mode values are bit flags and can be combined in mode.
	 */
	public static final short	MODE_UPDATING_LOCATION		= 1 << 1;
	public static final short	MODE_COMPASS				= 1 << 2;

	protected float				rotate;
	protected float				tilt;
	private boolean				ignoreTouch;
	private boolean				isLoadMapBackground;

	private short 				overlaysVisibility = 255;
	private boolean 			doTileAnimation 	= true;
	
	private int 				screenOffsetX 		= 0;
	private int 				screenOffsetY		= 0;
	private int 				originalScreenOffsetX = 0;
	private int 				originalScreenOffsetY = 0;

	private String				newScaleLabel;
	private boolean				isDrawScaleBar	= false;
	private int					scaleLabelTextureName;
	private String				currentScaleLabel;
	private int					currentScaleBarWidth;

	public static int			MAX_TILT	= 30;
	public static final int		MAX_ZOOM_LEVEL		= 20;
	public static final int		MIN_ZOOM_LEVEL		= 1;

	public static final String	DEFAULT_TAG_ICON_URL	= "http://api.mapservice.example/map/images/";
	public static final String	DEFAULT_CAMERA_URL		= "http://camera.mapservice.example/feed/?command=json";
	public static final String	DEFAULT_EVENT_URL		= "http://event.mapservice.example/feed/json";
	public static final String	DEFAULT_CAMERA_EVENT_ICON	= "http://event.mapservice.example/sites/default/files/";
	public static final String DEFAULT_ADDRESS_URL = "http://api.mapservice.example/map/services/address";
	public static final String	DEFAULT_TAG_SERVER		= "http://clusterer.mapservice.example/ClusterService/json/cluster/";

	private static int			TILE_RESOLUTION;
	private static int 			TOUCHPADDING_AREA;

	private static long 		MAP_OFFSET_X;
	private static long 		MAP_OFFSET_Y;

	private boolean 			doPreShowCache			= true;
	private boolean 			drawCrossSign			= true;

	protected boolean 			canRotateCamera;
	protected boolean 			canRotate;
	protected boolean 			canTilt;
	
	private int 				squarOffset = -1;

	private boolean 			alwaysRenderLayerBeforeBase;

	protected static boolean	VALID_PIN_WEIGHT_ORDER;
	protected static boolean	VALID_LINE_WEIGHT_ORDER;

	private float 				scaleBarPaddingX;
	private float 				scaleBarPaddingY;

	public static final short CLEAR_TEXTURE_MODE_NONE = -1;
	public static final short CLEAR_TEXTURE_MODE_ALL = 0;
	public static final short CLEAR_TEXTURE_MODE_ONLY_TARGET = 1;
	public static final short CLEAR_TILE_MODE_ALL = 2;
	
	private String targetLayerIDToRemove;
	private String[] mapMessage = new String[4];

	private static final int MAP_MESSAGE_INDEX_DENSITY = 0;
	private static final int MAP_MESSAGE_INDEX_TILE_COUNT = 1;
	private static final int MAP_MESSAGE_INDEX_ALL_TILE_COUNT = 2;
	private static final int MAP_MESSAGE_INDEX_PIN_COUNT = 3;

	private float[] targetScaleBarColor;
	private boolean barFadeDone = false;
	private boolean labelFadeDone = false;
	private boolean doFadeInWhenCreateScaleBar;
	private float fadeStepWhenCreateScaleBar;
	private float scaleBarLineWidth = 1;
	private boolean scaleBarTextBold = true;
	private int scaleBarTextSize = 15;
	public static final short CLICK_ON_MAP = 0;
	public static final short CLICK_ON_PIN = 1;
	public static final short DOUBLE_CLICK_ON_MAP = 2;

	private ThreadPoolExecutor fixThreadPool;
	private boolean disableTouchWhenMoving;
	/**
	 * Minimums start at the highest level and maximums at the lowest, so the first value compared
	 * replaces both.
	 */
	private int minPinZoom = MAX_ZOOM_LEVEL;
	private int maxPinZoom = MIN_ZOOM_LEVEL;
	private int minTagZoom = MAX_ZOOM_LEVEL;
	private int maxTagZoom = MIN_ZOOM_LEVEL;

	private MapLocationManager mlm;

	private final float[] mTranslateMatrix = new float[16];
	private final float[] mScaleMatrix = new float[16];
	private final float[] mRotateMatrix = new float[16];
	private final float[] mTiltMatrix = new float[16];

	public static final String LONGCLICK_BUNDLE_LAT = "longclick_bundle_lat";
	public static final String LONGCLICK_BUNDLE_LON = "longclick_bundle_lon";
	public static final String LONGCLICK_BUNDLE_ZOOMLEVEL = "longclick_bundle_level";
	public static final String LONGCLICK_BUNDLE_TILENUMBER = "longclick_bundle_tilenumber";

	private static final short VISIBILITY_PIN_FLAG							= 0;
	private static final short VISIBILITY_LINE_FLAG							= 1;

	public enum OVERLAYS{
		CAMERA,
		EVENT
	}

	public class Tile
	{
		public static final short	TILE_NOT_VISIBLE	= 0;
		public static final short	TILE_VISIBLE	= 1;

		public short				tile_status		= TILE_NOT_VISIBLE;
		public float[]				location;
		private Buffer				locationBuffer;

		public int					tileZoomLevel;
		public long					tileNumber;

		public List<EachLayerOfTile> layers;
		private int 				hashLayerList;
		private float[] 			color	= new float[]
											{1.0f, 1.0f, 1.0f, 1.0f};

		class EachLayerOfTile
		{
			/**
			 * The numeric values do not follow the lifecycle NOT_LOADED, REQUESTED, RUNNING,
			 * WAITING, LOADED. Compare statuses only for equality.
			 */
			public static final short	TEXTURE_NOT_LOADED = 0;
			public static final short	TEXTURE_LOAD_REQUESTED = 1;
			public static final short	TEXTURE_LOAD_RUNNING = 4;
			public static final short	TEXTURE_WAITING = 2;
			public static final short	TEXTURE_LOADED = 3;

			public Layer				layer;
			private int					textureName;
			private int					oldTextureName;
			private short				textureStatus	= TEXTURE_NOT_LOADED;
			public float				opacity	= 0f;
			private LoadBitmapTask		loadBitmapTask;
			public short				delAnimationCount = 0;
			public boolean 				done = false;
			public short 				sourceType;

			private Bitmap				bitmapToBeLoaded;
			private Semaphore 			stopAnimation = new Semaphore(1);
			protected boolean tileIsDrawn;
			
			private Bitmap realTile;

			public EachLayerOfTile(Layer layer, int textureName)
			{
				this.textureName = textureName;
				this.layer = layer;
			}

			public void stopAnimate(String process)
			{
				// The pool thread and the render thread can both get here. The semaphore lets only
				// one of them act; a caller that loses the race skips the call.
				if(stopAnimation.tryAcquire()){
					// A count of 1 means addAnimationCount was paired with this layer. Setting it
					// to 2 makes the matching delAnimationCount happen at most once.
					if(delAnimationCount == 1) {
						delAnimationCount(process);
						delAnimationCount = 2;
					}
					stopAnimation.release();
				}
			}

			public void setTextureStatus(short status) {
				this.textureStatus = status;
				requestRender("EachLayerOfTile- setTextureStatus");
			}

			public void setRealTile(Bitmap realTile) {
				this.realTile = realTile;
			}
			
			class LoadBitmapTask extends AsyncTask<Void, Void, Void>{
				private int zoomLevel;
				private long tileNumber;

				public LoadBitmapTask(Context context, int zoomLevel, long tileNumber){
					this.zoomLevel = zoomLevel;
					this.tileNumber = tileNumber;
				}

				/**
				 * Runs on a pool thread and only produces a bitmap. The GL upload happens later in
				 * Tile.draw on the render thread, which picks up TEXTURE_WAITING.
				 */
				public void run(){
					textureStatus = TEXTURE_LOAD_RUNNING;
					// A bitmap already handed in through setRealTile is used directly, skipping
					// the layer fetch. It is consumed once and then cleared.
					if(realTile != null && !realTile.isRecycled()) {
						EachLayerOfTile.this.bitmapToBeLoaded = EachLayerOfTile.this.realTile;
						EachLayerOfTile.this.realTile = null;
						done = true;
						textureStatus = TEXTURE_WAITING;
						return;
					}
					try {
						// Tile numbers pack the row and column as y * 2^zoom + x. At zoom 3, tile
						// 19 gives y = 19 / 8 = 2 and x = 19 % 8 = 3. The division is already
						// integer, so ceil does not change the result.
						int y = (int) Math.ceil(tileNumber / (1 << zoomLevel));
						int x = (int) Math.ceil((double) (tileNumber % (1 << zoomLevel)));

						Object[] obj = null;
						obj = layer.getTileAt(Map.this, x, y, zoomLevel, cacheDir, forceUseCache, apiKeyCheckerUrl, apiReferer, apiKey, EachLayerOfTile.this, doPreShowCache);

						// The layer returns a pair: index 0 is a Short source flag and index 1 is
						// the bitmap. A missing result resets the status to NOT_LOADED, so the
						// next draw requests it again.
						if(obj == null || obj[1] == null) {
							stopAnimate("Got NULL image");
							textureStatus = TEXTURE_NOT_LOADED;
						}
						else{
							bitmapToBeLoaded = (Bitmap)obj[1];
							if(((Short)obj[0]).shortValue() == 1){
								sourceType = 1;
							}
							else{
								sourceType = 0;
							}
							done = true;
							textureStatus = TEXTURE_WAITING;
						}
					}
					catch(Exception e) {
						stopAnimate("Exception");
						textureStatus = TEXTURE_NOT_LOADED;
					}
				}

				/**
				 * Once done is set, a bitmap has already been handed over, so cancelling must not
				 * reset the status or release the animation count.
				 */
				public void interrupt(){
					if(!done){
						stopAnimate("Interrupt");
						textureStatus = TEXTURE_NOT_LOADED;
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					run();
					return null;
				}
				
				@Override
				protected void onCancelled() {
					interrupt();
					super.onCancelled();
				}
			}

		}

		public Tile(int tileZoomLevel, long tileNumber)
		{
			this.tileZoomLevel = tileZoomLevel;
			this.tileNumber = tileNumber;
			location = getTilePosition(tileNumber, tileZoomLevel);

			// 64 bytes holds 16 floats, and location must fit in that. Native byte order is
			// required for GL to read the buffer directly.
			locationBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
			((FloatBuffer) locationBuffer).put(location).position(0);

			layers = new ArrayList<EachLayerOfTile>();
		}

		public void syncLayer(List<Layer> tileLayers) {
			// Equal list hash codes are taken to mean the layer set is unchanged, and the resync
			// is skipped.
			if(hashLayerList == tileLayers.hashCode()) return;

			List<EachLayerOfTile> newLayers = new ArrayList<EachLayerOfTile>();
			synchronized(tileLayers){
				for(Layer eachLayer : tileLayers) {
					boolean layerExists = false;
					EachLayerOfTile existingLayer = null;
					for(EachLayerOfTile eachTileLayer : layers) {
						if(eachTileLayer.layer.layerName == eachLayer.layerName) {
							layerExists = true;
							existingLayer = eachTileLayer;
							break;
						}
					}
					if(layerExists) {
						newLayers.add(existingLayer);
					}
					else {
						newLayers.add(new EachLayerOfTile(eachLayer, 0));
					}
				}				
			}

			// Layers carried into the new list are taken out of the old one. Whatever stays in the
			// old list has its texture and pending bitmap released below.
			for(EachLayerOfTile eachOldLayer : newLayers) {
				if(layers.contains(eachOldLayer)) {
					layers.remove(eachOldLayer);
				}
			}
			// Whatever is left in the old list is no longer part of the map
			for(EachLayerOfTile eachRemaining : layers) {
				removeLayer(eachRemaining.layer.layerName);
			}

			layers.clear();
			layers = newLayers;
			hashLayerList = tileLayers.hashCode();
		}

		/**
		 * Only layers whose level range covers the current zoom count. An empty list counts as
		 * covered.
		 */
		public boolean isFullyCovered(){
			for(EachLayerOfTile layer: layers){
				if(layer.layer.minLevel <= zoomLevel && layer.layer.maxLevel >= zoomLevel)
					if(layer.opacity < 1)
						return false;
			}
			return true;
		}

		/**
		 * layers.get(0) is treated as the base layer and is skipped when includeBase is false. An
		 * empty list counts as ready.
		 */
		private boolean isLayerReady(boolean includeBase){
			for(EachLayerOfTile layer: layers){
				if(includeBase || layer != layers.get(0)){
					if(layer.textureStatus == EachLayerOfTile.TEXTURE_LOADED) continue;
					if(layer.tileIsDrawn) continue;
					if(zoomLevel <= layer.layer.minLevel || zoomLevel >= layer.layer.maxLevel)
						continue;
					return false;
				}
			}
			return true;
		}

		public void draw(Context context, boolean only_cache, boolean onlyRender)
		{
			for(EachLayerOfTile layer : layers) {
				if(layer.layer.layerName.equals("trafficoverlayitic"))
					layer.layer.layerName = "trafficoverlayitic";
				if(zoomLevel < layer.layer.minLevel || zoomLevel > layer.layer.maxLevel) continue;

				// Keep drawing the previous texture until the new one is loaded
				if(layer.textureStatus == EachLayerOfTile.TEXTURE_NOT_LOADED && layer.textureName != 0 && layer.oldTextureName == 0){
					layer.oldTextureName = layer.textureName;
					layer.textureName = 0;
				}

				// Request load texture
				if(layer.textureStatus == EachLayerOfTile.TEXTURE_NOT_LOADED) {
					if(only_cache) {
						continue;
					}

					layer.loadBitmapTask = layer.new LoadBitmapTask(context, tileZoomLevel, tileNumber);
					try {
						layer.loadBitmapTask.executeOnExecutor(fixThreadPool);
						layer.textureStatus = EachLayerOfTile.TEXTURE_LOAD_REQUESTED;
						// The animation count is raised only for a layer with nothing on screen
						// yet. A layer that is only being refreshed keeps showing its old texture
						// without this.
						if(layer.oldTextureName == 0){
							addAnimationCount("ADD AFTER ORDER EXECUTE");
							layer.delAnimationCount = 1;
						}
					}
					catch(RejectedExecutionException e){
						LDLog.log(5, getClass().getSimpleName(), "RejectedExecutionException:" + e.getMessage());
					}
					catch(Exception e){
						LDLog.log(5, getClass().getSimpleName(), "Can not execute task: " + e.getMessage());
					}
					// A layer with no old texture has nothing to draw until its own load finishes.
					if(layer.oldTextureName == 0)
						continue;
				}
				else if(layer.textureStatus == EachLayerOfTile.TEXTURE_LOAD_REQUESTED || layer.textureStatus == EachLayerOfTile.TEXTURE_LOAD_RUNNING){
					if(layer.oldTextureName == 0)
						continue;
				}
				else if(layer.textureStatus == EachLayerOfTile.TEXTURE_WAITING) {
					layer.loadBitmapTask = null;

					if(GLES20.glIsTexture(layer.textureName)) {
						LDLog.log(4, getClass().getSimpleName(), "This texture should be removed but it is not, remove again: " + layer.layer.layerName + "/" + layer.textureName);
						removeTexture(layer.textureName);
					}

					int[] texturenames = new int[1];
					GLES20.glGenTextures(1, texturenames, 0);
					// glGenTextures reports failure by returning name 0.
					if(texturenames[0] == 0) {
						throw new RuntimeException("Error generating new texture.");
					}
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[0]);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

					try{
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, layer.bitmapToBeLoaded, 0);
						// GL keeps its own copy after texImage2D, so the bitmap memory can be
						// freed right away.
						layer.bitmapToBeLoaded.recycle();					
						layer.bitmapToBeLoaded = null;
					}
					catch(Exception e){
						LDLog.log(4, getClass().getSimpleName(), "Error while loading new texture into GL memory: " + e.getMessage());
					}
					
					layer.textureName = texturenames[0];
					layer.textureStatus = EachLayerOfTile.TEXTURE_LOADED;

					// The old texture is deleted only after the new one is bound and marked
					// loaded. This prevents a frame where the tile is blank.
					if(layer.oldTextureName != 0) {
						removeTexture(layer.oldTextureName);
						layer.oldTextureName = 0;
					}

				}


				int t;
				// With this flag set, no layer of the tile is drawn until every layer in range is
				// ready, so overlays never appear over a missing base.
				if(alwaysRenderLayerBeforeBase && !isLayerReady(true))
					continue;

				if(layer.textureStatus != EachLayerOfTile.TEXTURE_LOADED && layer.oldTextureName == 0) continue;				

				// In this mode, loads are still requested and uploaded, but nothing is drawn.
				if(onlyRender) continue;

				if(layer.oldTextureName != 0) {
					t = layer.oldTextureName;
				}
				else {
					t = layer.textureName;
				}

				
				// Transparent layers use the GL_ONE source factor and always draw at alpha 1.
				// Opaque layers fade in through the alpha channel of vColor.
				if(!layer.layer.isTransparent())
					GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				else
					GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

				if(layer.layer.isTransparent())
					color[3] = 1f;
				else
					color[3] = layer.opacity;
				GLES20.glUniform4fv(mColorHandle, 1, color, 0);

				// Draw the square
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
				GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, COORDS_PER_VERTEX * 4, locationBuffer);

				// Six indices draw the tile quad as two triangles.
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);

				// Fade-in steps per frame: 0.07 reaches full opacity in about 15 frames, 0.05 in
				// 20, and 0.2 in 5. With animation off, opacity jumps straight to 1.
				if(layer.opacity < 1 && doTileAnimation){
					if(layer.sourceType == 1) {
						layer.opacity += 0.07f;
					}
					else if(layer.sourceType == 2) {
						layer.opacity += 0.05f;
					}
					else {
						layer.opacity += 0.2f;
					}
				}
				else{
					layer.opacity = 1;
					layer.stopAnimate("Finish animation");
				}
				layer.tileIsDrawn = true;
			}
		}

		public void cancelLoadBitmap(String layerID){
			for(EachLayerOfTile curLayer : layers) {
				// "*" matches every layer. Only tasks not yet running are cancelled; a running
				// task is left to finish, but its reference is dropped.
				if((curLayer.layer.layerName.equals(layerID) || layerID.equals("*")) && curLayer.loadBitmapTask != null){
					if(curLayer.textureStatus == EachLayerOfTile.TEXTURE_LOAD_REQUESTED || curLayer.textureStatus == EachLayerOfTile.TEXTURE_NOT_LOADED) {
						curLayer.loadBitmapTask.cancel(true);
						curLayer.textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
					}
					curLayer.loadBitmapTask = null;

				}
			}
		}

		public void removeLayer(String layerID)
		{
			for(EachLayerOfTile curLayer : layers) {
				if(curLayer.layer.layerName.equals(layerID) || layerID.equals("*")) {
					curLayer.layer.cancelLoadUpdatedTile();
					removeTexture(curLayer.textureName);
					if(curLayer.bitmapToBeLoaded != null) {
						curLayer.bitmapToBeLoaded.recycle();
						curLayer.bitmapToBeLoaded = null;
					}
					curLayer.textureName = 0;
					curLayer.textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
					curLayer.opacity = 0f;
					curLayer.stopAnimate("REMOVE LAYER");
				}
			}

		}
		
		/**
		 * GL ignores deleting name 0, so this may be called for a layer that never got a texture.
		 */
		private void removeTexture(int textureName) throws RuntimeException{
			GLES20.glDeleteTextures(1, new int[]{textureName}, 0);
			if(GLES20.glIsTexture(textureName)){
				LDLog.log(4, this.getClass().getSimpleName(), "Can not delete texture: " + textureName);
				checkGlError("Delete GL texture");
			}
		}

	}

	private static final int		THREADPOOL_NUMBER	= 4;

	/**
	 * Tiles are keyed first by zoom level, then by tile number.
	 */
	private HashMap<Integer, HashMap<Long, Tile>>	tileDict;
	
	/**
	 * Sorts by descending weight, so heavier pins come first.
	 */
	private class PinWeightSort implements Comparator<MapPin>{
		@Override
		public int compare(MapPin first, MapPin second) {
			return second.pin.weight - first.pin.weight;
		}
	}
	
	/**
	 * Sorts by descending weight, so heavier lines come first.
	 */
	private class LineWeightSort implements Comparator<Line>{
		@Override
		public int compare(Line first, Line second) {
			return second.weight - first.weight;
		}
	}
	

}
