/*
 * Renders a browser surface texture to the screen and maps touches back to surface pixels. It
 * draws the texture either flat in one pane or as a curved quad drawn twice in side-by-side panes,
 * with optional gray margin bars. The outer FrameLayout stacks an OesTextureSurfaceView, which
 * supplies the texture, under a BrowserGLView whose GlRenderer draws it on the GL thread. Public
 * setters forward to the renderer, and those that change layout are queued with queueEvent. The
 * SurfaceFrameLayout listener drives the cycle: onFrameBegin wakes the waiting draw, and
 * onFrameDrawn resizes the texture when needsRedraw is set and requests the next render. drawFrame
 * reads the layout given to setSurfaceFrameLayout, so that call has to come before rendering
 * starts.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES10;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.garsanix.browser_module.GlUtils.Quad;
import com.garsanix.browser_module.GlUtils.ShaderProgram;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BrowserDrawingView extends FrameLayout
{
	private OesTextureSurfaceView surfaceView;
	private BrowserGLView browserView;
	/**
	 * Uptime of the last texture resize; updateLayout ignores calls within 500 ms of it.
	 */
	private long lastDrawTime;
	/**
	 * Set when zoom, UI scale or surface size change, and cleared only by a completed
	 * updateLayout; a throttled call leaves it set, so the next drawn frame retries.
	 */
	private boolean needsRedraw;
	/**
	 * Left, split and right margins summed, in percent as passed to setMargins.
	 */
	private float marginSum;

	/**
	 * Feeds the minimum texture width in updateLayout; it is 0 until setUiScale runs, which gives
	 * a minimum of 512 + 520 = 1032.
	 */
	private float uiScale;

	public BrowserDrawingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		surfaceView = new OesTextureSurfaceView(context);
		addView(surfaceView);
		browserView = new BrowserGLView(context);
		addView(browserView);
	}

	public void requestRender()
	{
		browserView.requestRender();
	}

	public void setCameraAngles(float offsetX, float offsetY, float tiltAngle, float yawAngle)
	{
		browserView.setCameraAngles(offsetX, offsetY, tiltAngle, yawAngle);
	}

	/**
	 * Arguments are percentages of the view size; the renderer stores them as ratios and rebuilds
	 * its viewports on the GL thread.
	 */
	public void setMargins(int split, int right, int top, int left, int bottom)
	{
		browserView.setMargins(split, right, top, left, bottom);
		marginSum = left + split + right;
	}

	public void handleTouch(Point2D point)
	{
		browserView.handleTouch(point);
	}

	public void setBrowserVisible(boolean visible, Runnable onComplete)
	{
		browserView.setBrowserVisible(visible, onComplete);
	}

	public void updateLayout()
	{
		long newTime = SystemClock.uptimeMillis();
		if(newTime - lastDrawTime < 500)
			return;

		// The target is the zoomed pane size clamped to the surface size: a 980x900 pane at zoom
		// 1.2 gives 1176x1080, which a 1080x1920 surface clamps to 1080x1080.
		float scale = getScale();
		int visibleWidth = (int)(getBrowserWidth() * scale);
		int visibleHeight = (int)(getBrowserHeight() * scale);
		int viewWidth = surfaceView.getSurfaceWidth();
		int viewHeight = surfaceView.getSurfaceHeight();
		int newWidth = visibleWidth < viewWidth ? visibleWidth : viewWidth; // Smaller
		int newHeight = visibleHeight < viewHeight ? visibleHeight : viewHeight; // Smaller
		// Minimum width follows the UI scale, reduced by the share taken by the margins
		int minWidth = (int)(512 + 312 * ((uiScale - .5f) / -.3f));
		// E.g. uiScale .5 gives 512 and uiScale .2 gives 512 + 312 = 824; with marginSum 10 and
		// newWidth 900, the next line subtracts (int)(0.1 * 900 / 0.9) = 100, leaving 724.
		minWidth -= (int)(0.01f * marginSum * (newWidth / (1f - 0.01f * marginSum)));
		Log.e("sdf", "Visible size: " + visibleWidth + ", " + visibleHeight +
				", View size: " + viewWidth + ", " + viewHeight + ", Min width: " + minWidth);
		// Both sides scale by one factor, so the aspect ratio holds: 600x400 with minWidth 724
		// becomes 724x482.
		if(newWidth < minWidth)
		{
			float newScale = (float)(minWidth) / (float)newWidth;
			newWidth = (int)(newWidth * newScale);
			newHeight = (int)(newHeight * newScale);
		}
		surfaceView.setTextureSize(newWidth, newHeight);
		// Only a completed resize restarts the 500 ms window and clears the pending flag.
		lastDrawTime = newTime;
		needsRedraw = false;
	}

	public boolean isDualPane()
	{
		return browserView.isDualPane();
	}

	public int getBrowserHeight()
	{
		return browserView.getBrowserHeight();
	}

	public int getBrowserWidth()
	{
		return browserView.getBrowserWidth();
	}

	public float getScale()
	{
		return browserView.getScale();
	}

	public int getSurfaceTextureHeight()
	{
		return surfaceView.getTextureHeight();
	}

	public int getSurfaceTextureWidth()
	{
		return surfaceView.getTextureWidth();
	}

	public void setMarginsVisible(boolean visible)
	{
		browserView.setMarginsVisible(visible);
	}

	public void setScale(float scale)
	{
		browserView.setScale(scale);
	}

	public void setSurfaceFrameLayout(SurfaceFrameLayout frameLayout)
	{
		surfaceView.setSurfaceFrameLayout(frameLayout);
		frameLayout.setListener(new SurfaceFrameLayout.FrameListener()
		{
			@Override
			public void onFrameBegin()
			{
				// Wakes drawFrame, which waits on this same monitor for up to 100 ms when a drawn
				// frame was flagged.
				synchronized(surfaceView)
				{
					surfaceView.notify();
				}
			}

			@Override
			public void onFrameDrawn()
			{
				// Resizes before requesting the next frame, so that frame already uses the new
				// texture size.
				if(needsRedraw)
					updateLayout();
				surfaceView.requestFrameUpdate();
				requestRender();
			}

			@Override
			public void onSurfaceSizeChanged()
			{
				needsRedraw = true;
			}
		});
	}

	public void setUiScale(float uiScale)
	{
		this.uiScale = uiScale;
		needsRedraw = true;
	}

	/**
	 * A GL surface with an ES 2 context kept across pause that renders only on request. Setters
	 * that change viewports or pane mode are queued onto the GL thread, while camera angles and
	 * touch mapping reach the renderer directly on the caller's thread.
	 */
	private class BrowserGLView extends GLSurfaceView
	{
		private GlRenderer renderer;

		public BrowserGLView(Context context)
		{
			super(context);
			setEGLContextClientVersion(2);
			setPreserveEGLContextOnPause(true);
			setEGLConfigChooser(new MsaaConfigChooser(true, 0, 0));
			GLES20.glEnable(GLES10.GL_MULTISAMPLE);
			getHolder().setFormat(PixelFormat.OPAQUE);
			renderer = new GlRenderer();
			setRenderer(renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}

		private void applyScale(float value)
		{
			renderer.setZoom(value);
			renderer.updateViewports();
		}

		private void applyMarginsVisible(boolean visible)
		{
			renderer.setShowMargins(visible);
		}

		/**
		 * onComplete runs on the GL thread, right after the mode switch.
		 */
		private void applyBrowserVisible(boolean value, Runnable onComplete)
		{
			renderer.setDualPane(value);
			onComplete.run();
		}

		private void refreshLayout()
		{
			renderer.updateViewports();
		}

		public float getScale()
		{
			return renderer.getZoom();
		}

		public void setScale(float value)
		{
			queueEvent(() -> applyScale(value));
		}

		public void setCameraAngles(float offsetX, float offsetY, float tiltAngle, float yawAngle)
		{
			renderer.setCameraAngles(offsetX, offsetY, tiltAngle, yawAngle);
		}

		public void setMargins(int split, int right, int top, int left, int bottom)
		{
			// The ratios are written here, but the scissor and viewport sizes derived from them
			// are rebuilt only by the queued refreshLayout.
			renderer.setMargins(split, right, top, left, bottom);
			queueEvent(() -> refreshLayout());
		}

		public void handleTouch(Point2D point)
		{
			renderer.handleTouch(point);
		}

		public void setMarginsVisible(boolean visible)
		{
			queueEvent(() -> applyMarginsVisible(visible));
		}

		public void setBrowserVisible(boolean visible, Runnable onComplete)
		{
			queueEvent(() -> applyBrowserVisible(visible, onComplete));
		}

		public int getBrowserWidth()
		{
			return renderer.getBrowserWidth();
		}

		public int getBrowserHeight()
		{
			return renderer.getBrowserHeight();
		}

		public boolean isDualPane()
		{
			return renderer.isDualPane();
		}

		private class GlRenderer implements Renderer
		{
		private int textureId;
		private ShaderProgram defaultProgram;
		private ShaderProgram blurEffect;
		private float offsetX;
		private float offsetY;
		private float tiltAngle;
		private float yawAngle;
		public int viewWidth;
		public int viewHeight;
		/**
		 * Fractions of the view size, from the setMargins percentages (5 becomes 0.05).
		 */
		public float splitRatio;
		public float rightMarginRatio;
		public float topMarginRatio;
		public float leftMarginRatio;
		public float bottomMarginRatio;
		public boolean dualPane = true;
		public boolean showMargins;

		private float[] identityMatrix = new float[16];
		private float[] projectionMatrix = new float[16];
		private float[] leftModelMatrix = new float[16];
		private float[] rightModelMatrix = new float[16];
		private float[] leftViewMatrix = new float[16];
		private float[] rightViewMatrix = new float[16];
		private float[] leftInverseMatrix = new float[16];
		private float[] rightInverseMatrix = new float[16];
		private float zoom;
		private ScissorRect scissorRect = new ScissorRect();
		private ViewportRect leftViewport = new ViewportRect();
		private ViewportRect rightViewport = new ViewportRect();
		private ViewPlane leftPlane = new ViewPlane(leftModelMatrix, leftInverseMatrix);
		private ViewPlane rightPlane = new ViewPlane(rightModelMatrix, rightInverseMatrix);
		private ViewPlane centerPlane = new ViewPlane(identityMatrix, identityMatrix);
		/**
		 * handleTouch maps both the camera point and the point one unit ahead of it through a
		 * pane's model matrix, which gives the pane's facing direction and distance.
		 */
		private float[] cameraOrigin = new float[] { 0f, 0f, -50f, 1f };
		private float[] planeOrigin = new float[] { 0f, 0f, -49f, 1f };
		private float[] mappedPoint = new float[4];
		private float[] clipPoint = new float[4];
		private Quad flatQuad = new Quad(1f, 1f, 1f);
		private Quad curvedQuad = new Quad(41.666664f, 41.666664f, 50f);
		private long frameTimestamp = 1512253520816L;

		public GlRenderer()
		{
			Matrix.setIdentityM(identityMatrix, 0);
			GlUtils.buildOrthoMatrix(0, -1.2f, -1.2f, -100f, projectionMatrix);
		}

		/**
		 * Rebuilds the requested matrices from one snapshot of the camera state. A model matrix
		 * rotates about X by tilt, then about Y by yaw, then translates by the scaled offsets, and
		 * its view matrix is projection times model. An inverse applies the negated steps in
		 * reverse order, so it undoes the model matrix. Rebuilding a model clears that plane's
		 * computed flag, so handleTouch recomputes it.
		 */
		private void updateMatrices(boolean forModels, boolean forRight, boolean forInverse, boolean forRightInverse)
		{
			float localYaw;
			float localTilt;
			float localOffsetX;
			float offsetX_right;
			float localOffsetY;

			// Copy the camera state under lock
			synchronized(projectionMatrix)
			{
				// Read under the same lock as setCameraAngles, so all four values come from a
				// single call.
				localTilt = tiltAngle;
				localYaw = yawAngle;
				localOffsetX = offsetX * 180.1224f;
				// Both panes get the same horizontal offset, so the left and right matrices come
				// out equal.
				offsetX_right = offsetX * 180.1224f;
				localOffsetY = offsetY * 180.1224f;
			}

			// Model matrices
			if(forModels || forRight)
				synchronized(leftModelMatrix)
				{
					if(forRight && forModels)
					{
						Matrix.setRotateM(leftModelMatrix, 0, localTilt, 1, 0, 0);
						// The tilt rotation is shared, then each copy gets its own yaw and offset.
						System.arraycopy(leftModelMatrix, 0, rightModelMatrix, 0, leftModelMatrix.length);
						Matrix.rotateM(leftModelMatrix, 0, localYaw, 0, 1f, 0f);
						Matrix.rotateM(rightModelMatrix, 0, localYaw, 0f, 1f, 0f);
						Matrix.translateM(leftModelMatrix, 0, localOffsetX, localOffsetY, 0f);
						Matrix.translateM(rightModelMatrix, 0, offsetX_right, localOffsetY, 0f);
						leftPlane.computed = rightPlane.computed = false;
						Matrix.multiplyMM(leftViewMatrix, 0, projectionMatrix, 0, leftModelMatrix, 0);
						Matrix.multiplyMM(rightViewMatrix, 0, projectionMatrix, 0, rightModelMatrix, 0);
					}
					else if(forModels)
					{
						Matrix.setRotateM(leftModelMatrix, 0, localTilt, 1, 0, 0);
						Matrix.rotateM(leftModelMatrix, 0, localYaw, 0f, 1f, 0f);
						Matrix.translateM(leftModelMatrix, 0, localOffsetX, localOffsetY, 0f);
						leftPlane.computed = false;
						Matrix.multiplyMM(leftViewMatrix, 0, projectionMatrix, 0, leftModelMatrix, 0);
					}
					else if(forRight)
					{
						Matrix.setRotateM(rightModelMatrix, 0, localTilt, 1, 0, 0);
						Matrix.rotateM(rightModelMatrix, 0, localYaw, 0f, 1f, 0f);
						Matrix.translateM(rightModelMatrix, 0, offsetX_right, localOffsetY, 0f);
						rightPlane.computed = false;
						Matrix.multiplyMM(rightViewMatrix, 0, projectionMatrix, 0, rightModelMatrix, 0);
					}
				}

			//Inverse matrices
			if(forInverse || forRightInverse)
				synchronized(leftInverseMatrix)
				{
					if(forInverse)
					{
						Matrix.setIdentityM(leftInverseMatrix, 0);
						Matrix.translateM(leftInverseMatrix, 0, -localOffsetX, -localOffsetY, 0f);
						Matrix.rotateM(leftInverseMatrix, 0, -localYaw, 0f, 1f, 0f);
						Matrix.rotateM(leftInverseMatrix, 0, -localTilt, 1, 0, 0);
					}

					if(forRightInverse)
					{
						Matrix.setIdentityM(rightInverseMatrix, 0);
						Matrix.translateM(rightInverseMatrix, 0, -offsetX_right, -localOffsetY, 0f);
						Matrix.rotateM(rightInverseMatrix, 0, -localYaw, 0f, 1f, 0f);
						Matrix.rotateM(rightInverseMatrix, 0, -localTilt, 1, 0, 0);
					}
				}
		}

		/**
		 * Clears the margin strips to gray with scissor tests and leaves the panes untouched. The
		 * left and right bars run full height, and the center bar sits between the two panes at
		 * pane height. The top and bottom bars start after the left margin and span two pane
		 * widths plus the split. The right bar starts after one pane, or after both panes and the
		 * split in dual mode, and is drawn one pixel wider than its margin.
		 */
		private void drawScissorBars()
		{
			int browserWidth = getBrowserWidth();
			int browserHeight = getBrowserHeight();
			GLES20.glClearColor(.25f, .25f, .25f, .5f);
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			if(scissorRect.leftWidth > 0)
			{
				GLES20.glScissor(0, 0, scissorRect.leftWidth, viewHeight);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			if(isDualPane() && scissorRect.centerWidth > 0)
			{
				GLES20.glScissor(browserWidth + scissorRect.leftWidth, scissorRect.bottomHeight, scissorRect.centerWidth, browserHeight);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			if(scissorRect.rightWidth > 0)
			{
				int additionalOffset = isDualPane() ? scissorRect.centerWidth + browserWidth : 0;
				additionalOffset += scissorRect.leftWidth;
				GLES20.glScissor(browserWidth + additionalOffset, 0, scissorRect.rightWidth + 1, viewHeight);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			if(scissorRect.topHeight > 0)
			{
				GLES20.glScissor(scissorRect.leftWidth, scissorRect.bottomHeight + browserHeight,
						browserWidth * 2 + scissorRect.centerWidth, scissorRect.topHeight);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			if(scissorRect.bottomHeight > 0)
			{
				GLES20.glScissor(scissorRect.leftWidth, 0, browserWidth * 2 + scissorRect.centerWidth, scissorRect.bottomHeight);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
		}

		public float getZoom()
		{
			return zoom;
		}

		/**
		 * Also flags the outer view, so the next drawn frame resizes the texture to the new zoomed
		 * size; setting an unchanged value does nothing.
		 */
		public void setZoom(float value)
		{
			if(zoom != value)
			{
				zoom = value;
				needsRedraw = true;
				BrowserDrawingView.this.requestRender();
			}
		}

		/**
		 * May run off the GL thread; the lock pairs with the snapshot in updateMatrices.
		 */
		public void setCameraAngles(float offsetX, float offsetY, float tiltAngle, float yawAngle)
		{
			synchronized(projectionMatrix)
			{
				this.offsetX = offsetX;
				this.offsetY = offsetY;
				this.tiltAngle = tiltAngle;
				this.yawAngle = yawAngle;
			}
			BrowserDrawingView.this.requestRender();
		}

		public void setMargins(int split, int right, int top, int left, int bottom)
		{
			splitRatio = 0.01f * split;
			rightMarginRatio = 0.01f * right;
			topMarginRatio = 0.01f * top;
			leftMarginRatio = 0.01f * left;
			bottomMarginRatio = 0.01f * bottom;
			BrowserDrawingView.this.requestRender();
		}

		/**
		 * Converts a view touch, in place, into pixel coordinates on the browser surface. It
		 * removes the margins, flips y to GL's bottom-up order, clamps to the pane area and picks
		 * a pane. It then casts a ray from the camera through the point onto that pane's plane,
		 * maps the hit through the inverse matrix into quad space and scales it to surface pixels.
		 */
		public void handleTouch(Point2D point)
		{
			boolean isDual = isDualPane();
			int browserWidth = getBrowserWidth();
			int browserHeight = getBrowserHeight();
			int mouseAreaWidth = isDual ?
					browserWidth + scissorRect.centerWidth + browserWidth : browserWidth;
			point.x -= scissorRect.leftWidth;
			point.y = viewHeight - point.y - scissorRect.bottomHeight;
			if(point.x < 0)
				point.x = 0;
			if(point.x > mouseAreaWidth)
				point.x = mouseAreaWidth - 1;
			if(point.y < 0)
				point.y = 0;
			if(point.y > browserHeight)
				point.y = browserHeight - 1;
			// In dual mode the right half of the touch area maps through leftPlane and the rest
			// through rightPlane, matching updateViewports, where leftViewport lies right of
			// center.
			boolean right = point.x > mouseAreaWidth / 2 && isDual;
			ViewPlane plane;
			if(right)
			{
				// Shifts the right pane's x to start at 0, like a single pane.
				point.x -= scissorRect.centerWidth + browserWidth;
				if(point.x < 0)
					point.x = 0;
				plane = leftPlane;
			}
			else
			{
				if(point.x > browserWidth - 1)
					point.x = browserWidth - 1;
				plane = isDual ? rightPlane : centerPlane;
			}
			// The plane data is cached, but drawFrame rebuilds both model matrices every frame and
			// clears their flags, so the cache lasts until the next frame; centerPlane uses
			// identity matrices and stays computed once set.
			if(!plane.computed)
			{
				synchronized(leftInverseMatrix)
				{
					updateMatrices(false, false, right, !right);
					// The model matrices are written under leftModelMatrix's lock
					synchronized(leftModelMatrix)
					{
						Matrix.multiplyMV(mappedPoint, 0, plane.modelMatrix, 0, cameraOrigin, 0);
						Matrix.multiplyMV(plane.eyeLocal, 0, plane.modelMatrix, 0, planeOrigin, 0);
					}
				}
				// eyeLocal becomes the direction from the mapped camera to the mapped plane
				// origin, and planeDistance is its dot product with the mapped camera position.
				plane.eyeLocal[0] -= mappedPoint[0];
				plane.eyeLocal[1] -= mappedPoint[1];
				plane.eyeLocal[2] -= mappedPoint[2];
				plane.planeDistance = plane.eyeLocal[0] * mappedPoint[0] + plane.eyeLocal[1] * mappedPoint[1] + plane.eyeLocal[2] * mappedPoint[2];
				plane.computed = true;
			}
			// Normalizes to -1..1: with browserWidth 801, x 0 gives -1, 400 gives 0 and 800 gives
			// 1. In dual mode the result is also divided by zoom to undo the viewport scaling.
			point.x = 2f * point.x / (browserWidth - 1) - 1f;
			point.y = 2f * point.y / (browserHeight - 1) - 1f;
			if(isDual)
			{
				point.x /= zoom;
				point.y /= zoom;
			}
			// Ray parameter at which the direction (x, y, -1.2) meets the plane, so clipPoint is
			// the hit point.
			float scale = (plane.planeDistance + plane.eyeLocal[2] * 0f) /
					(plane.eyeLocal[0] * point.x + plane.eyeLocal[1] * point.y + plane.eyeLocal[2] * -1.2f);
			clipPoint[0] = point.x * scale;
			clipPoint[1] = point.y * scale;
			clipPoint[2] = scale * -1.2f;
			clipPoint[3] = 1f;
			// Goes back into the quad's own space, then is divided by the quad size to reach
			// -1..1.
			Matrix.multiplyMV(mappedPoint, 0, plane.inverseMatrix, 0, clipPoint, 0);
			mappedPoint[0] /= curvedQuad.getWidth();
			mappedPoint[1] /= curvedQuad.getHeight();
			int surfaceWidth = surfaceView.getSurfaceWidth();
			int surfaceHeight = surfaceView.getSurfaceHeight();
			// Maps -1..1 to 0..size-1 and flips y, because surface pixels count from the top.
			point.x = 0.5f * (mappedPoint[0] + 1f) * (surfaceWidth - 1);
			point.y = 0.5f * (mappedPoint[1] + 1f) * (surfaceHeight - 1);
			point.y = surfaceHeight - point.y;
		}

		public void setShowMargins(boolean visible)
		{
			showMargins = visible;
			BrowserDrawingView.this.requestRender();
		}

		/**
		 * Width of one pane, which is what remains after the margins, halved in dual mode; e.g.
		 * width 2000 with a 2% split and no side margins gives (2000 - 40) / 2 = 980.
		 */
		public int getBrowserWidth()
		{
			if(isDualPane())
				return (viewWidth - (scissorRect.leftWidth + scissorRect.centerWidth + scissorRect.rightWidth)) / 2;
			else
				return viewWidth - (scissorRect.leftWidth + scissorRect.rightWidth);
		}

		public void setDualPane(boolean isDual)
		{
			this.dualPane = isDual;
			BrowserDrawingView.this.requestRender();
		}

		public int getBrowserHeight()
		{
			return viewHeight - (scissorRect.bottomHeight + scissorRect.topHeight);
		}

		public boolean isDualPane()
		{
			return dualPane;
		}

		/**
		 * Turns the margin ratios into pixel scissor sizes, then places the two pane viewports
		 * around the window center and builds matrices that draw the zoomed pane inside each. It
		 * depends on viewWidth and viewHeight from onSurfaceChanged and runs on the GL thread.
		 */
		public void updateViewports()
		{
			// Update scissor boxes
			scissorRect.centerWidth = (int)(splitRatio * viewWidth);
			scissorRect.rightWidth = (int)(rightMarginRatio * viewWidth);
			scissorRect.leftWidth = (int)(leftMarginRatio * viewWidth);
			scissorRect.topHeight = (int)(topMarginRatio * viewHeight);
			scissorRect.bottomHeight = (int)(bottomMarginRatio * viewHeight);

			// Main calculation algorithm
			int browserWidth = getBrowserWidth();
			int browserHeight = getBrowserHeight();
			// A split that rounds to 0% gets no gap, one that rounds to 1% gets 0.5% of the width,
			// and a larger split gets 1%; the gap is trimmed from both sides of each viewport.
			int splitPercents = (int)(100 * splitRatio + 0.5f);
			int gap = splitPercents == 0 ? 0 : splitPercents == 1 ?
					(int)(0.005f * viewWidth) : (int)(0.01f * viewWidth); // 0.5% or 1.0%
			int lcMargin = 0;
			int rcMargin = 0;
			int windowCenter = scissorRect.leftWidth + browserWidth + scissorRect.centerWidth / 2;
			int leftLimit = windowCenter - (scissorRect.centerWidth + browserWidth);
			// A viewport that reaches past an edge is clamped there, loses its gap and shrinks by
			// half the split on the side facing the center. E.g. width 2000, 2% split, no side
			// margins: the center is 1000 and the limits -20 and 2020 clamp to 0 and 2000, giving
			// rightViewport x 0 width 980 and leftViewport x 1020 width 980.
			if(leftLimit < 0)
			{
				lcMargin = scissorRect.centerWidth / 2;
				gap = 0;
				leftLimit = 0;
			}
			int rightLimit = windowCenter + (scissorRect.centerWidth + browserWidth);
			if(rightLimit > viewWidth)
			{
				rightLimit = viewWidth;
				rcMargin = scissorRect.centerWidth / 2;
				gap = 0;
			}
			rightViewport.x = leftLimit + gap;
			rightViewport.y = 0;
			rightViewport.width = windowCenter - leftLimit - (rcMargin + gap * 2);
			rightViewport.height = viewHeight;
			leftViewport.x = windowCenter + lcMargin + gap;
			leftViewport.y = 0;
			leftViewport.width = rightLimit - windowCenter - (lcMargin + gap * 2);
			leftViewport.height = viewHeight;
			// Offset of the pane's drawn area inside each viewport, which is 0 for both in the
			// example above.
			int leftOffset = scissorRect.leftWidth + browserWidth + scissorRect.centerWidth - leftViewport.x;
			int rightOffset = scissorRect.leftWidth - rightViewport.x;
			int bottomOffset = scissorRect.bottomHeight;
			// These terms keep a zoomed pane centered: at zoom 1 they cancel, while at zoom 1.2 a
			// 980-wide pane draws 1176 wide, starting 98 pixels further left.
			float horizontalCenter = browserWidth * .5f;
			float verticalCenter = browserHeight * .5f;
			int newWidth = (int)(browserWidth * zoom);
			int newHeight = (int)(browserHeight * zoom);
			horizontalCenter *= zoom;
			verticalCenter *= zoom;

			// Apply data to build matrices
			GlUtils.buildViewportMatrix((int)(leftOffset + browserWidth * .5f - horizontalCenter),
					(int)(bottomOffset + browserHeight * .5f - verticalCenter),
					newWidth, newHeight, leftViewport.width, leftViewport.height, 1f, leftViewport.matrix);
			GlUtils.buildViewportMatrix((int)(rightOffset + browserWidth * .5f - horizontalCenter),
					(int)(bottomOffset + browserHeight * .5f - verticalCenter),
					newWidth, newHeight, rightViewport.width, rightViewport.height, 1f, rightViewport.matrix);
		}

		/**
		 * Draws one frame on the GL thread. It rebuilds both model matrices and clears to black,
		 * then, under the surfaceView lock, may wait for the next surface frame and binds the
		 * external texture. It draws either one flat quad in the pane rectangle or the curved quad
		 * in both viewports, and then the margin bars if they are shown.
		 */
		public void drawFrame()
		{
			updateMatrices(true, true, false, false);
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			GLES20.glClearColor(0f, 0f, 0f, 1f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			synchronized(surfaceView)
			{
				// When a frame was flagged as drawn, waits up to 100 ms for the notify from
				// onFrameBegin; wait releases the lock meanwhile, and a timeout simply draws the
				// current texture.
				if(surfaceView.getSurfaceFrameLayout().consumeDrawnFlag())
				{
					try
					{
						surfaceView.wait(100);
						surfaceView.consumeFrameAvailable();
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				surfaceView.attachTexture(textureId);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
				GLES20.glDisable(GLES20.GL_BLEND);
				GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

				ShaderProgram currentProgram = defaultProgram;
				currentProgram.enable();
				Quad quad;
				float[] modelMatrix;
				float[] viewportMatrix;
				if(!isDualPane())
				{
					GLES20.glViewport(scissorRect.leftWidth, scissorRect.bottomHeight, getBrowserWidth(), getBrowserHeight());
					quad = flatQuad;
					// The flat quad with identity matrices fills the viewport as it is.
					modelMatrix = viewportMatrix = identityMatrix;
				}
				else
				{
					GLES20.glViewport(rightViewport.x, rightViewport.y, rightViewport.width, rightViewport.height);
					quad = curvedQuad;
					modelMatrix = rightViewMatrix;
					viewportMatrix = rightViewport.matrix;
				}
				GlUtils.drawQuad(quad, modelMatrix, viewportMatrix, currentProgram, false);
				if(isDualPane())
				{
					GLES20.glViewport(leftViewport.x, leftViewport.y, leftViewport.width, leftViewport.height);
					GlUtils.drawQuad(curvedQuad, leftViewMatrix, leftViewport.matrix, currentProgram, false);
				}
				if(showMargins)
					drawScissorBars();
				currentProgram.disable();
				surfaceView.detachTexture();
			}
			// Drains every pending GL error and logs each, since glGetError returns one error per
			// call until it reports 0.
			int error;
			do
			{
				error = GLES20.glGetError();
				if(error != 0)
					Log.e("sdf", "Error: " + error);
				else
					break;
			}
			while(true);
		}

		/**
		 * Samples the external texture at the center with weight 0.4 and at its four neighbors
		 * with 0.15 each; the weights sum to 1, so brightness is kept.
		 */
		private class BlurEffect extends ShaderProgram
		{
			private int pixelSizeLocation;
			private int weightsLocation;
			private float[] weightOffsets = new float[2 * 3 * 3];

			public BlurEffect()
			{
				linkProgram(this, null,"#extension GL_OES_EGL_image_external : require\n" +
						"precision lowp float;" +
						"varying vec2 vTexCoord;" +
						"uniform lowp samplerExternalOES uTexture;" +
						"uniform vec2 uTexturePixelSize;" +
						"uniform vec2 uFilterWeights[9];" +
						"void main() " +
						"{" +
						"  vec4 weightedColor;" +
						"  weightedColor += 0.15 * texture2D(uTexture, vTexCoord+uFilterWeights[1]);" +
						"  weightedColor += 0.15 * texture2D(uTexture, vTexCoord+uFilterWeights[3]);" +
						"  weightedColor += 0.40 * texture2D(uTexture, vTexCoord+uFilterWeights[4]);" +
						"  weightedColor += 0.15 * texture2D(uTexture, vTexCoord+uFilterWeights[5]);" +
						"  weightedColor += 0.15 * texture2D(uTexture, vTexCoord+uFilterWeights[7]);" +
						"  gl_FragColor = weightedColor;" +
						"}");

				pixelSizeLocation = GLES20.glGetUniformLocation(programHandle, "uTexturePixelSize");
				weightsLocation = GLES20.glGetUniformLocation(programHandle, "uFilterWeights");
			}

			@Override
			public void enable()
			{
				super.enable();
				// Read on every enable, so the offsets follow texture resizes made by
				// updateLayout.
				float textureWidth = surfaceView.getTextureWidth();
				float textureHeight = surfaceView.getTextureHeight();
				float texelWidth = 1.0f / textureWidth;
				float texelHeight = 1.0f / textureHeight;

				// Texel size
				GLES20.glUniform2f(pixelSizeLocation, texelWidth, texelHeight);

				// Offsets
				weightOffsets[0] = -texelWidth;
				weightOffsets[1] = -texelHeight;
				weightOffsets[2] = 0f;
				weightOffsets[3] = -texelHeight;
				weightOffsets[4] = texelWidth;
				weightOffsets[5] = -texelHeight;
				weightOffsets[6] = -texelWidth;
				weightOffsets[7] = 0f;
				weightOffsets[8] = 0f;
				weightOffsets[9] = 0f;
				weightOffsets[10] = texelWidth;
				weightOffsets[11] = 0f;
				weightOffsets[12] = -texelWidth;
				weightOffsets[13] = texelHeight;
				weightOffsets[14] = 0f;
				weightOffsets[15] = texelHeight;
				weightOffsets[16] = texelWidth;
				weightOffsets[17] = texelHeight;
				// The 18 values form nine vec2 offsets on a 3x3 texel grid, row by row from
				// (-1,-1) to (1,1); the shader reads indices 1, 3, 4, 5 and 7, the cross around
				// the center at 4.
				GLES20.glUniform2fv(weightsLocation, weightOffsets.length / 2, weightOffsets, 0);
			}
		}

			@Override
			public void onDrawFrame(GL10 gl)
			{
				drawFrame();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				Log.e("sdf", "onSurfaceChanged: " + width + ", " + height);
				// This is where the view size is set; the viewports cannot be laid out before the
				// first call.
				viewWidth = width;
				viewHeight = height;
				updateViewports();
			}

			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				Log.e("sdf", "onSurfaceCreated");
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				// GL objects are created here on the GL thread with a current context, and
				// drawFrame assumes they exist.
				textureId = GlUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, 0);
				defaultProgram = ShaderProgram.createDefaultProgram(true);
				blurEffect = new BlurEffect();
			}

			/**
			 * A pane viewport in window pixels, plus the matrix that places the zoomed pane inside
			 * it.
			 */
			class ViewportRect
			{
				int x;
				int y;
				int width;
				int height;
				float[] matrix = new float[16];
			}

			/**
			 * Margin sizes in pixels, derived from the ratios by updateViewports.
			 */
			class ScissorRect
			{
				int rightWidth;
				int centerWidth;
				int leftWidth;
				int topHeight;
				int bottomHeight;
			}

			/**
			 * Touch-mapping data for one pane, cached by handleTouch until computed is cleared. It
			 * holds the pane's matrices by reference, so it sees their updates.
			 */
			private class ViewPlane
			{
				boolean computed;
				float[] eyeLocal = new float[4];
				float[] modelMatrix;
				float[] inverseMatrix;
				float planeDistance;

				ViewPlane(float[] modelMatrix, float[] inverseMatrix)
				{
					this.modelMatrix = modelMatrix;
					this.inverseMatrix = inverseMatrix;
				}
			}
		}
	}
}
