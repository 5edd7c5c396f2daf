/*
 * Draws an interactive tiled map through OpenGL ES 2.0 and answers pan, zoom, rotation, compass
 * and touch input. The renderer calls draw on the GL thread once per frame. Each frame finds the
 * tiles that cover the view (numbered row × 2^zoom + column), hands each layer's bitmap fetch to a
 * four-thread pool, uploads finished bitmaps as textures and fades them in. It then draws lines,
 * pins, 3D models, fixed overlays, the scale bar and the cross, and starts tag downloads. Worker
 * and animation threads change shared lists under synchronized blocks, and animationCount with the
 * render-mode listener keeps frames coming.
 */
package com.synera.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorPan;
import com.synera.api.type.MapLocation;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is our map viewer. It shows the map to user and 
 * provides the map interface to do scrolling and zooming, show-hide layer,
 * show-hide tags, set map events, getting user's selected tags and more on map.
 * This class used for create a interactive map.
 * @fn Map
 * @brief Map is core class to manipulate map
 */
public class Map implements IRequestRender, SensorEventListener
{

	/**
	 * Read from the app manifest's meta-data in init and left null when that entry is missing. It
	 * is handed to every Layer.getTileAt call and appended to each tag-server and address query.
	 */
	private String				apiKey;
	/**
	 * Sent as the Referer header, behind a fixed scheme prefix, on tag, camera, event and address
	 * requests, and passed to getTileAt. init falls back to the package name when the manifest
	 * gives none.
	 */
	private String				apiReferer;
	private Context				context;
	/**
	 * Root of the on-disk tile cache chosen by initCacheFile. It is null when external storage was
	 * never writable or the folder could not be made, and getTileAt and the cache-clearing code
	 * receive it as it is.
	 */
	private File				cacheDir;
	/**
	 * Key-check address passed to getTileAt; init fills in a built-in default when the manifest
	 * has none.
	 */
	private String				apiKeyCheckerUrl;
	/**
	 * Scratch value rather than per-tile state. drawVisibleTiles writes the current tile's number
	 * here, and drawTilesInLineOrder and drawBackgroundTilesInLineOrder read it back instead of
	 * taking a parameter. Those two helpers therefore mean something only inside that walk.
	 */
	private long				tileNumber;

	private static final String	SDK_VERSION	= "0.1.3";

	/**
	 * Only stored and returned by its getter and setter in this class.
	 */
	private boolean 			isDrawerChild = false;

	/**
	 * Tile program: the texel is multiplied by vColor, so Tile.draw fades a layer in by raising
	 * vColor's alpha (color[3]) from 0 to 1 while the RGB channels stay at 1.
	 */
	private static final String	tileFragmentShaderCode	= "precision mediump float;" +
														"uniform vec4 vColor;" +
														"uniform sampler2D u_Texture;" +
														"varying vec2 v_TexCoordinate;" +
														"void main() {" +
														"  gl_FragColor = (vColor * texture2D(u_Texture, v_TexCoordinate));" +
														"}";
	/**
	 * Passes each vertex's texture coordinate through unchanged. Positions go through uMVPMatrix,
	 * which the tile path sets to mTranslateMatrix and the pin, label and 3D paths set to matrices
	 * of their own.
	 */
	private static final String	tileVertexShaderCode	= "uniform mat4 uMVPMatrix;" +
														"attribute vec4 vPosition;" +
														"attribute vec2 a_TexCoordinate;" +
														"varying vec2 v_TexCoordinate;" +
														"void main() {" +
														"\tgl_Position = uMVPMatrix * vPosition;" +
														"\tv_TexCoordinate = a_TexCoordinate;" +
														"}";
	/**
	 * Flat-colour program for lines, the cross sign, the scale bar and fix objects. It has no
	 * texture input, so those draws need only vPosition, vColor and uMVPMatrix.
	 */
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

	/**
	 * FixObject.drawElements draws RECT elements as indexed quads through drawOrderListBuffer and
	 * any other mode as plain triangle arrays sized by elementVertexCount.
	 */
	public static final short	FIX_OBJECT_RENDER_MODE_RECT	= 1;
	public static final short	FIX_OBJECT_RENDER_MODE_TRI	= 2;
	/**
	 * A step of 0.02 passed to setDrawScaleBar moves a colour channel from 0 to 1 in 50 drawn
	 * frames and a step of 0.1 in 10, because FixObject and FixImageObject add the step once per
	 * frame.
	 */
	public static final float	FADE_DURATION_SLOW			= 0.02f;
	public static final float	FADE_DURATION_FAST			= 0.1f;
	
	// OpenGL drawing code
	private int mProgram;
	/**
	 * Program handles are filled once by compileAndLinkOpenGLProgram and getHandler on the thread
	 * that builds the Map. GL object names belong to one context, so they are valid only in that
	 * context.
	 */
	private int					simpleMProgram;
	/**
	 * Static, so every Map instance shares the last value getHandler read. Tile, BackgroundTile,
	 * MapPin, Pin3D and FixImageObject all feed their vertices through this attribute.
	 */
	private static int			mPositionHandle;
	private static int			mColorHandle;
	private int					mMVPMatrixHandle;
	private int					simpleMPositionHandle;
	private int					simpleMColorHandle;
	private int					simpleMVPMatrixHandle;
	private int					mTextureCoordinateHandle;
	// number of coordinates per vertex in this array
	private static final short COORDS_PER_VERTEX = 3;

	/**
	 * Index list 0,1,2,0,2,3 built in init: two triangles over any four-vertex quad. Every tile,
	 * background, pin, popup, label and RECT fix object draw uses it, and being static it is
	 * shared by all instances.
	 */
	private static ShortBuffer	drawOrderListBuffer;
	/**
	 * Texture coordinates (0,0),(0,1),(1,1),(1,0) in the same order as the quad vertices top-left,
	 * bottom-left, bottom-right, top-right. A bitmap's first row therefore lands on the quad's top
	 * edge.
	 */
	private FloatBuffer			mCubeTextureCoordinates;
	private static final int	mTextureCoordinateDataSize	= 2;

	/**
	 * Integer level between MIN_ZOOM_LEVEL and MAX_ZOOM_LEVEL. The zoom methods set scale to 1 /
	 * 2^(20 - zoomLevel), giving 1/32 at level 15, while scale(float) can set values between
	 * levels.
	 */
	protected int				zoomLevel;
	/**
	 * drawMap compares it with zoomLevel to tell drawOtherZoom whether the last change zoomed in,
	 * which fills with coarser levels, or out, which fills with finer ones.
	 */
	private int					previousZoomLevel;
	/**
	 * View centre in translate units. Both axes are negated against the tile vertices: the world x
	 * of the centre is -xTranslate and its world y is -yTranslate. getLocation computes cx =
	 * (MAP_OFFSET_X - xTranslate) / world size, and a larger yTranslate moves south.
	 */
	protected float				xTranslate, yTranslate;
	/**
	 * Half the view size in pixels (-width/2 and height/2), kept by setMapWidth and setMapHeight
	 * so calculateOffset can rebuild mapMinX and mapMinY from them.
	 */
	private float				defaultMapMinX, defaultMapMinY;
	/**
	 * Half extents, in pixels, of the area whose tiles are drawn: the view's half size widened by
	 * the screen offsets and by the tilt or rotation margin from calculateOffset. mapMinX is
	 * negative and mapMinY positive.
	 */
	private float				mapMinX, mapMinY;
	/**
	 * View size in pixels; the touch handlers add half of it to translate distances to get screen
	 * positions.
	 */
	private int					mapWidth, mapHeight;
	/**
	 * The current scale factor of the map
	 */
	protected float scale;

	/**
	 * the current center of Map in double Cx, CY
	 */
	private double cx;
	/**
	 * cx and cy hold a centre as fractions 0..1 of the world, written by getLocation and
	 * setLocation. The Pin3D constructor also writes them, so after add3DModel getCx and getCy
	 * return the model's position.
	 */
	private double				cy;

	/**
	 * MAP ZOOm
	 */
	private int userMinZoomLevel = MIN_ZOOM_LEVEL;
	/**
	 * User zoom limits applied by canZoomIn and canZoomOut; setZoom checks only the fixed range
	 * 1..20.
	 */
	private int					userMaxZoomLevel	= MAX_ZOOM_LEVEL;

	/**
	 * Set in init from the density: 266.24 × density when density is above 1, otherwise 133.12 ×
	 * density. At density 2 it is 532.48.
	 */
	protected float				zoomStep;
	private static final float	zoomStepK			= 0.52f;
	private static final float	FRONT_TILE_OPACITY	= 1f;

	/**
	 * Passed straight to Layer.getTileAt with each tile request.
	 */
	public boolean				forceUseCache;

	/**
	 * Set by _zoomIn and _zoomOut. While it is true, drawMap first draws tiles of other levels,
	 * and drawOtherZoom clears it once the level next to the current one has nothing left to show.
	 * removeCoveredTileTag does nothing while it is set.
	 */
	protected boolean			isZooming;
	/**
	 * Pan limits set in init. pan accepts x only in (-lockX, MAP_OFFSET_X) and y only in
	 * (-MAP_OFFSET_Y, lockY), which keeps the centre's world fractions cx and cy strictly between
	 * 0 and 1.
	 */
	private double				lockX, lockY;

	/**
	 * Obtained in init. enableCompass registers this Map as the listener of three sensors, and
	 * disableCompass removes it from all of them.
	 */
	SensorManager				compassSensor;

	public static final String	DEFAULT_API_KEY_CHECKER_URL	= "http://api.mapservice.example/map/services/checkkey";

	/**
	 * Bit set of the MODE_ flags below; setMode acts on the UPDATING_LOCATION and COMPASS bits,
	 * and MODE_TRACK_USER takes bit 0.
	 */
	protected short				mode;
	public static final short	MODE_NORMAL					= 0;
	public static final short	MODE_TRACK_USER				= 1;
	public static final short	MODE_UPDATING_LOCATION		= 1 << 1;
	public static final short	MODE_COMPASS				= 1 << 2;

	/**
	 * Camera
	 */
	protected float rotate;
	/**
	 * rotate is in degrees about the screen normal and tilt in degrees about the x axis.
	 * setMapMatrix applies tilt only when canTilt is set and rotation only when canRotate is set.
	 */
	protected float				tilt;
	/**
	 * Set while a FlingLocation runs with disableTouchWhenMoving on; read through isIgnoreTouch.
	 */
	private boolean				ignoreTouch;
	/**
	 * Becomes true after the first mapBackground upload in draw and is not reset in this class, so
	 * a background set after that is not uploaded.
	 */
	private boolean				isLoadMapBackground;
	/**
	 * Bit 0x01 shows pins and bit 0x02 shows lines; the start value 255 has both set.
	 */
	private short overlaysVisibility = 255;
	/**
	 * When false, Tile.draw puts a layer at full opacity on its first drawn frame instead of
	 * stepping it up.
	 */
	private boolean 			doTileAnimation 	= true;
	
	/**
	 * Extra pixels drawn past the view edges. calculateOffset recomputes them from the original
	 * values plus any tilt or rotation margin.
	 */
	private int 				screenOffsetX 		= 0;
	private int 				screenOffsetY		= 0;
	/**
	 * The values the app last set, kept apart so calculateOffset can rebuild screenOffsetX and
	 * screenOffsetY each time tilt or rotation is switched.
	 */
	private int 				originalScreenOffsetX = 0;
	private int 				originalScreenOffsetY = 0;

	/**
	 * newScaleLabel is what calculateDistanceRatio last computed, on any thread. currentScaleLabel
	 * is the text already in scaleLabelTextureName. changeScaleBarLabel compares the two on the GL
	 * thread and rebuilds the texture only when they differ.
	 */
	private String				newScaleLabel;
	private boolean				isDrawScaleBar	= false;
	private int					scaleLabelTextureName;
	private String				currentScaleLabel;
	/**
	 * Width the bar geometry was last built for; repaintScaleBar rebuilds the vertex buffers only
	 * when the width changes or a rebuild is forced.
	 */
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
	 * Passed to getTileAt with each tile request.
	 */
	private boolean 			doPreShowCache			= true;
	/**
	 * drawCrossSign draws the red centre cross only while this is true.
	 */
	private boolean 			drawCrossSign			= true;

	/**
	 * canRotate lets setMapMatrix and the pin matrices apply rotate, while canRotateCamera only
	 * widens the drawn area in calculateOffset. setCanRotate and setCanRotateCamera each switch
	 * the other one off when it is turned on.
	 */
	protected boolean 			canRotateCamera;
	protected boolean 			canRotate;
	protected boolean 			canTilt;
	
	/**
	 * Half side, in pixels, of the square area drawn when rotation is on: the view's half diagonal
	 * rounded up (see calculateOffset).
	 */
	private int 				squarOffset = -1;

	/**
	 * When true, Tile.draw holds back every layer of a tile until each layer in range has a
	 * texture or has been drawn once, so a tile's layers appear together.
	 */
	private boolean 			alwaysRenderLayerBeforeBase;

	/**
	 * pushPin, removePin, addLine and removeLine clear these flags, and drawPin and drawLine sort
	 * again before setting them. Because they are static, a change in one Map forces a resort in
	 * every instance.
	 */
	protected static boolean	VALID_PIN_WEIGHT_ORDER;
	protected static boolean	VALID_LINE_WEIGHT_ORDER;

	/**
	 * Extra left and bottom distances, in pixels, added to the scale bar's 10-pixel margins in
	 * repaintScaleBar.
	 */
	private float 				scaleBarPaddingX;
	private float 				scaleBarPaddingY;

	/**
	 * Values of clearMapCache, read by checkAndClearCache on the next frame. ALL frees every layer
	 * texture, ONLY_TARGET frees the layers named in targetLayerIDToRemove, and TILE_MODE_ALL
	 * drops every tile from tileDict.
	 */
	public static final short CLEAR_TEXTURE_MODE_NONE = -1;
	public static final short CLEAR_TEXTURE_MODE_ALL = 0;
	public static final short CLEAR_TEXTURE_MODE_ONLY_TARGET = 1;
	public static final short CLEAR_TILE_MODE_ALL = 2;
	// ID to be removed
	private String targetLayerIDToRemove;
	/**
	 * Four status lines sent together to messageListener: density, tiles drawn, tiles held and
	 * pins shown, in the order of the indices below.
	 */
	private String[] mapMessage = new String[4];

	private static final int MAP_MESSAGE_INDEX_DENSITY = 0;
	private static final int MAP_MESSAGE_INDEX_TILE_COUNT = 1;
	private static final int MAP_MESSAGE_INDEX_ALL_TILE_COUNT = 2;
	private static final int MAP_MESSAGE_INDEX_PIN_COUNT = 3;
    /**
     * Colour (r, g, b, a) that the scale bar and label fade toward. It is also the fade-in target
     * of every FixObject and FixImageObject, since their drawElements compare against it.
     */
    private float[] targetScaleBarColor;

	/**
	 * Fade-out bookkeeping for setDrawScaleBar: isDrawScaleBar turns false only after both the
	 * bar's and the label's fade callbacks have run.
	 */
	private boolean barFadeDone = false;
	private boolean labelFadeDone = false;
    /**
     * Set when a fade-in is asked for before the bar exists; repaintScaleBar starts that fade with
     * fadeStepWhenCreateScaleBar when it first builds the bar and the label.
     */
    private boolean doFadeInWhenCreateScaleBar;
    private float fadeStepWhenCreateScaleBar;
    /**
     * Line width in dp, bold flag and text size in dp. The width takes effect at the next geometry
     * rebuild and the two text settings at the next label texture.
     */
    private float scaleBarLineWidth = 1;
    private boolean scaleBarTextBold = true;
    private int scaleBarTextSize = 15;
	/**
	 * Second argument of IClickListener.onClick and onDoubleClick in clickOnMap and
	 * doubleClickMap.
	 */
	public static final short CLICK_ON_MAP = 0;
	public static final short CLICK_ON_PIN = 1;
	public static final short DOUBLE_CLICK_ON_MAP = 2;

	/**
	 * Four fixed threads fed from linkedBlockingDeque (200 slots), running
	 * EachLayerOfTile.LoadBitmapTask. Zooming clears the queue, which drops loads that have not
	 * started.
	 */
	private ThreadPoolExecutor fixThreadPool;
	/**
	 * When true, FlingLocation sets ignoreTouch for the length of the animation.
	 */
	private boolean disableTouchWhenMoving;
	/**
	 * Start inverted (minimum 20, maximum 1), so the first pushPin or addTag sets both bounds.
	 * minTagZoom and maxTagZoom gate drawTag.
	 */
	private int minPinZoom = MAX_ZOOM_LEVEL;
	private int maxPinZoom = MIN_ZOOM_LEVEL;
	private int minTagZoom = MAX_ZOOM_LEVEL;
	private int maxTagZoom = MIN_ZOOM_LEVEL;

	/**
	 * Built in initLocation; this class calls getSingleCurrentLocation, getUpdateLocation,
	 * cancelGetCurrentLocation and getStatus on it.
	 */
	private MapLocationManager mlm;
	
	// Map view free move matrix
	private final float[] mTranslateMatrix = new float[16];
	/**
	 * Scratch matrices rebuilt every frame. setMapMatrix fills mRotateMatrix and mTranslateMatrix
	 * with the map transform, and MapPin.drawElement, drawElementPopup and Pin3D.drawElements
	 * overwrite them for their own item.
	 */
	private final float[] mScaleMatrix = new float[16];
	private final float[] mRotateMatrix = new float[16];
	private final float[] mTiltMatrix = new float[16];

	/**
	 * Bundle keys of the data longClickOnMap passes to IClickListener.onLongClick.
	 */
	public static final String LONGCLICK_BUNDLE_LAT = "longclick_bundle_lat";
	public static final String LONGCLICK_BUNDLE_LON = "longclick_bundle_lon";
	public static final String LONGCLICK_BUNDLE_ZOOMLEVEL = "longclick_bundle_level";
	public static final String LONGCLICK_BUNDLE_TILENUMBER = "longclick_bundle_tilenumber";

	private static final short VISIBILITY_PIN_FLAG							= 0;
	private static final short VISIBILITY_LINE_FLAG							= 1;
	/**
	 * Feeds picked by overLaysLoad and overLaysUnload. Each name in lower case matches the "type"
	 * value the loaders write into their pins' JSON tags.
	 */
	public static enum OVERLAYS{
		CAMERA,
		EVENT
	}

	/**
	 * One map square at one zoom level, holding an EachLayerOfTile for each Layer of the map.
	 * Tiles live in tileDict under [zoom][row × 2^zoom + column], and drawMap creates, marks and
	 * drops them each frame.
	 */
	public class Tile
	{
		/**
		 * tile_status goes back to NOT_VISIBLE at the start of each frame and to VISIBLE for tiles
		 * drawn. Invisible tiles have their queued loads cancelled and, at the current zoom, are
		 * removed.
		 */
		public static final short	TILE_NOT_VISIBLE	= 0;
		public static final short	TILE_VISIBLE	= 1;

		public short				tile_status		= TILE_NOT_VISIBLE;
		/**
		 * Twelve floats, four (x, y, 0) vertices from getTilePosition, copied into locationBuffer.
		 * That buffer is a direct 64-byte buffer in native order, as glVertexAttribPointer needs.
		 */
		public float[]				location;
		private Buffer				locationBuffer;

		public int					tileZoomLevel;
		public long					tileNumber;

