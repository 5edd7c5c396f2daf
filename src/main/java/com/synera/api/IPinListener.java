/*
 * Click, long-click and double-click callbacks for a Pin, each given a Pin array and returning a
 * boolean.
 */
package com.synera.api;

public interface IPinListener {
	public boolean onPinClick(Pin pin, Pin[] pins);
	public boolean onLongClickPin(Pin pin, Pin[] pins);
	public boolean onPinDoubleClick(Pin pin, Pin[] pins);
}
