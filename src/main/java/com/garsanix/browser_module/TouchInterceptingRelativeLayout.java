/*
 * A RelativeLayout that hides itself when a touch reaches it unhandled, then runs an optional
 * callback. Touches that a child consumes never get here, and a clickable layout consumes touches
 * in super.onTouchEvent, so it never hides.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class TouchInterceptingRelativeLayout extends RelativeLayout
{
	Runnable hiddenRunnable = null;

	public TouchInterceptingRelativeLayout(Context context)
	{
		super(context);
	}

	public TouchInterceptingRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TouchInterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (super.onTouchEvent(ev))
			return true;

		// Hides on the first unhandled event of a gesture. Returning false means later events of
		// that gesture are not delivered here.
		setVisibility(View.GONE);
		if (hiddenRunnable != null)
			hiddenRunnable.run();
		return false;
	}

	public void setOnHiddenRunnable(Runnable hiddenRunnable)
	{
		this.hiddenRunnable = hiddenRunnable;
	}
}
