/*
 * Plain holder of four public double edges; nothing here checks their order.
 */
package com.synera.api.type;

/**
 * A rectangle in double precision, such as a bound in longitude and latitude.
 */
public class RectD {
	public double left;
	public double top;
	public double right;
	public double bottom;
}
