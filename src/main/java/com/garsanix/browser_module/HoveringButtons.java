/*
 * A draggable strip of image buttons that floats over a FrameLayout parent and lays its buttons
 * out horizontally or vertically. It can fold every button except a menu toggle. Each child is
 * sized from its background drawable's intrinsic size, so every child needs a background. Adding a
 * button goes through relayoutChildren, which resizes the children and reapplies the fold
 * visibility. Dragging moves the strip by translation in onInterceptTouchEvent, and
 * clampTranslation keeps it inside the parent, allowing for the empty border that scaling leaves
 * around the content.
 */
package com.garsanix.browser_module;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressWarnings("deprecation")
public class HoveringButtons extends LinearLayout
{
	/**
	 * With autoFold false, updateChildVisibility always hides the menu toggle and forces the strip
	 * unfolded.
	 */
	boolean autoFold, vertical;
	ImageView menuButton;
	private boolean folded;
	/**
	 * Drag state is captured on ACTION_DOWN: the starting translation, the touch point in parent
	 * coordinates, and the farthest distance reached so far. ACTION_UP uses that distance to tell
	 * a drag from a tap.
	 */
	private float maxDragDistance, startTranslationX, startTranslationY, touchDownX, touchDownY;

	public HoveringButtons(Context context)
	{
		super(context);
		// Views inflated from XML always become horizontal strips with auto-fold on, and they are
		// not added to any parent here.
		setup(false, null, true);
	}

	public HoveringButtons(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(false, null, true);
	}

	public HoveringButtons(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setup(false, null, true);
	}

	public HoveringButtons(Context context, boolean vertical, FrameLayout parent, boolean autoFold)
	{
		super(context);
		setup(vertical, parent, autoFold);
	}

	private void setup(boolean vertical, FrameLayout parent, boolean autoFold)
	{
		this.vertical = vertical;
		this.autoFold = autoFold;

		if (parent != null)
			parent.addView(this);

		if (vertical)
			setOrientation(LinearLayout.VERTICAL);
		else
			setOrientation(LinearLayout.HORIZONTAL);

		// Ensure we move the container to the correct place after the container's size is known
		postDelayed(() -> repositionMenuDeferred(), 1000);

		// Only appearing children animate, so unfolding brings buttons in with an animation while
		// folding and sibling shifts happen instantly.
		LayoutTransition transition = new LayoutTransition();
		transition.enableTransitionType(LayoutTransition.APPEARING);
		transition.disableTransitionType(LayoutTransition.DISAPPEARING);
		transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
		transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		setLayoutTransition(transition);

		// The menu toggle is the first child. Horizontal strips insert later buttons at index 0,
		// so the toggle stays rightmost; vertical strips append them, so it stays on top.
		menuButton = addButton(R.drawable.hovering_menu_button, v -> onMenuButtonClick(v), false);

		relayoutChildren();
	}