		/**
		 * Same order as the map's layerDict after syncLayer; index 0 is the base layer, which
		 * isLayerReady can leave out.
		 */
		public List<EachLayerOfTile> layers;
		/**
		 * Hash of the layer list last synced; syncLayer returns at once while the list's hash is
		 * unchanged.
		 */
		private int 				hashLayerList;
		/**
		 * Colour uniform for each layer draw: RGB stay 1 and only the alpha is set from the
		 * layer's opacity.
		 */
		private float[] 			color	= new float[]
											{1.0f, 1.0f, 1.0f, 1.0f};

		/**
		 * Loading and fading state of one layer's texture on one tile. It moves NOT_LOADED →
		 * LOAD_REQUESTED (Tile.draw) → LOAD_RUNNING → WAITING (background task) → LOADED
		 * (Tile.draw uploads on the GL thread). A failure returns it to NOT_LOADED, so a later
		 * frame asks again.
		 */
		class EachLayerOfTile
		{
			/**
			 * The numbers are not in lifecycle order: RUNNING is 4, WAITING 2 and LOADED 3.
			 */
			public static final short	TEXTURE_NOT_LOADED = 0;
			public static final short	TEXTURE_LOAD_REQUESTED = 1;
			public static final short	TEXTURE_LOAD_RUNNING = 4;
			public static final short	TEXTURE_WAITING = 2;
			public static final short	TEXTURE_LOADED = 3;

			public Layer				layer;
			/**
			 * oldTextureName holds the previous texture while a reload runs, so the tile keeps
			 * showing it, and is deleted once the new texture is uploaded; 0 means none.
			 */
			private int					textureName;
			private int					oldTextureName;
			private short				textureStatus	= TEXTURE_NOT_LOADED;
			/**
			 * Alpha used when drawing, stepped up by Tile.draw until it reaches 1.
			 */
			public float				opacity	= 0f;
			/**
			 * Task last started. cancelLoadBitmap cancels it while it is still only requested, and
			 * the WAITING upload clears the reference.
			 */
			private LoadBitmapTask		loadBitmapTask;
			/**
			 * 0 means this layer holds no animation count, 1 means Tile.draw took one when
			 * starting a first load, and 2 means stopAnimate has given it back. The step from 1 to
			 * 2 happens once per load that took a count.
			 */
			public short				delAnimationCount = 0;
			/**
			 * Set by the task once a bitmap is ready, after which interrupt leaves the status
			 * alone.
			 */
			public boolean 				done = false;
			/**
			 * Where the last bitmap came from; Tile.draw uses it to choose the fade speed.
			 */
			public short 				sourceType;

			/**
			 * Bitmap handed from the worker thread to the GL thread, where Tile.draw uploads and
			 * recycles it.
			 */
			private Bitmap				bitmapToBeLoaded;
			/**
			 * Single permit guarding the 1 → 2 step of delAnimationCount, since the worker thread
			 * and the GL thread can both try to release.
			 */
			private Semaphore 			stopAnimation = new Semaphore(1);
			/**
			 * Set once the layer has been drawn; isLayerReady counts such a layer as ready even
			 * while a reload runs.
			 */
			protected boolean tileIsDrawn;
			
			/**
			 * A bitmap supplied ahead of time through setRealTile; the next LoadBitmapTask takes
			 * it instead of calling getTileAt.
			 */
			private Bitmap realTile;

			public EachLayerOfTile(Layer layer, int textureName)
			{
				this.textureName = textureName;
				this.layer = layer;
			}

			/**
			 * Gives back the animation count taken for this load, at most once. A caller that
			 * finds the permit taken returns without acting, because the holder is already doing
			 * the release. delAnimationCount(process) here calls Map's method, not the field of
			 * the same name.
			 */
			public void stopAnimate(String process)
			{
				if(stopAnimation.tryAcquire()){
					if(delAnimationCount == 1) {
						delAnimationCount(process);
						delAnimationCount = 2;
					}
					stopAnimation.release();
				}
			}

			/**
			 * Also asks for a frame so that Tile.draw acts on the new status.
			 */
			public void setTextureStatus(short status) {
				this.textureStatus = status;
				requestRender("EachLayerOfTile- setTextureStatus");
			}

			public void setRealTile(Bitmap realTile) {
				this.realTile = realTile;
			}
			
			/**
			 * Runs one tile fetch on fixThreadPool. It only sets fields that Tile.draw reads on
			 * the GL thread and makes no GL calls itself.
			 */
			class LoadBitmapTask extends AsyncTask<Void, Void, Void>{
				private int zoomLevel;
				private long tileNumber;

				public LoadBitmapTask(Context context, int zoomLevel, long tileNumber){
					this.zoomLevel = zoomLevel;
					this.tileNumber = tileNumber;
				}

				/**
				 * A bitmap ends in bitmapToBeLoaded with status WAITING. No bitmap or an exception
				 * gives back the animation count and sets NOT_LOADED, so the next frame requests
				 * the tile again.
				 */
				public void run(){
					textureStatus = TEXTURE_LOAD_RUNNING;
					if(realTile != null && !realTile.isRecycled()) {
						EachLayerOfTile.this.bitmapToBeLoaded = EachLayerOfTile.this.realTile;
						EachLayerOfTile.this.realTile = null;
						done = true;
						textureStatus = TEXTURE_WAITING;
						return;
					}
					try {
						// Row and column of the tile from its number. Integer division already
						// floors, so Math.ceil changes nothing: at zoom 3 (8 per side) tile 19
						// gives y = 2 and x = 3.
						int y = (int) Math.ceil(tileNumber / (1 << zoomLevel));
						int x = (int) Math.ceil(tileNumber % (1 << zoomLevel));

						// getTileAt returns [source flag as Short, Bitmap]; it also receives this
						// layer entry and doPreShowCache.
						Object[] obj = layer.getTileAt(Map.this, x, y, zoomLevel, cacheDir, forceUseCache, apiKeyCheckerUrl, apiReferer, apiKey, EachLayerOfTile.this, doPreShowCache);

						if(obj == null || obj[1] == null) {
							stopAnimate("Got NULL image");
							textureStatus = TEXTURE_NOT_LOADED;
						}
						else{
							bitmapToBeLoaded = (Bitmap)obj[1];
							// Only a server read keeps the server flag. Every other flag is stored
							// as CACHE_READ_FROM_CACHE, which fades in fastest in Tile.draw.
							if(((Short)obj[0]).shortValue() == Layer.CACHE_READ_FROM_SERVER){
								sourceType = Layer.CACHE_READ_FROM_SERVER;
							}
							else{
								sourceType = Layer.CACHE_READ_FROM_CACHE;
							}
							// done is set before the status, so interrupt, seeing done, does not
							// undo a finished load.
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
				 * Reached from onCancelled: a load that has not finished gives back its count and
				 * returns to NOT_LOADED.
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
				
				/**
				 * AsyncTask runs onCancelled on the main thread after a cancel; here it undoes an
				 * unfinished load.
				 */
				@Override
				protected void onCancelled() {
					interrupt();
					super.onCancelled();
				}
			}

		}

		/**
		 * Vertices are fixed at construction from the tile's zoom and number; layers stay empty
		 * until syncLayer on the first draw.
		 */
		public Tile(int tileZoomLevel, long tileNumber)
		{
			this.tileZoomLevel = tileZoomLevel;
			this.tileNumber = tileNumber;
			location = getTilePosition(tileNumber, tileZoomLevel);

			locationBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
			((FloatBuffer) locationBuffer).put(location).position(0);

			layers = new ArrayList<EachLayerOfTile>();
		}

		/**
		 * Rebuilds layers to match the map's layer list. The existing EachLayerOfTile, with its
		 * texture, is kept for every layer whose name is still present, and a fresh entry with
		 * texture 0 is added for each new name. Entries whose names are gone have their textures
		 * freed.
		 */
		public void syncLayer(List<Layer> tileLayers) {
			if(hashLayerList == tileLayers.hashCode()) return;

			List<EachLayerOfTile> newLayers = new ArrayList<EachLayerOfTile>();
			// Locked while reading, because addLayer, setBase and removeLayer change the list
			// under the same monitor.
			synchronized(tileLayers){
				for(Layer eachLayer : tileLayers) {
					boolean layerExists = false;
					EachLayerOfTile existingLayer = null;
					for(EachLayerOfTile eachTileLayer : layers) {
						// Layers are matched by name, not identity, so replacing a Layer with
						// another of the same name keeps the old tile textures.
						if(eachTileLayer.layer.layerName.equals(eachLayer.layerName)) {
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

			// Kept entries are stripped out of the old list, leaving only the layers that are no
			// longer on the map.
			for(EachLayerOfTile eachOldLayer : newLayers) {
				if(layers.contains(eachOldLayer)) {
					layers.remove(eachOldLayer);
				}
			}
			// Whatever is left in the old list is no longer part of the map
			for(EachLayerOfTile eachRemaining : layers) {
				// removeLayer walks the old list, which still holds this entry, and frees its
				// texture and any pending bitmap.
				removeLayer(eachRemaining.layer.layerName);
			}

			// Empties the old list object, which now holds only removed entries, before the new
			// list takes its place.
			layers.clear();
			layers = newLayers;
			hashLayerList = tileLayers.hashCode();
		}

		/**
		 * True when every layer in range for the map's current zoomLevel has faded fully in;
		 * removeCoveredTile uses it to decide that a tile of another level is no longer needed.
		 * Out-of-range layers do not count, and a tile with no layers counts as covered.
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
		 * True when each layer in range either has its texture or has been drawn once; with
		 * includeBase false the first layer, the base, is skipped.
		 */
		private boolean isLayerReady(boolean includeBase){
			for(EachLayerOfTile layer: layers){
				// Identity test against the first entry, so it is the base that gets skipped.
				if(includeBase || layer != layers.get(0)){
					if(layer.textureStatus == EachLayerOfTile.TEXTURE_LOADED) continue;
					if(layer.tileIsDrawn) continue;
					if(zoomLevel < layer.layer.minLevel || zoomLevel > layer.layer.maxLevel)
						continue;
					return false;
				}
			}
			return true;
		}

		/**
		 * Per-frame work for one tile on the GL thread: starts loads, uploads finished bitmaps,
		 * and draws each layer in range at its current opacity. only_cache, used for tiles of
		 * other levels, starts no new loads. onlyRender does the loading steps but draws nothing
		 * and does not advance the fade.
		 */
		public void draw(Context context, boolean only_cache, boolean onlyRender)
		{
			for(EachLayerOfTile layer : layers) {
				// Uses the map's current zoomLevel, so a tile of another level shows only the
				// layers valid at the zoom now on screen.
				if(zoomLevel < layer.layer.minLevel || zoomLevel > layer.layer.maxLevel) continue;

				// Keep drawing the previous texture until the new one is loaded
				if(layer.textureStatus == EachLayerOfTile.TEXTURE_NOT_LOADED && layer.textureName != 0 && layer.oldTextureName == 0){
					// When a layer that holds a texture is set back to NOT_LOADED, for instance
					// through setTextureStatus, that texture becomes the old one and keeps drawing
					// until the reload finishes.
					layer.oldTextureName = layer.textureName;
					layer.textureName = 0;
				}

				// Request load texture
				if(layer.textureStatus == EachLayerOfTile.TEXTURE_NOT_LOADED) {
					// Tiles of other levels show only what they already have and start no fetch.
					if(only_cache) {
						continue;
					}

					layer.loadBitmapTask = layer.new LoadBitmapTask(context, tileZoomLevel, tileNumber);
					try {
						// Set before the task starts, with the animation count: a fast task must
						// not have its result overwritten, nor end before the count it releases.
						layer.textureStatus = EachLayerOfTile.TEXTURE_LOAD_REQUESTED;
						// Only a first load takes an animation count; a reload behind an old
						// texture leaves the count alone.
						if(layer.oldTextureName == 0){
							addAnimationCount("ADD AFTER ORDER EXECUTE");
							layer.delAnimationCount = 1;
						}
						// The pool's queue holds 200 tasks. With four busy threads and a full
						// queue the executor throws RejectedExecutionException, handled below by
						// giving the count back and retrying on a later frame.
						layer.loadBitmapTask.executeOnExecutor(fixThreadPool);
					}
					catch(RejectedExecutionException e){
						layer.stopAnimate("Rejected");
						layer.textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
						LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), "RejectedExecutionException:" + e.getMessage());
					}
					catch(Exception e){
						layer.stopAnimate("Not started");
						layer.textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
						LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), "Can not execute task: " + e.getMessage());
					}
					// A first load has nothing to show yet, while a reload goes on to draw the old
					// texture.
					if(layer.oldTextureName == 0)
						continue;
				}
				else if(layer.textureStatus == EachLayerOfTile.TEXTURE_LOAD_REQUESTED || layer.textureStatus == EachLayerOfTile.TEXTURE_LOAD_RUNNING){
					// The same holds for a load in flight: skipped unless an old texture can stand
					// in.
					if(layer.oldTextureName == 0)
						continue;
				}
				else if(layer.textureStatus == EachLayerOfTile.TEXTURE_WAITING) {
					// The worker has a bitmap ready. The texture is made here because GL calls
					// must run on this thread.
					layer.loadBitmapTask = null;

					// A name that is still a texture here is deleted before a new one is
					// generated.
					if(GLES20.glIsTexture(layer.textureName)) {
						LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(), "This texture should be removed but it is not, remove again: " + layer.layer.layerName + "/" + layer.textureName);
						removeTexture(layer.textureName);
					}

					int[] texturenames = new int[1];
					GLES20.glGenTextures(1, texturenames, 0);
					if(texturenames[0] == 0) {
						throw new RuntimeException("Error generating new texture.");
					}
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[0]);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

					try{
						// The bitmap is recycled only after a successful upload. If texImage2D
						// throws, the layer is still marked LOADED with the new, empty texture and
						// is not fetched again.
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, layer.bitmapToBeLoaded, 0);
						layer.bitmapToBeLoaded.recycle();					
						layer.bitmapToBeLoaded = null;
					}
					catch(Exception e){
						LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(), "Error while loading new texture into GL memory: " + e.getMessage());
					}
					
					layer.textureName = texturenames[0];
					layer.textureStatus = EachLayerOfTile.TEXTURE_LOADED;

					// The old texture is freed only now that the new one exists, so the tile shows
					// no gap.
					if(layer.oldTextureName != 0) {
						removeTexture(layer.oldTextureName);
						layer.oldTextureName = 0;
					}

				}


				int t;
				// With alwaysRenderLayerBeforeBase, no layer of this tile draws until
				// isLayerReady(true) holds for all of them.
				if(alwaysRenderLayerBeforeBase && !isLayerReady(true))
					continue;

				// Nothing to draw: there is no loaded texture and no old one standing in.
				if(layer.textureStatus != EachLayerOfTile.TEXTURE_LOADED && layer.oldTextureName == 0) continue;				

				if(onlyRender) continue;

				// During a reload the old texture is drawn, since the new name is still 0 at that
				// point.
				if(layer.oldTextureName != 0) {
					t = layer.oldTextureName;
				}
				else {
					t = layer.textureName;
				}

				
				// Opaque layers blend with SRC_ALPHA so the fade through color[3] shows.
				// Transparent layers use ONE blending with alpha fixed at 1, so they appear at
				// once while opacity still runs up to release the count.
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
				// The stride is 3 floats × 4 bytes = 12 bytes per vertex.
				GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, COORDS_PER_VERTEX * 4, locationBuffer);

				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);

				// Fade steps per frame: 0.07 for server tiles (15 frames to pass 1.0), 0.05 for
				// pre-drawn server tiles (20 frames) and 0.2 otherwise (5 frames). On the frame
				// after opacity passes 1, the else branch clamps it to 1 and releases the
				// animation count.
				if(layer.opacity < 1 && doTileAnimation){
					if(layer.sourceType == Layer.CACHE_READ_FROM_SERVER) {
						layer.opacity += 0.07f;
					}
					else if(layer.sourceType == Layer.CACHE_READ_FROM_SERVER_PREDRAW) {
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
				// Marks the layer as shown, which isLayerReady and alwaysRenderLayerBeforeBase
				// rely on.
				layer.tileIsDrawn = true;
			}
		}

		/**
		 * Cancels fetches for one layer name, or for all with "*". Only tasks not yet running are
		 * cancelled and set back to NOT_LOADED. A running task finishes and its bitmap is still
		 * uploaded later. The task reference is dropped either way.
		 */
		public void cancelLoadBitmap(String layerID){
			for(EachLayerOfTile curLayer : layers) {
				if((curLayer.layer.layerName.equals(layerID) || layerID.equals("*")) && curLayer.loadBitmapTask != null){
					if(curLayer.textureStatus == EachLayerOfTile.TEXTURE_LOAD_REQUESTED || curLayer.textureStatus == EachLayerOfTile.TEXTURE_NOT_LOADED) {
						curLayer.loadBitmapTask.cancel(true);
						curLayer.textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
					}
					curLayer.loadBitmapTask = null;

				}
			}
		}

