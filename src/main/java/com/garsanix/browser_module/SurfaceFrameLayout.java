/*
 * Draws its child view tree into an external Surface, and only while a frame budget lasts. When
 * the first child is dirty, draw refills pendingFrames to 60 or to at least 2, depending on the
 * RedrawController. Each draw spends one frame; while frames remain, it locks a hardware canvas,
 * scales it to the surface, draws the children and posts the result. The controller and listener
 * must be set before the first draw and before any size change.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public class SurfaceFrameLayout extends FrameLayout
{
	public interface FrameListener
	{
		void onFrameBegin();

		void onFrameDrawn();

		void onSurfaceSizeChanged();
	}

	public interface RedrawController
	{
		boolean shouldRedrawFrames();
	}

	PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, 0);
	private RedrawController controller;
	private FrameListener frameListener;
	/**
	 * reflectionAvailable is cleared after a failed lookup, so the reflective lookup is tried at
	 * most once.
	 */
	private boolean drewFrame, reflectionAvailable = true;
	/**
	 * pendingFrames is the remaining budget. redrawFrameCount and minFrameCount are the two refill
	 * levels.
	 */
	private int minFrameCount, redrawFrameCount, pendingFrames;
	private Method lockCanvasMethod;
	private Surface surface;

	public SurfaceFrameLayout(Context context)
	{
		super(context);
		initDrawing();
	}

	public SurfaceFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initDrawing();
	}

	public SurfaceFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initDrawing();
	}

	private void initDrawing()
	{
		// A ViewGroup that will not draw skips draw(Canvas); clearing the flag routes each frame
		// through the override below.
		setWillNotDraw(false);
		// Number of frames drawn after the child is invalidated
		redrawFrameCount = 60;
		minFrameCount = 2;
	}

	private Canvas lockCanvas()
	{
		Canvas canvas = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			// Before API 23 lockHardwareCanvas isn't public, so look it up by reflection
			if (lockCanvasMethod == null && reflectionAvailable)
			{
				try
				{
					lockCanvasMethod = surface.getClass().getDeclaredMethod("lockHardwareCanvas");
					lockCanvasMethod.setAccessible(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Prevent us from trying every single draw if there's a problem
				if (lockCanvasMethod == null)
					reflectionAvailable = false;
			}

			// If reflection failed, this falls back to a software canvas over the whole surface.
			if (lockCanvasMethod != null)
				try
				{
					canvas = (Canvas)lockCanvasMethod.invoke(surface);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			else
				canvas = surface.lockCanvas(null);
		}
		else
			canvas = surface.lockHardwareCanvas();
		return canvas;
	}

	public boolean consumeDrawnFlag()
	{
		boolean result = drewFrame;
		drewFrame = false;
		return result;
	}

	public void requestFrames()
	{
		// Only raises the budget, so a larger pending count, such as 60, is never cut down to 2.
		if (pendingFrames < minFrameCount)
			pendingFrames = minFrameCount;
	}

	@Override
	public void draw(Canvas canvas)
	{
		// Requires at least one child, and only the first child's dirty state is checked.
		if (getChildAt(0).isDirty())
			if (controller.shouldRedrawFrames())
				pendingFrames = redrawFrameCount;
			else if (pendingFrames < minFrameCount)
				pendingFrames = minFrameCount;

		boolean draw = pendingFrames > 0;
		// The counter is decremented even on skipped frames, so it goes negative after the budget
		// runs out and stays at zero or below until refilled.
		pendingFrames--;

		if (!draw)
		{
			// onFrameBegin is called only for skipped frames.
			frameListener.onFrameBegin();
			return;
		}

		drewFrame = true;
		// With no surface, the frame is still flagged as drawn, but nothing is rendered, not even
		// to the window canvas.
		if (surface != null)
		{
			// Surface access must be synchronized
			synchronized (SurfaceFrameLayout.this)
			{
				try
				{
					canvas = lockCanvas();
					// For example, a 1920x1080 surface under a 960x540 view gives a scale of 2 on
					// each axis.
					canvas.scale(canvas.getWidth() / (float)getWidth(), canvas.getHeight() / (float)getHeight());
					canvas.setDrawFilter(drawFilter);

					try
					{
						super.draw(canvas);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// A failure inside super.draw is caught above, so the canvas is still posted.
					// A failure while locking or posting skips onFrameDrawn.
					surface.unlockCanvasAndPost(canvas);
					if (frameListener != null)
						frameListener.onFrameDrawn();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		frameListener.onSurfaceSizeChanged();
	}

	public void setController(RedrawController controller)
	{
		this.controller = controller;
	}

	public void setListener(FrameListener frameListener)
	{
		this.frameListener = frameListener;
	}

	public void setSurface(Surface surface)
	{
		this.surface = surface;
	}
}