	private int getContentWidth()
	{
		// A vertical strip's width is the menu button's drawable width alone, with no margins
		// added.
		if (vertical)
			return getChildWidth(menuButton);

		// Sums only visible children plus their side margins; for example, two visible 48px
		// buttons with 4px margins give 2*(48+4+4)=112.
		int width = 0;
		for (int i = 0, len = getChildCount(); i < len; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)child.getLayoutParams();
			width += getChildWidth(child) + params.leftMargin + params.rightMargin;
		}
		return width;
	}

	private int getContentHeight()
	{
		if (vertical)
		{
			int height = 0;
			for (int i = 0, len = getChildCount(); i < len; i++)
			{
				View child = getChildAt(i);
				if (child.getVisibility() == GONE)
					continue;

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)child.getLayoutParams();
				height += getChildHeight(child) + params.topMargin + params.bottomMargin;
			}
			return height;
		}
		// A horizontal strip's height is the menu button's drawable height alone, with no margins
		// added.
		return getChildHeight(menuButton);
	}

	private void onMenuButtonClick(View view)
	{
		setFolded(!folded);
	}

	private void updateChildVisibility()
	{
		// Show menu toggle button if there are more than two buttons
		if (autoFold && getChildCount() >= 3)
			menuButton.setVisibility(View.VISIBLE);
		else
		{
			menuButton.setVisibility(View.GONE);
			folded = false;
		}

		for (int i = 0, len = getChildCount(); i < len; i++)
		{
			// Hide buttons if in folded mode
			View child = getChildAt(i);
			if (child != menuButton)
				child.setVisibility(folded ? GONE : VISIBLE);
		}
	}

	private void repositionMenu()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Aims for the parent's right edge less 8dp and the top plus 12dp, converted to pixels.
		// clampTranslation then pins that target inside the bounds.
		float maxLeft = getMaxLeft() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
		float minTop = getMinTop() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
		clampTranslation(maxLeft, minTop);
	}

	private void repositionMenuDeferred()
	{
		repositionMenu();
	}

	private float getMaxLeft()
	{
		View parent = ((View)getParent());
		if (parent == null)
			return 0;

		int width = getContentWidth();
		// Scaling pivots on the centre by default, so at scale 0.5 a 200px strip leaves
		// 200*0.5*0.5=50px blank on each side. Adding that blank lets the visible edge, not the
		// unscaled bounds, touch the parent's edge.
		float insetWidth = width * .5f * (1 - getScaleX());
		return parent.getWidth() - width + insetWidth;
	}

	private float getMinTop()
	{
		// When the panel is scaled down, we can move a little higher
		int height = getContentHeight();
		float insetHeight = height * .5f * (1 - getScaleY());
		return 0 - insetHeight;
	}

	public ImageView addButton(int resourceId, final OnClickListener listener, boolean relayoutChildren)
	{
		ImageView button = new ImageView(getContext());
		button.setBackgroundResource(resourceId);

		// The margin is applied on all four sides, and the content width and height sums include
		// it.
		int margin = (int)getResources().getDimension(R.dimen.ui_fullscreen_hover_buttons_margin);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(margin, margin, margin, margin);
		button.setLayoutParams(layoutParams);
		button.setOnClickListener(listener);

		if (vertical)
			addView(button);
		else
			addView(button, 0);

		// Pass false when adding several buttons, then call relayoutChildren once at the end.
		if (relayoutChildren)
			relayoutChildren();

		return button;
	}

	public void keepInBounds()
	{
		// Re-applies the bounds to the current position, which matters after the parent's size or
		// this view's scale changes.
		clampTranslation(getTranslationX(), getTranslationY());
	}

	public void clampTranslation(float translationX, float translationY)
	{
		View parent = (View)getParent();
		// With no parent there are no bounds, so the translation is left as it is.
		if (parent == null)
			return;

		int contentWidth = getContentWidth();
		int contentHeight = getContentHeight();
		float insetX = (contentWidth * .5f * (1 - getScaleX()));
		float insetY = (contentHeight * .5f * (1 - getScaleY()));
		float minTranslationX = 0 - insetX;
		// For example, with a 1000px parent, 200px of content and scale 0.5, insetX is 50 and the
		// allowed range is -50 to 850.
		float maxTranslationX = parent.getWidth() - contentWidth + insetX;
		float minTranslationY = 0 - insetY;
		float maxTranslationY = parent.getHeight() - contentHeight + insetY;

		// If the content is wider or taller than the parent, the maximum falls below the minimum;
		// the later max check then wins and pins the strip to the maximum.
		if (translationX < minTranslationX)
			translationX = minTranslationX;
		if (translationX > maxTranslationX)
			translationX = maxTranslationX;
		if (translationY < minTranslationY)
			translationY = minTranslationY;
		if (translationY > maxTranslationY)
			translationY = maxTranslationY;

		setTranslationX(translationX);
		setTranslationY(translationY);
	}

	public void removeButton(View v)
	{
		// The menu toggle's visibility is not re-evaluated until relayoutChildren runs again.
		removeView(v);
	}

	public void attachButton(ImageView v)
	{
		if (v == null)
			return;

		if (vertical)
			addView(v);
		else
			addView(v, 0);

		relayoutChildren();
	}

	public int getChildWidth(View view)
	{
		// A child without a background drawable throws a NullPointerException here.
		return view.getBackground().getIntrinsicWidth();
	}

	public void relayoutChildren()
	{
		for (int i = 0, len = getChildCount(); i < len; i++)
		{
			View child = getChildAt(i);
			ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
			// Overrides the WRAP_CONTENT set in addButton with the drawable's fixed intrinsic
			// size.
			layoutParams.width = getChildWidth(child);
			layoutParams.height = getChildHeight(child);
		}
		setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		updateChildVisibility();
		requestLayout();
	}

	public int getChildHeight(View view)
	{
		return view.getBackground().getIntrinsicHeight();
	}

	public float getEffectiveLeft()
	{
		// Gives the left edge of the visible, scaled content in parent coordinates.
		float insetWidth = (getContentWidth() * .5f * (1 - getScaleX()));
		return getTranslationX() + insetWidth;
	}

	public float getScaledWidth()
	{
		return getContentWidth() * getScaleX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Handle moving of menu button
		float startX = getTranslationX();
		float startY = getTranslationY();
		// Adding the translation puts the touch point in parent coordinates, so the drag delta
		// stays stable while the view moves under the finger.
		float startPosX = ev.getX() + startX;
		float startPosY = ev.getY() + startY;

		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			startTranslationX = startX;
			startTranslationY = startY;
			this.touchDownX = startPosX;
			this.touchDownY = startPosY;
			maxDragDistance = 0;
		}
		else if (ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Compute how far we've dragged from the initial touch pos
			float diffX = startPosX - this.touchDownX;
			float diffY = startPosY - this.touchDownY;
			float dragDist = (float)Math.sqrt(diffX * diffX + diffY * diffY);
			if (dragDist > maxDragDistance)
				maxDragDistance = dragDist;

			// Clamp position to screen
			clampTranslation(startTranslationX + diffX, startTranslationY + diffY);
		}
		else if (ev.getAction() == MotionEvent.ACTION_UP && maxDragDistance > 10)
		{
			// Swallow the event we started the drag on
			return true;
		}

		// Other events fall through to the superclass result, so children still get taps. Only the
		// release after a drag longer than 10px is intercepted, which cancels the child's click.
		return super.onInterceptTouchEvent(ev);
	}

	public void setFolded(boolean folded)
	{
		// Nothing to do if the state is unchanged
		if (this.folded == folded)
			return;

		// Calculate where the right side of the menu buttons used to be
		int startWidth = getContentWidth();
		float startInsetWidth = (startWidth * .5f * (1 - getScaleX()));
		float startRight = getTranslationX() + startWidth - startInsetWidth;
		int startHeight = getContentHeight();
		float startInsetHeight = (startHeight * .5f * (1 - getScaleY()));
		float startTop = getTranslationY() + startInsetHeight;

		this.folded = folded;
		// getContentWidth counts visible children, so it reflects the new fold state at once,
		// without waiting for a layout pass.
		updateChildVisibility();

		// Calculate where the right side of the menu buttons will be after the layout changes
		int newWidth = getContentWidth();
		float newInsetWidth = (newWidth * .5f * (1 - getScaleX()));
		// For example, folding a horizontal strip at scale 1 with three 56px slots shrinks the
		// width from 168 to 56. The translation then moves right by 112, so the menu button stays
		// where it was.
		float newRight = getTranslationX() + newWidth - newInsetWidth;
		int newHeight = getContentHeight();
		float newInsetHeight = (newHeight * .5f * (1 - getScaleY()));
		float newTop = getTranslationY() + newInsetHeight;

		// Warp the menu buttons so they appear to stay in the same place
		clampTranslation(getTranslationX() + startRight - newRight, getTranslationY() + startTop - newTop);
	}
}
