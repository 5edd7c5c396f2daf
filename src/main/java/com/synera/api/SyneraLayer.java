package com.synera.api;

import android.content.Context;

import java.util.Hashtable;

/**
 * Same parameters as SyneraBoxLayer, but the tile host is fixed. On screens with density above 1,
 * HD=1 is added.
 */
public class SyneraLayer extends Layer {

	public SyneraLayer(Context context, String key, int layerLevel, int startZoomLevel, int endZoomLevel){
		super(context, key, LAYER_TYPE_SYNERA, layerLevel, "http://ms2.synera.com/mmmap/img.php", startZoomLevel, endZoomLevel);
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
