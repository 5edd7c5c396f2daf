/*
 * Click, long-click and double-click callbacks for a Line, each given a Line array and returning a
 * boolean.
 */
package com.synera.api;

public interface ILineListener {
	public boolean onLineClick(final Line line, Line[] lines);
	public boolean onLineLongClick(final Line line, Line[] lines);
	public boolean onLineDoubleClick(final Line line, Line[] lines);
}
