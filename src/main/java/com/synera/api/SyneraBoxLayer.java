/*
 * Configures a tile Layer for a caller-given host. It sends GET parameters c=1, proj=epsg3857 and
 * mode set to the key, and adds HD=1 when the screen density exceeds DENSITY_TO_USE_HD.
 */
package com.synera.api;

import android.content.Context;

import java.util.Hashtable;

public class SyneraBoxLayer extends Layer{

	public SyneraBoxLayer(Context context, String host, String key, int layerLevel, int startZoomLevel, int endZoomLevel){
		super(context, key, LAYER_TYPE_SYNERA, layerLevel, host, startZoomLevel, endZoomLevel);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("c", "1");
		params.put("proj", "epsg3857");
		params.put("mode", key);
		if (density > DENSITY_TO_USE_HD) {
			params.put("HD", "1");
		}
		setGETExtraParams(params);
	}
}
