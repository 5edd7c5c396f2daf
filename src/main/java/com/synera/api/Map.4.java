package com.synera.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class used for create a interactive map.
 */
public class Map implements IRequestRender, SensorEventListener {

    protected int zoomLevel;
    protected float xTranslate;
    protected float yTranslate;

    private float mapMinX;
    private float mapMinY;
    private int mapWidth;
    private int mapHeight;

    protected float scale;
    protected float rotate;

    private int screenOffsetX = 0;
    private int screenOffsetY = 0;

    private static int TILE_RESOLUTION;
    private static int TOUCHPADDING_AREA;
    private static long MAP_OFFSET_Y;

    private String newScaleLabel;

    private FixObject crossSign;
    private FixObject scaleBar;
    private FixImageObject scaleLabel;
    private int scaleLabelTextureName;
    private String currentScaleLabel;
    private int currentScaleBarWidth;

    private float scaleBarPaddingX;
    private float scaleBarPaddingY;
    private float[] targetScaleBarColor;
    private boolean doFadeInWhenCreateScaleBar;
    private float fadeStepWhenCreateScaleBar;
    private float scaleBarLineWidth = 1;
    private boolean scaleBarTextBold = true;
    private int scaleBarTextSize = 15;

    private List<MapPin> pinDict;
    private List<Line> lineDict;
    private IClickListener clickListener;
    private ICacheListener cacheListener;
    private File cacheDir;
    private float density;
    private long maxTileResolution;
    private long tileMaxPixelLength;
    private List<MapPin> pinList;
    private List<MapPin> targetPins;

    /**
     * Cache directories are laid out as <cacheDir>/<level>/<layer>; only levels 1 to 20 are
     * cleared, so this layer's folders under any other level name stay on disk.
     */
    private void clearCacheForSpecificLayer(String specificLayerName) {
        for (int i = 1 ; i <= 20 ; i++) {
            File targetDir = new File(cacheDir, String.valueOf(i) + "/" + specificLayerName);
            deleteRecursive(targetDir);
        }
    }

    /**
     * Children are deleted before their directory because File.delete() fails on a non-empty
     * directory. A null argument is a no-op.
     */
    private void deleteRecursive(File fileOrDirectory) {
         if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
             for (File child : fileOrDirectory.listFiles())
                 deleteRecursive(child);
         }

