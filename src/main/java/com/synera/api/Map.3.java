package com.synera.api;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import com.synera.api.type.MapLocation;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is our map viewer. It shows the map to user and 
 * provides the map interface to do scrolling and zooming, show-hide layer,
 * show-hide tags, set map events, getting user's selected tags and more on map.
 */
public class Map implements IRequestRender, SensorEventListener {
	
	// OpenGL drawing code
	private int mProgram;
	private int simpleMProgram;
	private static int mPositionHandle;
	private static int mColorHandle;
	private int mMVPMatrixHandle;
	private int simpleMPositionHandle;
	private int simpleMColorHandle;
	private int simpleMVPMatrixHandle;
	private int mTextureCoordinateHandle;
	
	private FloatBuffer mCubeTextureCoordinates;
	
	// Map view free move matrix
	private final float[] mTranslateMatrix = new float[16];
	
	private static int TILE_RESOLUTION;
	private static long MAP_OFFSET_X;
	private static long MAP_OFFSET_Y;
	
	protected int zoomLevel;
	protected float xTranslate;
	protected float yTranslate;
	private float mapMinX;
	private float mapMinY;
	protected float scale;
	protected boolean isZooming;

	/* Store tile texture loading process's information during executing.
	   First access index is by zoom level and then by tile number*/
	private HashMap<Integer, HashMap<Long, Tile>> tileDict;
	private HashMap<Integer, HashMap<Long, BackgroundTile>> backgroundDict;
	private int mapBackgroundTextureName;
	private HashMap<Integer, HashMap<Long, TileTag>> tileTagDict;
	// Flags to cause clearing tile cache
	private short clearMapCache = -1;
	// ID to be removed
	private String targetLayerIDToRemove;

	// Texture to be removed from GPU memory
	private List<Integer> textureToBeRemoved;
	
	// List to speed up remove & clear function
	private int[] tileDictToBeRemoveZoomLevel;
	private long[] tileDictToBeRemoveTileNumber;
	private int tileDictToBeRemoveIndex;
	private int[] tileTagDictToBeRemoveZoomLevel;
	private long[] tileTagDictToBeRemoveTileNumber;
	private int tileTagDictToBeRemoveIndex;

	private Context context;
	private File cacheDir;
	private ICacheListener cacheListener;

	/** 
	 * This class keeps pin on map tile.
	 */
	private class TileTag {
		private List<Pin> pins = new ArrayList<Pin>();
		private TagLoader tagLoader;
		private boolean isDownloaded;
		public TileTag() {}
		
