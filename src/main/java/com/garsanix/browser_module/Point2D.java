/*
 * Mutable point of two float coordinates with in-place assignment, copying and exact equality.
 */
package com.garsanix.browser_module;

public class Point2D {
	public float x, y;

	public void set (float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public void copyFrom (Point2D source)
	{
		x = source.x;
		y = source.y;
	}

	public boolean equalsPoint (Point2D point)
	{
		return x == point.x && y == point.y;
	}
}
