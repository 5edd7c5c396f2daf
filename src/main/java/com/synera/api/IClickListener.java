/*
 * Callbacks for plain taps, long presses and double taps, each reporting either a map location or
 * a Bundle.
 */
package com.synera.api;

import android.os.Bundle;

import com.synera.api.type.MapLocation;

/**
 * Taps on the map. type is one of Map.CLICK_ON_MAP, CLICK_ON_PIN and DOUBLE_CLICK_ON_MAP; the
 * long click Bundle holds the Map.LONGCLICK_BUNDLE_* values.
 */
public interface IClickListener {
	public void onClick(MapLocation location, int type);
	public void onLongClick(Bundle data);
	public void onDoubleClick(MapLocation location, int type);
}
