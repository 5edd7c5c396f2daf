package com.synera.api;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorPan;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class Map implements IRequestRender, SensorEventListener {
	private static final int FLING_FRAME_DURATION = 15;
	private final static int FLING_MAX_FRAME = 100;
	private final static int FLING_MIN_FRAME = 20;
	protected final static Semaphore semaphoreManualRender = new Semaphore(1,
			true);

	private static int TILE_RESOLUTION;
	private static long MAP_OFFSET_X;
	private static long MAP_OFFSET_Y;
	// number of coordinates per vertex in this array
	private static final short COORDS_PER_VERTEX = 3;
	private static int mPositionHandle;
	private static ShortBuffer drawOrderListBuffer;
	protected float xTranslate, yTranslate;
	private int mapWidth, mapHeight;
	protected float scale, rotate, tilt;

	private boolean ignoreTouch;
	protected boolean canRotate;
	protected boolean canTilt;
	private boolean disableTouchWhenMoving;
	private int mMVPMatrixHandle;
	private final float[] mTranslateMatrix = new float[16];
	private final float[] mRotateMatrix = new float[16];
	private final float[] mTiltMatrix = new float[16];
	private List<MapPin> pinDict;
	private List<Integer> textureToBeRemoved;
	private ISetRenderMode renderModeListener;
	private float density;
	private long maxTileResolution;
	private ImageCache imc;

	private short step;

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
		private LoadPinImagetask loadPinImageTask;
		private Buffer buffer;
		private PointF pinLocation;
		short pinStatus = STATUS_NOT_LOADED;
		private int animationStatus = 0;
		private int oldTextureName = -1;
		public Object imageCacheId;

		public MapPin(Pin p) {
			pin = p;
			cx = lonToLocationX(p.getLocation().lon);
			cy = latToLocationY(p.getLocation().lat);
			tx = -(float) (maxTileResolution * TILE_RESOLUTION * cx - MAP_OFFSET_X);
			ty = (float) (maxTileResolution * TILE_RESOLUTION * cy - MAP_OFFSET_Y);
			// 64 bytes hold 16 floats. A quad needs 12 (4 vertices of 3 coordinates), so each
			// buffer has room.
			floatBuffer = ByteBuffer.allocateDirect(8 * 8)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			popupFloatBuffer = ByteBuffer.allocateDirect(8 * 8)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
		}

		private void loadPinData() {

			loadPinImageTask = new LoadPinImagetask(pin.getTag());
			loadPinImageTask.start();

			if (pin.getPopup() != null) {
				if (pin.getPopup().width == -1
						&& pin.getPopup().getPopupStyle() != 2) {
					popupWidth = Map.this.mapWidth - 200;
				} else {
					popupWidth = pin.getPopup().width;
				}
				if (pin.getPopup().height == -1
						&& pin.getPopup().getPopupStyle() != 2) {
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

		/**
		 * Per-frame state machine. NOT_LOADED starts the loader thread and moves to REQUESTED.
		 * REQUESTED draws nothing unless an old texture is kept. WAITING uploads the loaded
		 * bitmap. LOADED draws. Must run on the GL thread.
		 */
		public void drawElement(final float[] mvpMatrix) {
			if (pin.reload) {
				pinStatus = STATUS_NOT_LOADED;
			}
			if (pinStatus == STATUS_NOT_LOADED) {
				if (textureName != 0) {
					// Keep the previous texture so the pin stays visible while the new image
					// loads.
					oldTextureName = textureName;
				}
				// Balanced by exactly one delAnimationCount in LoadPinImagetask.onPostExecute.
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

				// Texture name 0 is never a valid generated name.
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

				// After a successful upload the bitmap is already null, so this only matters when
				// the upload threw.
				clearPin(false);
				textureName = textureHandle[0];
				oldTextureName = -1;
				imc.add(imageCacheId, new ImageCacheData(textureName, halfWidth, halfHeight));
				pinStatus = STATUS_LOADED;
				// Forces the quad to be rebuilt with the new half sizes.
				pin.rerender = true;
			}

			if (pin.rerender) {
				cx = lonToLocationX(pin.getLocation().lon);
				cy = latToLocationY(pin.getLocation().lat);
				tx = -(float) (maxTileResolution * TILE_RESOLUTION * cx - MAP_OFFSET_X);
				ty = (float) (maxTileResolution * TILE_RESOLUTION * cy - MAP_OFFSET_Y);
				// Quad is centred on the pin and shifted by offset times the pin's real size.
				// Vertex order is bottom left, top left, top right, bottom right, which
				// drawOrderListBuffer indexes as two triangles.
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
				// While moving, rerender stays true, so every frame recomputes the position and
				// asks for one more render.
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
						// Tilt and rotate into map space, translate to the pin, then undo the
						// rotation and tilt. The pin follows the map but its quad still faces the
						// screen.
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
					// animationState goes 0 to 1 to 2. The count is added once and removed once
					// the bitmap exists. A null bitmap returns early and retries next frame with
					// the count still held.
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

					// drawLocation[10] is the y of the bottom right pin vertex. drawElement must
					// have built drawLocation first. The extra 90 for non-2 styles restores what
					// createPopup subtracted from the bitmap height.
					popupDrawLocation = new float[] {
							-popupWidth / 2,
							drawLocation[10]
									+ popupHeight
									+ (pin.getPopup().getPopupStyle() == 2 ? 0 : 90)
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
									+ (pin.getPopup().getPopupStyle() == 2 ? 0 : 90)
									- 20.0f,
							0.0f, // bottom righ
					};

					popupFloatBuffer.clear();
					popupBuffer = popupFloatBuffer.put(popupDrawLocation)
							.position(0);
					pin.getPopup().requireReload = false;
				}

				// SET ROTATE
				Matrix.rotateM(mRotateMatrix, 0, mvpMatrix, 0, rotate, 0, 0, 1);
				// SET TRANSLATE
				Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0,
						-(pinLocation.x - xTranslate)
								* Map.this.scale,
						-(pinLocation.y - yTranslate)
								* Map.this.scale, 0);
				// APPLY UNROTATE
				Matrix.rotateM(mRotateMatrix, 0, mTranslateMatrix, 0, -rotate,
						0, 0, 1);

				// apply the transformation
				GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false,
						mRotateMatrix, 0);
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
			// Nothing was loaded, so there is nothing to free.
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
				if (pin.getPopup().getPopupStyle() == 2) {
					if (popupHeight == -1) {
						popupHeight = bitmap.getHeight();
					}
					if (popupWidth == -1) {
						popupWidth = bitmap.getWidth();
					}
				} else {
					// The 90 is added back when the popup quad is built.
					popupHeight = bitmap.getHeight() - 90;
				}
			}

			return bitmap;
		}

		private void removeTexture() {
			// Only queued here; the GL name is freed wherever textureToBeRemoved is drained.
			textureToBeRemoved.add(textureName);
			textureName = 0;
		}

		public void removePopupTexture() {
			textureToBeRemoved.add(popupTextureName);
			popupTextureName = 0;
		}

		/**
		 * Runs off the GL thread and only fills bitmap and pinStatus. The GL upload happens in
		 * drawElement on the next frame.
		 */
		private class LoadPinImagetask extends Thread {
			private String IconTag;
			private boolean isDelAnimationCount = false;

			public LoadPinImagetask(String idIcon) {
				IconTag = idIcon;
			}

			@Override
			public void run() {
				try {
					// "[0-9]*" also matches no digits. Such a tag, or one too large for an int,
					// makes parseInt throw, which the catch below turns into NOT_LOADED.
					if(IconTag != null && IconTag.matches("^binarytree-[0-9]*$")){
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
					// Falls through to the null check, so the status ends as NOT_LOADED and the
					// next frame retries. The second onPostExecute is a no-op.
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
					// Diameter is min(n / (5 * density), 150 * density), then at least 100. With
					// density 2: n = 3000 gives 300; n = 1 gives 0, raised to 100.
					int circleSize = (int)Math.min((Integer.parseInt(IconTag.replaceAll("binarytree-",""))/
							(5.0f * density)), (150f * density));
					circleSize = Math.max(circleSize, 100);
					Bitmap support = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(support);
					support.eraseColor(0x00000000);
					Paint red = new Paint();
					// The value 1 is drawn blue, any other red.
					if(Integer.parseInt(IconTag.replaceAll("binarytree-","")) == 1 ){
						red.setARGB(255, 0, 0, 255);
					}else{
						red.setARGB(255, 255, 0, 0);
					}
					canvas.drawCircle(circleSize/2, circleSize/2, circleSize/2, red);
				/* draw text*/
					red.setARGB(255, 255, 255, 255);
					red.setTextAlign(Paint.Align.CENTER);
					int textSize = (int) (15 * density);
					red.setTextSize(textSize);
					canvas.drawText(IconTag.replaceAll("binarytree-",""), circleSize/2,
							circleSize/2  + textSize/2 , red);
					return support;
			}

			@Override
			public void interrupt() {
				// A cancelled load still releases its animation count.
				onPostExecute(0);
				super.interrupt();
			}

			private void onPostExecute(int time) {
				// Both run and interrupt call this; the flag ensures delAnimationCount happens at
				// most once per task.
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
		CustomInterpolatorPan cif = new CustomInterpolatorPan();
		float targetXTranslate;
		float targetYTranslate;
		float currentXTranslate;
		float currentYTranslate;
		double distance;
		boolean cancel;

		public FlingLocation(float targetXTranslate, float targetYTranslate) {
			// Targets are stored as offsets from the starting translate.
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
				renderModeListener.setRenderModeWhenNoAnimation(0, "MAP DONE FLINK");
			}else {
				requestContinusly();
			}
		}

		public long getAnimationDuration() {
			// Frames = distance * scale / 40, clamped to 20..100, at 15 ms each. Distance 1000 at
			// scale 2 gives 50 frames, 750 ms. Distance 100 at scale 1 gives 2, raised to 20, 300
			// ms.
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
			// One fair permit shared by every Map: only the holder requests renders. Without it,
			// acquiring is retried each frame.
			boolean doRequestRender = semaphoreManualRender.tryAcquire();
			// Inclusive bound, so the last frame interpolates at exactly 1.
			for (int i = 0; i <= step && !cancel; i++) {
				float f = cif.getInterpolation((float) i / step);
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
			// Released only if this thread acquired it; releasing otherwise would add a second
			// permit.
			if (doRequestRender) {
				semaphoreManualRender.release();
			}
			if (disableTouchWhenMoving)
				ignoreTouch = false;
			requestContinusly();
			// This thread has no Runnable target, so this call does nothing.
			super.run();
		}

		@Override
		public void interrupt() {
			this.cancel = true;
			super.interrupt();
		}
	}
}