		/**
		 * Frees the layer's GL texture and pending bitmap and resets the entry, so the next draw
		 * fetches again and fades in from 0. "*" matches every layer. The method makes GL calls,
		 * so it has to run on the GL thread.
		 */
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
		 * After the delete, a name that is still a texture is logged, and checkGlError raises any
		 * pending GL error as a RuntimeException.
		 */
		private void removeTexture(int textureName) throws RuntimeException{
			GLES20.glDeleteTextures(1, new int[]{textureName}, 0);
			if(GLES20.glIsTexture(textureName)){
				LDLog.log(LDLog.LEVEL_WARN, this.getClass().getSimpleName(), "Can not delete texture: " + textureName);
				checkGlError("Delete GL texture");
			}
		}

	}

	/**
	 * Core and maximum thread count of fixThreadPool.
	 */
	private static final int		THREADPOOL_NUMBER	= 4;

	/* Store tile texture loading process's information during executing.
	   First access index is by zoom level and then by tile number*/
	private HashMap<Integer, HashMap<Long, Tile>> tileDict;
	
	/**
	 * Higher weight first, by subtracting the two ints. Pins drawn later lie on top, so the
	 * lightest pin is drawn last, and the click handlers' ascending sort also puts it first.
	 */
	private class PinWeightSort implements Comparator<MapPin>{
		@Override
		public int compare(MapPin first, MapPin second) {
			return second.pin.weight - first.pin.weight;
		}
	}
	
	/**
	 * Same descending-weight order for lines.
	 */
	private class LineWeightSort implements Comparator<Line>{
		@Override
		public int compare(Line first, Line second) {
			return second.weight - first.weight;
		}
	}

	/**
	 * Quad of the map background for one tile slot. glPreDrawBackgroundTiles has already bound the
	 * background texture, so draw only points at the vertices and issues the indexed draw.
	 */
	private class BackgroundTile {
		private Buffer locationBuffer;
		public float[] location;

		public BackgroundTile(int tileZoomLevel, long tileNumber) {
			location = getTilePosition(tileNumber, tileZoomLevel);
			locationBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().put(location).position(0);
		}
		
		public void draw(Context context, boolean purge, boolean justLoad) {
			// Stride 0 means tightly packed, the same 12 bytes per vertex as the tile path.
			GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, 
					GLES20.GL_FLOAT, false, 0, locationBuffer);
			
			GLES20.glDrawElements (
					GLES20.GL_TRIANGLES, 6,
					GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
		}
	}

	/** 
	 * This class keeps pin on map tile.
	 */
	private class TileTag {
		/**
		 * Pins a TagLoader created for this tile, kept so that clear can remove them again.
		 */
		private List<Pin> pins = new ArrayList<Pin>();
		/**
		 * Loader of the tile's current request; drawTag replaces it each time it starts a new one.
		 */
		private TagLoader tagLoader;
		/**
		 * Set by drawTag before starting a loader so later frames do not start another, and reset
		 * on failure or cancel so a later frame retries.
		 */
		private boolean isDownloaded;
		public TileTag() {}
		
		/**
		 * Remove pin with specific tag on map tile.
		 * @param tagName	process tag name to clear
		 */
		public void clear(String tagName) {
			// The running download is stopped first, so it adds no more pins after the clear.
			if(this.tagLoader != null) {
				this.tagLoader.cancel();
				this.tagLoader.interrupt();
			}
			for(Pin pin:pins) {
				// "*" removes every pin of the tile. Otherwise a pin goes when its tag equals
				// tagName exactly, and tag pins carry their JSON record as the tag.
				if(tagName.equals("*")) {
					removePin(pin);
				} else {
					if (pin.getTag().equals(tagName)) {
						removePin(pin);
					}
				}
			}
			this.isDownloaded = false;
		}
	}

	/**
	 * Same [zoom][tile number] layout as tileDict, holding background quads that
	 * drawBackgroundTilesInLineOrder creates on first use.
	 */
	private HashMap<Integer, HashMap<Long, BackgroundTile>> backgroundDict;
	/**
	 * Tile layers in draw order, with the base set by setBase at index 0; guarded by its own
	 * monitor.
	 */
	private List<Layer> layerDict;

	// visual options
	private List<MapPin> pinDict;

    /**
     * Red cross of two bars built in init; drawCrossSign draws it in screen pixels with the
     * renderer's matrix.
     */
    private FixObject crossSign;
    /**
     * Built by repaintScaleBar the first time the view size is known. It is null until then, which
     * drawScale and the scale-bar setters check.
     */
    private FixObject scaleBar;
    private FixImageObject scaleLabel;
    private List<Line> lineDict;
	/**
	 * Bitmap set by setMapBackground; loadMapBackground uploads it once, recycles it and leaves
	 * this null.
	 */
	private Bitmap mapBackground;
	private int mapBackgroundTextureName;
	/**
	 * Tag names sent to the tag server, each with a [min, max] zoom in tagVisibleRange.
	 */
	private List<String> tags;
	/**
	 * [zoom][tile number] → TileTag. drawTag refills its 20 levels whenever clearAllTag has
	 * emptied it.
	 */
	private HashMap<Integer, HashMap<Long, TileTag>> tileTagDict;
	/**
	 * Drawn every frame by drawFixObject in screen pixels.
	 */
	private List<FixObject> fixObjectList;
	private List<Pin3D> pin3DList;
	/**
	 * Zoom range of each tag name, set by addTag; drawTag reads both entries for each tag in tags.
	 */
	private Hashtable<String, Integer[]> tagVisibleRange;
	// Flags to cause clearing tile cache
	private short clearMapCache = CLEAR_TEXTURE_MODE_NONE;

	// Texture to be removed from GPU memory
	private List<Integer> textureToBeRemoved;
	
	// List to speed up remove & clear function
	private int[] tileDictToBeRemoveZoomLevel;
	/**
	 * Fixed arrays of 100, shared by removeInvisibleTile and removeCoveredTile, that collect
	 * (zoom, tile) pairs first. Entries cannot be removed from a map while its key set is being
	 * iterated.
	 */
	private long[] tileDictToBeRemoveTileNumber;
	private int tileDictToBeRemoveIndex;
	/**
	 * Same scheme for tileTagDict, used by removeCoveredTileTag.
	 */
	private int[] tileTagDictToBeRemoveZoomLevel;
	private long[] tileTagDictToBeRemoveTileNumber;
	private int tileTagDictToBeRemoveIndex;
	/**
	 * Bounded at 200 entries; _zoomIn and _zoomOut clear it so loads queued for the old level
	 * never start.
	 */
	private BlockingQueue<Runnable> linkedBlockingDeque;
	protected static final Semaphore semaphoreForNetwork = new Semaphore(3, true);
	protected static final Object forceSingleBackgroundThread = new Object();
	/**
	 * One fair permit: only the FlingLocation holding it calls requestRenderOnce, and another one
	 * keeps trying at each step.
	 */
	protected final static Semaphore semaphoreManualRender = new Semaphore(1,
			true);

	/**
	 * Render-mode callbacks given to the constructor; requestContinuously, the flings and the zoom
	 * methods call them.
	 */
	private ISetRenderMode renderModeListener;

	private IMapListener listener;

	/**
	 * Carries out animated zooms for setZoom, zoomIn and zoomOut when doAnimation is true.
	 */
	private ZoomControlListener zoomControlListener;
	private IZoomListener zoomListener;

	private IMessageListener messageListener;
    private IClickListener clickListener;
	private ILocationListener locationListener;
    private ICacheListener cacheListener;
	private IStatusListener statusListener;
	private IPinListener tagListener;
	private AddressFinder addressFinderThread;
	/**
	 * Count of loads and fades still running; isNoAnimation reports when it is 0. It starts at 1,
	 * and a timer set in init takes that 1 away after 500 ms.
	 */
	private int animationCount = 1;
	/**
	 * Current pan animation; setLocation interrupts it before starting another.
	 */
	private FlingLocation animation;

	private FlingRotation animationRotation;
    private float density;

	/**
	 * Scale used in icon URLs: the density rounded up and capped at 4, so 2.625 gives 3 and 1.5
	 * gives 2.
	 */
	private int densityInNx;
	private Layer defaultLayer;
	public HashMap<String, Bitmap> iconCacheDict;
	private float[] borderColor = {0, 0, 0, 1};
	/**
	 * Multiplied by TILE_RESOLUTION in init to give MAP_OFFSET_X and MAP_OFFSET_Y.
	 */
	private static final long centerOfMapTranslateX = 817000L;
	private static final long centerOfMapTranslateY = 483000L;
    /**
     * 2^20 = 1048576 tiles per side at level 20; times TILE_RESOLUTION it gives the world size in
     * translate units.
     */
    private long maxTileResolution;
    /**
     * 256 × 2^20 pixels, not scaled by density; calculateDistanceRatio uses it for pixels per
     * degree of longitude.
     */
    private long tileMaxPixelLength;
	/**
	 * Tiles drawn at the current zoom in the last frame, reported in the status message.
	 */
	private int currentRenderedTileCount;
	
	private float[] whiteColor =  {1.0f,1.0f,1.0f,1.0f};
	/**
	 * 4·atan(1) = π.
	 */
	private static final double myPI = 4.0 * Math.atan(1.0);  
	private static final double RAD = Math.PI / 180;
	/**
	 * Reused every frame by drawPin for the pins in range at the current zoom.
	 */
	private List<MapPin> toBeShowedPin;
	private PinWeightSort pinWeightSort;
	private LineWeightSort lineWeightSort;
    /**
     * Scratch list shared by clickPin and doubleClickPin; longClickPin uses a local one.
     */
    private List<MapPin> pinList;
    private List<MapPin> targetPins;
	private ImageCache imc;
	/**
	 * Hash of the visible tag list that the current tagsGETParams was built from.
	 */
	private int tagsHash;
	
	/**
	 * Mercator y in degrees: ln(tan(π/4 + lat/2)) scaled by 180/π. Latitude 0 gives 0, and the
	 * result reaches ±180 near ±85.05°.
	 */
	public static double mercLat2Norm(double lat) {
		return Math.log(Math.tan(myPI * (0.25 + lat / 360.0))) * 180.0 / myPI;
	}
	
	/**
	 * Inverse of mercLat2Norm, so norm 0 gives latitude 0.
	 */
	public static double mercNorm2Lat(double norm) {
		return 360.0 * (Math.atan(Math.exp((norm * myPI) / 180.0)) - (myPI/4)) / myPI;
	}
	
	/**
	 * locationY runs from 0 at the north edge to 1 at the south edge. 0.5 maps to norm 0 and
	 * latitude 0, and 0 maps to norm 180, about 85.05° N.
	 */
	public static double locationYToLat(double locationY) {
		double norm = 180 - locationY * 360;
		return Map.mercNorm2Lat(norm);
	}
	
	/**
	 * Inverse of locationYToLat; latitude 0 gives 0.5.
	 */
	public static double latToLocationY(double lat) {
		double norm = Map.mercLat2Norm(lat);
		return (-norm + 180.0) / 360;
	}
	
	/**
	 * 0 gives -180, 0.5 gives 0 and 1 gives 180.
	 */
	public static double locationXToLon(double valX) {
		return valX * 360.0 - 180.0;
	}
	
	public static double lonToLocationX(double lon) {
		return (lon + 180.0) / 360.0;
	}
	
	/**
	 * Cosine series in the latitude; at 0° it gives 111412.84 - 93.5 = 111319.34.
	 * calculateDistanceRatio divides pixels per degree of longitude by it and labels the result in
	 * metres.
	 */
	public static double longitudeLength(double lat) {
		double rLat = lat * RAD;
		return 111412.84 * Math.cos(rLat) + (-93.5) * Math.cos(3.0 * rLat);
	}

	/**
	 * Steps run in order: fields and tile dictionaries, cache folder, location manager, then GL
	 * programs. initGL issues GL calls at once, so the constructor has to run on a thread with a
	 * current GL context.
	 */
	public Map(Context context, int defaultZoomLevel, ISetRenderMode setRenderModeListener,
			ZoomControlListener zoomControlListener) {
		this.context = context;
		renderModeListener = setRenderModeListener;
		this.zoomControlListener = zoomControlListener;
		printVersion();
		init(defaultZoomLevel);
		initCacheFile();
		initLocation();
		initGL();
	}

	private void printVersion() {
		LDLog.log(Log.DEBUG, "VERSION", "#############################");
		LDLog.log(Log.DEBUG, "VERSION", "##### SDK VERSION " + SDK_VERSION + " #####");
		LDLog.log(Log.DEBUG, "VERSION", "#############################");
	}
	
	/**
	 * Builds every collection, the thread pool, the density-based constants, the default base
	 * layer, the shared quad buffers and the cross sign, then reads the API settings from the
	 * manifest.
	 */
	@SuppressLint("UseSparseArrays") 
	private void init(int initialZoomLevel) {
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
		// Copy-on-write, so threads can queue names while checkAndClearCache iterates the list on
		// the GL thread.
		textureToBeRemoved = new CopyOnWriteArrayList<Integer>();
		tagVisibleRange = new Hashtable<String, Integer[]>();
		
		linkedBlockingDeque = new LinkedBlockingDeque<Runnable>(200);
		
		compassSensor = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		
		targetScaleBarColor = new float[] {0, 0, 0, 1};
		// Core size equals maximum size, so the four threads stay for the life of the Map and
		// extra work waits in the bounded queue.
		fixThreadPool = new ThreadPoolExecutor(THREADPOOL_NUMBER, THREADPOOL_NUMBER, 0L, TimeUnit.MILLISECONDS, linkedBlockingDeque);
		
		final float realDensity = context.getResources().getDisplayMetrics().density; 
		density = realDensity;
		densityInNx = (int)Math.ceil(Math.min(4, density));
		// TILE_RESOLUTION is static: 256 px per tile scaled by density, 384 at density 1.5. Every
		// Map shares the last value set.
		TILE_RESOLUTION = (int)(256 * density);
		LDLog.log(Log.DEBUG, "", "tile's resolution=" + TILE_RESOLUTION);
		
		if (realDensity > 1) {
			zoomStep = 266.24f * realDensity;
		} else {
			zoomStep =  133.12f * realDensity;
		}
		
		// World offsets in translate units. At density 1 MAP_OFFSET_X is 817000 × 256 =
		// 209,152,000 inside a world 268,435,456 units wide.
		MAP_OFFSET_X = centerOfMapTranslateX * TILE_RESOLUTION;
		MAP_OFFSET_Y = centerOfMapTranslateY * TILE_RESOLUTION;
		
		//tail number is the level of tile
		maxTileResolution = (long) Math.pow(2, MAX_ZOOM_LEVEL);
		tileMaxPixelLength = 256 * maxTileResolution;
		
		TOUCHPADDING_AREA = (int)(5 * realDensity);
		
		defaultLayer = new Layer(context, "icons", Layer.LAYER_TYPE_SYNERA, 0, "http://ms2.synera.com/mmmap/img.php", 
				MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("c", "1");
		params.put("proj", "epsg3857");
		params.put("mode", "icons");
		if (defaultLayer.density > Layer.DENSITY_TO_USE_HD) {
			params.put("HD", "1");
		}
		defaultLayer.setGETExtraParams(params);
		defaultLayer.setTransparent(false);
		defaultLayer.doCheckApiKey = true;
		setBase(defaultLayer);
		
		synchronized (tileDict) {
			for (int i = MIN_ZOOM_LEVEL; i <= MAX_ZOOM_LEVEL; i++) {
				tileDict.put(i, new HashMap<Long, Tile>());
				backgroundDict.put(i, new HashMap<Long, BackgroundTile>());
			}
		}
		
		short[] drawOrder = new short[] { 0, 1, 2, 0, 2, 3 }; // order to draw
		
		drawOrderListBuffer = ByteBuffer.allocateDirect(drawOrder.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		drawOrderListBuffer.put(drawOrder).position(0);
		
		previousZoomLevel = initialZoomLevel;
		zoomLevel = initialZoomLevel;
		scale = 1f / (1 << (MAX_ZOOM_LEVEL - zoomLevel));
		
		lockX = maxTileResolution * TILE_RESOLUTION - MAP_OFFSET_X;
		lockY = maxTileResolution * TILE_RESOLUTION - MAP_OFFSET_Y;
		
		mCubeTextureCoordinates =  ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mCubeTextureCoordinates.put(new float[] {
				0, 0,
				0, 1,
				1, 1,
				1, 0
		}).position(0);
		
		float x = Math.max(Math.round(density * 1.5 / 2), 0.5f);
		float y = Math.max(Math.round(density * 9 / 2), 3f);
		float[] vertex1 = new float[] {
				-x, y, 0,
				-x, -y, 0,
				x, -y, 0,
				x, y, 0
		};
		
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
		
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				animationCount--;
			}
		}, 500);
		
		try {
		    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle bundle = ai.metaData;
		    apiKey = bundle.getString("synera.map.key");
		    if (apiKey == null) {
		    	LDLog.log(Log.INFO, "api key", "API key is empty");
		    	LDLog.log(Log.INFO, "api key", "API key is not set, "
		    			+ "make sure you have "
		    			+ "<meta-data android:name=\"synera.map.key\" android:value=\"REPLACE_WITH_YOUR_KEY\" /> in your manifest file.");
		    }
		    LDLog.log(Log.DEBUG, "api key", "API key=" + (apiKey == null ? null : "****"));
		    
		    apiReferer = bundle.getString("synera.map.referer");
		    if (apiReferer == null) {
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
				mapBackground.recycle();
				mapBackground = null;
			} catch (Exception e) {
				LDLog.log(Log.WARN, getClass().getSimpleName(), 
						"Error while loading map's background texture into GL memory: "
						+ e.getMessage());
			}
			mapBackgroundTextureName = textureHandle[0];
			LDLog.log(Log.DEBUG, getClass().getSimpleName(), 
					"Map's background texture name = " + mapBackgroundTextureName);
		} else {
			LDLog.log(Log.WARN, getClass().getSimpleName(), 
					"Can not generate new texture for map's background.");
		}
	}
	
	private void compileAndLinkOpenGLProgram() {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, tileVertexShaderCode);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, tileFragmentShaderCode);

		mProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
		GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
		GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
		GLES20.glLinkProgram(mProgram); 

		int simpleVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, simpleVertexShaderCode);
		int simpleFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, simpleFragmentShaderCode);
		
		simpleMProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
		GLES20.glAttachShader(simpleMProgram, simpleVertexShader);   // add the vertex shader to program
		GLES20.glAttachShader(simpleMProgram, simpleFragmentShader); // add the fragment shader to program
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
	
	private static void setOpenGLCharacteristic() {
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
	}
	
	protected void draw(float[] mvpMatrix) {
		if (!isLoadMapBackground) {
			if (mapBackground != null) {
				loadMapBackground();
				isLoadMapBackground = true;
			}
		}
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
	private int numWidthTile;
	private int numHeightTile;
	private long[][] tileLocation; 
	private int tileLocationZoom;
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

	/**
	 * mRotateMatrix puts the map's tilt, rotation and scale on the renderer's matrix, and
	 * mTranslateMatrix then moves the map to the view's centre: the matrix the tile programs use.
	 * Pins overwrite both, so they are built again where they are needed after the pins.
	 */
	private void setMapMatrix(float[] mvpMatrix) {
		System.arraycopy(mvpMatrix, 0, mRotateMatrix, 0, 16);
		if (canTilt) Matrix.rotateM(mRotateMatrix, 0, -tilt, 1f, 0f, 0f);
		if (canRotate) Matrix.rotateM(mRotateMatrix, 0, rotate, 0, 0, 1);
		Matrix.scaleM(mRotateMatrix, 0, scale, scale, 1);
		Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, xTranslate, yTranslate, 0);
	}

	/**
	 * Walks the tiles of the current zoom that cover the view, from the centre tile outward in a
	 * spiral, and keeps their numbers in tileLocation (-1 past the map's edge). The window is the
	 * one drawOtherZoom finds. Each tile gets the map background, or its layers drawn and marked
	 * visible.
	 */
	private void drawVisibleTiles(boolean background) {
		// Another thread may change the zoom during the frame; the walk keeps the one it began with.
		int zoom = zoomLevel;
		additionalScale = scale * (1 << (MAX_ZOOM_LEVEL - zoom));
		squar = 1 << zoom;
		left = (long) Math.max(0, (mapMinX - (xTranslate - MAP_OFFSET_X) * scale) / (TILE_RESOLUTION * additionalScale));
		top = (long) Math.max(0, -(mapMinY - (yTranslate + MAP_OFFSET_Y) * scale) / (TILE_RESOLUTION * additionalScale));
		numWidthTile = (int) Math.min((long) Math.ceil(-mapMinX * 2 / TILE_RESOLUTION / additionalScale), squar);
		numHeightTile = (int) Math.min((long) Math.ceil(mapMinY * 2 / TILE_RESOLUTION / additionalScale), squar);
		tileLocation = new long[numHeightTile + 1][numWidthTile + 1];
		tileLocationZoom = zoom;
		currentRenderedTileCount = 0;
		// Legs of 1, 1, 2, 2, 3, 3... steps turning right, over the window and past it until
		// every cell of the window is met.
		startX = numWidthTile / 2;
		startY = numHeightTile / 2;
		step = 1;
		stepCount = 0;
		type = 0;
		for (int cells = 0; cells < (numWidthTile + 1) * (numHeightTile + 1);) {
			if (startX >= 0 && startX <= numWidthTile && startY >= 0 && startY <= numHeightTile) {
				cells++;
				tileTop = top + startY;
				tileLeft = left + startX;
				tileNumber = (tileTop < squar && tileLeft < squar) ? tileTop * squar + tileLeft : -1;
				tileLocation[startY][startX] = tileNumber;
				if (tileNumber != -1) {
					if (background) {
						drawBackgroundTilesInLineOrder(zoom);
					} else {
						drawTilesInLineOrder(zoom, layerDict);
						tileDict.get(zoom).get(tileNumber).tile_status = Tile.TILE_VISIBLE;
						currentRenderedTileCount++;
					}
				}
			}
			startX += type == 0 ? 1 : type == 2 ? -1 : 0;
			startY += type == 1 ? 1 : type == 3 ? -1 : 0;
			if (++stepCount == step) {
				stepCount = 0;
				type = (short) ((type + 1) % 4);
				if (type % 2 == 0) step++;
			}
		}
	}

	/**
	 * The map background goes under the tiles. It also builds the frame's map matrix, as it is
	 * the first thing drawn.
	 */
	private void drawMapBackground(float[] mvpMatrix) {
		setMapMatrix(mvpMatrix);
		if (mapBackgroundTextureName != 0) drawVisibleTiles(true);
	}

	/**
	 * Other zoom levels fill in under the current one while zooming. Tiles left off the screen
	 * stop loading and leave the dictionary, and so do tiles covered by others.
	 */
	private void drawMap(float[] mvpMatrix) {
		clearTileVisibleFlag();
		if (isZooming) drawOtherZoom(zoomLevel, zoomLevel > previousZoomLevel);
		glPreDrawTiles();
		synchronized (tileDict) {
			drawVisibleTiles(false);
		}
		glPostDrawTiles();
		cancelLoadTextureInvisibleTile();
		removeInvisibleTile(false);
		removeCoveredTile(zoomLevel);
		message("Tile=" + currentRenderedTileCount, MAP_MESSAGE_INDEX_TILE_COUNT);
	}

	/**
	 * Lines are drawn in weight order, each with its bound outline when asked.
	 */
	private void drawLine(float[] mvpMatrix) {
		if (!getLineVisibility()) return;
		synchronized (lineDict) {
			if (!VALID_LINE_WEIGHT_ORDER) {
				Collections.sort(lineDict, lineWeightSort);
				VALID_LINE_WEIGHT_ORDER = true;
			}
			for (Line line : lineDict) {
				drawLine(line, mTranslateMatrix);
				if (line.isDrawBound()) {
					Line bound = line.getLineBound();
					drawLine(bound.floatBuffer, line.getWidth(), borderColor, bound.vertextCount, mTranslateMatrix);
				}
			}
		}
	}

	/**
	 * Pins whose zoom range holds the current zoom are drawn in weight order, and their popups
	 * over all of them.
	 */
	private void drawPin(float[] mvpMatrix) {
		if (!getPinVisibility()) return;
		toBeShowedPin.clear();
		synchronized (pinDict) {
			if (!VALID_PIN_WEIGHT_ORDER) {
				Collections.sort(pinDict, pinWeightSort);
				VALID_PIN_WEIGHT_ORDER = true;
			}
			for (MapPin mp : pinDict) {
				if (mp.pin.getMinZoom() <= zoomLevel && mp.pin.getMaxZoom() >= zoomLevel) toBeShowedPin.add(mp);
			}
		}
		preDrawPin();
		for (MapPin mp : toBeShowedPin) mp.drawElement(mvpMatrix);
		for (MapPin mp : toBeShowedPin) mp.drawElementPopup(mvpMatrix);
		postDrawPin();
		message("Pin=" + toBeShowedPin.size(), MAP_MESSAGE_INDEX_PIN_COUNT);
	}

	private void draw3DModel(float[] mvpMatrix) {
		setMapMatrix(mvpMatrix);
		preDrawPin();
		for (Pin3D p3d : pin3DList) p3d.drawElements(mvpMatrix);
		postDrawPin();
	}

	/**
	 * The label's texture is made here, as it needs the GL thread.
	 */
	private void drawScale(float[] mvpMatrix) {
		if (!isDrawScaleBar) return;
		calculateDistanceRatio(false);
		if (scaleBar == null) return;
		changeScaleBarLabel(newScaleLabel);
		preDrawFixObject();
		scaleBar.drawElements(mvpMatrix);
		postDrawFixObject();
		scaleLabel.drawElements(mvpMatrix);
	}

	private void drawCrossSign(float[] mvpMatrix) {
		if (!drawCrossSign) return;
		preDrawFixObject();
		crossSign.drawElements(mvpMatrix);
		postDrawFixObject();
	}

	private void preDrawFixObject() {
		GLES20.glUseProgram(simpleMProgram);
		GLES20.glEnableVertexAttribArray(simpleMPositionHandle);
	}

	private void postDrawFixObject() {
		GLES20.glDisableVertexAttribArray(simpleMPositionHandle);
	}

	private void preDrawPin() {
		glPreDrawTiles();
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUniform4fv(mColorHandle, 1, whiteColor, 0);
	}

	private void postDrawPin() {
		glPostDrawTiles();
	}

	/**
	 * Each visible tile of this zoom asks the tag server once for the tags shown at this zoom. A
	 * new set of tags clears the tags loaded for the old one.
	 */
	private void drawTag() {
		// The zoom of the tiles in tileLocation, which may no longer be zoomLevel.
		int zoom = tileLocationZoom;
		if (tags.isEmpty() || zoom < minTagZoom || zoom > maxTagZoom) return;
		List<String> visibleTags = new ArrayList<String>();
		synchronized (tags) {
			for (String tag : tags) {
				if (tagVisibleRange.get(tag)[0] <= zoom && tagVisibleRange.get(tag)[1] >= zoom) visibleTags.add(tag);
			}
		}
		if (visibleTags.isEmpty()) return;
		if (tagsGETParams == null || tagsHash != visibleTags.hashCode()) {
			clearAllTag();
			tagsHash = visibleTags.hashCode();
			try {
				tagsGETParams = "tag=" + URLEncoder.encode(String.join(",", visibleTags), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return;
			}
		}
		synchronized (tileTagDict) {
			if (tileTagDict.isEmpty()) {
				for (int i = MIN_ZOOM_LEVEL; i <= MAX_ZOOM_LEVEL; i++) tileTagDict.put(i, new HashMap<Long, TileTag>());
			}
			for (long[] row : tileLocation) {
				for (long tile : row) {
					if (tile == -1) continue;
					TileTag tileTag = tileTagDict.get(zoom).get(tile);
					if (tileTag == null) {
						tileTag = new TileTag();
						tileTagDict.get(zoom).put(tile, tileTag);
					}
					if (!tileTag.isDownloaded) {
						tileTag.isDownloaded = true;
						tileTag.tagLoader = new TagLoader(tileTag, new String[] {
								DEFAULT_TAG_SERVER + "?" + tagsGETParams + "&zoom=" + zoom + "&tile=" + tile + "&key=" + apiKey,
								String.valueOf(zoom), String.valueOf(tile) });
						tileTag.tagLoader.start();
					}
				}
			}
		}
		removeCoveredTileTag(zoom);
	}

	/**
	 * Loads of other levels that have not added their pins yet stop; finished ones keep theirs.
	 */
	private void cancelDownloadTag(int zoom) {
		synchronized (tileTagDict) {
			for (int z : tileTagDict.keySet()) {
				if (z == zoom) continue;
				for (TileTag tileTag : tileTagDict.get(z).values()) {
					if (tileTag.tagLoader != null && tileTag.tagLoader.status < 3) tileTag.tagLoader.cancel();
				}
			}
		}
	}

	private void clearAllTag() {
		synchronized (tileTagDict) {
			for (HashMap<Long, TileTag> tileTags : tileTagDict.values()) {
				for (TileTag tileTag : tileTags.values()) tileTag.clear("*");
			}
			tileTagDict.clear();
		}
	}

	/**
	 * Clear map's cache. Clear all cache by default.
	 * @param executeInBackground	caption that you don't want to make user wait
	 */
	public void clearCache(boolean executeInBackground) {
		this.clearCache(executeInBackground, null);
	}
	
	/**
	 * Clear map's cache of specific topic. Clear all cache if there's no topic id input. 
	 * @param executeInBackground	caption that you don't want to make user wait
	 * @param specificTopic			topic id
	 */

	public void clearCache(boolean executeInBackground, final String specificTopic) {
		if(!executeInBackground) {
			if(specificTopic != null) {
				for(int i = MIN_ZOOM_LEVEL; i <= MAX_ZOOM_LEVEL; i++) {
					this.clearCacheForSpecificLayer(specificTopic);
				}
			} else {
				this.deleteRecursive(this.cacheDir);
			}
			if(this.cacheListener != null) this.cacheListener.onFinishClearCache(dirSize(this.cacheDir));
			this.initCacheFile();
		} else {
			Thread clearCacheTask = new Thread(){
				public void run(){
					if(specificTopic != null) {
						clearCacheForSpecificLayer(specificTopic);
					} else {
						deleteRecursive(cacheDir);
					}
					if(cacheListener != null) cacheListener.onFinishClearCache(dirSize(cacheDir));
					initCacheFile();
				}
			};
			clearCacheTask.start();
		}
	}

	
	private void drawTilesInLineOrder (int z, List<Layer> layerList) {
		if(this.tileDict.get(z).get(this.tileNumber) == null){
			this.tileDict.get(z).put(this.tileNumber, new Tile(z,this.tileNumber));
		}
		this.tileDict.get(z).get(this.tileNumber).syncLayer(layerList);
		this.tileDict.get(z).get(this.tileNumber).draw(context, false, false);
	}

	private void drawBackgroundTilesInLineOrder (int z) {
		this.glPreDrawBackgroundTiles();
		if(this.backgroundDict.get(z).get(this.tileNumber) == null){
			this.backgroundDict.get(z).put(this.tileNumber, new BackgroundTile(z,this.tileNumber));
		}
		this.backgroundDict.get(z).get(this.tileNumber).draw(context, false, false);
		this.glPostDrawTiles();
	}
	
	private void drawOtherZoom(int currentClosestZoom, final boolean direction) {
		if (this.isZooming) {
			if(direction) { // zoom in
				for (int i = MIN_ZOOM_LEVEL; i < currentClosestZoom; i++) {
					this.isZooming = this.drawOtherZoom(i, currentClosestZoom);
				}
			} else {
				for (int i = MAX_ZOOM_LEVEL; i > currentClosestZoom; i--) {
					this.isZooming = this.drawOtherZoom(i, currentClosestZoom);
				}
			}

		} 
	}

	
	private boolean drawOtherZoom(int currentCheckingZoom, int currentClosestZoom) {
		boolean drawed = false;
		this.glPreDrawTiles();
		this.additionalScale = this.scale * (1 << (MAX_ZOOM_LEVEL - currentCheckingZoom));
		this.squar = 1 << currentCheckingZoom;

		//find visible tile
		this.left		= (long) Math.max(0, (this.mapMinX - (xTranslate - MAP_OFFSET_X) / (1 << (MAX_ZOOM_LEVEL - currentCheckingZoom)) * this.additionalScale) / (TILE_RESOLUTION * this.additionalScale));
		this.top		= (long) Math.max(0, -(this.mapMinY - (yTranslate + MAP_OFFSET_Y) / (1 << (MAX_ZOOM_LEVEL - currentCheckingZoom)) * this.additionalScale) / (TILE_RESOLUTION * this.additionalScale));
		
		this.numWidthTile = (int) Math.min((long) Math.ceil(-this.mapMinX * 2 / TILE_RESOLUTION / this.additionalScale), this.squar);
		this.numHeightTile = (int) Math.min((long) Math.ceil(this.mapMinY * 2 / TILE_RESOLUTION / this.additionalScale), this.squar);
		
		synchronized (this.tileDict) {
			for (long tileNumber: this.tileDict.get(currentCheckingZoom).keySet()) {
				//Find Tile pos
				this.tileTop 	= (int) (tileNumber / this.squar);
				this.tileLeft 	= (tileNumber % this.squar);

				if((tileNumber >= 0) && (tileNumber <= ((this.squar * this.squar)-1) && this.tileTop >= this.top && this.tileTop <= this.top + this.numHeightTile  && this.tileLeft >= this.left && this.tileLeft <= this.left + this.numWidthTile )){
					this.tileDict.get(currentCheckingZoom).get(tileNumber).tile_status = Tile.TILE_VISIBLE;
					this.tileDict.get(currentCheckingZoom).get(tileNumber).draw(context, true, false);
					drawed = true;
				}
			}
		}
		this.glPostDrawTiles();
		return drawed;
	}
	
	private void glPreDrawBackgroundTiles() {
		GLES20.glUseProgram(mProgram);	 
		// Prepare the rectangle coordinates
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false, mTextureCoordinateDataSize * 4, mCubeTextureCoordinates);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		GLES20.glUniform4fv(mColorHandle, 1, whiteColor, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.mapBackgroundTextureName);
	}
	
	private void glPreDrawTiles() {
		GLES20.glUseProgram(mProgram);
		
		// Prepare the rectangle coordinates
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false, mTextureCoordinateDataSize * 4, mCubeTextureCoordinates);
	
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
		
		// Prepare the cube coordinates
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
	}
	
	private void glPostDrawTiles() {
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);	
	}
	
	private void drawLine(final Line line, float[] mViewProjMatrix) {
		// Draw only if the line's bound touches a visible tile
		
		MapLocation[] bound = line.getBound();
		boolean draw = false;
		for(int i = 0; i < 4; i ++) {
			long tile = this.locationToTileNumber(bound[i], this.zoomLevel);
			if(this.isLongArray2contains(this.tileLocation, tile) == true){
				draw = true;
				break;
			}
		}
		if(!draw) {
			this.squar = 1 << this.zoomLevel;
			long tileAX = this.locationToTileNumber(bound[0], this.zoomLevel) % this.squar;
			long tileAY = this.locationToTileNumber(bound[0], this.zoomLevel) / this.squar;
			long tileBX = this.locationToTileNumber(bound[2], this.zoomLevel) % this.squar;
			long tileBY = this.locationToTileNumber(bound[2], this.zoomLevel) / this.squar;
			
			if(tileAX > tileBX) {
				long tmp = tileAX;
				tileAX = tileBX;
				tileBX = tmp;
			}
			if(tileAY > tileBY) {
				long tmp = tileAY;
				tileAY = tileBY;
				tileBY = tmp;
			}
			
			for(long [] row:this.tileLocation) {
				for(long tile:row) {
					long tileY = tile / this.squar;
					long tileX = tile % this.squar;
					
					if((tileX <= tileBX && tileX >= tileAX) && (tileY <= tileBY && tileY >= tileAY)) {
						draw = true;
						break;
					}
				}
				if(draw) break;
			}
		}
		if (!draw) return;
		this.drawLine(line.floatBuffer, line.getWidth(), line.color, line.vertextCount, mViewProjMatrix);
	}
	
	private void drawLine (FloatBuffer lineBuffer, int lineWidth, float[] lineColor, int lineCount, float[] mViewProjMatrix) {
		GLES20.glUseProgram(this.simpleMProgram);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnableVertexAttribArray(simpleMVPMatrixHandle);
		GLES20.glEnableVertexAttribArray(simpleMPositionHandle);
		
       	GLES20.glUniformMatrix4fv(simpleMVPMatrixHandle, 1, false, mViewProjMatrix, 0);
    	GLES20.glLineWidth(lineWidth);
		GLES20.glUniform4fv(simpleMColorHandle, 1, lineColor, 0);
    	GLES20.glVertexAttribPointer(simpleMPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, lineBuffer);
		GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, lineCount);
		
        GLES20.glDisableVertexAttribArray(simpleMPositionHandle);
        GLES20.glDisableVertexAttribArray(simpleMVPMatrixHandle);
	}

	private void removeInvisibleTile (final boolean removeAll) {
		synchronized (this.tileDict) {
			 this.tileDictToBeRemoveIndex = 0;
			 for(int z:this.tileDict.keySet()) {
				if ((z != this.zoomLevel) && (!removeAll)) {
					continue;
				}
				try{
					for(long tileNumber:this.tileDict.get(z).keySet()) {
						if (this.tileDict.get(z).get(tileNumber).tile_status == Tile.TILE_NOT_VISIBLE) {
							this.tileDictToBeRemoveZoomLevel[this.tileDictToBeRemoveIndex] = z;
							this.tileDictToBeRemoveTileNumber[this.tileDictToBeRemoveIndex] = tileNumber;
							this.tileDictToBeRemoveIndex++;
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			 }

			 for(int i=0; i < this.tileDictToBeRemoveIndex; i++) {
				 this.tileDict.get(this.tileDictToBeRemoveZoomLevel[i]).get(this.tileDictToBeRemoveTileNumber[i]).removeLayer("*");
				 this.tileDict.get(this.tileDictToBeRemoveZoomLevel[i]).remove(this.tileDictToBeRemoveTileNumber[i]);
			 }

			 this.tileDictToBeRemoveIndex = 0;
		}
	}
	
	private void cancelLoadTextureInvisibleTile () {	
		synchronized (this.tileDict) {
			for(int z:this.tileDict.keySet()) {
				for(long tileNumber:this.tileDict.get(z).keySet()) {
					if(this.tileDict.get(z).get(tileNumber).tile_status == Tile.TILE_NOT_VISIBLE) {
						this.tileDict.get(z).get(tileNumber).cancelLoadBitmap("*");
					}
				}
			}
		}
	}
	

	private void clearTileVisibleFlag() {
		synchronized (this.tileDict){
			for(int z:this.tileDict.keySet()){
				for(long tileNumber:this.tileDict.get(z).keySet()) {
					this.tileDict.get(z).get(tileNumber).tile_status = Tile.TILE_NOT_VISIBLE;
				}
			}
		}
	}
	
	
	private void checkAndClearCache(int currentZoom) {
		if(this.clearMapCache == CLEAR_TEXTURE_MODE_ALL || this.clearMapCache == CLEAR_TILE_MODE_ALL || this.clearMapCache == CLEAR_TEXTURE_MODE_ONLY_TARGET) {
			synchronized (this.tileDict) {
				String[] layerToBeCleared = new String[0];
				if(this.targetLayerIDToRemove != null) {
					layerToBeCleared = this.targetLayerIDToRemove.split("\\|");
				}
				int count = 0;
				for(int z:this.tileDict.keySet()) {
					for(long tileNumber:this.tileDict.get(z).keySet()) {
						if (this.clearMapCache == CLEAR_TEXTURE_MODE_ALL) { // remove cache all topic
							this.tileDict.get(z).get(tileNumber).removeLayer("*");
						} else if (this.clearMapCache == CLEAR_TEXTURE_MODE_ONLY_TARGET) { //  remove cache by specific topic
							for(String layer:layerToBeCleared) {
								this.tileDict.get(z).get(tileNumber).removeLayer(layer);
							}
						} else if (this.clearMapCache == CLEAR_TILE_MODE_ALL) {  // remove cache texture from GPU
							this.tileDict.get(z).get(tileNumber).tile_status = Tile.TILE_NOT_VISIBLE;
						}
						count++;
					}
				}
				this.message("Tile=" + count, MAP_MESSAGE_INDEX_ALL_TILE_COUNT);
			}
			if(this.clearMapCache == CLEAR_TILE_MODE_ALL) {
				this.removeInvisibleTile(true);
				this.animationCount = 0;
			}
			this.targetLayerIDToRemove = "";
			this.clearMapCache = CLEAR_TEXTURE_MODE_NONE;
		}
		for(int textureName:this.textureToBeRemoved) {
			GLES20.glDeleteTextures(1, new int[] { textureName }, 0);
		}
		this.textureToBeRemoved.clear();
		
	}
	
	
	private void removeCoveredTile(final int currentZoom) {
		this.tileDictToBeRemoveIndex = 0;
		synchronized (this.tileDict) {
			for (int i:this.tileDict.keySet()) {
				if ((this.tileDict.get(i).size() == 0) || (i == currentZoom)) { // ignore this layer
					continue;
				}

				long squar = 1 << i;
				if (i < currentZoom) { // find for remove large tile
					long itemp, jtemp, cal;
					for (long j:this.tileDict.get(i).keySet()) {
						long tileTop = j / squar;
						long tileLeft = j % squar;
						itemp = 0;
						jtemp = 0;
						boolean removable = true; 
						while (itemp < 2) {
							while (jtemp < 2) {
								/* a child tile that is needed but missing,
								 * or that is not fully covered, keeps this tile
								 */
								cal = (((tileTop * 2) + itemp) * (1 << i + 1)) + ((tileLeft * 2) + jtemp);
								if(this.tileDict.get(i + 1).get(cal) == null && (this.isLongArray2contains(this.tileLocation, cal)) //check in use
									|| (this.tileDict.get(i + 1).get(cal) != null) && (!this.tileDict.get(i + 1).get(cal).isFullyCovered()) //check cover
								) {

									removable = false;
									break;
								}
								jtemp++;
							}
							if(!removable) {
								break;
							}
							jtemp = 0;
							itemp++;
						}
						if (removable) { 
							this.tileDictToBeRemoveZoomLevel[this.tileDictToBeRemoveIndex] = i;
							this.tileDictToBeRemoveTileNumber[this.tileDictToBeRemoveIndex] = j;
							this.tileDictToBeRemoveIndex++;
							break;
						}
					}
				} else if (i > currentZoom) { // find for remove small tile
					boolean removed = false;
					for (long j:this.tileDict.get(i).keySet()) {
						for (int iTemp = i - 1; iTemp >= MIN_ZOOM_LEVEL; iTemp--) { 
							long tileTop = (int) (j / squar);
							long tileLeft = j % squar;
							if(this.tileDict.get(iTemp).get((tileTop / (1 << (i - iTemp))) * (1 << iTemp) + (tileLeft / (1 << (i - iTemp)))) == null) {
								continue; 
							}
							if(this.tileDict.get(iTemp).get((tileTop / (1 << (i - iTemp))) * (1 << iTemp) + (tileLeft / (1 << (i - iTemp)))).isFullyCovered()) {
								this.tileDictToBeRemoveZoomLevel[this.tileDictToBeRemoveIndex] = i;
								this.tileDictToBeRemoveTileNumber[this.tileDictToBeRemoveIndex] = j;
								this.tileDictToBeRemoveIndex++;
								removed = true;
								break;
							}
						}
						if (removed) {
							break;
						}
					}
				}
			}
				
			for (int iTemp = 0; iTemp < this.tileDictToBeRemoveIndex; iTemp++) {
				this.tileDict.get(this.tileDictToBeRemoveZoomLevel[iTemp]).get(this.tileDictToBeRemoveTileNumber[iTemp]).removeLayer("*");
				this.tileDict.get(this.tileDictToBeRemoveZoomLevel[iTemp]).remove(this.tileDictToBeRemoveTileNumber[iTemp]);
			}
			this.tileDictToBeRemoveIndex = 0;
		}
	}
	
	
	private void removeCoveredTileTag(int currentZoom) {
		if (this.isZooming) return;
		synchronized (this.tileTagDict) {
			TileTag tmpTile;
			for (int i:this.tileTagDict.keySet()) {
				if ((this.tileTagDict.get(i).size() == 0) || (i == currentZoom)) { // ignore this layer
					continue;
				}

				long squar = 1 << i;
				if (i < currentZoom) { // find for remove large tile
					long itemp, jtemp, cal;
					for (long j:this.tileTagDict.get(i).keySet()) {
						long tileTop = j / squar;
						long tileLeft = j % squar;
						itemp = 0;
						jtemp = 0;
						boolean removable = true; 
						while (itemp < 2) {
							while (jtemp < 2) {
								cal = (((tileTop * 2) + itemp) * (1 << (i + 1))) + ((tileLeft * 2) + jtemp);
								tmpTile = this.tileTagDict.get(i + 1).get(cal);
								if (tmpTile == null && (this.isLongArray2contains(this.tileLocation, cal)) //check needed but missing
									|| tmpTile != null && (tmpTile.tagLoader == null || tmpTile.tagLoader.status < 3) //check not finished
								) {
									removable = false;
									break;
								}
								jtemp++;
							}
							if(!removable) break;
							jtemp = 0;
							itemp++;
						}
						if (removable) { 
							this.tileTagDictToBeRemoveZoomLevel[this.tileTagDictToBeRemoveIndex] = i;
							this.tileTagDictToBeRemoveTileNumber[this.tileTagDictToBeRemoveIndex] = j;
							this.tileTagDictToBeRemoveIndex++;
							break;
						}
					}
				} else if (i > currentZoom) { // find for remove small tile
					for (long j:this.tileTagDict.get(i).keySet()) {
						for (int iTemp = i - 1; iTemp >= MIN_ZOOM_LEVEL; iTemp--) { 
							long tileTop = (int) (j / squar);
							long tileLeft = j % squar;
							if(this.tileTagDict.get(iTemp) == null) continue; 
							if(this.tileTagDict.get(iTemp).get((tileTop / (1 << (i - iTemp))) * (1 << iTemp) + (tileLeft / (1 << (i - iTemp)))) == null) continue;

							tmpTile = this.tileTagDict.get(iTemp).get((tileTop / (1 << (i - iTemp))) * (1 << iTemp) + (tileLeft / (1 << (i - iTemp))));
							if(tmpTile.tagLoader != null && tmpTile.tagLoader.status >= 3) {
								this.tileTagDictToBeRemoveZoomLevel[this.tileTagDictToBeRemoveIndex] = i;
								this.tileTagDictToBeRemoveTileNumber[this.tileTagDictToBeRemoveIndex] = j;
								this.tileTagDictToBeRemoveIndex++;
								break;
							}
						}
						if (this.tileTagDictToBeRemoveIndex != 0) {
							break;
						}
					}
				}
				for (int iTemp = 0; iTemp < this.tileTagDictToBeRemoveIndex; iTemp++) {
					this.tileTagDict.get(this.tileTagDictToBeRemoveZoomLevel[iTemp]).get(this.tileTagDictToBeRemoveTileNumber[iTemp]).clear("*");
					this.tileTagDict.get(this.tileTagDictToBeRemoveZoomLevel[iTemp]).remove(this.tileTagDictToBeRemoveTileNumber[iTemp]);
				}
				this.tileTagDictToBeRemoveIndex = 0;
			}
		}
	 }	

	
	/**
	 * Clear map tiles cache.
	 * @param clearMode clearing mode: 0 all layers, 1 specific layers, 2 textures on GPU
	 */
	public void clearMapCache (short clearMode) {
		this.clearMapCache(clearMode, null);
	}
	
	/**
	 * Clear map tiles cache of specific layers.
	 * @param clearMode clearing mode: 0 all layers, 1 specific layers, 2 textures on GPU
	 * @param targetLayerIDToRemove layer ids separated by "|"
	 */
	public void clearMapCache (short clearMode, String targetLayerIDToRemove) {
		this.targetLayerIDToRemove = targetLayerIDToRemove;
		this.clearMapCache = clearMode;
		this.requestContinuously(true);	
	}

    private void clearCacheForSpecificLayer(String specificLayerName) {
        for (int i = MIN_ZOOM_LEVEL ; i <= MAX_ZOOM_LEVEL ; i++) {
            File targetDir = new File(cacheDir, String.valueOf(i) + "/" + specificLayerName);
            deleteRecursive(targetDir);
        }
    }

    private void deleteRecursive(File fileOrDirectory) {
         if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
             for (File child : fileOrDirectory.listFiles())
                 deleteRecursive(child);
         }

         if (fileOrDirectory != null)
             fileOrDirectory.delete();
    }

    public void getCacheSize() {
        Thread getCacheSizeTask = new Thread() {
            @Override
            public void run() {
                if (cacheListener != null)
                    cacheListener.onFihishCheckCacheSize(dirSize(cacheDir));
            }
        };

        getCacheSizeTask.start();
    }

    private static long dirSize(File dir) {
        if (dir != null && dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            for(int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if(fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
            return result;
        }
        return 0;
    }

    public void setCrossSignColor(float[] color) {
        crossSign.setColor(color);
    }

    private void repaintScaleBar(int baseWidth, String scaleBarLabel, boolean forceRerender) {
        // The label is recorded on every call: the next zoom level can keep the bar's width with
        // another label (1 km, then 500 m). This method builds no texture.
        newScaleLabel = scaleBarLabel;
        if ((mapMinX != 0 && mapMinY != 0 && currentScaleBarWidth != baseWidth) || forceRerender) {
            currentScaleBarWidth = baseWidth;
            float baseOffsetX = mapMinX + screenOffsetX;
            float baseOffsetY = -mapMinY + screenOffsetY;
            float baseMarginLeft = 10;
            float baseMarginBottom = 10;
            float baseOriginX = baseOffsetX + baseMarginLeft + scaleBarPaddingX;
            float baseOriginY = baseOffsetY + baseMarginBottom + scaleBarPaddingY;
            float barWidth = scaleBarLineWidth * density;
            float barTallHeight = 12 * density;
            float barShortHeight = 7 * density;
            float barSpace = (baseWidth - barWidth) / 5;

            //Draw base line
            float[] scaleBarVertexBase = {
                    baseOriginX, baseOriginY + barWidth, 0.0f,
                    baseOriginX, baseOriginY, 0.0f,
                    baseOriginX + baseWidth, baseOriginY, 0.0f,
                    baseOriginX + baseWidth, baseOriginY + barWidth, 0.0f
            };
            //Draw bar
            float[][] scaleBarVertexBar = new float[6][];
            for (int i = 0; i < scaleBarVertexBar.length; i++) {
                float barHeight = barShortHeight;
                if (i == 0 || i == 5) barHeight = barTallHeight;
                scaleBarVertexBar[i] = new float[] {
                        baseOriginX + i * barSpace, baseOriginY + barWidth + barHeight, 0.0f,
                        baseOriginX + i * barSpace, baseOriginY + barWidth, 0.0f,
                        baseOriginX + i * barSpace + barWidth, baseOriginY + barWidth, 0.0f,
                        baseOriginX + i * barSpace + barWidth, baseOriginY + barWidth + barHeight, 0.0f
                };
            }

            FloatBuffer[] scaleBarVertexBuffer = new FloatBuffer[1 + scaleBarVertexBar.length];
            scaleBarVertexBuffer[0] = ByteBuffer.allocateDirect(scaleBarVertexBase.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(scaleBarVertexBase);
            scaleBarVertexBuffer[0].position(0);
            for (int i = 0; i < scaleBarVertexBar.length; i++) {
                scaleBarVertexBuffer[i + 1] = ByteBuffer.allocateDirect(scaleBarVertexBar[i].length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(scaleBarVertexBar[i]);
                scaleBarVertexBuffer[i + 1].position(0);
            }

            if (scaleBar == null) {
                scaleBar = new FixObject(scaleBarVertexBuffer, null);
                scaleBar.setColor(targetScaleBarColor.clone());
            }
            else {
                scaleBar.setElementList(scaleBarVertexBuffer);
            }

            int scaleLabelWidth = 256;
            int scaleLabelHeight = 64;

            //Draw scale label
            float[] scaleLabelLocation = {
                    baseOriginX + (baseWidth / 2) - (scaleLabelWidth / 2), baseOriginY + barTallHeight + scaleLabelHeight, 0.0f,
                    baseOriginX + (baseWidth / 2) - (scaleLabelWidth / 2), baseOriginY + barTallHeight, 0.0f,
                    baseOriginX + (baseWidth / 2) + (scaleLabelWidth / 2), baseOriginY + barTallHeight, 0.0f,
                    baseOriginX + (baseWidth / 2) + (scaleLabelWidth / 2), baseOriginY + barTallHeight + scaleLabelHeight, 0.0f
            };
            if (scaleLabel == null) {
                scaleLabel = new FixImageObject(0, scaleLabelLocation);
                scaleLabel.setColor(targetScaleBarColor.clone());
            }
            else {
                scaleLabel.setLocation(scaleLabelLocation);
            }

            if (doFadeInWhenCreateScaleBar) {
                scaleBar.fadeIn(null, fadeStepWhenCreateScaleBar);
                scaleLabel.fadeIn(null, fadeStepWhenCreateScaleBar);
                doFadeInWhenCreateScaleBar = false;
            }
        }
    }

    private void changeScaleBarLabel(String label) {
        if (currentScaleLabel != null && currentScaleLabel.equals(label)) {
            return;
        }

        currentScaleLabel = label;
        int scaleLabelWidth = 256;
        int scaleLabelHeight = 64;
        Bitmap bitmap = Bitmap.createBitmap(scaleLabelWidth, scaleLabelHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(0xff,(int)(targetScaleBarColor[0] * 255),(int)(targetScaleBarColor[1] * 255),
                (int)(targetScaleBarColor[2] * 255));
        textPaint.setTextSize(this.scaleBarTextSize * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(scaleBarTextBold);
        canvas.drawText(label, scaleLabelWidth/2, 55, textPaint);

        int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);
        if (textureHandle[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            try {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                bitmap.recycle();
                bitmap = null;
                if (GLES20.glIsTexture(scaleLabelTextureName))
                    GLES20.glDeleteTextures(1, new int[]{scaleLabelTextureName}, 0);
                scaleLabelTextureName = textureHandle[0];
                if (scaleBar != null) {
                    scaleLabel.setTextureName(scaleLabelTextureName);
                }
            }
            catch (Exception ex) {
                LDLog.log(LDLog.LEVEL_WARN, this.getClass().getSimpleName(), "Error while loading new texture into GL memory: " + ex.getMessage());
            }
        }
        else {
            throw new RuntimeException("Error generating new texture.");
        }
    }

    private void calculateDistanceRatio(boolean forceRerender) {
        double cy = ((double) yTranslate + Map.MAP_OFFSET_Y) / (double) (maxTileResolution * Map.TILE_RESOLUTION);
        double lat = locationYToLat(cy);
        double pxm = tileMaxPixelLength * scale / 360.0f / longitudeLength(lat);
        double m;

        if (pxm > 100) {
            newScaleLabel = "unscale";
            return;
        }

        if (pxm > 25)
            m = 1;
        else if (pxm > 5)
            m = 10;
        else if (pxm > 2.5)
            m = 50;
        else if (pxm > 0.5)
            m = 100;
        else if (pxm > 0.25)
            m = 500;
        else if (pxm > 0.05)
            m = 1000;
        else if (pxm > 0.025)
            m = 5000;
        else if (pxm > 0.005)
            m = 10000;
        else if (pxm > 0.0025)
            m = 50000;
        else if (pxm > 0.0005)
            m = 100000;
        else if (pxm > 0.00025)
            m = 500000;
        else if (pxm > 0.000125)
            m = 1000000;
        else if (pxm > 0.0000625)
            m = 2000000;
        else if (pxm > 0.00003125)
            m = 4000000;
        else
            m = 8000000;

        repaintScaleBar((int)(pxm*m*density), m < 1000 ? (int)m + " m" : (int)(m / 1000) + " km", forceRerender);
    }

    /**
     * Get distance of scale bar from bottom
     * @return padding of scale bar
     */
    public float getScaleBarPaddingY() {
        return scaleBarPaddingY;
    }

    /**
     * Set distance of scale bar from bottom
     * @param scaleBarPaddingY : padding of scale bar
     */
    public void setScaleBarPaddingY(float scaleBarPaddingY) {
        this.scaleBarPaddingY = scaleBarPaddingY;
        calculateDistanceRatio(true);
        requestRender("setScaleBarPaddingY");
    }

    /**
     * Get distance of scale bar from left side
     * @return padding of scale bar
     */
    public float getScaleBarPaddingX() {
        return scaleBarPaddingX;
    }

    /**
     * Set distance of scale bar from left side
     * @param scaleBarPaddingX : padding of scale bar
     */
    public void setScaleBarPaddingX(float scaleBarPaddingX) {
        this.scaleBarPaddingX = scaleBarPaddingX;
        calculateDistanceRatio(true);
        requestRender("setScaleBarPaddingX");
    }

    /**
     * Change color of scale bar, font and scale label.
     * @param color : color int including (alpha, r, g, b).
     */
    public void setScaleBarColor(int color) {
        setScaleBarColor(new float[]{(color >> 16 & 0x000000FF) / 255f, (color >>  8 & 0x000000FF) / 255f, (color >>  0 & 0x000000FF) / 255f, (color >> 24 & 0x000000FF) / 255f});
    }

    /**
     * Change color of scale bar, font and scale label.
     * @param color : Float array (r, g, b, alpha).
     */
    public void setScaleBarColor(float[] color) {
        targetScaleBarColor = color.clone();
        if (scaleBar != null) {
            scaleBar.setColor(color.clone());
            scaleLabel.setColor(color.clone());
            calculateDistanceRatio(true);
            requestRender("setScaleBarColor");
        }
    }

    /**
     * Get color of scale bar, font and scale label.
     * @return Float array (r, g, b, alpha).
     */
    public float[] getScaleBarColor() {
        if (scaleBar == null) {
            LDLog.log(LDLog.LEVEL_WARN, "scale bar", "No scale bar is created yet, show scale bar first.");
            return null;
        }

        return scaleBar.getColor();
    }

    /**
     * Get scale bar line width in dp
     * @return line width of scale bar in dp
     */
    public float getScaleBarLineWidth() {
        return scaleBarLineWidth;
    }

    /**
     * Set scale bar line width in dp
     * @param scaleBarLineWidth : line width of scale bar in dp
     */
    public void setScaleBarLineWidth(float scaleBarLineWidth) {
        this.scaleBarLineWidth = scaleBarLineWidth;
    }

    /**
     * Check scale bar text bold or not
     * @return true if scale bar text bold, false otherwise
     */
    public boolean isScaleBarTextBold() {
        return scaleBarTextBold;
    }

    /**
     * Set scale bar text bold or not
     * @param scaleBarTextBold : true if scale bar text bold, false otherwise
     */
    public void setScaleBarTextBold(boolean scaleBarTextBold) {
        this.scaleBarTextBold = scaleBarTextBold;
    }

    /**
     * Get scale bar text size in dp
     * @return text size of scale bar in dp
     */
    public int getScaleBarTextSize() {
        return scaleBarTextSize;
    }

    /**
     * Set scale bar text size in dp
     * @param scaleBarTextSize : text size of scale bar in dp
     */
    public void setScaleBarTextSize(int scaleBarTextSize) {
        this.scaleBarTextSize = scaleBarTextSize;
    }

    /**
     * Handle a tap on the map: pins first, then lines, then the click listener.
     * @param e : touch event
     */
    protected void clickOnMap(MotionEvent e) {
        PointF touchCxy = translateToCxy(getTouchTranslate(new PointF(e.getX(), e.getY())));

        double lat = locationYToLat(touchCxy.y);
        double lon = locationXToLon(touchCxy.x);
        if (getPinVisibility() && clickPin(lon, lat, e)) return;
        if (getLineVisibility() && clickLine(lon, lat, e)) return;
        if (clickListener != null) clickListener.onClick(new MapLocation(lon, lat), CLICK_ON_MAP);
    }

    private boolean clickPin(double lon, double lat, MotionEvent e) {
        // Ignore multi touch
        if (e.getPointerCount() != 1) return false;

        pinList.clear();
        synchronized (pinDict) {
            for (MapPin mp : pinDict) {
                if (mp.pin.getMinZoom() <= zoomLevel && mp.pin.getMaxZoom() >= zoomLevel) {
                    int xPinPx = mapWidth / 2 + (int)distanceInTranslateToPx(xTranslate, mp.tx);
                    int yPinPx = mapHeight / 2 + (int)distanceInTranslateToPx(mp.ty, yTranslate);

                    float minPinX;
                    float maxPinX;
                    float minPinY;
                    float maxPinY;

                    // Rotate-supported limit size of pin
                    if (rotate != 0) {
                        float newW = (float) (mp.halfWidth * 2 * Math.abs(Math.cos(Math.toRadians(rotate))) + mp.halfHeight * 2 * Math.abs(Math.sin(Math.toRadians(rotate))));
                        float newH = (float) (mp.halfWidth * 2 * Math.abs(Math.sin(Math.toRadians(rotate))) + mp.halfHeight * 2 * Math.abs(Math.cos(Math.toRadians(rotate))));
                        minPinX = xPinPx - newW / 2 - mp.pin.offset.x * mp.pin.realWidth;
                        maxPinX = minPinX + newW;
                        minPinY = yPinPx - newH / 2 + mp.pin.offset.y * mp.pin.realHeight;
                        maxPinY = minPinY + newH;
                    }
                    else {
                        minPinX = xPinPx - mp.halfWidth - mp.pin.offset.x * mp.pin.realWidth;
                        maxPinX = minPinX + mp.halfWidth * 2;
                        minPinY = yPinPx - mp.halfHeight + mp.pin.offset.y * mp.pin.realHeight;
                        maxPinY = minPinY + mp.halfHeight * 2;
                    }

                    if (e.getX() + Map.TOUCHPADDING_AREA > minPinX &&
                            e.getX() - Map.TOUCHPADDING_AREA < maxPinX &&
                            e.getY() + Map.TOUCHPADDING_AREA > minPinY &&
                            e.getY() - Map.TOUCHPADDING_AREA < maxPinY) {
                        pinList.add(mp);
                    }
                }
            }
        }

        if (pinList.size() != 0) {
            // Order index by weight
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

            // Filter no listener & pin popup
            List<MapPin> targetPins = new ArrayList<MapPin>();
            for (MapPin mp : pinList) {
                if (mp.pin.hasListener() || mp.pin.getPopup() != null)
                    targetPins.add(mp);
            }

            if (targetPins.size() == 0) return false;

            MapPin bestPin = targetPins.get(0);
            targetPins.remove(bestPin);
            Pin[] otherPins = new Pin[targetPins.size()];
            for (int i = 0; i < otherPins.length; i++)
                otherPins[i] = targetPins.get(i).pin;

            if (!bestPin.pin.click(bestPin.pin, otherPins)) {
                // Not handled by the pin listener: toggle its popup if it has one
                if (bestPin.pin.getPopup() != null) {
                    bestPin.togglePopup();
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }
    }

    private boolean clickLine(double lon, double lat, MotionEvent e) {
        // Ignore multi touch
        if (e.getPointerCount() != 1) return false;

        List<Line> lineList = new ArrayList<Line>();

        synchronized (lineDict) {
            for (Line l : lineDict) {
                for (MapLocation ml : l.getLocations()) {
                    PointF locationInTranslate = Map.mapLocationToTranslate(ml);
                    int xPinPx = this.mapWidth / 2 + (int)distanceInTranslateToPx(xTranslate, locationInTranslate.x);
                    int yPinPx = this.mapHeight / 2 + (int)distanceInTranslateToPx(locationInTranslate.y, yTranslate);

                    float minPinX = xPinPx - 50;
                    float maxPinX = minPinX + 100;
                    float minPinY = yPinPx - 50;
                    float maxPinY = minPinY + 100;

                    if (e.getX() + Map.TOUCHPADDING_AREA > minPinX &&
                            e.getX() - Map.TOUCHPADDING_AREA < maxPinX &&
                            e.getY() + Map.TOUCHPADDING_AREA > minPinY &&
                            e.getY() - Map.TOUCHPADDING_AREA < maxPinY) {
                        lineList.add(l);
                        break;
                    }
                }
            }
        }

        if (lineList.size() != 0) {
            // Order index by weight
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

            // Filter no listener
            List<Line> targetLines = new ArrayList<Line>();
            for (Line l : lineList) {
                if (l.getListener() != null)
                    targetLines.add(l);
            }

            if (targetLines.size() == 0) return false;

            Line bestLine = targetLines.get(0);
            targetLines.remove(bestLine);
            Line[] otherLines = new Line[targetLines.size()];
            for (int i = 0; i < otherLines.length; i++)
                otherLines[i] = targetLines.get(i);

            return bestLine.getListener().onLineClick(bestLine, otherLines);
        }
        else {
            return false;
        }
    }

    protected void longClickOnMap(MotionEvent e) {
        PointF touchCxy = translateToCxy(getTouchTranslate(new PointF(e.getX(), e.getY())));

        double lat = locationYToLat(touchCxy.y);
        double lon = locationXToLon(touchCxy.x);
        if (getPinVisibility() && longClickPin(lon, lat, e)) return;
        if (getLineVisibility() && longClickLine(lon, lat, e)) return;

        long tileNumber = locationToTileNumber(touchCxy.x, touchCxy.y, zoomLevel);
        if (clickListener != null) {
            Bundle data = new Bundle();
            data.putDouble(LONGCLICK_BUNDLE_LON, lon);
            data.putDouble(LONGCLICK_BUNDLE_LAT, lat);
            data.putLong(LONGCLICK_BUNDLE_TILENUMBER, tileNumber);
            data.putInt(LONGCLICK_BUNDLE_ZOOMLEVEL, zoomLevel);
            clickListener.onLongClick(data);
        }
    }

	private boolean longClickPin(double lon, double lat, MotionEvent e) {
		if (e.getPointerCount() == 1) {
			List<MapPin> pinList = new ArrayList<MapPin>();
			synchronized (pinDict) {
				for (MapPin mp : pinDict) {
					int xPinPx = mapWidth / 2 + (int) distanceInTranslateToPx(xTranslate, mp.tx);
					int yPinPx = mapHeight / 2 + (int) distanceInTranslateToPx(mp.ty, yTranslate);

					// xPinPx and yPinPx are the pin's position on screen (in pixels)
					float minPinX = xPinPx - mp.halfWidth - mp.pin.offset.x * (mp.pin.realWidth);
					float maxPinX = minPinX + 2 * mp.halfWidth;
					float minPinY = yPinPx - mp.halfHeight + mp.pin.offset.y * (mp.pin.realHeight);
					float maxPinY = minPinY + 2 * mp.halfHeight;

					if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinX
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

	private boolean longClickLine(double lon, double lat, MotionEvent e) {
		if (e.getPointerCount() == 1) {

			List<Line> lineList = new ArrayList<Line>();

			synchronized (lineDict) {
				for (Line l : lineDict) {
					for (MapLocation ml : l.getLocations()) {
						PointF locationInTranslate = mapLocationToTranslate(ml);

						int xPinPx = mapWidth / 2 + (int) distanceInTranslateToPx(xTranslate, locationInTranslate.x);
						int yPinPx = mapHeight / 2 + (int) distanceInTranslateToPx(locationInTranslate.y, yTranslate);

						float minPinX = xPinPx - 50;
						float maxPinX = minPinX + 100;
						float minPinY = yPinPx - 50;
						float maxPinY = minPinY + 100;

						if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinX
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

		double lat = locationYToLat(touchCxy.y);
		double lon = locationXToLon(touchCxy.x);

		if (getPinVisibility() && (doubleClickPin(lon, lat, e))) {
			return true;
		}
		if (getLineVisibility() && (doubleClickLine(lon, lat, e))) {
			return true;
		}

		if (clickListener != null) {
			clickListener.onDoubleClick(new MapLocation(lon, lat), DOUBLE_CLICK_ON_MAP);
		}
		return false;
	}

	private boolean doubleClickPin(double lon, double lat, MotionEvent e) {
		if (e.getPointerCount() == 1) {
			pinList.clear();
			synchronized (pinDict) {
				for (MapPin mp : pinDict) {
					int xPinPx = mapWidth / 2 + (int) distanceInTranslateToPx(xTranslate, mp.tx);
					int yPinPx = mapHeight / 2 + (int) distanceInTranslateToPx(mp.ty, yTranslate);

					// xPinPx and yPinPx are the pin's position on screen (in pixels)
					float minPinX = xPinPx - mp.halfWidth - mp.pin.offset.x * (mp.pin.realWidth);
					float maxPinX = minPinX + 2 * mp.halfWidth;
					float minPinY = yPinPx - mp.halfHeight + mp.pin.offset.y * (mp.pin.realHeight);
					float maxPinY = minPinY + 2 * mp.halfHeight;

					if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinX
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

	private boolean doubleClickLine(double lon, double lat, MotionEvent e) {
		if (e.getPointerCount() == 1) {

			List<Line> lineList = new ArrayList<Line>();

			synchronized (lineDict) {
				for (Line l : lineDict) {
					for (MapLocation ml : l.getLocations()) {
						PointF locationInTranslate = mapLocationToTranslate(ml);

						int xPinPx = mapWidth / 2 + (int) distanceInTranslateToPx(xTranslate, locationInTranslate.x);
						int yPinPx = mapHeight / 2 + (int) distanceInTranslateToPx(locationInTranslate.y, yTranslate);

						float minPinX = xPinPx - 50;
						float maxPinX = minPinX + 100;
						float minPinY = yPinPx - 50;
						float maxPinY = minPinY + 100;

						if (e.getX() + TOUCHPADDING_AREA > minPinX && e.getX() - TOUCHPADDING_AREA < maxPinX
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
		return new PointF(xTranslate - (touchPoint.x - mapWidth / 2f) / scale, yTranslate
				+ (touchPoint.y - mapHeight / 2f) / scale);
	}

	private PointF translateToCxy(PointF translate) {
		float touchCX = (-(translate.x - MAP_OFFSET_X) / (float) (maxTileResolution * TILE_RESOLUTION));
		float touchCY = ((translate.y + MAP_OFFSET_Y) / (float) (maxTileResolution * TILE_RESOLUTION));

		return new PointF(touchCX, touchCY);
	}

	public static PointF mapLocationToTranslate(MapLocation location) {
		return new PointF((float) -((lonToLocationX(location.lon) * 1048576 * TILE_RESOLUTION) - MAP_OFFSET_X),
				(float) ((latToLocationY(location.lat) * 1048576 * TILE_RESOLUTION) - MAP_OFFSET_Y));
	}

	public static long locationToTileNumber(MapLocation location, int zoomLevel) {
		return (long) (latToLocationY(location.lat) * (1 << zoomLevel)) * (1 << zoomLevel)
				+ (long) (lonToLocationX(location.lon) * (1 << zoomLevel));
	}

	public static long locationToTileNumber(double cx, double cy, int zoomLevel) {
		return (long) (cy * (1 << zoomLevel)) * (1 << zoomLevel) + (long) (cx * (1 << zoomLevel));
	}

	private int scaleToZoomlevel(float scale, boolean floor, boolean ceil) {
		float realZoom = (float) (MAX_ZOOM_LEVEL + (Math.log(scale) / Math.log(2)));
		int baseZoom = (int) Math.floor(realZoom);
		if (floor) {
			return baseZoom;
		} else if (ceil) {
			return baseZoom + 1;
		} else {
			float baseScale = 1f / (1 << (MAX_ZOOM_LEVEL - baseZoom));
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
		long vertexStep = (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * TILE_RESOLUTION;
		int squar = (1 << zoomLevel);

		long top = MAP_OFFSET_Y + vertexStep * -(int) (tileNumber / squar);
		long left = -MAP_OFFSET_X + vertexStep * (tileNumber % squar);

		// four vertices of (x, y, z)
		for (int i = 0; i < 12; i++) {
			int mod = i % 3;
			int row = i / 3;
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
				found = array2[i][j] == value;
				if (found) {
					return found;
				}
			}

		return found;
	}

	protected void pan(float x, float y, boolean isUserAction) {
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
		if (newZoomLevel > MAX_ZOOM_LEVEL || newZoomLevel < MIN_ZOOM_LEVEL) {
			return false;
		}
		if (doAnimation) {
			return zoomControlListener.setZoom(newZoomLevel);
		} else {

			if (zoomListener != null) {
				zoomListener.preZoom(zoomLevel);
			}

			renderModeListener.cancelUserFlink();
			previousZoomLevel = zoomLevel;
			zoomLevel = newZoomLevel;
			scale = 1f / (1 << (MAX_ZOOM_LEVEL - zoomLevel));
			clearTileVisibleFlag();
			cancelLoadTextureInvisibleTile();
			requestRender("map set zoom");

			if (zoomListener != null) {
				zoomListener.postZoom(zoomLevel);
			}
			if (statusListener != null) {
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

			linkedBlockingDeque.clear();
			previousZoomLevel = zoomLevel;
			zoomLevel = zoomLevel + 1;
			scale = 1f / (1 << (MAX_ZOOM_LEVEL - zoomLevel));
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
			scale = 1f / (1 << (MAX_ZOOM_LEVEL - zoomLevel));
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
		if (zoomLevel < Math.min(MAX_ZOOM_LEVEL, userMaxZoomLevel)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean canZoomOut() {
		if (zoomLevel > Math.max(MIN_ZOOM_LEVEL, userMinZoomLevel)) {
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

	public int setMaxZoom(int maxZoomLevel) {
		userMaxZoomLevel = Math.min(maxZoomLevel, MAX_ZOOM_LEVEL);
		if (zoomLevel > maxZoomLevel) {
			setZoom(maxZoomLevel);
		}
		return userMaxZoomLevel;
	}

	public int setMinZoomIn(int minZoomLevel) {
		userMinZoomLevel = Math.max(minZoomLevel, MIN_ZOOM_LEVEL);
		if (zoomLevel < minZoomLevel) {
			setZoom(minZoomLevel);
		}
		return userMinZoomLevel;
	}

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
		renderModeListener.cancelUserFlink();
		
		double lon = location.lon;
		double lat = location.lat;
		cx = lonToLocationX(lon);
		cy = latToLocationY(lat);
		double tmpCx = -(maxTileResolution * cx * Map.TILE_RESOLUTION - Map.MAP_OFFSET_X);
		double tmpCy = maxTileResolution * cy * Map.TILE_RESOLUTION - Map.MAP_OFFSET_Y;
		FlingLocation task = null;
		if (!doAnimate) {
			xTranslate = (float) tmpCx;
			yTranslate = (float) tmpCy;
			requestContinuously(false);
		} else {
			if (animation != null) {
				animation.interrupt();
			}
			animation = task = new FlingLocation((float) tmpCx, (float) tmpCy);
			animation.start();
		}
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
			if(line.getTag() != null && line.getTag().matches(regex))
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
		VALID_PIN_WEIGHT_ORDER = false;
		pin.setRequestRenderCallback(this);
		if (pin.minZoom < minPinZoom) {
			minPinZoom = pin.minZoom;
		}
		if (pin.maxZoom > maxPinZoom) {
			maxPinZoom = pin.maxZoom;
		}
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
	public boolean freezePin(){
		if(isFreezePin)return false;
		
		isFreezePin = true;
		tmpPinDict.clear();
		return true;
	}
	
	public void unFreezePin(){
		List<MapPin> newPinDict = new ArrayList<Map.MapPin>();
		List<MapPin> copyOfPinDict;
		synchronized (pinDict) {
			copyOfPinDict = new ArrayList<Map.MapPin>(pinDict);
		}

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
						if(lMp.lat == lTmpMp.lat && lMp.lon == lTmpMp.lon && mp.pin.getTag().equals(tmpMp.pin.getTag())){
							moveToNewList = mp;
							found = true;
							break;
						}
					}
				}
				if(found)
					newPinDict.add(moveToNewList);
				else
					newPinDict.add(tmpMp);
			}
		
			for(MapPin moved : newPinDict){
				if(copyOfPinDict.contains(moved))
					copyOfPinDict.remove(moved);	
			}
			
			clearPin(copyOfPinDict);
			synchronized (pinDict) {
				copyOfPinDict = pinDict;
				pinDict = newPinDict;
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

	public Pin[] getPinByTag(String regex) {
		List<Pin> ret = new ArrayList<Pin>();
		synchronized (pinDict) {
		for (MapPin mp : pinDict) {
			if(mp.pin.getTag() != null && mp.pin.getTag().matches(regex)){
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
		
		float finalBoundRect = isH? Math.abs(mapMinX * 2) : Math.abs(mapMinY * 2);
		
		LDLog.log(LDLog.LEVEL_ERROR, "bound", finalDistance + ":" + finalBoundRect);
		float scale = Math.min(finalBoundRect / finalDistance, 1);
		
		LDLog.log(LDLog.LEVEL_ERROR, "bound", "scale=" + scale);	
		   
		this.setZoom(scaleToZoomlevel(scale, true, false));
		
		LDLog.log(LDLog.LEVEL_ERROR, "bound", mapMinX+":"+mapMinY);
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
		return layerDict.get(0);
	}
	
	public void setBase(Layer layer) {
		synchronized (layerDict) {
			try {
				layer.doCheckApiKey = false;
			} catch (Exception e) {
				LDLog.log(5, "", "Can to determine Base's domain from given url.");
			}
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
			layer.weight++;
			boolean found = false;
			for (Layer l : layerDict) {
				if (l.layerName.equals(layer.layerName)) {
					found = true;
					break;
				}
			}

			if (!found) {
				layerDict.add(layer);
				requestContinusly();
				LDLog.log(LDLog.LEVEL_INFO, this.getClass().getSimpleName(),
						"Add " + layer.layerName + " to " + (layer.weight) + ".");

			} else {
				LDLog.log(LDLog.LEVEL_INFO, this.getClass().getSimpleName(),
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
		synchronized (layerDict) {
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
		}

		return false;
	}
	
	public Layer[] getAllLayer(){
		return layerDict.toArray(new Layer[0]);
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
		if (animationCount < 0) {
			LDLog.log(LDLog.LEVEL_VERBOSE, this.getClass().getSimpleName(), "Over reduce animation count.");
			LDLog.log(LDLog.LEVEL_VERBOSE, this.getClass().getSimpleName(), tag + ":" + animationCount);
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
		// 4000. Each one starts its own Timer, and so its own thread, which ends after it.
		while (i < 3) { // sometimes the surface stops updating after a request,
						// so repeat the request after 1, 2 and 4 seconds

			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					renderModeListener
							.setRenderModeWhenNoAnimation(
									GLSurfaceView.RENDERMODE_CONTINUOUSLY,
									"SOMEONE REQUEST");
					timer.cancel();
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

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticFieldValues = event.values.clone();
		}

		if (accelerometerValues[2] == 0 || magneticFieldValues[0] == 0) {
			LDLog.log(LDLog.LEVEL_WARN, "compass", "Sensor is not ready yet.");
			return;
		}

		float[] R = new float[9];
		float[] I = new float[9];
		boolean success = SensorManager.getRotationMatrix(R, I,
				accelerometerValues, magneticFieldValues);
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
			LDLog.log(LDLog.LEVEL_WARN, "compass", "Can not computer azimut.");
		}
	}

	/*********** 3D ************/
	
	public void addFixObject(float[] vertices, int[] verticesCount, short renderMode) {
		FloatBuffer fb = ByteBuffer.allocateDirect(vertices.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(vertices).position(0);

		FixObject fo = new FixObject(new FloatBuffer[] { fb }, verticesCount);
		fo.setColor(new float[] { 1, 0, 0, 1 });
		fo.renderMode = renderMode;
		fixObjectList.add(fo);
	}

	public void add3DModel(final float[] vertices, final int verticesCount, final float[] verticesTexture,
			final Bitmap texture, final MapLocation location) {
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
		return addTag(tagName, MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL);
	}

	public boolean addTag(String tagName, int minZoom, int maxZoom) {
		if (tags.contains(tagName)) {
			LDLog.log(LDLog.LEVEL_WARN, "tag", "add duplicated tag: " + tagName);
			return false;
		}

		synchronized (tags) {
			LDLog.log(LDLog.LEVEL_DEBUG, "tag", "add tag:" + tagName);
			tags.add(tagName);
			tagVisibleRange.put(tagName, new Integer[] { minZoom, maxZoom });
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

	public boolean removeTag(String tagName) {
		boolean ret = false;
		synchronized (tags) {
			ret = tags.remove(tagName);
		}
		clearAllTag();
		return ret;
	}

	public List<String> getTag() {
		return new ArrayList<String>(tags);
	}

	
	/*********** ADDRESS ************/
	
	public void getAddress(MapLocation location, IAddressListener listener) {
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
				+ context.getResources().getDisplayMetrics().density, MAP_MESSAGE_INDEX_DENSITY);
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

	public void setDoTileAnimation(boolean doTileAnimation) {
		this.doTileAnimation = doTileAnimation;
	}

	// Stores the message in the given slot and sends all slots, one per line, to the listener
	private boolean message(String message, int index) {
		mapMessage[index] = message;
		String ret = "";
		for (int i = 0; i < mapMessage.length; i++) {
			ret += mapMessage[i];
			if (i != mapMessage.length - 1)
				ret += "\n";
		}
		if (messageListener != null) {
			messageListener.onMessage(ret);
			return true;
		}
		return false;
	}

	protected boolean isIgnoreTouch() {
		return ignoreTouch;
	}

	public short getMode() {
		return mode;
	}

	public void setMode(short mode) {
		if(mode != MODE_NORMAL){
			LDLog.log(LDLog.LEVEL_VERBOSE, "", "Set new mode " + mode);
		}
		this.mode = mode;
		if ((mode & MODE_UPDATING_LOCATION) != 0) {
			mlm.getUpdateLocation();
		} else {
			mlm.cancelGetCurrentLocation();
		}
		if ((mode & MODE_COMPASS) != 0) {
			enableCompass();
		} else {
			disableCompass();
		}
	}

	public Bitmap getMapBackground() {
		return mapBackground;
	}

	public void setMapBackground(Bitmap mapBackground) {
		this.mapBackground = mapBackground;
	}

	public int getScreenOffsetX() {
		return screenOffsetX;
	}

	public void setScreenOffsetX(int screenOffsetX) {
		setScreenOffsetX(screenOffsetX, true);
	}

	private void setScreenOffsetX(int screenOffsetX, boolean isFromUser) {
		if(isFromUser)
			originalScreenOffsetX = screenOffsetX;
		this.screenOffsetX = screenOffsetX;
		mapMinX = -mapWidth / 2 - screenOffsetX;
		calculateOffset();
		requestContinusly();
	}

	public int getScreenOffsetY() {
		return screenOffsetY;
	}

	public void setScreenOffsetY(int screenOffsetY) {
		setScreenOffsetY(screenOffsetY, true);
	}

	public void setScreenOffsetY(int screenOffsetY, boolean isFromUser) {
		if(isFromUser)
			originalScreenOffsetY = screenOffsetY;
		this.screenOffsetY = screenOffsetY;
		mapMinY = mapHeight / 2 + screenOffsetY;
		calculateOffset();
		requestContinusly();
	}

	public boolean isDrawerChild() {
		return isDrawerChild;
	}

	public void setDrawerChild(boolean isDrawerChild) {
		this.isDrawerChild = isDrawerChild;

	}

	public boolean isDrawScaleBar() {
		return isDrawScaleBar;
	}

	public void setDrawScaleBar(boolean isDrawScaleBar) {
		setDrawScaleBar(isDrawScaleBar, false, 0.0f);
	}

	public void setDrawScaleBar(boolean isDrawScaleBar, boolean isFade, float fadeStep) {
		if (this.isDrawScaleBar && !isDrawScaleBar && isFade && scaleBar == null) {
			// No bar yet, so nothing to fade: it is hidden at once and a pending fade-in dropped.
			this.isDrawScaleBar = false;
			doFadeInWhenCreateScaleBar = false;
		} else if (this.isDrawScaleBar && !isDrawScaleBar && isFade) {
			labelFadeDone = false;
			barFadeDone = false;
			scaleBar.fadeOut(new IOnfade() {
				@Override
				public void onFinishFading() {
					barFadeDone = true;
					if (barFadeDone && labelFadeDone)
						Map.this.isDrawScaleBar = false;
				}
			}, fadeStep);
			scaleLabel.fadeOut(new IOnfade() {
				@Override
				public void onFinishFading() {
					labelFadeDone = true;
					if (barFadeDone && labelFadeDone)
						Map.this.isDrawScaleBar = false;
				}
			}, fadeStep);
		} else if (!this.isDrawScaleBar && isDrawScaleBar && isFade) {
			this.isDrawScaleBar = true;
			if (scaleBar != null && scaleLabel != null) {
				scaleBar.fadeIn(null, fadeStep);
				scaleLabel.fadeIn(null, fadeStep);
			} else {
				doFadeInWhenCreateScaleBar = true;
				fadeStepWhenCreateScaleBar = fadeStep;
			}
		} else {
			this.isDrawScaleBar = isDrawScaleBar;
			if (scaleBar != null && isDrawScaleBar) {
				scaleBar.setColor(targetScaleBarColor.clone());
			}
			if (scaleLabel != null && isDrawScaleBar) {
				scaleLabel.setColor(targetScaleBarColor.clone());
			}
		}
		requestRender("setDrawScaleBar");
	}

	public boolean isDoPreShowCache() {
		return doPreShowCache;
	}


	public void setDoPreShowCache(boolean doPreShowCache) {
		this.doPreShowCache = doPreShowCache;
	}
	
	public boolean isDrawCrossSign() {
		return drawCrossSign;
	}
	
	public void setDrawCrossSign(boolean drawCrossSign) {
		this.drawCrossSign = drawCrossSign;
		requestRender("setDrawCrossSign");
	}

	public boolean isCanRotateCamera() {
		return canRotateCamera;
	}


	public void setCanRotateCamera(boolean canRotateCamera) {
		if (canRotateCamera)
			this.canRotate = false;
		this.canRotateCamera = canRotateCamera;
		calculateOffset();
		requestRender("setCanRotateCamera");
	}


	public boolean isCanRotate() {
		return canRotate;
	}


	public void setCanRotate(boolean canRotate) {
		if (canRotate)
			this.canRotateCamera = false;
		this.canRotate = canRotate;
		calculateOffset();
		requestRender("setCanRotate");
	}


	public float getTilt() {
		return tilt;
	}


	public void setTilt(float tilt) {
		this.tilt = tilt;
	}

	public boolean isCanTilt() {
		return canTilt;
	}


	public void setCanTilt(boolean canTilt) {
		this.canTilt = canTilt;
		calculateOffset();
		requestRender("setCanTilt");
	}

	public void cancelAnimation() {
		if (animation != null && animation.isAlive())
			animation.interrupt();
		if (animationRotation != null && animationRotation.isAlive())
			animationRotation.interrupt();
	}


	private class Pin3D {
		private float[] color = { 1.0f, 1.0f, 1.0f, 1.0f };
		private FloatBuffer vertices;
		private Bitmap texture;
		private int vertexCount;
		private boolean isRandomColor = false;
		private FloatBuffer mTextureCoordinates;
		private int pin3DTextureName;
		private float tx;
		private float ty;
		public Pin3D(FloatBuffer vertices, int vertexCount, FloatBuffer verticesTexture, Bitmap texture, MapLocation location) {
			this.vertices = vertices;
			this.vertexCount = vertexCount;
			this.mTextureCoordinates = verticesTexture;
			this.texture = texture;
			cx = lonToLocationX(location.lon);
			cy = latToLocationY(location.lat);
			tx = (float) -(maxTileResolution * TILE_RESOLUTION * cx - MAP_OFFSET_X);
			ty = (float) (maxTileResolution * TILE_RESOLUTION * cy - MAP_OFFSET_Y);
		}

		public void setColor(float[] color) {
			this.color = color;
		}

		public void drawElements(float[] mvpMatrix) {
			if (pin3DTextureName == 0) {
				int[] textureHandle = new int[1];
				GLES20.glGenTextures(1, textureHandle, 0);
				if (textureHandle[0] == 0) {
					throw new RuntimeException("Error generating new texture.");
				}
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				try {
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture, 0);
					texture.recycle();
					texture = null;
				} catch (Exception e) {
					LDLog.log(LDLog.LEVEL_WARN, this.getClass().getSimpleName(), "Error while loading new texture into GL memory: " + e.getMessage());
				}
				pin3DTextureName = textureHandle[0];
			}
			if (pin3DTextureName != 0) {
				Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, -(tx - xTranslate), -(ty - yTranslate), 0);
				GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false, mTextureCoordinateDataSize * 4, this.mTextureCoordinates);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pin3DTextureName);
				GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
				GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, this.vertices);
				if (isRandomColor) {
					for (int i = 0; i < this.vertexCount / 3; i++) {
						GLES20.glUniform4fv(mColorHandle, 1, new float[] { (float) Math.random(), (float) Math.random(), (float) Math.random(), 1.0f }, 0);
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, i * 3, 3);
					}
				} else {
					GLES20.glUniform4fv(mColorHandle, 1, this.color, 0);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertexCount);
				}
			}
		}

		public void setRandomColor(boolean value) {
			this.isRandomColor = value;
		}
	}


	private class FixObject {
		private FloatBuffer[] elementList;
		private int[] elementVertexCount;
		private float[] color = { 1.0f, 1.0f, 1.0f, 1.0f };
		private boolean isFade;
		private IOnfade onFadeListener;
		private float fadeStep;
		// 1 draws each element as an indexed quad, anything else draws it as a triangle array
		protected short renderMode = FIX_OBJECT_RENDER_MODE_RECT;

		public FixObject(FloatBuffer[] elementList, int[] elementVertexCount) {
			this.elementList = elementList;
			this.elementVertexCount = elementVertexCount;
		}

		public void setElementList(FloatBuffer[] elementList) {
			this.elementList = elementList;
		}

		public void setColor(float[] color) {
			this.color = color;
		}

		public float[] getColor() {
			return color;
		}

		public void fadeOut(IOnfade onFadeListener, float fadeStep) {
			this.onFadeListener = onFadeListener;
			this.fadeStep = -fadeStep;
			this.isFade = true;
			addAnimationCount("start fade scale bar");
			requestRender("fix object fade in");
		}

		public void fadeIn(IOnfade onFadeListener, float fadeStep) {
			this.color[0] = this.color[1] = this.color[2] = this.color[3] = 0.0f;
			this.onFadeListener = onFadeListener;
			this.fadeStep = fadeStep;
			this.isFade = true;
			addAnimationCount("start fade scale bar");
			requestRender("fix object fade out");
		}

		public void drawElements(float[] mvpMatrix) {
			GLES20.glUniformMatrix4fv(simpleMVPMatrixHandle, 1, false, mvpMatrix, 0);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			if (isFade) {
				if (fadeStep < 0 && (this.color[0] > 0.0f || this.color[1] > 0.0f || this.color[2] > 0.0f || this.color[3] > 0.0f)) {
					this.color[0] = this.color[0] > 0.0f ? this.color[0] + fadeStep : this.color[0];
					this.color[1] = this.color[1] > 0.0f ? this.color[1] + fadeStep : this.color[1];
					this.color[2] = this.color[2] > 0.0f ? this.color[2] + fadeStep : this.color[2];
					this.color[3] = this.color[3] > 0.0f ? this.color[3] + fadeStep : this.color[3];
				} else if (fadeStep > 0 && (this.color[0] < targetScaleBarColor[0] || this.color[1] < targetScaleBarColor[1] || this.color[2] < targetScaleBarColor[2] || this.color[3] < targetScaleBarColor[3])) {
					this.color[0] = this.color[0] < targetScaleBarColor[0] ? this.color[0] + fadeStep : this.color[0];
					this.color[1] = this.color[1] < targetScaleBarColor[1] ? this.color[1] + fadeStep : this.color[1];
					this.color[2] = this.color[2] < targetScaleBarColor[2] ? this.color[2] + fadeStep : this.color[2];
					this.color[3] = this.color[3] < targetScaleBarColor[3] ? this.color[3] + 2 * fadeStep : this.color[3];
				} else {
					this.isFade = false;
					delAnimationCount("done fade scale bar");
					if (onFadeListener != null)
						onFadeListener.onFinishFading();
				}
			}
			GLES20.glUniform4fv(simpleMColorHandle, 1, this.color, 0);
			for (int i = 0; i < elementList.length; i++) {
				if (renderMode == FIX_OBJECT_RENDER_MODE_RECT) {
					GLES20.glVertexAttribPointer(simpleMPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, elementList[i]);
					GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
				} else {
					GLES20.glVertexAttribPointer(simpleMPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, elementList[i]);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, elementVertexCount[i]);
				}
			}
		}
	}

	
	private class FixImageObject {
		private int textureName;
		private Buffer buffer;
		private boolean isFade;
		private float fadeStep;
		private IOnfade onFadeListener;
		private float[] color = { 1.0f, 1.0f, 1.0f, 1.0f };

		public void setColor(float[] color) {
			this.color = color;
		}

		public FixImageObject(int textureName, float[] drawLocation) {
			this.textureName = textureName;
			FloatBuffer floatBuffer = ByteBuffer.allocateDirect(4 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			buffer = floatBuffer.put(drawLocation).position(0);
			floatBuffer.clear();
		}

		public void fadeOut(IOnfade onFadeListener, float fadeStep) {
			this.onFadeListener = onFadeListener;
			this.fadeStep = -fadeStep;
			this.isFade = true;
			addAnimationCount("start fade scale bar label");
			requestRender("fix image fade in");
		}

		public void fadeIn(IOnfade onFadeListener, float fadeStep) {
			this.color[0] = this.color[1] = this.color[2] = this.color[3] = 0.0f;
			this.onFadeListener = onFadeListener;
			this.fadeStep = fadeStep;
			this.isFade = true;
			addAnimationCount("start fade scale bar");
			requestRender("fix image fade out");
		}

		public void drawElements(final float[] mvpMatrix) {
			if (textureName == 0)
				return;
			if (isFade) {
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				if (fadeStep < 0 && (this.color[0] > 0.0f || this.color[1] > 0.0f || this.color[2] > 0.0f || this.color[3] > 0.0f)) {
					this.color[0] = this.color[0] > 0.0f ? this.color[0] + fadeStep : this.color[0];
					this.color[1] = this.color[1] > 0.0f ? this.color[1] + fadeStep : this.color[1];
					this.color[2] = this.color[2] > 0.0f ? this.color[2] + fadeStep : this.color[2];
					this.color[3] = this.color[3] > 0.0f ? this.color[3] + 2 * fadeStep : this.color[3];
				} else if (fadeStep > 0 && (this.color[0] < targetScaleBarColor[0] || this.color[1] < targetScaleBarColor[1] || this.color[2] < targetScaleBarColor[2] || this.color[3] < targetScaleBarColor[3])) {
					this.color[0] = this.color[0] < targetScaleBarColor[0] ? this.color[0] + fadeStep : this.color[0];
					this.color[1] = this.color[1] < targetScaleBarColor[1] ? this.color[1] + fadeStep : this.color[1];
					this.color[2] = this.color[2] < targetScaleBarColor[2] ? this.color[2] + fadeStep : this.color[2];
					this.color[3] = this.color[3] < targetScaleBarColor[3] ? this.color[3] + 2 * fadeStep : this.color[3];
				} else {
					this.isFade = false;
					delAnimationCount("done fade scale bar");
					if (onFadeListener != null)
						onFadeListener.onFinishFading();
				}
			}
			preDrawPin();
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
			GLES20.glUniform4fv(mColorHandle, 1, this.color, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
						GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, COORDS_PER_VERTEX * 4, this.buffer);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
			postDrawPin();
		}


		public void setTextureName(int textureName) {
			this.textureName = textureName;
		}


		public void setLocation(float[] drawLocation) {
			FloatBuffer floatBuffer = ByteBuffer.allocateDirect(4 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			this.buffer = floatBuffer.put(drawLocation).position(0);
			floatBuffer.clear();
		}
	}
	private static final int FLING_FRAME_DURATION = 15;
	private final static int FLING_MAX_FRAME = 100;
	private final static int FLING_MIN_FRAME = 20;

	private class MapPin {
		private final int STATUS_NOT_LOADED = 0;
		private final int STATUS_REQUESTED = 1;
		private final int STATUS_WAITING = 2;
		private final int STATUS_LOADED = 3;
		private Bitmap bitmap;
		private Pin pin;
		private Buffer popupBuffer;
		private FloatBuffer floatBuffer;
		private FloatBuffer popupFloatBuffer;
		private int popupWidth = -1, popupHeight = -1;
		private boolean showPopup = false;
		private int textureName = 0, popupTextureName = 0;
		private int halfWidth, halfHeight;
		private Bitmap popupBitmap;
		private float[] drawLocation;
		private float[] popupDrawLocation;
		public float tx, ty;
		private double cx, cy;
		private LoadPinImageTask loadPinImageTask;
		private Buffer buffer;
		private PointF pinLocation;
		volatile short pinStatus = STATUS_NOT_LOADED;
		private int animationStatus = 0;
		private int oldTextureName = -1;
		public Object imageCacheId;

		public MapPin(Pin p) {
			pin = p;
			cx = lonToLocationX(p.getLocation().lon);
			cy = latToLocationY(p.getLocation().lat);
			tx = -(float) (maxTileResolution * TILE_RESOLUTION * cx - MAP_OFFSET_X);
			ty = (float) (maxTileResolution * TILE_RESOLUTION * cy - MAP_OFFSET_Y);
			floatBuffer = ByteBuffer.allocateDirect(8 * 8)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			popupFloatBuffer = ByteBuffer.allocateDirect(8 * 8)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
		}

		private void loadPinData() {

			loadPinImageTask = new LoadPinImageTask(pin.getTag());
			loadPinImageTask.start();

			if (pin.getPopup() != null) {
				if (pin.getPopup().width == Popup.AUTO_WIDTH
						&& pin.getPopup().getPopupStyle() != Popup.POPUP_STYLE_IMAGE) {
					popupWidth = Map.this.mapWidth - 200;
				} else {
					popupWidth = pin.getPopup().width;
				}
				if (pin.getPopup().height == Popup.AUTO_HEIGHT
						&& pin.getPopup().getPopupStyle() != Popup.POPUP_STYLE_IMAGE) {
					popupHeight = Map.this.mapHeight / 3;
				} else {
					popupHeight = pin.getPopup().height;
				}
			}
			pin.reload = false;
		}

		public boolean togglePopup() {
			if (!showPopup) {
				// if popup not show
				// check there currently have show popup
				// if have clear it
				// set show status now
				for (MapPin mp : pinDict) {
					if (mp != this) {
						mp.clearPopup();
					}
				}
				showPopup = true;
			} else {
				// make hide popup if showing
				clearPopup();
			}

			return showPopup;
		}

		public void drawElement(final float[] mvpMatrix) {
			if (pin.reload) {
				pinStatus = STATUS_NOT_LOADED;
			}
			if (pinStatus == STATUS_NOT_LOADED) {
				if (textureName != 0) {
					oldTextureName = textureName;
				}
				// Balanced by exactly one delAnimationCount in LoadPinImageTask.onPostExecute.
				addAnimationCount("PIN");

				loadPinData();
				pinStatus = STATUS_REQUESTED;
			} else if (pinStatus == STATUS_REQUESTED && oldTextureName == -1) {

				return;
			} else if (pinStatus == STATUS_WAITING) {
				// upload the loaded bitmap as a new texture
				halfWidth = bitmap.getWidth() / 2;
				halfHeight = bitmap.getHeight() / 2;

				int[] textureHandle = new int[1];

				GLES20.glGenTextures(1, textureHandle, 0);

				if (textureHandle[0] == 0) {
					throw new RuntimeException("Error generating new texture.");
				}

				// Bind to the texture in OpenGL
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

				// Set filtering
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				try {
					// Load the bitmap into the bound texture.
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
					clearBitmap();
					bitmap = null;
				} catch (Exception e) {
					LDLog.log(Log.WARN, getClass().getSimpleName(),
							"Error while loading new texture into GL memory: "
									+ e.getMessage());
				}

				clearPin(false);
				textureName = textureHandle[0];
				oldTextureName = -1;
				imc.add(imageCacheId, new ImageCacheData(textureName, halfWidth, halfHeight));
				pinStatus = STATUS_LOADED;
				pin.rerender = true;
			}

			if (pin.rerender) {
				cx = lonToLocationX(pin.getLocation().lon);
				cy = latToLocationY(pin.getLocation().lat);
				tx = -(float) (maxTileResolution * TILE_RESOLUTION * cx - MAP_OFFSET_X);
				ty = (float) (maxTileResolution * TILE_RESOLUTION * cy - MAP_OFFSET_Y);
				drawLocation = new float[] {
						0 - halfWidth - (pin.offset.x * pin.realWidth), 0
								+ halfHeight - (pin.offset.y * pin.realHeight),
						0.0f, // bottom left
						0 - halfWidth - (pin.offset.x * pin.realWidth), 0
								- halfHeight - (pin.offset.y * pin.realHeight),
						0.0f, // top left
						0 + halfWidth - (pin.offset.x * pin.realWidth), 0
								- halfHeight - (pin.offset.y * pin.realHeight),
						0.0f, // top right
						0 + halfWidth - (pin.offset.x * pin.realWidth), 0
								+ halfHeight - (pin.offset.y * pin.realHeight),
						0.0f, // bottom righ
				};
				if (pin.isMoving) {
					pinLocation = mapLocationToTranslate(pin.getMovingLocation());
					if (animationStatus == 0) {
						animationStatus = 1;
					}
					renderModeListener
							.requestRenderOnce("pin move");
				} else {
					pinLocation = mapLocationToTranslate(pin.getLocation());
					pin.rerender = false;
					if (animationStatus == 1) {
						animationStatus = 0;
					}
				}

				floatBuffer.clear();
				buffer = floatBuffer.put(drawLocation).position(0);
			}
			if (pinStatus == STATUS_LOADED || oldTextureName != -1) {
				if (canRotate) {
					if (canTilt) {
						Matrix.rotateM(mTiltMatrix, 0, mvpMatrix, 0, -tilt,
								1f, 0f, 0f);
						Matrix.rotateM(mRotateMatrix, 0, mTiltMatrix, 0,
								rotate, 0, 0, 1);
						Matrix.translateM(
								mTranslateMatrix,
								0,
								mRotateMatrix,
								0,
								-(pinLocation.x - xTranslate)
										* Map.this.scale,
								-(pinLocation.y - yTranslate)
										* Map.this.scale, 0);
						Matrix.rotateM(mRotateMatrix, 0, mTranslateMatrix, 0,
								-rotate, 0, 0, 1);
						Matrix.rotateM(mTiltMatrix, 0, mRotateMatrix, 0, tilt,
								1f, 0f, 0f);
						GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false,
								mTiltMatrix, 0);
					} else {
						Matrix.rotateM(mRotateMatrix, 0, mvpMatrix, 0, rotate,
								0, 0, 1);
						Matrix.translateM(
								mTranslateMatrix,
								0,
								mRotateMatrix,
								0,
								-(pinLocation.x - xTranslate)
										* Map.this.scale,
								-(pinLocation.y - yTranslate)
										* Map.this.scale, 0);
						Matrix.rotateM(mRotateMatrix, 0, mTranslateMatrix, 0,
								-rotate, 0, 0, 1);
						GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false,
								mRotateMatrix, 0);
					}
				} else {
					if (canTilt) {
						Matrix.rotateM(mTiltMatrix, 0, mvpMatrix, 0, -tilt,
								1f, 0f, 0f);
						Matrix.translateM(
								mTranslateMatrix,
								0,
								mTiltMatrix,
								0,
								-(pinLocation.x - xTranslate)
										* Map.this.scale,
								-(pinLocation.y - yTranslate)
										* Map.this.scale, 0);
						Matrix.rotateM(mTiltMatrix, 0, mTranslateMatrix, 0,
								tilt, 1f, 0f, 0f);
						GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false,
								mTiltMatrix, 0);
					} else {
						// SET TRANSLATE
						Matrix.translateM(
								mTranslateMatrix,
								0,
								mvpMatrix,
								0,
								-(pinLocation.x - xTranslate)
										* Map.this.scale,
								-(pinLocation.y - yTranslate)
										* Map.this.scale, 0);
						GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false,
								mTranslateMatrix, 0);
					}
				}
				// Bind the texture to this unit.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
						oldTextureName != -1 ? oldTextureName : textureName);

				// Prepare the triangle coordinate data
				GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
						GLES20.GL_FLOAT, false, COORDS_PER_VERTEX * 4, buffer);

				// draw the square.
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,
						GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
			}
		}

		public void drawElementPopup(final float[] mvpMatrix) {

			if (pin.getPopup() != null && showPopup) {
				if (pin.getPopup().requireReload) {
					if (pin.getPopup().animationState == 0) {
						addAnimationCount("POPUP");
						pin.getPopup().animationState = 1;
					}
					// calculate new popup bitmap
					popupBitmap = createPopup();

					if (popupBitmap == null)
						return;
					if (pin.getPopup().animationState == 1) {
						delAnimationCount("FINISH POPUP");
						pin.getPopup().animationState = 2;
					}
					int[] textureHandle = new int[1];

					GLES20.glGenTextures(1, textureHandle, 0);

					if (textureHandle[0] == 0) {
						throw new RuntimeException(
								"Error generating new texture.");
					}

					// Bind to the texture in OpenGL
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
							textureHandle[0]);

					// Set filtering
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

					try {
						// Load the bitmap into the bound texture.
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0,
								popupBitmap, 0);
						if(pin.getPopup().isRequireRecycle()){
							popupBitmap.recycle();
						}
						popupBitmap = null;
					} catch (Exception e) {
						LDLog.log(Log.WARN, getClass().getSimpleName(),
								"Error while loading new texture into GL memory: "
										+ e.getMessage());
					}
					popupTextureName = textureHandle[0];

					popupDrawLocation = new float[] {
							-popupWidth / 2,
							drawLocation[10]
									+ popupHeight
									+ (pin.getPopup().getPopupStyle() == Popup.POPUP_STYLE_IMAGE ? 0 : 90)
									- 20.0f,
							0.0f, // bottom left
							-popupWidth / 2, drawLocation[10] - 20.0f,
							0.0f, // top left
							-popupWidth / 2 + popupWidth + 20,
							drawLocation[10] - 20.0f,
							0.0f, // top right
							-popupWidth / 2 + popupWidth + 20,
							drawLocation[10]
									+ popupHeight
									+ (pin.getPopup().getPopupStyle() == Popup.POPUP_STYLE_IMAGE ? 0 : 90)
									- 20.0f,
							0.0f, // bottom righ
					};

					popupFloatBuffer.clear();
					popupBuffer = popupFloatBuffer.put(popupDrawLocation)
							.position(0);
					pin.getPopup().requireReload = false;
				}

				// SET TILT AND ROTATE, as for the pin
				Matrix.rotateM(mTiltMatrix, 0, mvpMatrix, 0, canTilt ? -tilt : 0, 1f, 0f, 0f);
				Matrix.rotateM(mRotateMatrix, 0, mTiltMatrix, 0, rotate, 0, 0, 1);
				// SET TRANSLATE
				Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0,
						-(pinLocation.x - xTranslate)
								* Map.this.scale,
						-(pinLocation.y - yTranslate)
								* Map.this.scale, 0);
				// APPLY UNROTATE AND UNTILT
				Matrix.rotateM(mRotateMatrix, 0, mTranslateMatrix, 0, -rotate,
						0, 0, 1);
				Matrix.rotateM(mTiltMatrix, 0, mRotateMatrix, 0, canTilt ? tilt : 0, 1f, 0f, 0f);

				// apply the transformation
				GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false,
						mTiltMatrix, 0);
				// Bind the popup texture
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, popupTextureName);

				// Prepare the triangle coordinate data
				GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
						GLES20.GL_FLOAT, false, COORDS_PER_VERTEX * 4,
						popupBuffer);

				// draw the square.
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,
						GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
			}

		}

		public void clearPin(boolean resetStatus) {
			if (pinStatus == STATUS_NOT_LOADED)
				return;
			clearBitmap();
			if (resetStatus) {
				pinStatus = STATUS_NOT_LOADED;
			}
		}

		private void clearBitmap() {

			if (bitmap != null && pin.isRequireRecycle()) {
				bitmap.recycle();
			}
		}

		public void clearPopup() {
			removePopupTexture();
			if(popupBitmap != null && pin.getPopup().isRequireRecycle()){
				popupBitmap.recycle();
			}
			if (pin.getPopup() != null) {
				pin.getPopup().requireReload = true;
			}
			showPopup = false;
		}

		private Bitmap createPopup() {
			Bitmap bitmap = pin.getPopup().createPopup(popupWidth, popupHeight,
					Map.this);
			if (bitmap != null) {
				if (pin.getPopup().getPopupStyle() == Popup.POPUP_STYLE_IMAGE) {
					// Sized from the image while the popup's own size is automatic: the 1x1
					// placeholder of a URL image is replaced once the download ends.
					if (pin.getPopup().height == Popup.AUTO_HEIGHT) {
						popupHeight = bitmap.getHeight();
					}
					if (pin.getPopup().width == Popup.AUTO_WIDTH) {
						popupWidth = bitmap.getWidth();
					}
				} else {
					popupHeight = bitmap.getHeight() - 90;
				}
			}

			return bitmap;
		}

		private void removeTexture() {
			textureToBeRemoved.add(textureName);
			textureName = 0;
		}

		public void removePopupTexture() {
			textureToBeRemoved.add(popupTextureName);
			popupTextureName = 0;
		}

		private class LoadPinImageTask extends Thread {
			private String iconTag;
			private boolean isDelAnimationCount = false;

			public LoadPinImageTask(String iconTag) {
				this.iconTag = iconTag;
			}

			@Override
			public void run() {
				try {
					if(iconTag != null && iconTag.matches("^binarytree-[0-9]*$")){
						bitmap = customPinIcon();
					}else {
						Object[] p = pin.getPinBitmap(imc);
						if (p.length == 2 && p[1] instanceof Bitmap) {
							bitmap = (Bitmap) p[1];
							imageCacheId = p[0];
						} else {
							// image is already cached as a texture
							textureName = (Integer) p[0];
							halfWidth = (Integer) p[2];
							halfHeight = (Integer) p[3];
							pin.rerender = true;
							oldTextureName = -1;
							pinStatus = STATUS_LOADED;
							onPostExecute(0);
							return;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					pinStatus = STATUS_NOT_LOADED;
					onPostExecute(0);

				}
				if (bitmap != null) {
					pinStatus = STATUS_WAITING;
				} else {
					pinStatus = STATUS_NOT_LOADED;
					 LDLog.log(Log.WARN, getClass().getSimpleName(),
					 "Get null bitmap from loading pin's bitmap task, try again!");
				}
				onPostExecute(0);
			}

			private Bitmap customPinIcon(){
					int circleSize = (int)Math.min((Integer.parseInt(iconTag.replaceAll("binarytree-",""))/
							(5.0f * density)), (150f * density));
					circleSize = Math.max(circleSize, 100);
					Bitmap support = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(support);
					support.eraseColor(Color.TRANSPARENT);
					Paint paint = new Paint();
					if(Integer.parseInt(iconTag.replaceAll("binarytree-","")) == 1 ){
						paint.setARGB(255, 0, 0, 255);
					}else{
						paint.setARGB(255, 255, 0, 0);
					}
					canvas.drawCircle(circleSize/2, circleSize/2, circleSize/2, paint);
				/* draw text*/
					paint.setARGB(255, 255, 255, 255);
					paint.setTextAlign(Paint.Align.CENTER);
					int textSize = (int) (15 * density);
					paint.setTextSize(textSize);
					canvas.drawText(iconTag.replaceAll("binarytree-",""), circleSize/2,
							circleSize/2  + textSize/2 , paint);
					return support;
			}

			@Override
			public void interrupt() {
				onPostExecute(0);
				super.interrupt();
			}

			private void onPostExecute(int time) {
				synchronized (this) {
					if (!isDelAnimationCount) {
						isDelAnimationCount = true;
						if (time == 0) {
							delAnimationCount("FINISH POPUP");
						} else {
							final Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									delAnimationCount("FINISH POPUP WITH DELAY");
								}
							}, time);
						}
					}
				}
			}
		}
	}

	private class FlingLocation extends Thread {
		CustomInterpolatorPan interpolator = new CustomInterpolatorPan();
		float targetXTranslate;
		float targetYTranslate;
		float currentXTranslate;
		float currentYTranslate;
		double distance;
		boolean cancel;

		public FlingLocation(float targetXTranslate, float targetYTranslate) {
			this.targetXTranslate = targetXTranslate
					- Map.this.xTranslate;
			this.targetYTranslate = targetYTranslate
					- Map.this.yTranslate;
			currentXTranslate = Map.this.xTranslate;
			currentYTranslate = Map.this.yTranslate;
			distance = Math.sqrt(Math.abs(this.targetXTranslate)
					* Math.abs(this.targetXTranslate)
					+ Math.abs(this.targetYTranslate)
					* Math.abs(this.targetYTranslate));
			if(Map.this.renderModeListener!=null){
				renderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_WHEN_DIRTY, "MAP DONE FLINK");
			}else {
				requestContinusly();
			}
		}

		public long getAnimationDuration() {
			int step = (int) (distance * Map.this.scale) / 40;
			step = Math.min(Math.max(step, FLING_MIN_FRAME), FLING_MAX_FRAME);
			return FLING_FRAME_DURATION * step;
		}

		@Override
		public void run() {
			if (disableTouchWhenMoving)
				ignoreTouch = true;
			int step = (int) (distance * Map.this.scale) / 40;
			step = Math.min(Math.max(step, FLING_MIN_FRAME), FLING_MAX_FRAME);
			int time = FLING_FRAME_DURATION;
			boolean doRequestRender = semaphoreManualRender.tryAcquire();
			for (int i = 0; i <= step && !cancel; i++) {
				float f = interpolator.getInterpolation((float) i / step);
				synchronized (Map.this) {
					pan(currentXTranslate + f * targetXTranslate,
							currentYTranslate + f * targetYTranslate, false);
				}
				if (doRequestRender) {
					if (Map.this.renderModeListener != null)
						Map.this.renderModeListener
								.requestRenderOnce("set location animation");
				} else {
					doRequestRender = semaphoreManualRender.tryAcquire();
					if (doRequestRender
							&& Map.this.renderModeListener != null) {
						Map.this.renderModeListener
								.requestRenderOnce("set location animation");
					}
				}
				try {
					Thread.sleep(time);
				} catch (InterruptedException e) {
				}
			}
			if (doRequestRender) {
				semaphoreManualRender.release();
			}
			if (disableTouchWhenMoving)
				ignoreTouch = false;
			requestContinusly();
			super.run();
		}

		@Override
		public void interrupt() {
			this.cancel = true;
			super.interrupt();
		}
	}
	

	private class FlingRotation extends Thread{
		CustomInterpolatorPan interpolator = new CustomInterpolatorPan();
		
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
				Map.this.renderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_WHEN_DIRTY,"MAP START FLINK ROTATE");
			}else{
				requestContinusly();
			}
			if(currentRotate > 0 && _targetRotate < 0){
				if(Math.abs(_targetRotate - currentRotate) > 180){
					LDLog.log(LDLog.LEVEL_ERROR,"Fling Rotate","Flip 1");
					LDLog.log(LDLog.LEVEL_ERROR,"Fling Rotate",currentRotate+":"+_targetRotate);
					mode = 1;
					_targetRotate += 360;
				}
			}else if(currentRotate < 0 && _targetRotate > 0){
				if(Math.abs(_targetRotate - currentRotate) > 180){
					LDLog.log(LDLog.LEVEL_ERROR,"Fling Rotate","Flip 2");
					LDLog.log(LDLog.LEVEL_ERROR,"Fling Rotate",currentRotate+":"+_targetRotate);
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
				float output = interpolator.getInterpolation(input);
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
			}else if(mode == 2 && rotate < -180){
				rotate(rotate + 360, false);
			}
			
			Map.this.requestContinusly();
			
			super.run();
		}
		
		@Override
		public void interrupt() {
			if(mode == 1 && rotate > 180){
				rotate(rotate - 360, false);
			}else if(mode == 2 && rotate < -180){
				rotate(rotate + 360, false);
			}
			cancel = true;
			super.interrupt();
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
						LDLog.log(LDLog.LEVEL_ERROR,"tag", "download tag timeout!");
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
				LDLog.log(LDLog.LEVEL_INFO,"tag","executing");
				String result = "";
				input = connection.getInputStream();
				LDLog.log(LDLog.LEVEL_INFO,"tag","executing transfer in "+(System.currentTimeMillis() - timer)+"ms");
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
				LDLog.log(LDLog.LEVEL_INFO,"tag","executing done["+zoomLevel+"/"+tileNumber+"] in "+(System.currentTimeMillis() - timer)+"ms");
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
					LDLog.log(LDLog.LEVEL_INFO,"tag","result="+result+",cancel="+isCanceled);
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
				t.cancel();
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
				br.close();
				connection.disconnect();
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
				br.close();
				connection.disconnect();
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
				br.close();
				connection.disconnect();
				if(listener != null && !cancel){
					listener.onGetAddress(result);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed lookup still answers, with no address.
				if(listener != null && !cancel){
					listener.onGetAddress(null);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		public void cancel() {
			cancel = true;
		}
	}
	private void checkGlError(String op) {
	    int error;
	    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
	    	LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), op + ": " + error);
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
				// A LineString's coordinates are one line's positions.
				if(geometry.optString("type").equals("LineString")) coordinates = new JSONArray().put(coordinates);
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
		for (Pin p : getPinByTag(".*\"type\":\"" + component.name().toLowerCase(Locale.ENGLISH) + "\".*")) {
			removePin(p);
		}
	}
	public static String getVersion(){
		return SDK_VERSION;
	}
}