		/**
		 * Remove pin with specific tag on map tile.
		 * @param tagName	process tag name to clear
		 */
		public void clear(String tagName) {
			// The loader is stopped before pins are removed, so it cannot add pins to a tile being
			// cleared.
			if(this.tagLoader != null) {
				this.tagLoader.cancel();
				this.tagLoader.interrupt();
			}
			for(Pin pin:pins) {
				// "*" matches every tag.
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
	 * This class keeps and draws background map tile.
	 */
	private class BackgroundTile {
		public float[] location;
		private Buffer locationBuffer;
		public BackgroundTile(final int z, final long i) {
			this.location = getTilePosition(i, z);
			// 64 bytes holds 16 floats. position(0) makes GL read from the first vertex.
			this.locationBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().put(this.location).position(0);
		}
		
		public void draw(Context context, boolean outPeriod, boolean outPeriod2) {
			// Three floats per vertex, tightly packed (stride 0). The six indices draw the quad as
			// two triangles.
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, locationBuffer);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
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
	 * @param specifcTopic			topic id
	 */

	public void clearCache(boolean executeInBackground, final String specifcTopic) {
		if(!executeInBackground) {
			Long start = System.currentTimeMillis();
			if(specifcTopic != null) {
				for(int i = 1; i <= 20; i++) {
					this.clearCacheForSpecificLayer(specifcTopic);
				}
			} else {
				this.deleteRecursive(this.cacheDir);
			}
			Long stop = System.currentTimeMillis();
			if(this.cacheListener != null) this.cacheListener.onFinishClearCache(stop - start);
			// The cache directory is rebuilt after clearing, so later writes have a place to go.
			this.initCacheFile();
		} else {
			// In this path the listener is called on this worker thread, not the caller's thread.
			Thread clearCacheTask = new Thread(){
				public void run(){
					Long start = System.currentTimeMillis();
					if(specifcTopic != null) {
						clearCacheForSpecificLayer(specifcTopic);
					} else {
						deleteRecursive(cacheDir);
					}
					Long stop = System.currentTimeMillis();
					if(cacheListener != null) cacheListener.onFinishClearCache(stop - start);
					initCacheFile();
				}
			};
			clearCacheTask.start();
		}
	}

	
	private void drawTilesInLineOrder (int z, List<Layer> layerList) {
		// Uses the tileNumber field, which must be set before the call. The tile is created on
		// first use.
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
	
	private long tileTop, tileLeft;
	
	/**
	 * Zooming in draws coarser levels 1 to closest - 1; zooming out draws finer levels 20 down to
	 * closest + 1. isZooming ends up holding only the result of the last level drawn.
	 */
	private void drawOtherZoom(int currentClosestZoom, final boolean direction) {
		if (this.isZooming) {
			if(direction) { // zoom in
				for (int i = 1; i < currentClosestZoom; i++) {
					this.isZooming = this.drawOtherZoom(i, currentClosestZoom);
				}
			} else {
				for (int i = 20; i > currentClosestZoom; i--) {
					this.isZooming = this.drawOtherZoom(i, currentClosestZoom);
				}
			}

		} 
	}

	
	private boolean drawOtherZoom(int currentCheckingZoom, int currentClosestZoom) {
		boolean drawed = false;
		this.glPreDrawTiles();
		// Scale of this zoom against zoom 20; each level up doubles it. Example: zoom 18 gives
		// scale * 4.
		this.additionalScale = this.scale * (1 << (20 - currentCheckingZoom));
		// Tiles per side at this zoom. A tile number is row * squar + column, so at zoom 3 (squar
		// 8) tile 19 is row 2, column 3.
		this.squar = 1 << currentCheckingZoom;

		//find visible tile
		this.left		= (long) Math.max(0, (this.mapMinX - (xTranslate - MAP_OFFSET_X) / (1 << (20 - currentCheckingZoom)) * this.additionalScale) / (TILE_RESOLUTION * this.additionalScale));
		this.top		= (long) Math.max(0, -(this.mapMinY - (yTranslate + MAP_OFFSET_Y) / (1 << (20 - currentCheckingZoom)) * this.additionalScale) / (TILE_RESOLUTION * this.additionalScale));
		
		this.numWidthTile = (int) Math.min((long) Math.ceil(-this.mapMinX * 2 / TILE_RESOLUTION / this.additionalScale), this.squar);
		this.numHeightTile = (int) Math.min((long) Math.ceil(this.mapMinY * 2 / TILE_RESOLUTION / this.additionalScale), this.squar);
		
		synchronized (this.tileDict) {
			for (long tileNumber: this.tileDict.get(currentCheckingZoom).keySet()) {
				//Find Tile pos
				this.tileTop 	= (int) (tileNumber / this.squar);
				this.tileLeft 	= (tileNumber % this.squar);

				// The range is inclusive at both ends, so one extra row and column past the
				// visible count also get drawn.
				if((tileNumber >= 0) && (tileNumber <= ((this.squar * this.squar)-1) && this.tileTop >= this.top && this.tileTop <= this.top + this.numHeightTile  && this.tileLeft >= this.left && this.tileLeft <= this.left + this.numWidthTile )){
					// Marked visible so removeInvisibleTile and cancelLoadTextureInvisibleTile
					// keep this tile.
					this.tileDict.get(currentCheckingZoom).get(tileNumber).tile_status = 1;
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
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 4 * 2, mCubeTextureCoordinates);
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
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 4*2, mCubeTextureCoordinates);
	
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
		
		// Prepare the cube coordinates
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
	}
	
	/**
	 * Enabled attribute arrays stay enabled across draws, so they are switched off after each tile
	 * pass.
	 */
	private void glPostDrawTiles() {
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);	
	}
	
	private void drawLine(final Line line, float[] mViewProjMatrix) {
		// Draw only if the line's bound touches a visible tile
		
		MapLocation[] bound = line.getBound();
		boolean draw = false;
		// First check: whether any of the four bound corners falls on a visible tile.
		for(int i = 0; i < 4; i ++) {
			long tile = this.locationToTileNumber(bound[i], this.zoomLevel);
			if(this.isLongArray2contains(this.tileLocation, tile) == true){
				draw = true;
				break;
			}
		}
		// No corner is visible, but the line may still cross the view. Corners 0 and 2 are treated
		// as opposite corners of a box, sorted to min and max, and any visible tile inside the box
		// draws the line.
		if(!draw) {
			// squar is a shared field that drawOtherZoom overwrites, so it is recomputed for the
			// current zoom here.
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
    	GLES20.glVertexAttribPointer(simpleMPositionHandle, 3, GLES20.GL_FLOAT, false, 0, lineBuffer);
		GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, lineCount);
		
        GLES20.glDisableVertexAttribArray(simpleMPositionHandle);
        GLES20.glEnableVertexAttribArray(simpleMVPMatrixHandle);
	}
	

	
	private int animationCount = 1;
	
	private float[] whiteColor =  {1.0f,1.0f,1.0f,1.0f};

	private float additionalScale;
	private long squar, top, left, tileNumber;
	private int numWidthTile, numHeightTile;
	private long[][] tileLocation; 
	private short count;

	/**
	 * Matching tiles are collected first and removed in a second pass, because removing from a
	 * HashMap while iterating its keySet throws ConcurrentModificationException.
	 */
	private void removeInvisibleTile (final boolean removeAll) {
		synchronized (this.tileDict) {
			 this.tileDictToBeRemoveIndex = 0;
			 for(int z:this.tileDict.keySet()) {
				if ((z != this.zoomLevel) && (!removeAll)) {
					continue;
				}
				// An exception here, such as an index outside the removal arrays, is caught per
				// zoom level. The rest of that level's tiles are skipped, but tiles already
				// collected are still removed.
				try{
					for(long tileNumber:this.tileDict.get(z).keySet()) {
						if (this.tileDict.get(z).get(tileNumber).tile_status == 0) {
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
				 // The tile's layers are released before the tile leaves the dictionary.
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
					if(this.tileDict.get(z).get(tileNumber).tile_status == 0) {
						this.tileDict.get(z).get(tileNumber).cancelLoadBitmap("*");
					}
				}
			}
		}
	}
	

	/**
	 * Every tile starts a frame invisible. Only tiles marked again while drawing survive the
	 * invisible-tile sweep.
	 */
	private void clearTileVisibleFlag() {
		synchronized (this.tileDict){
			for(int z:this.tileDict.keySet()){
				for(long tileNumber:this.tileDict.get(z).keySet()) {
					this.tileDict.get(z).get(tileNumber).tile_status = 0;
				}
			}
		}
	}
	
	
	private void checkAndClearCache(int currentZoom) {
		// Modes: 0 drops every layer, 1 drops the layers listed in targetLayerIDToRemove, 2 drops
		// tiles from GPU memory. -1 means nothing is pending.
		if(this.clearMapCache == 0 || this.clearMapCache == 2 || this.clearMapCache == 1) {
			synchronized (this.tileDict) {
				String[] layerToBeCleared = new String[0];
				if(this.targetLayerIDToRemove != null) {
					// split takes a regex, so the bar must be escaped. Unescaped, it would be an
					// empty alternation and split between every character.
					layerToBeCleared = this.targetLayerIDToRemove.split("\\|");
				}
				int count = 0;
				for(int z:this.tileDict.keySet()) {
					for(long tileNumber:this.tileDict.get(z).keySet()) {
						if (this.clearMapCache == 0) { // remove cache all topic
							this.tileDict.get(z).get(tileNumber).removeLayer("*");
						} else if (this.clearMapCache == 1) { //  remove cache by specific topic
							for(String layer:layerToBeCleared) {
								this.tileDict.get(z).get(tileNumber).removeLayer(layer);
							}
						} else if (this.clearMapCache == 2) {  // remove cache texture from GPU
							this.tileDict.get(z).get(tileNumber).tile_status = 0;
						}
						count++;
					}
				}
				this.message("Tile=" + count, 2);
			}
			// Mode 2 marks every tile invisible above, so removeInvisibleTile(true) then removes
			// every tile at every zoom.
			if(this.clearMapCache == 2) {
				this.removeInvisibleTile(true);
				this.animationCount = 0;
			}
			// Reset so a later mode 1 request does not reuse these layer ids.
			this.targetLayerIDToRemove = "";
			this.clearMapCache = -1;
		}
		// GL textures can only be deleted on the thread that holds the GL context, so removals
		// queued elsewhere are flushed here during the render pass.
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
							// At most one large tile per zoom level is removed per call. The rest
							// wait for later calls.
							break;
						}
					}
				} else if (i > currentZoom) { // find for remove small tile
					boolean removed = false;
					for (long j:this.tileDict.get(i).keySet()) {
						for (int iTemp = i - 1; iTemp >= 1; iTemp--) { 
							long tileTop = (int) (j / squar);
							long tileLeft = j % squar;
							// Ancestor index at zoom iTemp: divide row and column by 2^(i -
							// iTemp), then row * 2^iTemp + column. Example: i = 3, j = 19 (row 2,
							// column 3), iTemp = 1 gives row 0, column 0, so tile 0.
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
						// As with large tiles, only the first covered small tile per level is
						// removed per call.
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
		// Tags are not pruned while a zoom is in progress.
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
						for (int iTemp = i - 1; iTemp >= 1; iTemp--) { 
							long tileTop = (int) (j / squar);
							long tileLeft = j % squar;
							// Not every zoom level has a tag map, so a missing level is skipped.
							if(this.tileTagDict.get(iTemp) == null) continue; 
							if(this.tileTagDict.get(iTemp).get((tileTop / (1 << (i - iTemp))) * (1 << iTemp) + (tileLeft / (1 << (i - iTemp)))) == null) continue;

							tmpTile = this.tileTagDict.get(iTemp).get((tileTop / (1 << (i - iTemp))) * (1 << iTemp) + (tileLeft / (1 << (i - iTemp))));
							// A loader status of 3 or more counts as finished. Only a finished
							// ancestor makes a finer tag tile removable.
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
	 * @param targetZoom clearing mode: 0 all layers, 1 specific layers, 2 textures on GPU
	 */
	public void clearMapCache (short targetZoom) {
		this.clearMapCache(targetZoom, null);
	}
	
	/**
	 * Clear map tiles cache of specific layers.
	 * @param targetZoom clearing mode: 0 all layers, 1 specific layers, 2 textures on GPU
	 * @param targetLayerIDToRemove layer ids separated by "|"
	 */
	public void clearMapCache (short targetZoom, String targetLayerIDToRemove) {
		this.targetLayerIDToRemove = targetLayerIDToRemove;
		// The flag is only read on the next rendered frame in checkAndClearCache. Requesting
		// continuous rendering makes sure that frame happens.
		this.clearMapCache = targetZoom;
		this.requestContinuously(true);	
	}
}
