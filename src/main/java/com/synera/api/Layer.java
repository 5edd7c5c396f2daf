/*
 * Fetches the image tiles of one map layer, reading them from an on-disk cache while the stored
 * copy is fresh and otherwise downloading them over HTTP. getTileAt drives each request: it may
 * first run a one-time API key check, which can replace layerURL, then looks for a cached image
 * plus a text sidecar holding Last-Modified, Expires and Age times. From there it returns the
 * cached bitmap, revalidates it with If-Modified-Since (inline or on an UpdatedTileLoader thread),
 * or does a full download. url() builds the request for each layer type, and getBitmapFromURL
 * writes the image and sidecar back according to the response's Cache-Control and Expires headers.
 * The age, extend304, calendar and date-format fields are shared by every tile of the layer.
 */
package com.synera.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.synera.api.logging.LDLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Layer class for get image tile from server and store in local cache.
 */
public class Layer {
    /**
     * Synera layer type; its tile URLs carry res, imgid and key parameters.
     */
    public static final int LAYER_TYPE_SYNERA = 0;
    public static final int LAYER_TYPE_CUSTOM = 1;
    public static final int LAYER_TYPE_WMS = 2;
    public static final int LAYER_TYPE_WMTS = 3;
    public static final int LAYER_TYPE_WMTS_REST = 4;
    public static final int LAYER_TYPE_TMS = 5;

    public int layerType;
    public String layerName;
    public float density;
    /**
     * Lowercased by the constructor and replaced, without lowercasing, when checkApiKey receives a
     * layerServer value; url() always builds from this field.
     */
    public String layerURL;
    public int weight;
    public int minLevel;
    public int maxLevel;

    /**
     * Gives the display density and, when it is an Activity, shows the invalid-key toast.
     */
    private Context context;
    /**
     * Sent as the WMS TRANSPARENT parameter; no other layer type reads it.
     */
    private boolean isTransparent = false;

    /**
     * Extra parameters in a URL (ex. url?key1=value1&key2=value2)
     */
    private Hashtable<String, String> GETExtraParams;

    /**
     * Different parameters for each layer type.
     */
    private Hashtable<String, String> options;

    public static final float DENSITY_TO_USE_HD = 1f;

    /**
     * Where a tile returned by getTileAt() was read from.
     */
    public static final short CACHE_READ_FROM_CACHE = 0;
    public static final short CACHE_READ_FROM_SERVER = 1;
    public static final short CACHE_READ_FROM_SERVER_PREDRAW = 2;

    public static final long FIVE_MINUTE = 60000 * 5;
    /**
     * FIFTEEN_MINUTE is the starting extend304 and the expiry offset used for an empty date
     * string.
     */
    public static final long FIFTEEN_MINUTE = 60000 * 15;

    /**
     * Lookup order for a cached tile: a .jpg copy is checked before a .png one.
     */
    private static String[] extensions = new String[]{".jpg",".png"};
    /**
     * Formats If-Modified-Since values; it is only used under this layer's lock, since
     * SimpleDateFormat keeps internal state while formatting.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
    /**
     * Scratch values written by timeStringToTimeMillisec and by the If-Modified-Since block, both
     * of which hold the layer's lock.
     */
    private Date parsedDate;
    private Calendar cal = GregorianCalendar.getInstance();
    /**
     * Becomes true on the first setHD() call and stays true; from then on isHD replaces any HD
     * value from the extra parameters.
     */
    private boolean useUserHdSetting;
    private boolean isHD;
    /**
     * didCheckApiKey is set after the first attempt whatever its outcome, so the checker is asked
     * once per layer; apiKeyIsValid keeps that answer and, while false with checking on,
     * getBitmapFromURL refuses to download.
     */
    protected boolean doCheckApiKey = false;
    private boolean didCheckApiKey = false;
    private boolean apiKeyIsValid = false;
    /**
     * Only the most recently started pre-draw loader is kept here.
     */
    private UpdatedTileLoader updatedTileLoader;
    /**
     * Milliseconds added to the current time when a 304 arrives and no age is known. A max-age
     * response sets it to that age and must-revalidate sets it to 0, so the last response seen by
     * any tile of this layer decides it.
     */
    private long extend304 = FIFTEEN_MINUTE;
    /**
     * When true, and the caller also asks for it, an expired cached tile is shown at once while a
     * background thread revalidates it.
     */
    private boolean doPreDrawCache = true;
    private Projections projection;

    /**
     * Max-age in milliseconds from a must-revalidate response, or -1 when none was seen; written
     * into every new sidecar and shared by all tiles of this layer.
     */
    private long age = -1;

    /**
     * Shared decode options for cache reads; inScaled false keeps the bitmap at its stored pixel
     * size instead of scaling it for screen density.
     */
    BitmapFactory.Options bitmapOptions;

