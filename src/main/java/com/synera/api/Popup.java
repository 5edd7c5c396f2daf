/*
 * Renders a popup card with a drop shadow and a callout triangle into a Bitmap, in one of three
 * styles. The simple style sizes the card to its wrapped text. The default style lays out a
 * fixed-size card with title, subtitle, highlight bar, picture, body and contact lines. The image
 * style returns the picture alone. createPopup picks the renderer from popupStyle, and the default
 * and image styles get their picture through getImage. getImage either decodes a bundled resource
 * at once or starts a background thread that downloads from url, writes the shared image field,
 * sets requireReload and calls requestRender, so a later createPopup call can pick up the result.
 */
package com.synera.api;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.synera.api.logging.LDLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Popup {
	public static final int POPUP_STYLE_SIMPLE = 0;
	public static final int POPUP_STYLE_DEFAULT = 1;
	public static final int POPUP_STYLE_IMAGE = 2;
	
	/**
	 * In the download thread, if either requested dimension equals -1 the bitmap keeps its decoded
	 * size instead of being scaled.
	 */
	public static final int AUTO_WIDTH = -1;
	public static final int AUTO_HEIGHT = -1; 
	
	/**
	 * Placeholder texts are drawn until the matching setter replaces them; every text setter also
	 * sets requireReload.
	 */
	private String title = "No title";
	private String subtitle = "No subtitle";
	private String text = "No content...";
	private String warning = "no highlight text";
	private String email = "-";
	private String link = "-";
	private String tel = "-";
	
	/**
	 * Select where getImage takes the picture from; resourceType starts at RESOURCE_URL, so
	 * without a setImage call the default url is downloaded.
	 */
	public static final short RESOURCE_NO_IMG 		= 0;
	public static final short RESOURCE_RESOURCEID 	= 1;
	public static final short RESOURCE_URL 			= 2;
	
	private PopupLoadImageThread 	loadImageThread;
	public short 					resourceType = RESOURCE_URL;
	/**
	 * Cached picture shared by getImage, createPopup and the download thread; getImage treats null
	 * and recycled alike as needing a reload.
	 */
	private Bitmap 					image;
	
	public int						width = Popup.AUTO_WIDTH;
	public int						height = Popup.AUTO_HEIGHT;
	public short 					animationState = 0;
	
	private int						popupStyle = Popup.POPUP_STYLE_SIMPLE;
	private boolean					requiredRecycle = true;
	
	private float[] 				highlightBoxColor;

	private Resources 				resources;
	/**
	 * Read by the download thread when it runs, not when it is created, so a setImage(String) call
	 * before it starts changes what is fetched.
	 */
	private String 					url = "http://images.example/popup_noimg.png";
	private int 					resourceId;

	/**
	 * This class only ever sets this to true, from the text setters and after a download, and
	 * never resets it.
	 */
	public boolean 					requireReload = true; 
	
	/**
	 * resources must be non-null for getImage to load anything; with null it returns null for
	 * every resource type.
	 */
	public Popup(Resources resources){
		this.resources = resources;
	}
	
	public Popup(Resources resources, String title){
		this.resources	= resources;
		this.title		= title;
	}
	
	public Popup(Resources resources, String title, String text){
		this.resources = resources;
		this.title = title;
		this.text = text;
	}
	
	/**
	 * Image style with no Resources: if this bitmap is later recycled, getImage returns null and
	 * createPopup falls back to a 1x1 placeholder.
	 */
	public Popup(Bitmap image){
		popupStyle = POPUP_STYLE_IMAGE;
		this.image = image;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
		requireReload = true;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
		requireReload = true;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		requireReload = true;	
	}
	public String getWarning() {
		return warning;
	}
	public void setWarning(String warning) {
		this.warning = warning;
		requireReload = true;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
		requireReload = true;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
		requireReload = true;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
		requireReload = true;
	}
	
	/**
	 * The array is stored and returned by reference, so changes the caller makes to it show
	 * through.
	 */
	public void setHighlightBoxColor(float[] color){
		highlightBoxColor = color;
	}
	
	public float[] getHighlightBoxColor(){
		return highlightBoxColor;
	}
	
	/**
	 * windowHeight and requestRender are ignored by the simple style, which computes its own
	 * height; an unknown popupStyle yields null.
	 */
	public Bitmap createPopup(int windowWidth, int windowHeight, IRequestRender requestRender){
		if(popupStyle == POPUP_STYLE_SIMPLE) return createSimplePopup(windowWidth);
		else if(popupStyle == POPUP_STYLE_DEFAULT) return createDefaultPopup(windowWidth, windowHeight, requestRender);
		else if(popupStyle == POPUP_STYLE_IMAGE){
			// The cached bitmap itself is returned, so the caller shares it with this object.
			if(image != null && image.isRecycled() == false) return image;
			else {
				Bitmap bm = getImage(windowWidth, windowHeight, false, requestRender);
				// While a URL download is pending getImage returns null, so a 1x1 transparent
				// bitmap keeps the result non-null.
				if(bm == null) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
				else return bm;
			}
		}
		else return null;
	}
	
	/**
	 * Every offset below is in pixels from the card's top-left corner; the picture is a square of
	 * side imageWH and the body text runs in the column to its right.
	 */
	private Bitmap createDefaultPopup(int windowWidth, int windowHeight, IRequestRender requestRender){
		/*
		 * Settings all field here.
		 */
		Bitmap popupBitmap;
		int imageMargin = 40;
		int remainPopupSizePadding = 20;
		int imageLeft 		= remainPopupSizePadding;
		int imageTop 		= 170+remainPopupSizePadding;
		int calloutWidth 	= 70;
		int calloutHeight 	= 70;
		int contentTextMargin = 30;
		int contentTextLineHeight = 35;
		int contentTextSpace = 150;
		int contentTextSize = 28;
		int warningLeft = remainPopupSizePadding;
		int warningTextSize = 30;
		int warningTextTop = 125;
		int warningHeight = 60;
		int warningTop = 115;
		int titleTextSize = 32;
		int titleLeft = 30;
		int titleTop= 55;
		int subtitleTextSize = 28;
		int subtitleLeft = titleLeft;
		int subtitleTop = 95;
		int lineSeparateTitle = 65;
		int lineLeft = remainPopupSizePadding;
		int telTop = 145;
		int linkTop = 110;
		int emailTop = 75;
		
		// The extra 20 px width and 90 px height leave room for the shadow and the 70 px callout
		// drawn below the card.
		popupBitmap = Bitmap.createBitmap(windowWidth+remainPopupSizePadding, windowHeight+90, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(popupBitmap);
		popupBitmap.eraseColor(Color.TRANSPARENT);
		
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setShadowLayer(5, 5, 5, Color.argb(0xc0, 0x00, 0x00, 0x00));
		
		/*
		 * Draw main windows.
		 */
		canvas.drawRoundRect(new RectF(0, 0, windowWidth, windowHeight), 30, 30, paint);
		
		/*
		 * Draw call out below main windows.
		 */
		Path triPath = new Path();
	    // The triangle's base sits on the card's bottom edge; with windowWidth 600 it runs from x
	    // 265 to 335 and the tip is at (300, windowHeight + 70).
	    triPath.moveTo(windowWidth/2 - calloutWidth/2, 	windowHeight);
	    triPath.lineTo(windowWidth/2, 					windowHeight + calloutHeight);
	    triPath.lineTo(windowWidth/2 + calloutWidth/2, 	windowHeight);
	    triPath.close();
	    canvas.drawPath(triPath, paint);

	    TextPaint textPaint = new TextPaint();
	    /*
		 * Draw title text.
		 */
	    textPaint.setTextSize(titleTextSize);
	    textPaint.setAntiAlias(true);
	    textPaint.setFakeBoldText(true);
	    textPaint.setARGB(255, 34, 34, 34);   
	    // Grows j until the width of characters [0, j) reaches windowWidth - 60, the string ends,
	    // or a newline is met; if text remains, the title is cut at j - 3 and "..." is appended.
	    int i=0,j=0;
	    String tmpTitle = title;
	    while(StaticLayout.getDesiredWidth(tmpTitle, i, j, textPaint)<(windowWidth-titleLeft*2)){
	    	j++;
	    	if(j>=tmpTitle.length())break;
	    	// A newline stops the scan with j past it, which always triggers the ellipsis;
	    	// "AB\nCD" ends with j = 3 and becomes "...".
	    	if(tmpTitle.charAt(j) == '\n'){
	    		j++;
	    		break;
	    	}
	    }
	    // Math.max keeps the cut index non-negative when j is below 3.
	    if(j<tmpTitle.length()) tmpTitle = tmpTitle.substring(0, Math.max(0, j-3))+"...";
	    canvas.drawText(tmpTitle, titleLeft, titleTop, textPaint);
	    
	    /*
		 * Draw line separate between title text and subtitle text.
		 */
	    textPaint.setFakeBoldText(false);
	    textPaint.setARGB(255, 208, 208, 208);
	    canvas.drawLine(lineLeft, lineSeparateTitle, windowWidth-lineLeft, lineSeparateTitle, textPaint);
	    
	    /*
		 * Draw subtitle text.
		 */
	    textPaint.setFakeBoldText(false);
	    textPaint.setARGB(255, 102, 102, 125);
	    textPaint.setTextSize(subtitleTextSize);
	    tmpTitle = subtitle;
	    i=0;j=0;
	    while(StaticLayout.getDesiredWidth(tmpTitle, i, j, textPaint)<(windowWidth-titleLeft*2)){
	    	j++;
	    	if(j>=tmpTitle.length())break;
	    	if(tmpTitle.charAt(j) == '\n'){
	    		j++;
	    		break;
	    	}
	    }
	    if(j<tmpTitle.length()) tmpTitle = tmpTitle.substring(0, Math.max(0, j-3))+"...";
	    canvas.drawText(tmpTitle, subtitleLeft, subtitleTop, textPaint);
	    
		/*
		 * Draw highlight text box.
		 */
	    paint.setARGB(255, 0xff, 0xde, 0x16);
	    // Clearing the shadow makes the highlight bar and everything drawn after it flat.
	    paint.setShadowLayer(0, 0, 0, Color.BLACK);
	    // Corner radius 0 draws a plain rectangle inset 20 px on both sides.
	    canvas.drawRoundRect(new RectF(warningLeft, warningTop, warningLeft+windowWidth-warningLeft*2, warningTop+warningHeight), 0, 0, paint);
	    
	    /*
	     * Draw highlight text.
	     */
	    textPaint.setColor(Color.WHITE);
	    textPaint.setTextSize(warningTextSize);
	    textPaint.setTextAlign(Align.CENTER);
	    textPaint.setFakeBoldText(true);
	    // Centre alignment makes x the middle of the card; the baseline is 125 + 30 = 155.
	    canvas.drawText(warning, windowWidth/2, warningTextTop+warningTextSize, textPaint);
	    
	    /*
	     * Draw image.
	     */
	    int imageWH = windowHeight-(warningTop+warningHeight+imageMargin);
	    // The picture fills the height below the highlight bar minus a 40 px margin; with
	    // windowHeight 400, imageWH = 400 - (115 + 60 + 40) = 185.
	    Bitmap popupBitmapTmp = getImage(imageWH, imageWH, false, requestRender);
	    if(popupBitmapTmp != null){
		    paint.setStyle(Style.STROKE);
		    paint.setColor(Color.LTGRAY);
		    paint.setStrokeWidth(5);
		    canvas.drawBitmap(popupBitmapTmp, null, new Rect(imageLeft, imageTop, imageWH+imageLeft, imageTop+imageWH), paint);
		    // getImage returns the cached image field itself, so recycling here also recycles the
		    // cache, and the next getImage call decodes or downloads it again.
		    popupBitmapTmp.recycle();
		    paint.setStyle(Style.STROKE);
		    paint.setStrokeWidth(20);
		    paint.setColor(Color.WHITE);
		    // A 20 px white rounded stroke just outside the square frames the picture and hides
		    // its corners.
		    canvas.drawRoundRect(new RectF(imageLeft-5, imageTop-5, imageLeft-5+imageWH+5, imageTop+imageWH+5), 30, 30, paint);
	    }
	    
	    /*
	     * Draw text inside popup.
	     */
	    textPaint.setARGB(0xFF, 34, 34, 34);
	    textPaint.setTextSize(contentTextSize);
	    textPaint.setTextAlign(Align.LEFT);
	    textPaint.setFakeBoldText(true);
	    String tmpText = text;
	    int j1=imageTop+contentTextSize;
	    // Each pass takes the longest prefix whose measured width stays under windowWidth -
	    // imageWH - 60, draws it and removes it; j is at least 1, so every pass consumes text and
	    // the loop ends.
	    while(tmpText.length()!=0){
	    	/*
	    	 * Check length text that can be draw inside popup in one line.
	    	 * If it can't draw in one line, we will draw rest text from previous cursor(i).
	    	 */
	    	i=0;j=0;
		    while(StaticLayout.getDesiredWidth(tmpText, i, j, textPaint)<(windowWidth-imageWH-contentTextMargin*2)){
		    	j++;
		    	if(j>=tmpText.length())break;
		    	if(tmpText.charAt(j) == '\n'){
		    		j++;
		    		break;
		    	}
		    }
		    /*
		     * Draw text in one line.
		     */
		    String drawText = tmpText.substring(i, j);
		    canvas.drawText(drawText,  imageWH+contentTextMargin , j1, textPaint);
		    tmpText = tmpText.substring(j);
		    j1+=contentTextLineHeight;
		    // Wrapping stops once the baseline passes windowHeight - 150, leaving room for the
		    // contact lines; the rest of the text is not drawn.
		    if(j1>(windowHeight-contentTextSpace))break;
	    }
	    
	    /*
		 * Draw last line text such as telephone number, link and email.
		 */
	    textPaint.setFakeBoldText(false);
	    // Contact lines are anchored to the bottom; with windowHeight 400 their baselines are 283,
	    // 318 and 353, each cut to the body column width.
	    canvas.drawText(cuttext("Tel: "+tel, windowWidth-(imageWH+contentTextMargin*2), textPaint), imageWH+contentTextMargin , windowHeight-telTop+contentTextSize, textPaint);
	    canvas.drawText(cuttext("Link: "+link, windowWidth-(imageWH+contentTextMargin*2), textPaint), imageWH+contentTextMargin , windowHeight-linkTop+contentTextSize, textPaint);
	    canvas.drawText(cuttext("Email: "+email, windowWidth-(imageWH+contentTextMargin*2), textPaint), imageWH+contentTextMargin , windowHeight-emailTop+contentTextSize, textPaint);
		
	    /*
		 * Return completed bitmap popup.
		 */
	    return popupBitmap;
	}
	
	/**
	 * Works in two passes over the same wrapping rule: the first only counts lines to size the
	 * bitmap, the second draws them.
	 */
	private Bitmap createSimplePopup(int width){
		Bitmap bm;
		/*
		 * Settings all fields here.
		 */
		int titleTextSize = 35;
		int titleTextMargin = 20;
		int contentTextMargin = 30;
		int contentTextSize = 35;
		int contentLineSpace = 15;
		int calloutWidth = 70;
		int calloutHeight = 70;
		
		/*
		 * Get height of the popup that can fit the text inside.
		 */
		TextPaint textPaint = new TextPaint();
	    textPaint.setARGB(0xFF, 34, 34, 34);
	    textPaint.setTextSize(contentTextSize);
	    textPaint.setTextAlign(Align.LEFT);
	    textPaint.setFakeBoldText(false);
	    textPaint.setColor(Color.BLACK);
	    String tmpText = text;
	    // j1 gains 50 per wrapped line from a start of 50, and the subtraction after the loop
	    // removes one step, leaving 50 per line.
	    int j1=contentTextSize+contentLineSpace;
	    while(tmpText.length()!=0){
	    	/*
	    	 * Check length text that can be draw inside popup in one line.
	    	 */
	    	int i=0, j=0;
		    while(StaticLayout.getDesiredWidth(tmpText, i, j, textPaint)<(width-contentTextMargin*2)){
		    	j++;
		    	if(j>=tmpText.length())break;
		    	if(tmpText.charAt(j) == '\n'){
		    		j++;
		    		break;
		    	}
		    }
		    /*
		     * Advance to next line.
		     */
		    tmpText = tmpText.substring(j);
		    j1+=contentTextSize+contentLineSpace;
	    }
	    // Three lines give j1 = 50 + 150 - 50 = 150 and popupHeight = 40 + 35 + 150 + 60 = 285;
	    // empty text gives j1 = 0 and height 135.
	    j1 -= (contentTextSize+contentLineSpace);
	    
		/*
		 * Create bitmap with correct height.
		 */
		int popupHeight = titleTextMargin*2+titleTextSize+j1+contentTextMargin*2;
		int remainPopupSizePadding = 20;
		bm = Bitmap.createBitmap(width+remainPopupSizePadding, popupHeight+90, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bm);
		bm.eraseColor(Color.TRANSPARENT);

	    /*
	     * Create border and inner color of popup.
	     */
	    Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setShadowLayer(5, 5, 5, Color.argb(0xc0, 0x00, 0x00, 0x00));
		canvas.drawRoundRect(new RectF(0, 0, width, popupHeight), 30, 30, paint);
		
		/*
		 * Draw call out below main windows.
		 */
		Path triPath = new Path();
	    triPath.moveTo(width/2 - calloutWidth/2, popupHeight);
	    triPath.lineTo(width/2, 				popupHeight + calloutHeight);
	    triPath.lineTo(width/2 + calloutWidth/2, popupHeight);
	    triPath.close();
	    canvas.drawPath(triPath, paint);
		
	    /*
		 * Draw title text in popup.
		 */
	    textPaint.setTextSize(titleTextSize);
	    textPaint.setFakeBoldText(true);
	    // The title is cut with an ellipsis to the width between the 20 px margins, using the bold
	    // 35 px paint set just above.
	    canvas.drawText(cuttext(title, width-titleTextMargin*2, textPaint), titleTextMargin, titleTextMargin + titleTextSize, textPaint);
		
	    /*
	     * Draw line separating title and text.
	     */
	    textPaint.setARGB(255, 0xa0, 0xa0, 0xa0);
	    canvas.drawLine(titleTextMargin, titleTextMargin*2 + titleTextSize, width-titleTextMargin, titleTextMargin*2 + titleTextSize, textPaint);
	    
	    /*
	     * Draw text inside popup.
	     */
	    textPaint.setFakeBoldText(false);
	    textPaint.setColor(Color.BLACK);
	    textPaint.setTextSize(contentTextSize);
	    // The first body baseline is 40 + 35 + 30 + 35 = 140, below the separator line at y 75.
	    j1=titleTextMargin*2 + titleTextSize + contentTextMargin + contentTextSize;
	    tmpText = text;
	    while(tmpText.length()!=0){
	    	/*
	    	 * Check length text that can be draw inside popup in one line.
	    	 * If it can't draw in one line, we will draw rest text from previous cursor(i).
	    	 */
	    	int i=0, j=0;
		    while(StaticLayout.getDesiredWidth(tmpText, i, j, textPaint)<(width-contentTextMargin*2)){
		    	j++;
		    	if(j>=tmpText.length())break;
		    	if(tmpText.charAt(j) == '\n'){
		    		j++;
		    		break;
		    	}
		    }
		    /*
		     * Draw text in line.
		     */
		    String drawText = tmpText.substring(i, j);
		    tmpText = tmpText.substring(j);
		    canvas.drawText(drawText, contentTextMargin, j1, textPaint);
		    j1+=contentTextSize+contentLineSpace;
	    }
		
	    /*
		 * Return completed bitmap.
		 */
	    return bm;
	}
	
	/**
	 * Reloads when forced, or when the cache is null or recycled, recycling any live cached bitmap
	 * first; otherwise it returns the cache untouched.
	 */
	public Bitmap getImage(int reqWidth, int reqHeight, boolean requireReLoad, IRequestRender requestRender){
		if(requireReLoad == true || this.image == null || image.isRecycled()==true){
			if(this.image != null && this.image.isRecycled() == false) image.recycle();
			if(resources == null) return null;
			else if( 	resourceType == RESOURCE_NO_IMG 
					|| 	resourceType == RESOURCE_RESOURCEID){
				// RESOURCE_NO_IMG leaves the cache null; a resource id is decoded synchronously
				// with power-of-two subsampling for the requested size.
				if(resourceType == RESOURCE_NO_IMG) image = null;
				else image = decodeSampledBitmapFromResource(resources, resourceId, reqWidth, reqHeight);
			}
			else {
				// A URL load clears the cache and returns null at once; the picture appears only
				// after the new thread finishes.
				image = null;
				// run never checks the interrupt flag, so an older thread can still finish and
				// write image after a newer one has started.
				if(loadImageThread != null) loadImageThread.interrupt();
				loadImageThread = new PopupLoadImageThread(reqWidth, reqHeight, requestRender);
				loadImageThread.start();
			}
		}
		return image;
	}
	
	/**
	 * Neither overload sets requireReload or clears the cache, so a cached picture stays until
	 * getImage is asked to reload.
	 */
	public void setImage(Resources resources, int id){
		this.resourceType = RESOURCE_RESOURCEID;
		this.resources = resources;
		resourceId = id;
	}
	
	public void setImage(String url){
		this.resourceType = RESOURCE_URL;
		this.url = url;
	}
	
	/**
	 * Same truncation as the title and subtitle in createDefaultPopup: the text is kept whole if
	 * it fits in width, otherwise it is cut at j - 3 with "..." appended.
	 */
	private String cuttext(String text, int width, TextPaint textPaint){
		String tmpTitle = text;
	    int i=0,j=0;
	    while(StaticLayout.getDesiredWidth(tmpTitle, i, j, textPaint)<(width)){
	    	j++;
	    	if(j>=tmpTitle.length())break;
	    	if(tmpTitle.charAt(j) == '\n'){
	    		j++;
	    		break;
	    	}
	    }
	    if(j<tmpTitle.length()) tmpTitle = tmpTitle.substring(0, Math.max(0, j-3))+"...";
	    return tmpTitle;
	}
	
	/**
	 * The first decode reads only the bounds into options; any exception in either pass makes the
	 * method return null.
	 */
	public Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		Bitmap bm = null;
		// First decode with inJustDecodeBounds=true to check dimensions
		try{
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeResource(res, resId, options);
	
		    // Calculate inSampleSize
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	
		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
		    bm = BitmapFactory.decodeResource(res, resId, options);
		}
		catch(Exception e){
			return null;
		}
	    return bm;
	}
	
	/**
	 * Doubles the factor while both halved dimensions divided by it stay above the request; raw
	 * 2000x1500 with a 185x185 request gives 8, so the decode is about 250x188.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,  int reqWidth, int reqHeight){
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if(height > reqHeight || width > reqWidth){

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight 
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}

	public int getPopupStyle() {
		return popupStyle;
	}

	public void setPopupStyle(int popupStyle) {
		this.popupStyle = popupStyle;
	}

	public boolean isRequireRecycle() {
		return requiredRecycle;
	}

	public void setRequireRecycle(boolean requiredRecycle) {
		this.requiredRecycle = requiredRecycle;
	}
	
	/**
	 * Inner thread that reads the outer url and writes the outer image and requireReload fields.
	 */
	class PopupLoadImageThread extends Thread{
		private IRequestRender requestRender;
		private int reqWidth, reqHeight;
		private BitmapFactory.Options options;

	    public PopupLoadImageThread(int reqWidth, int reqHeight, IRequestRender requestRender){
	    	this.reqWidth = reqWidth;
	    	this.reqHeight = reqHeight;
	    	options = new BitmapFactory.Options();
	    	// inScaled false keeps the downloaded pixels free of density scaling.
	    	options.inScaled = false;
	    	this.requestRender = requestRender;
	    }
	    
	    @Override
	    public void run(){
	    	try{
	    		LDLog.log(LDLog.LEVEL_INFO, "net", "Download popup image from Internet.");
	    		URL netUrl = new URL(url);
	    		HttpURLConnection conn = (HttpURLConnection)netUrl.openConnection();
	    		InputStream is = conn.getInputStream();
	    		Bitmap bm = BitmapFactory.decodeStream(is, null, options);
	    		is.close();
	    		conn.disconnect();
	    		// Scales to exactly reqWidth x reqHeight without keeping the aspect ratio; if
	    		// decoding returned null, the resulting exception is caught below and image stays
	    		// null.
	    		if(reqWidth != AUTO_WIDTH && reqHeight != AUTO_HEIGHT) image = Bitmap.createScaledBitmap(bm, reqWidth, reqHeight, true);
	    		else{
	    			LDLog.log(LDLog.LEVEL_INFO, "net", "Not scale due to AUTO_WIDTH/AUTO_HEIGHT is set.");
	    			image = bm;
	    		}
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	// These steps run after a failure too, so requestRender is called even when image is
	    	// still null; requestRender must be non-null.
	    	LDLog.log(LDLog.LEVEL_INFO, "net", "Download image done.");
	    	requireReload = true;
	    	requestRender.requestRender("popup download image finished");
	        super.run();
	    }
	}
}
