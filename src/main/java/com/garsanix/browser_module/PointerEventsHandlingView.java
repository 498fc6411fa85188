/*
 * A plain View that passes generic pointer, hover and touch events to one optional listener before
 * the default dispatch; the superclass runs only if the listener returns false. It also replaces
 * the mouse pointer over it with a transparent 1x1 icon. Touch dispatch requests pointer capture
 * on API 26 and up, and it flags the icon for rebuilding unless the event comes from a gamepad.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

@SuppressWarnings("deprecation")
public class PointerEventsHandlingView extends View
{
	/**
	 * Starts true so that the first onResolvePointerIcon call builds the icon.
	 */
	private boolean iconNeedsUpdate = true;
	private OnTouchListener touchListener;
	private PointerIcon pointerIcon;

	public PointerEventsHandlingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// Builds a transparent 1x1 pointer icon
	private void createPointerIcon()
	{
		// Below API 24 no icon is built and pointerIcon stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			pointerIcon = PointerIcon.create(Bitmap.createBitmap(new int[] { 0 }, 1, 1, Bitmap.Config.ARGB_8888), 0, 0);
	}

	@Override
	protected boolean dispatchGenericPointerEvent(MotionEvent event)
	{
		if (touchListener != null)
			return touchListener.onTouch(this, event) || super.dispatchGenericPointerEvent(event);
		else
			return super.dispatchGenericPointerEvent(event);
	}

	@Override
	protected boolean dispatchHoverEvent(MotionEvent event)
	{
		if (touchListener != null)
			return touchListener.onTouch(this, event) || super.dispatchHoverEvent(event);
		else
			return super.dispatchHoverEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			requestPointerCapture();

		if (!GamepadDetector.isGamepadEvent(event))
			iconNeedsUpdate = true;

		if (touchListener != null)
			return touchListener.onTouch(this, event) || super.dispatchTouchEvent(event);
		else
			return super.dispatchTouchEvent(event);
	}

	@Override
	public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex)
	{
		if (iconNeedsUpdate)
			createPointerIcon();
		return pointerIcon;
	}

	public void setOnDispatchPointerEventListener(OnTouchListener listener)
	{
		touchListener = listener;
	}
}