    /**
     * Initialize a Layer.
     *
     * @param context   Application context.
     * @param layerName Name of the layer.
     * @param layerType Layer type. @see LAYER_TYPE*
     * @param weight    The weight of the layer.
     * @param layerURL  URL of the layer service.
     * @param minLevel  Minimum zoom-level.
     * @param maxLevel  Maximum zoom-level.
     */
    public Layer(Context context, String layerName, int layerType, int weight, String layerURL, int minLevel, int maxLevel) {
        // Starts with empty extra-parameter and option tables and an EPSG:3857 projection, so
        // url() works before any setter is called.
        this.context = context;
        this.layerName = layerName;
        this.layerType = layerType;
        this.weight = weight;
        // layerURL must not be null. Lowercasing here is why url() turns "epsg" back into "EPSG"
        // for TMS.
        this.layerURL = layerURL.toLowerCase(Locale.ENGLISH);
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        bitmapOptions = new BitmapFactory.Options(); bitmapOptions.inScaled = false;
        if (context != null) {
            density = context.getResources().getDisplayMetrics().density;
        }
        else{
            density = 1;
        }
        GETExtraParams = new Hashtable<String, String>();
        options = new Hashtable<String, String>();
        projection = new Projections.EPSG3857();
    }

    /**
     * Get image tile from local cache or get image tile from server then store image tile in local cache.
     *
     * @param x         The x coordinate of the tile to load (0-based)
     * @param y         The y coordinate of the tile to load (0-based)
     * @param zoomLevel The zoom level for the tile to load (0-based)
     * @param cacheDir
     * @param forceUseCache
     * @return
     */
    public final Object[] getTileAt(Map map, long x, long y, int zoomLevel, File cacheDir, boolean forceUseCache, String apiKeyCheckerUrl, String apiReferer,String apiKey, Map.Tile.EachLayerOfTile eachLayerOfTile, boolean doPreShowCache) {

        // Returns {source, Bitmap}, where source is one of the CACHE_READ_* shorts. It returns
        // null when the key check fails, no network permit is free or loading throws, and the
        // Bitmap inside may itself be null. A null key or referer becomes an empty string, so it
        // is sent empty rather than as the text "null".
        if(apiKey == null)
            apiKey = "";
        if(apiReferer == null){
            apiReferer = "";
        }

        // The first call asks the checker service. An invalid key shows a toast when the context
        // is an Activity (any other context throws a ClassCastException, which is caught and
        // logged) and yields null. Later calls skip the request because didCheckApiKey stays set
        // even after a failed check.
        if(doCheckApiKey){
            if(!didCheckApiKey) {
                apiKeyIsValid = checkApiKey(apiKeyCheckerUrl, apiReferer, apiKey);
                if(!apiKeyIsValid){ // not passed
                    LDLog.log(5, "", "API KEY IS INVALID!.");
                    try {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,"API key is invalid",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    catch (Exception ex){
                        LDLog.log(5, "",ex.getMessage());
                    }
                    return null; // finish this tile
                }
                else { // passed
                    LDLog.log(3, "", "VALID API KEY.");
                }
            }
            else if(!apiKeyIsValid && doCheckApiKey && didCheckApiKey) { // key was checked before and is invalid
                if(!map.isalwaysRenderLayerBeforeBase()){
                    LDLog.log(4,"api key","invalid api key -> disable drawing layer before base.");
                    map.setalwaysRenderLayerBeforeBase(false);
                }
            }
        }

        // Row-major index in the 2^zoom by 2^zoom grid: at zoom 2, x=1, y=3 it is 3*4+1 = 13.
        long tileNumber = (y * (1 << zoomLevel)) + x;
        // Check if the tile has already been stored in the local cache.
        if (cacheDir != null) {
            for(String ext : extensions){
                // Left-pads numbers of up to 15 digits to exactly 15 and splits them into five
                // 3-digit folders. Tile 13 at zoom 2 with .jpg maps to
                // "2/<layerName>/000/000/000/000/013.jpg".
                String strTileNumber = "000000000000000" + tileNumber;
                strTileNumber = strTileNumber.substring(String.valueOf(tileNumber).length());
                String path = zoomLevel + "/" + layerName + "/" + strTileNumber.substring(0, 3) + "/" + strTileNumber.substring(3, 6) + "/" + strTileNumber.substring(6, 9) + "/" + strTileNumber.substring(9, 12) + "/" + strTileNumber.substring(12, 15) + ext;
                File bitmapFile = new File(cacheDir, path);
                File info = new File(cacheDir, path+".txt");
                // A tile counts as cached only when both the image and its .txt sidecar are
                // readable. Otherwise the next extension is tried, and after that a full download.
                if (bitmapFile.canRead() && info.canRead()) {

                    long lastModified = 0, expired  = 0;
                    long age = -1;
                    BufferedReader br = null;
                    try {
                        String strLine = "";
                        // Sidecar lines are read in order as Last-Modified, Expires and Age.
                        // replaceFirst(".*:", "") drops everything up to the last colon, so only
                        // the millisecond value is parsed. A missing line or a bad number lands in
                        // the catch, which resets the values to 0, 0 and -1: the tile is treated
                        // as expired with no age limit.
                        br = new BufferedReader(new InputStreamReader(new FileInputStream(info)));
                        strLine = br.readLine();
                        lastModified = Long.parseLong(strLine.replaceFirst(".*:",""));
                        strLine = br.readLine();
                        expired = Long.parseLong(strLine.replaceFirst(".*:",""));
                        strLine = br.readLine();
                        age = Long.parseLong(strLine.replaceFirst(".*:",""));
                        strLine = br.readLine();
                        if(strLine != null && strLine.contains("Must-Revalidate")){
                            strLine.replaceAll("Must-Revalidate:","").equals("true");
                        }
                        br.close();
                    } catch (Exception e) {
                        LDLog.log(LDLog.LEVEL_WARN, "read tile cache", e.getMessage());
                        lastModified = 0; expired = 0;  age = -1;
                    }
                    finally {
                        try {
                            // br is still null when the sidecar could not be opened; the exception
                            // that follows is swallowed here.
                            br.close();
                        } catch (Exception e) {
                        }
                    }

                    // Fresh tiles, or any cached tile when forceUseCache is set, are decoded from
                    // disk without network access, under the Map.forceSingleBackgroundThread lock.
                    if(expired > System.currentTimeMillis() || forceUseCache) {
                        synchronized (Map.forceSingleBackgroundThread) {
                            return new Object[]{CACHE_READ_FROM_CACHE, getBitmapFromLocal(zoomLevel, tileNumber, bitmapFile, false, 0l, 0l, -1)};
                        }
                    }
                    else {

                        LDLog.log(LDLog.LEVEL_DEBUG, "", path + " is expired! -> tile age=" + age+", expired="+expired+", current-expired="+(System.currentTimeMillis()-expired));

                        // An expired tile is revalidated while it is no more than age milliseconds
                        // past its expiry, or always when no age was stored. With expiry at T and
                        // age 600000, a call at T+300000 revalidates. A call at T+900000 moves on
                        // to the next extension and, failing that, to a full download.
                        if(age == -1 || System.currentTimeMillis()-expired <= age) {
                            LDLog.log(LDLog.LEVEL_DEBUG, "", path + " valid tile age");

                            // download server image for compare HTTP header
                            try {
                                // Pre-draw: the stale cached bitmap is returned now, and the
                                // thread sends If-Modified-Since and later hands any bitmap it
                                // gets to eachLayerOfTile.
                                if(doPreShowCache && doPreDrawCache) {

                                    updatedTileLoader = new UpdatedTileLoader(this.url(layerURL, x, y, zoomLevel, GETExtraParams, apiKey), cacheDir, zoomLevel, tileNumber, lastModified, expired, bitmapFile,apiReferer, eachLayerOfTile );
                                    updatedTileLoader.start();

                                    LDLog.log(LDLog.LEVEL_DEBUG, "", "pre draw cache for " + tileNumber);

                                    return new Object[]{CACHE_READ_FROM_CACHE, getBitmapFromLocal(zoomLevel, tileNumber, bitmapFile, false, 0l, 0l, -1)};

                                } else { // default.

                                    // Inline revalidation: with no free network permit the tile is
                                    // given up for this call. accept304 lets a 304 reply reuse
                                    // bitmapFile and refresh its sidecar.
                                    if (!Map.semaphoreForNetwork.tryAcquire()) return null;
                                    Object[] obj = new Object[]{CACHE_READ_FROM_SERVER, getBitmapFromURL(this.url(layerURL, x, y, zoomLevel, GETExtraParams, apiKey), cacheDir, zoomLevel, tileNumber, lastModified, expired, bitmapFile,apiReferer, true)};
                                    Map.semaphoreForNetwork.release();
                                    return obj;
                                }

                            } catch (Exception e) {
                                LDLog.log(LDLog.LEVEL_ERROR, "", "Can not read or download tile with error: " + e.getMessage());
                                return null;
                            }
                        }
                        else{
                            continue;
                        }

                    }
                }
            }

        }

        // Download the tile from the server
        try {
            // Full download: lastModified 0 sends an If-Modified-Since of the epoch, and accept304
            // is false, so the body is always decoded.
            if (!Map.semaphoreForNetwork.tryAcquire()) return null;
            Object[] obj = new Object[]{CACHE_READ_FROM_SERVER, getBitmapFromURL(this.url(layerURL, x, y, zoomLevel, GETExtraParams, apiKey), cacheDir, zoomLevel, tileNumber, 0l, 0l, null, apiReferer, false)};
            Map.semaphoreForNetwork.release();
            return obj;
        }
        catch (Exception e){
            LDLog.log(LDLog.LEVEL_ERROR, "download tile from server", e.getMessage());
            return null;
        }

    }

    /**
     * Sends the trimmed key as the key query parameter and reads the whole body as one JSON
     * object. A body with an "error" member, a bad URL, an I/O failure or unparsable JSON all
     * count as invalid. Otherwise the key is valid, and a "layerServer" member, when present,
     * becomes layerURL for every later tile URL.
     */
    private boolean checkApiKey(String apiKeyCheckerUrl, String apiReferer, String apiKey) {
        String src = apiKeyCheckerUrl+"?key="+apiKey.trim();
        LDLog.log(3,"check api key","Check API key with "+apiKeyCheckerUrl+":"+"API referer="+apiReferer);
        URL url  = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Referer","synera://"+apiReferer); // in case that API key uses referrer so always put prefix as "synera://"
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String result = "",line;
            while ((line = br.readLine()) != null) {
                result += line;
            }
            JSONObject jObj = new JSONObject(result);
            if(jObj.has("error")){
                return false;
            }
            else{
                if(jObj.has("layerServer")&&jObj.getString("layerServer") != null) {
                    LDLog.log(3, "check api key", "change service layer url from " + layerURL + " to " + jObj.getString("layerServer"));
                    layerURL = jObj.getString("layerServer");
                }
                else{
                    LDLog.log(3, "check api key", "Can not get new layer service url from result");
                }
            }
        }
        catch (MalformedURLException e){
            LDLog.log(5, "check api key", "URL is invalid.");
            return false;
        }
        catch (IOException e){
            LDLog.log(5, "check api key", "Can not open connection with api checker service.");
            return false;
        }
        catch (JSONException e){
            LDLog.log(5, "check api key", "Reading result error.");
            return false;
        }
        finally {
            didCheckApiKey = true;
        }
        return true;
    }

