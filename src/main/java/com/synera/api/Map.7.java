package com.synera.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Map implements IRequestRender, SensorEventListener {

	private static int TILE_RESOLUTION;
	private static long MAP_OFFSET_X, MAP_OFFSET_Y;
	private static int mColorHandle;

	protected float xTranslate, yTranslate, tilt;
	protected short mode;
	protected boolean canRotateCamera, canRotate, canTilt;

	private boolean isDrawerChild = false;
	private static int mPositionHandle;
	private int mMVPMatrixHandle;	
	private int simpleMPositionHandle;
	private int simpleMColorHandle;
	private int simpleMVPMatrixHandle;	
	private int mTextureCoordinateHandle;
	private static ShortBuffer drawOrderListBuffer;
	private float mapMinX, mapMinY;
	private int mapWidth, mapHeight;
	private double cx, cy;
	private boolean ignoreTouch;

	private int screenOffsetX = 0, screenOffsetY = 0;
	private int originalScreenOffsetX = 0, originalScreenOffsetY = 0;
	private boolean isDrawScaleBar;
	private String[] mapMessage = new String[4];
	private float[] targetScaleBarColor;

	private boolean barFadeDone = false;
	private boolean labelFadeDone = false;

	private MapLocationManager mlm;

	private final float[] mTranslateMatrix = new float[16];
	private final float[] mRotateMatrix = new float[16];

	private FixObject scaleBar;
	private FixImageObject scaleLabel;
	private Bitmap mapBackground;
	private FlingLocation animation;
	private FlingRotation animationRotation;

	private long maxTileResolution;
	private long tileNumber;

	public void setDoTileAnimation(boolean doTileAnimation) {
		this.doTileAnimation = doTileAnimation;
	}

	private boolean doTileAnimation = true;

	private IMessageListener messageListener;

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

	/**
	 * Bit 2 starts location updates and bit 4 enables the compass. Every call re-applies both
	 * bits, so a mode without a bit cancels that feature, e.g. mode 6 turns both on and mode 0
	 * turns both off.
	 */
	public void setMode(short mode) {
		if(mode != 0){
			LDLog.log(1, "", "Set new mode " + mode);
		}
		this.mode = mode;
		if ((mode & 2) != 0) {
			mlm.getUpdateLocation();
		} else {
			mlm.cancelGetCurrentLocation();
		}
		if ((mode & 4) != 0) {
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
		// Integer division of the width: with mapWidth 1080 and offset 100, mapMinX is -640.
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
		// The y offset is added rather than subtracted: with mapHeight 1920 and offset 50, mapMinY
		// is 1010.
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

	private boolean doPreShowCache = true;

	public boolean isDrawScaleBar() {
		return isDrawScaleBar;
	}

	public void setDrawScaleBar(boolean isDrawScaleBar) {
		setDrawScaleBar(isDrawScaleBar, false, 0.0f);
	}

	/**
	 * A fade-out keeps isDrawScaleBar true until both the bar and the label report the end of
	 * their fades, so both keep drawing while they fade.
	 */
	public void setDrawScaleBar(boolean isDrawScaleBar, boolean isFade, float fadeStep) {
		if (this.isDrawScaleBar && !isDrawScaleBar && isFade) {
			// Both flags are cleared first so a finish left over from an earlier fade cannot end
			// this one early.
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
				// The bar and label do not exist yet, so the fade request is kept and used when
				// they are created.
				doFadeInWhenCreateScaleBar = true;
				fadeStepWhenCreateScaleBar = fadeStep;
			}
		} else {
			// Without a fade, the target color is applied at once. A clone is passed because fades
			// change the color array in place and would otherwise overwrite targetScaleBarColor.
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

	private boolean doFadeInWhenCreateScaleBar;

	private float fadeStepWhenCreateScaleBar;

	public boolean isDoPreShowCache() {
		return doPreShowCache;
	}


	public void setDoPreShowCache(boolean doPreShowCache) {
		this.doPreShowCache = doPreShowCache;
	}

	private boolean drawCrossSign = true;
	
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
		// Camera rotation and plain rotation exclude each other, so enabling one clears the other.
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
		// Enabling plain rotation clears camera rotation.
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
		// Only animations that are still running are interrupted.
		if (animation != null && animation.isAlive())
			animation.interrupt();
		if (animationRotation != null && animationRotation.isAlive())
			animationRotation.interrupt();
	}

	private class BackgroundTile {
		public float[] location;
		private Buffer locationBuffer;

		public BackgroundTile(int tileZoomLevel, long tileNumber) {
			this.location = getTilePosition(tileNumber, tileZoomLevel);
			// 64 bytes hold 16 floats. The four corners of 3 coordinates use 12 of them.
			this.locationBuffer = ByteBuffer.allocateDirect(4 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(this.location).position(0);
		}

		public void draw(Context ctx, boolean ignoreUnload, boolean onlyLoad) {
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, this.locationBuffer);
			// Six indices from the shared index buffer draw the quad as two triangles.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
		}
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
			// This overwrites the map's own cx and cy fields, not fields of the pin.
			cx = lonToLocationX(location.lon);
			cy = latToLocationY(location.lat);
			// x is negated and y is not. For example, with maxTileResolution * TILE_RESOLUTION of
			// 1024, cx 0.5 and MAP_OFFSET_X 500, tx is -(512 - 500) = -12.
			tx = (float) -(maxTileResolution * TILE_RESOLUTION * cx - MAP_OFFSET_X);
			ty = (float) (maxTileResolution * TILE_RESOLUTION * cy - MAP_OFFSET_Y);
		}

		public void setColor(float[] color) {
			this.color = color;
		}

		public void drawElements(float[] mvpMatrix) {
			// The texture is created on the first draw, on the GL thread, and the bitmap is
			// recycled once it is uploaded.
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
					LDLog.log(4, this.getClass().getSimpleName(), "Error while loading new texture into GL memory: " + e.getMessage());
				}
				// The name is stored even when the upload failed, so the upload is not tried
				// again.
				pin3DTextureName = textureHandle[0];
			}
			if (pin3DTextureName != 0) {
				Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, -(tx - xTranslate), -(ty - yTranslate), 0);
				GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 8, this.mTextureCoordinates);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pin3DTextureName);
				GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
				GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, this.vertices);
				if (isRandomColor) {
					// Each triangle gets its own random color. Vertices beyond a multiple of 3 are
					// not drawn.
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
		protected short renderMode = 1;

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

		/**
		 * The step is negated so that its sign tells drawElements which way to fade.
		 */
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
			// With premultiplied blending, lowering all four channels together fades the object
			// evenly.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			// Each draw advances the fade by one step. With a step of 0.1 from 0 toward a target
			// of 1, the color channels need 10 frames and alpha needs 5. One more frame then ends
			// the fade.
			if (isFade) {
				if (fadeStep < 0 && (this.color[0] > 0.0f || this.color[1] > 0.0f || this.color[2] > 0.0f || this.color[3] > 0.0f)) {
					// Channels can pass zero by up to one step, because only the sign before the
					// step is checked.
					this.color[0] = this.color[0] > 0.0f ? this.color[0] + fadeStep : this.color[0];
					this.color[1] = this.color[1] > 0.0f ? this.color[1] + fadeStep : this.color[1];
					this.color[2] = this.color[2] > 0.0f ? this.color[2] + fadeStep : this.color[2];
					this.color[3] = this.color[3] > 0.0f ? this.color[3] + fadeStep : this.color[3];
				} else if (fadeStep > 0 && (this.color[0] < targetScaleBarColor[0] || this.color[1] < targetScaleBarColor[1] || this.color[2] < targetScaleBarColor[2] || this.color[3] < targetScaleBarColor[3])) {
					this.color[0] = this.color[0] < targetScaleBarColor[0] ? this.color[0] + fadeStep : this.color[0];
					this.color[1] = this.color[1] < targetScaleBarColor[1] ? this.color[1] + fadeStep : this.color[1];
					this.color[2] = this.color[2] < targetScaleBarColor[2] ? this.color[2] + fadeStep : this.color[2];
					// Alpha rises at twice the rate of the color channels.
					this.color[3] = this.color[3] < targetScaleBarColor[3] ? this.color[3] + 2 * fadeStep : this.color[3];
				} else {
					// Ending the fade releases the animation count taken when the fade started,
					// and only then notifies the listener.
					this.isFade = false;
					delAnimationCount("done fade scale bar");
					if (onFadeListener != null)
						onFadeListener.onFinishFading();
				}
			}
			GLES20.glUniform4fv(simpleMColorHandle, 1, this.color, 0);
			for (int i = 0; i < elementList.length; i++) {
				if (renderMode == 1) {
					GLES20.glVertexAttribPointer(simpleMPositionHandle, 3, GLES20.GL_FLOAT, false, 0, elementList[i]);
					GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
				} else {
					GLES20.glVertexAttribPointer(simpleMPositionHandle, 3, GLES20.GL_FLOAT, false, 0, elementList[i]);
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

		@SuppressWarnings("unused")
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
			// Without a texture nothing is drawn, and the fade does not advance.
			if (textureName == 0)
				return;
			if (isFade) {
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				if (fadeStep < 0 && (this.color[0] > 0.0f || this.color[1] > 0.0f || this.color[2] > 0.0f || this.color[3] > 0.0f)) {
					this.color[0] = this.color[0] > 0.0f ? this.color[0] + fadeStep : this.color[0];
					this.color[1] = this.color[1] > 0.0f ? this.color[1] + fadeStep : this.color[1];
					this.color[2] = this.color[2] > 0.0f ? this.color[2] + fadeStep : this.color[2];
					// Alpha falls at twice the rate of the color channels.
					this.color[3] = this.color[3] > 0.0f ? this.color[3] + 2 * fadeStep : this.color[3];
				} else if (fadeStep > 0 && (this.color[0] < targetScaleBarColor[0] || this.color[1] < targetScaleBarColor[1] || this.color[2] < targetScaleBarColor[2] || this.color[3] < 1.0f)) {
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
			// The stride of 12 bytes is three floats per vertex.
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, this.buffer);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
			postDrawPin();
		}


		@SuppressWarnings("unused")
		public void setTextureName(int textureName) {
			this.textureName = textureName;
		}


		public void setLocation(float[] drawLocation) {
			FloatBuffer floatBuffer = ByteBuffer.allocateDirect(4 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			this.buffer = floatBuffer.put(drawLocation).position(0);
			floatBuffer.clear();
		}
	}

}