         if (fileOrDirectory != null)
             fileOrDirectory.delete();
    }

    /**
     * The size is computed on a new background thread, so onFihishCheckCacheSize is called on that
     * thread, not the caller's. Nothing is reported if no cache listener is set.
     */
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

    /**
     * Returns the total bytes of all files below dir, recursing into subdirectories; a missing dir
     * counts as 0.
     */
    private static long dirSize(File dir) {
        if (dir.exists()) {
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

    /**
     * The geometry is rebuilt only once mapMinX and mapMinY are both non-zero and the bar width
     * has changed, unless forceRerender is set. Callers that change padding or color pass true
     * because the width alone would not change.
     */
    private void repaintScaleBar(int baseWidth, String scaleBarLabel, boolean forceRerender) {
        if ((mapMinX != 0 && mapMinY != 0 && currentScaleBarWidth != baseWidth) || forceRerender) {
            currentScaleBarWidth = baseWidth;
            float baseOffsetX = mapMinX + screenOffsetX;
            float baseOffsetY = -mapMinY + screenOffsetY;
            float baseMarginLeft = 10;
            float baseMarginRight = 10;
            float baseOriginX = baseOffsetX + baseMarginLeft + scaleBarPaddingX;
            float baseOriginY = baseOffsetY + baseMarginRight + scaleBarPaddingY;
            float barWidth = scaleBarLineWidth * density;
            float barTallHeight = 12 * density;
            float barShortHeight = 7 * density;
            // Six ticks sit at i * barSpace, so the last tick's right edge lands exactly at
            // baseWidth. For example, baseWidth 100 and barWidth 2 give barSpace 19.6, and tick 5
            // spans 98 to 100.
            float barSpace = (baseWidth - barWidth) / 5;

            //Draw base line
            float[] scaleBarVertextBase = {
                    baseOriginX, baseOriginY + barWidth, 0.0f,
                    baseOriginX, baseOriginY, 0.0f,
                    baseOriginX + baseWidth, baseOriginY, 0.0f,
                    baseOriginX + baseWidth, baseOriginY + barWidth, 0.0f
            };
            //Draw bar
            float[][] scaleBarVertextBar = new float[6][];
            for (int i = 0; i < scaleBarVertextBar.length; i++) {
                float barHeight = barShortHeight;
                // The end ticks are tall and the four inner ticks are short.
                if (i == 0 || i == 5) barHeight = barTallHeight;
                scaleBarVertextBar[i] = new float[] {
                        baseOriginX + i * barSpace, baseOriginY + barWidth + barHeight, 0.0f,
                        baseOriginX + i * barSpace, baseOriginY + barWidth, 0.0f,
                        baseOriginX + i * barSpace + barWidth, baseOriginY + barWidth, 0.0f,
                        baseOriginX + i * barSpace + barWidth, baseOriginY + barWidth + barHeight, 0.0f
                };
            }

            FloatBuffer[] scaleBarVertexBuffer = new FloatBuffer[1 + scaleBarVertextBar.length];
            // Each float takes 4 bytes. The buffer uses native order and is rewound to position 0
            // so it is read from its first vertex.
            scaleBarVertexBuffer[0] = ByteBuffer.allocateDirect(scaleBarVertextBase.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(scaleBarVertextBase);
            scaleBarVertexBuffer[0].position(0);
            for (int i = 0; i < scaleBarVertextBar.length; i++) {
                scaleBarVertexBuffer[i + 1] = ByteBuffer.allocateDirect(scaleBarVertextBar[i].length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(scaleBarVertextBar[i]);
                scaleBarVertexBuffer[i + 1].position(0);
            }

            if (scaleBar == null) {
                scaleBar = new FixObject(scaleBarVertexBuffer, null);
                scaleBar.setColor(targetScaleBarColor.clone());
            }
            else {
                scaleBar.setElementList(scaleBarVertexBuffer);
            }

            // This 256x64 quad must match the bitmap size in changeScaleBarLabel, or the label
            // texture is stretched.
            int scaleLabelWidth = 256;
            int scaleLabelHeight = 64;

            //Draw scale label
            float[] scaleLabelLocation = {
                    baseOriginX + (baseWidth / 2) - (scaleLabelWidth / 2), baseOriginY + barTallHeight + scaleLabelHeight, 0.0f,
                    baseOriginX + (baseWidth / 2) - (scaleLabelWidth / 2), baseOriginY + barTallHeight, 0.0f,
                    baseOriginX + (baseWidth / 2) + (scaleLabelWidth / 2), baseOriginY + barTallHeight, 0.0f,
                    baseOriginX + (baseWidth / 2) + (scaleLabelWidth / 2), baseOriginY + barTallHeight + scaleLabelHeight, 0.0f
            };
            // The label text is only recorded here; this method builds no texture.
            newScaleLabel = scaleBarLabel;
            if (scaleLabel == null) {
                // The label is created with texture name 0, and changeScaleBarLabel assigns the
                // real texture later.
                scaleLabel = new FixImageObject(0, scaleLabelLocation);
                scaleLabel.setColor(targetScaleBarColor.clone());
            }
            else {
                scaleLabel.setLocation(scaleLabelLocation);
            }

            // The fade-in runs only for the first build, because the flag is cleared right after.
            if (doFadeInWhenCreateScaleBar) {
                scaleBar.fadeIn(null, fadeStepWhenCreateScaleBar);
                scaleLabel.fadeIn(null, fadeStepWhenCreateScaleBar);
                doFadeInWhenCreateScaleBar = false;
            }
        }
    }

    private void changeScaleBarLabel(String label) {
        // The same label is skipped so that a new GL texture is not generated on every call. As a
        // side effect, text size and bold changes show only once the label text differs.
        if (currentScaleLabel != null && currentScaleLabel.equals(label)) {
            return;
        }

        currentScaleLabel = label;
        int scaleLabelWidth = 256;
        int scaleLabelHeight = 64;
        Bitmap bitmap = Bitmap.createBitmap(scaleLabelWidth, scaleLabelHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(0x00000000);
        TextPaint textPaint = new TextPaint();
        // Only RGB is taken from the target color; the text alpha is fixed at 0xff.
        textPaint.setARGB(0xff,(int)(targetScaleBarColor[0] * 255),(int)(targetScaleBarColor[1] * 255),
                (int)(targetScaleBarColor[2] * 255));
        textPaint.setTextSize(this.scaleBarTextSize * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(scaleBarTextBold);
        // The text is centered horizontally, and baseline 55 of the 64 px height leaves room below
        // for descenders.
        canvas.drawText(label, scaleLabelWidth/2, 55, textPaint);

        int[] textureHandle = new int[1];
        // This and the following GLES20 calls need a current GL context on the calling thread.
        GLES20.glGenTextures(1, textureHandle, 0);
        if (textureHandle[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            try {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                bitmap.recycle();
                bitmap = null;
                // The previous texture is deleted only after the new one has uploaded, so a failed
                // upload leaves the old label in place.
                if (GLES20.glIsTexture(scaleLabelTextureName))
                    GLES20.glDeleteTextures(1, new int[]{scaleLabelTextureName}, 0);
                scaleLabelTextureName = textureHandle[0];
                if (scaleBar != null) {
                    // scaleBar and scaleLabel are created together in repaintScaleBar, so a
                    // non-null scaleBar implies scaleLabel exists.
                    scaleLabel.setTextureName(scaleLabelTextureName);
                }
            }
            catch (Exception ex) {
                LDLog.log(4, this.getClass().getSimpleName(), "Error while loading new texture into GL memory: " + ex.getMessage());
            }
        }
        else {
            throw new RuntimeException("Error generating new texture.");
        }
    }

    private void calculateDistanceRatio(boolean forceRerender) {
        // cy is the view center's y as a fraction of the full map height in pixels at maximum tile
        // resolution.
        double cy = ((double) yTranslate + Map.MAP_OFFSET_Y) / (double) (maxTileResolution * Map.TILE_RESOLUTION);
        double lat = locationYToLat(cy);
        // pxm is screen pixels per metre at the center latitude: world pixel width over 360
        // degrees over the metres per degree of longitude.
        double pxm = tileMaxPixelLength * scale / 360.0f / longitudeLength(lat);
        double m;

        // At more than 100 px per metre, no bar is drawn and the label becomes "unscale".
        if (pxm > 100) {
            newScaleLabel = "unscale";
            return;
        }

        // A round distance m is picked so that pxm * m stays on a readable scale. For example, pxm
        // 0.1 falls in (0.05, 0.25], so m is 1000 and the bar is 100 * density px wide, labeled "1
        // km".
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

        // Distances under 1000 m are shown in metres; larger ones are shown in whole kilometres.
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
        // This unpacks an ARGB int into {r, g, b, a} floats in 0..1. For example, 0x80FF0000 gives
        // {1, 0, 0, 0.502}.
        setScaleBarColor(new float[]{(color >> 16 & 0x000000FF) / 255f, (color >>  8 & 0x000000FF) / 255f, (color >>  0 & 0x000000FF) / 255f, (color >> 24 & 0x000000FF) / 255f});
    }

    /**
     * Change color of scale bar, font and scale label.
     * @param color : Float array (r, g, b, alpha).
     */
    public void setScaleBarColor(float[] color) {
        // The array is cloned so that later changes to the caller's array have no effect. Before
        // the scale bar exists, the color is only stored and is applied when the bar is created.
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
        // Returns null until the scale bar has been built.
        if (scaleBar == null) {
            LDLog.log(4, "scale bar", "No scale bar is created yet, show scale bar first.");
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
        // The new width is not applied here; it is used on the next rebuild of the bar.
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
        // Priority is pins first, then lines, then the map click listener. The first handler that
        // consumes the tap stops the rest.
        PointF touchCxy = translateToCxy(getTouchTranslate(new PointF(e.getX(), e.getY())));

        double lat = locationYToLat(touchCxy.y);
        double lon = locationXToLon(touchCxy.x);
        if (getPinVisibility() && clickPin(lon, lat, e)) return;
        if (getLineVisibility() && clickLine(lon, lat, e)) return;
        if (clickListener != null) clickListener.onClick(new MapLocation(lon, lat), 0);
    }

    private boolean clickPin(double lon, double lat, MotionEvent e) {
        // Ignore multi touch
        if (e.getPointerCount() != 1) return false;

        // pinList is a shared field that is reused on every tap; it is filled only while pinDict
        // is locked.
        pinList.clear();
        synchronized (pinDict) {
            for (MapPin mp : pinDict) {
                // Only pins whose zoom range includes the current level, inclusive on both ends,
                // can be hit.
                if (mp.pin.getMinZoom() <= zoomLevel && mp.pin.getMaxZoom() >= zoomLevel) {
                    int xPinPx = mapWidth / 2 + (int)distanceInTranslateToPx(xTranslate, mp.tx);
                    int yPinPx = mapHeight / 2 + (int)distanceInTranslateToPx(mp.ty, yTranslate);

                    float minPinX;
                    float maxPinx;
                    float minPinY;
                    float maxPinY;

                    // Rotate-supported limit size of pin
                    if (rotate != 0) {
                        // This is the axis-aligned bounding box of the rotated pin. At 90 degrees,
                        // width and height swap.
                        float newW = (float) (mp.halfWidth * 2 * Math.abs(Math.cos(Math.toRadians(rotate))) + mp.halfHeight * 2 * Math.abs(Math.sin(Math.toRadians(rotate))));
                        float newH = (float) (mp.halfWidth * 2 * Math.abs(Math.sin(Math.toRadians(rotate))) + mp.halfHeight * 2 * Math.abs(Math.cos(Math.toRadians(rotate))));
                        // The anchor offset is subtracted on x and added on y because screen y
                        // grows downward.
                        minPinX = xPinPx - newW / 2 - mp.pin.offset.x * mp.pin.realWidth;
                        maxPinx = minPinX + newW;
                        minPinY = yPinPx - newH / 2 + mp.pin.offset.y * mp.pin.realHeight;
                        maxPinY = minPinY + newH;
                    }
                    else {
                        minPinX = xPinPx - mp.halfWidth - mp.pin.offset.x * mp.pin.realWidth;
                        maxPinx = minPinX + mp.halfWidth * 2;
                        minPinY = yPinPx - mp.halfHeight + mp.pin.offset.y * mp.pin.realHeight;
                        maxPinY = minPinY + mp.halfHeight * 2;
                    }

                    // TOUCHPADDING_AREA widens the hit box on every side.
                    if (e.getX() + Map.TOUCHPADDING_AREA > minPinX &&
                            e.getX() - Map.TOUCHPADDING_AREA < maxPinx &&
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

            // Pins with neither a listener nor a popup cannot take the tap. If none are left, the
            // tap falls through to lines.
            if (targetPins.size() == 0) return false;

            MapPin bestPin = targetPins.get(0);
            targetPins.remove(bestPin);
            Pin[] otherPins = new Pin[targetPins.size()];
            for (int i = 0; i < otherPins.length; i++)
                otherPins[i] = targetPins.get(i).pin;

            // If the pin's listener does not handle the tap, the popup is toggled instead when the
            // pin has one.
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
                // Only line vertices are tested, not the segments between them. The break adds
                // each line at most once.
                for (MapLocation ml : l.getLocations()) {
                    PointF locationInTranslate = Map.mapLocationToTranslate(ml);
                    int xPinPx = this.mapWidth / 2 + (int)distanceInTranslateToPx(xTranslate, locationInTranslate.x);
                    int yPinPx = this.mapHeight / 2 + (int)distanceInTranslateToPx(locationInTranslate.y, yTranslate);

                    float minPinX = xPinPx - 50;
                    float maxPinx = minPinX + 50;
                    float minPinY = yPinPx - 50;
                    float maxPinY = minPinY + 50;

                    if (e.getX() + Map.TOUCHPADDING_AREA > minPinX &&
                            e.getX() - Map.TOUCHPADDING_AREA < maxPinx &&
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

            // The listener's return value decides whether the tap counts as consumed.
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

        // The tile number is computed at the current zoom level and is sent along with the
        // coordinates in the bundle.
        long tileNumber = locationToTileNumber(touchCxy.x, touchCxy.y, zoomLevel);
        if (clickListener != null) {
            Bundle data = new Bundle();
            data.putDouble("longclick_bundle_lon", lon);
            data.putDouble("longclick_bundle_lat", lat);
            data.putLong("longclick_bundle_tilenumber", tileNumber);
            data.putInt("longclick_bundle_level", zoomLevel);
            clickListener.onLongClick(data);
        }
    }
}