    /**
     * Get tile URL.
     *
     * @param url       Synera layer url or Custom layer URL
     * @param x
     * @param y
     * @param zoomLevel The zoom level for the tile to load (0-based)
     * @param GETParams Extra GET parameters
     * @return
     */
    public String url(String url, long x, long y, int zoomLevel, Hashtable<String, String> GETParams,String apiKey) {
        // Builds the request from the layerURL field and the tile's x, y and zoom according to
        // layerType. Custom layers, and any type not matched below, keep layerURL unchanged. The
        // GETParams entries are then appended for every type.
        String ret = layerURL;
        BigInteger multiplier;
        BigInteger bigX;
        BigInteger bigY;
        BigInteger imageId;
        if (layerType == LAYER_TYPE_SYNERA) {

            // Synera: imgid is the tile index 2^zoom*y+x times a fixed multiplier, computed in
            // BigInteger so that high zooms cannot overflow a long, and res is the grid width. At
            // zoom 1, x=1, y=0 this gives res=2 and imgid=923456789.
            multiplier =  BigInteger.valueOf(923456789);
            bigX = BigInteger.valueOf(x);
            bigY = BigInteger.valueOf(y);

            imageId = BigInteger.valueOf(2).pow(zoomLevel).multiply(bigY).add(bigX); // (2^zoom*y+x)
            imageId = imageId.multiply(multiplier);
            ret = ret + "?res=" + (long)Math.pow(2,zoomLevel) + "&imgid=" + imageId.toString();
            ret += "&key=" + apiKey;
        } else if(layerType == LAYER_TYPE_TMS){
            // Path is base/zoom/x/row.png, where zoom includes any "zoom-offset" option. A
            // non-numeric offset makes Integer.parseInt throw NumberFormatException out of url(),
            // as it does for the WMTS types too.
            if(ret.endsWith("/")){
                ret = ret + (zoomLevel + Integer.parseInt((options.get("zoom-offset") != null) ? options.get("zoom-offset") : "0"));
            }
            else{
                ret = ret + "/" + (zoomLevel + Integer.parseInt((options.get("zoom-offset") != null) ? options.get("zoom-offset") : "0"));
            }
            ret = ret + "/" + (x);
            // TMS counts rows from the bottom, so y is flipped: at zoom 2, y=0 becomes row 3.
            ret = ret + "/" + ((1 << zoomLevel) - 1 - y) + ".png";

            // handle epsg
            ret = ret.replaceAll("epsg", "EPSG");
        }
        else if(layerType == LAYER_TYPE_WMTS_REST){

            // Path is base/layerName/srs/zoom/x/y.format. Without an "srs" option the srs segment
            // is empty, leaving "//", and format defaults to png.
            if(ret.endsWith("/")){
                ret = ret + layerName;
            }
            else{
                ret = ret + "/" +layerName;
            }

            ret = ret + "/" + ((options.get("srs") != null) ? options.get("srs") : "");
            ret = ret + "/" + (zoomLevel + Integer.parseInt((options.get("zoom-offset") != null) ? options.get("zoom-offset") : "0")) +  "/" + (x)+  "/" + (y);
            ret = ret + "." + ((options.get("format") != null) ? options.get("format") : "png");

        }
        else if (layerType == Layer.LAYER_TYPE_WMTS) {

            // KVP form of WMTS GetTile: TILEMATRIX is zoom plus zoom-offset, row and column are
            // sent unflipped, STYLE defaults to "default" and FORMAT to image/png.
            ret = ret + "?SERVICE=WMTS";
            ret = ret + "&REQUEST=GetTile";
            ret = ret + "&VERSION=1.0.0";
            ret = ret + "&WIDTH=" + 256;
            ret = ret + "&HEIGHT=" + 256;
            ret = ret + "&LAYER=" + layerName;
            ret = ret + "&TILEMATRIXSET=" + ((options.get("srs") != null) ? options.get("srs") : "");
            ret = ret + "&STYLE=" + ((options.get("style") != null) ? options.get("style") : "default");
            ret = ret + "&TILEMATRIX=" + (zoomLevel + Integer.parseInt((options.get("zoom-offset") != null) ? options.get("zoom-offset") : "0"));
            ret = ret + "&TILEROW=" + y;
            ret = ret + "&TILECOL=" + x;
            ret = ret + "&FORMAT=" + ((options.get("format") != null) ? options.get("format") : "image/png");
        } else if (layerType == Layer.LAYER_TYPE_WMS) {

            double size = 0;
            double minX = 0;
            double maxY = 0;
            double minY = 0;
            // srs is trimmed before matching and must match the exact case.
            if(options.get("srs") != null && options.get("srs").trim().equals("EPSG:3857") ) {

                Projections.EPSG3857 p = new Projections.EPSG3857();
                // A tile spans normSize/2^zoom in projection units. BBOX is minX, minY,
                // minX+size, maxY. With an unknown srs, all four stay 0.
                size = p.normSize / (1 << zoomLevel);
                // Example: at zoom 1, x=1, y=0, size is normSize/2, minX is p.minX+size, maxY is
                // p.maxY and minY is p.maxY-size.
                minX = p.minX + (x * size);
                maxY = p.maxY - (y * size);
                minY = maxY - size;

            }

            else if(options.get("srs") != null && options.get("srs").trim().equals("EPSG:4326")) {

                Projections.EPSG4326 p = new Projections.EPSG4326();
                size = p.normSize / (1 << zoomLevel);
                // Longitude grows linearly: column x starts x*size past p.minX.
                minX = p.minX + (x * size) ;
                // The tiles are Web Mercator tiles: rows y and y+1 give the latitudes in degrees.
                maxY = Map.locationYToLat((double) y / (1 << zoomLevel));
                minY = Map.locationYToLat((double) (y + 1) / (1 << zoomLevel));

            } else {
                LDLog.log(LDLog.LEVEL_ERROR,"projection", "UNKNOW projection" + options.get("srs"));
            }

            ret = ret + "?SERVICE=WMS";
            ret = ret + "&REQUEST=GetMap";
            ret = ret + "&VERSION=1.1.1";
            ret = ret + "&WIDTH=" + 256;
            ret = ret + "&HEIGHT=" + 256;
            ret = ret + "&LAYERS=" + layerName;
            ret = ret + "&SRS=" + ((options.get("srs") != null) ? options.get("srs") : "");
            ret = ret + "&STYLES=" + ((options.get("style") != null) ? options.get("style") : "");
            // BBOX is written as minX,minY,maxX,maxY in the WMS 1.1.1 order. EXCEPTIONS=INIMAGE
            // asks the server to report errors inside an image.
            ret = ret + "&BBOX=" + minX + "," + minY + "," + (minX + size) + ',' + maxY;
            ret = ret + "&TRANSPARENT=" +isTransparent; // true/false
            ret = ret + "&TILED=true";
            ret = ret + "&FORMAT=" + ((options.get("format") != null) ? options.get("format") : "image/png");
            ret = ret + "&EXCEPTIONS=INIMAGE";
        }

        // Entries are appended in the Hashtable's iteration order, each joined with "?" when the
        // URL has none yet and with "&" otherwise. After setHD(), an "HD" entry is written as HD=1
        // or HD=0; when the table has no "HD" key, setHD() adds nothing.
        for (String key : GETParams.keySet()) {
            if(key.equals("HD") && useUserHdSetting){
                ret = ret + (ret.contains("?") ? "&" : "?") + "HD=" + (isHD ? "1" : "0");
            }
            else {
                ret = ret + (ret.contains("?") ? "&" : "?") + key + "=" + GETParams.get(key);
            }
        }

        return ret;

    }

