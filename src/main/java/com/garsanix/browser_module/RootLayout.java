/*
 * A root FrameLayout that hands captured pointer events and pointer-capture changes to two
 * listeners set from outside. Both listeners are called without null checks, so they must be set
 * before pointer capture starts.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class RootLayout extends FrameLayout
{
	private OnTouchListener capturedTouchListener;
	private PointerCaptureListener captureListener;

	public RootLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean dispatchCapturedPointerEvent(MotionEvent event)
	{
		// The listener's return value alone decides whether the event is consumed; there is no
		// fallback to the default dispatch.
		return capturedTouchListener.onTouch(this, event);
	}

	@Override
	public void onPointerCaptureChange(boolean hasCapture)
	{
		super.onPointerCaptureChange(hasCapture);
		captureListener.onPointerCaptureChange(hasCapture);
	}

	public void setOnDispatchCapturedPointerEventListener(OnTouchListener listener)
	{
		capturedTouchListener = listener;
	}

	public void setOnPointerCaptureChangeListener(PointerCaptureListener listener)
	{
		captureListener = listener;
	}

	public interface PointerCaptureListener
	{
		void onPointerCaptureChange(boolean hasCapture);
	}
}