    /**
     * Come from GETExtraParams[HD] unless set by setHD().
     *
     * @return
     */
    public boolean isHD() {
        // Without setHD(), HD is on for any value other than a missing entry or "0", so "2" or
        // "true" also count as on.
        if (useUserHdSetting) {
            return isHD;
        }
        else return !(GETExtraParams.get("HD") == null || GETExtraParams.get("HD").equals("0"));
    }

    /**
     * Set HD on/off. Overrides the HD parameter of tile URLs with HD=1 (or HD=0 for HD off).
     *
     * @param isHD
     */
    public void setHD(boolean isHD) {
        // There is no call that clears this override, so the parameter's own HD value is ignored
        // from now on.
        useUserHdSetting = true;
        this.isHD = isHD;
    }

    /**
     * Decodes file with the shared inScaled=false options; a missing or corrupt file is logged and
     * yields null. With modified set (the 304 path), it also rewrites the sidecar with the new
     * times.
     */
    private Bitmap getBitmapFromLocal(int zoomLevel, long tileNumber, File file, boolean modified, long newExpired, long newLastModified,long newAge) {
        Bitmap bitmap = null;
        InputStream imageTextureIs = null;
        try {

            imageTextureIs = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(imageTextureIs, null, bitmapOptions);

            if (modified) {

                //change to new expire time (used by http status 304)
                File f = new File(file.getAbsolutePath()+".txt");
                // createNewFile returns false while the old sidecar exists, so the file is deleted
                // and creation retried until a fresh empty file is made.
                while (!f.createNewFile()) {
                    f.delete();
                };
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f));
                osw.write("Last-Modified:"+newLastModified+"\n");
                osw.write("Expires:"+newExpired+"\n");
                // The third sidecar line holds the age. getTileAt reads it by position and strips
                // everything up to the last colon, so the label is not checked.
                osw.write("Expires:"+newAge+"\n");
                osw.close();

            }
        } catch (Exception e) {
            LDLog.log(LDLog.LEVEL_WARN,getClass().getSimpleName(), "Try to read image cache (" + file.getAbsolutePath() + ") from disk: " + e.getMessage());
        }
        finally {
            try {
                if(imageTextureIs != null)
                    imageTextureIs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            imageTextureIs = null;
        }

        return bitmap;
    }

    /**
     * Downloads src and returns the decoded bitmap, or null on any failure or when the key check
     * marked the key invalid. With accept304, a 304 reply returns the cached bitmapFile instead.
     * Otherwise the body is decoded and, if the caching headers allow it, saved under cacheDir
     * with a new sidecar.
     */
    private Bitmap getBitmapFromURL(String src,File cacheDir, int zoomLevel, long tileNumber, long lastModified, long expired, File bitmapFile,String apiReferer,boolean accept304) {

        if(!apiKeyIsValid && doCheckApiKey) return null;

        URL url  = null;
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        // Options of this download's own: the pool's threads decode at once, and outMimeType is
        // read after the decode.
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inScaled = false;
        try {

            url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();

            // HTTP header store in local and check with server to save time and memory. The pool's
            // threads share this layer's calendar and date format, so they take turns.
            String currentLastModified;
            // Example: lastModified 0 formats as "Thu, 01 Jan 1970 00:00:00 GMT".
            synchronized (this) {
                cal.setTimeInMillis(lastModified);
                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                currentLastModified = sdf.format(cal.getTime())+" GMT";
            }
            connection.setRequestProperty("If-Modified-Since", currentLastModified);
            connection.setRequestProperty("Referer",apiReferer);
            connection.setDoInput(true);
            connection.connect();

            // the status line is stored under the null key
            // Header names are case-insensitive (RFC 9110); the JDK's map is not. Null keeps the status line.
            java.util.Map<String, List<String>> header = new java.util.TreeMap<String, List<String>>(java.util.Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
            header.putAll(connection.getHeaderFields());
            boolean isNullHeaderSupport = true;
            // Lookup by null goes through the nullsFirst comparator. If it threw, 304 replies
            // would never be recognised and expired tiles would always be fetched in full.
            try {
                header.get(null);
            } catch (Exception e) {
                isNullHeaderSupport = false;
                LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(),"Not support using null as a key for HTTP header. Can not get HTTP status code. This will cause sdk to always download a new tile when it is expired.");
            }

            // The status line is the first value under the null key, as in "HTTP/1.1 304 Not
            // Modified". Without accept304, a 304 falls through to reading the body.
            if (isNullHeaderSupport && accept304 && header.get(null).get(0).contains("304")) {
                // Not modified, refresh the cache info and return bitmap from local cache
                LDLog.log(LDLog.LEVEL_DEBUG, getClass().getSimpleName(),"[304] No new image: "+layerName);
                // The new expiry is the old one when this layer has an age from must-revalidate;
                // otherwise it is now plus extend304, which is 15 minutes at first or the last
                // max-age seen. lastModified is kept unchanged.
                return getBitmapFromLocal(zoomLevel, tileNumber, bitmapFile, true, (age != -1)?expired:System.currentTimeMillis() + extend304, lastModified, age);
            }

            // New image tile!
            input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);

            boolean mustRevalidate = false;
            // A response with neither header is returned but never written to disk.
            if (header.get("Cache-Control") != null || header.get("Expires") != null) {

                long tmpExpired = System.currentTimeMillis();
                boolean doCache = false;
                if (header.get("Cache-Control") != null) {

                    String cacheControl = header.get("Cache-Control").get(0);
                    // Directives are checked in precedence order: no-cache before must-revalidate
                    // before max-age. "no-cache, max-age=60" is therefore not cached at all.
                    if(cacheControl.contains("no-cache")){
                        LDLog.log(LDLog.LEVEL_DEBUG, "Cache-Control", "has no-cache, do not cache");
                    }
                    else if(cacheControl.contains("must-revalidate")){
                        // must-revalidate stores the tile already expired, since tmpExpired stays
                        // at now, and records max-age as the layer's age, so getTileAt revalidates
                        // within that window. A later 304 then keeps the old expiry.
                        LDLog.log(LDLog.LEVEL_DEBUG, "Cache-Control", "has must-revalidate, cache but make it expire now");
                        extend304 = 0;
                        doCache = true;
                        mustRevalidate = true;
                        if(cacheControl.contains("max-age=")){
                            // For "public, max-age=600, must-revalidate" the chain gives
                            // "max-age=600, must-revalidate", then "max-age=600", then "600",
                            // which becomes 600000 ms.
                            String strAge = cacheControl.replaceFirst(".*max-age", "max-age").replaceFirst(",.*", "").replaceAll("max-age=", "");
                            if(isNumeric(strAge)) {
                                // parseInt limits the value to int range, and multiplying by 1000L
                                // keeps the millisecond product in a long. A non-numeric value
                                // counts as 0.
                                age = Integer.parseInt(strAge)*1000L;
                            }
                            else{
                                age = 0;
                            }
                        }
                    }
                    else if (cacheControl.contains("max-age=")){
                        long maxAge = 0;
                        // "max-age=3600" yields 3600000 ms: the tile expires an hour after
                        // download, and later 304s on this layer extend it by an hour.
                        String strAge = cacheControl.replaceFirst(".*max-age", "max-age").replaceFirst(",.*", "").replaceAll("max-age=", "");
                        if(isNumeric(strAge)) {
                            maxAge = Integer.parseInt(strAge)*1000L;
                        }
                        else{
                            maxAge = 0;
                        }
                        tmpExpired += maxAge;
                        LDLog.log(LDLog.LEVEL_DEBUG, "Cache-Control", "has max-age, change expired time to " + tmpExpired + "millisec");
                        extend304 = maxAge;
                        doCache = true;
                    }
                    else {
                        // With Cache-Control present but none of the three directives, Expires is
                        // used. If Expires is missing too, the tile is cached with tmpExpired
                        // equal to now, so it is expired at once.
                        if (header.get("Expires") != null) {
                            tmpExpired = timeStringToTimeMillisec(header.get("Expires").get(0));
                            LDLog.log(LDLog.LEVEL_DEBUG, "Cache-Control", "no specific Cache-Control eg public, has expires, use expires");
                            doCache = true;
                        } else {
                            LDLog.log(LDLog.LEVEL_DEBUG, "Cache-Control", "no specific Cache-Control, no expires, cache but make it expire now");
                            doCache = true;
                        }
                    }

                } else { // no Cache-Control
                    if (header.get("Expires") != null) {
                        tmpExpired = timeStringToTimeMillisec(header.get("Expires").get(0));
                        LDLog.log(LDLog.LEVEL_DEBUG, "Cache-Control", "No Cache-Control but has Expires user expires");
                        doCache = true;
                    }
                }
                // cache it
                if (doCache && bitmap != null && cacheDir != null && cacheDir.canWrite()) {
                    // Quality 100 is passed to compress for both formats; PNG is lossless and does
                    // not use it.
                    String imageExtension = ".png";
                    Bitmap.CompressFormat compressFormat= Bitmap.CompressFormat.PNG;
                    // outMimeType is filled in by the decode above through bitmapOptions.
                    // Only image/jpeg is stored as .jpg, and every other type is
                    // re-encoded as PNG.
                    if(bitmapOptions.outMimeType.trim().equals("image/jpeg")){
                        imageExtension = ".jpg";
                        compressFormat = Bitmap.CompressFormat.JPEG;
                    }

                    // Same 15-digit padding and folder split as the lookup in getTileAt, so the
                    // file lands where getTileAt will look for it.
                    String strTileNumber = "000000000000000" + tileNumber;
                    strTileNumber = strTileNumber.substring(String.valueOf(tileNumber).length());
                    String path = zoomLevel + "/" + layerName + "/" + strTileNumber.substring(0, 3) + "/" + strTileNumber.substring(3, 6) + "/" + strTileNumber.substring(6, 9) + "/" + strTileNumber.substring(9, 12) + "/" + strTileNumber.substring(12, 15) + imageExtension;
                    File tmp = new File(cacheDir,path);
                    // mkdirs creates the zoom, layer and five-level folder chain on first use.
                    if(!tmp.getParentFile().exists()){
                        tmp.getParentFile().mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(tmp);
                    bitmap.compress(compressFormat, 100, fos);
                    fos.flush();
                    fos.close();

                    tmp = new File(cacheDir,path+".txt");
                    while (!tmp.createNewFile()) {
                        tmp.delete();
                    };
                    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(tmp));
                    // Last-Modified is stored in milliseconds, parsed from the header or taken as
                    // now, and later becomes the If-Modified-Since value. The Age line carries the
                    // layer-wide field, which is -1 unless a must-revalidate response set it.
                    if(header.get("Last-Modified") != null) {
                        osw.write("Last-Modified:"+timeStringToTimeMillisec(header.get("Last-Modified").get(0))+"\n");
                    }
                    else{
                        osw.write("Last-Modified:"+System.currentTimeMillis()+"\n");
                    }
                    osw.write("Expires:"+tmpExpired+"\n");
                    osw.write("Age:"+age+"\n");
                    if(mustRevalidate){
                        osw.write("Must-Revalidate:true"+"\n");
                    }
                    osw.close();

                }

            } else {
                LDLog.log(LDLog.LEVEL_INFO, "Cache-Control", "no both Cache-Control and Expired");

            }
        } catch (MalformedURLException e) {
            LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), e.getMessage());
            return null;
        } catch (IOException e) {
            LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), e.getMessage());
            return null;
        }
        catch (Exception e){
            LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), e.getMessage());
            return null;
        }
        finally {
            try
            {
                if (input != null) input.close();
                // connection is null when new URL failed; the exception that follows is swallowed.
                connection.disconnect();
            }
            catch (Exception e)
            {

            }
        }

        return bitmap;
    }

    /**
     * Parses an HTTP date into milliseconds. Empty input gives now plus 15 minutes; unparsable
     * input gives now, so the tile counts as expired at once. It is synchronized on the layer, the
     * same lock as the If-Modified-Since block, because it writes parsedDate and cal.
     */
    private synchronized long timeStringToTimeMillisec(String strDate) {

        if(strDate.equals("")){
            LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(), "get empty time string");
            return System.currentTimeMillis() + FIFTEEN_MINUTE;
        }
        // Drops the weekday up to the last comma and the "GMT" suffix, so "Day, dd Mon yyyy
        // HH:mm:ss GMT" becomes "dd Mon yyyy HH:mm:ss", which is then parsed as GMT.
        strDate = strDate.replaceFirst(".*,", "").replaceFirst("GMT", "").trim();
        // A format of its own: the field sdf formats the If-Modified-Since header.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            parsedDate = sdf.parse(strDate.trim());
        } catch (ParseException e) {
            LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(), "Can not parse string: "+e.getMessage());
            return System.currentTimeMillis();
        }
        cal.setTime(parsedDate);
        return cal.getTimeInMillis();
    }

    /**
     * Logs the first value of each header at verbose level. The status line, stored under the null
     * key, is logged without a "key : " prefix.
     */
    public static void printHeader(java.util.Map<java.lang.String, java.util.List<java.lang.String>> header) {

        if (header != null) {
            for (String key : header.keySet()) {
                LDLog.log(LDLog.LEVEL_VERBOSE,"header", (key == null ? "" : key + " : ") + header.get(key).get(0));
            }

        }
    }

    /**
     * Serialises name, type, weight, URL (after any key-check replacement) and zoom range as JSON,
     * with extra parameters nested under "params". Options and the HD override are not included.
     */
    public String toString() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("layerid", layerName);
            jObj.put("layertype", layerType);
            jObj.put("weight", weight);
            jObj.put("layerurl", layerURL);
            jObj.put("minlevel", minLevel);
            jObj.put("maxlevel", maxLevel);
            if (GETExtraParams != null) {
                JSONObject jObjParams = new JSONObject();
                for (String key : GETExtraParams.keySet()) {
                    jObjParams.put(key, GETExtraParams.get(key));
                }
                jObj.put("params", jObjParams);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }

    public boolean isTransparent() {
        return isTransparent;
    }

    public void setTransparent(boolean isTransparent) {
        this.isTransparent = isTransparent;
    }

    public void cancelLoadUpdatedTile(){
       // Reaches only the most recently started loader, and its interrupt() leaves the download
       // running.
       if(updatedTileLoader != null){
           updatedTileLoader.interrupt();
       }
    }

    public Hashtable<String,String> getOptions(){
        return options;
    }
    public void setOptions(Hashtable<String,String> options){
        // Stores the caller's table itself, so the caller's later changes show up in URLs. url()
        // reads the keys zoom-offset, srs, style and format.
        this.options = options;
    }
    public void setGETExtraParams(Hashtable<String,String> GETExtraParams){
        // Copies the mappings, so the caller's later edits don't reach this layer;
        // getGETExtraParams() by contrast returns the live table.
        this.GETExtraParams = new Hashtable<String,String> (GETExtraParams);
    }

    public Hashtable<String, String> getGETExtraParams() {
        return GETExtraParams;
    }

    public boolean isDoPreDrawCache() {
        return doPreDrawCache;
    }

    public void setDoPreDrawCache(boolean doPreDrawCache) {
        this.doPreDrawCache = doPreDrawCache;
    }

    public void setProjection(Projections projection) {
        this.projection = projection;
    }

    public Projections getProjection(){
        return this.projection;
    }

    /**
     * True only when the text parses as an int; values beyond int range or with spaces give false,
     * and callers then use 0.
     */
    private boolean isNumeric(String number){
        try {
            Integer.parseInt(number);
        }
        catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Background thread for pre-draw: it revalidates one cached tile and, when a bitmap comes
     * back, hands it to the tile's layer holder. It calls the outer getBitmapFromURL, so it shares
     * the layer's age, extend304 and date fields with foreground loads.
     */
    class UpdatedTileLoader extends Thread {
        private String src;
        private File cacheDir;
        private int zoomLevel;
        private long tileNumber;
        private long lastModified;
        private long expired;
        private File bitmapFile;
        private String apiReferer;
        private Map.Tile.EachLayerOfTile eachLayerOfTile;
        private boolean canceled;

        public UpdatedTileLoader(String src,File cacheDir, int zoomLevel, long tileNumber, long lastModified, long expired, File bitmapFile,String apiReferer,Map.Tile.EachLayerOfTile eachLayerOfTile){
            this.src = src;
            this.cacheDir = cacheDir;
            this.zoomLevel = zoomLevel;
            this.tileNumber = tileNumber;
            this.lastModified = lastModified;
            this.expired = expired;
            this.bitmapFile = bitmapFile;
            this.apiReferer = apiReferer;
            this.eachLayerOfTile = eachLayerOfTile;
        }

        @Override
        public void run() {
            // The work runs on this thread. The Thread was created without a Runnable target, so
            // super.run() does nothing more.
            doInBackground();
            super.run();
        }

        protected Void doInBackground() {
            LDLog.log(LDLog.LEVEL_DEBUG,"pre-draw", layerName+": start download... "+tileNumber);
            // accept304 is true, so an unchanged tile returns as the cached bitmap with a
            // refreshed sidecar and is still handed over below.
            Bitmap bm = getBitmapFromURL(src,cacheDir, zoomLevel, tileNumber, lastModified, expired, bitmapFile,apiReferer,true);
            if (isCancelled()) {
                LDLog.log(LDLog.LEVEL_DEBUG,"pre-draw", "canceled "+tileNumber);
                return null;
            }
            if(bm == null){
                LDLog.log(LDLog.LEVEL_DEBUG,"pre-draw", "bitmap is null "+tileNumber);
                return null;
            }
            eachLayerOfTile.sourceType = CACHE_READ_FROM_SERVER_PREDRAW;
            eachLayerOfTile.setRealTile(bm);
            eachLayerOfTile.setTextureStatus(Map.Tile.EachLayerOfTile.TEXTURE_NOT_LOADED);
            LDLog.log(LDLog.LEVEL_DEBUG,"pre-draw", "Real tile is ready! "+tileNumber);

            return null;
        }

        @Override
        public void interrupt() {
            // the download is left to finish; the thread is not interrupted
        }

        private boolean isCancelled() {
            return canceled;
        }
    }

}
