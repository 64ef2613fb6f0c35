/*
 * Lays out two children: child 0 fills the whole area, and child 1, the drawer, sits at the left
 * edge at its own measured width and full height. openDrawer makes the drawer visible, gives it
 * focus, slides it in from the left and dims the content to half alpha. closeDrawer runs both
 * animations in reverse and hides the drawer once its slide ends. The drawer's visibility is the
 * only open or closed state; isDrawerOpen and focus search both read it. A touch released to the
 * right of the drawer's width closes it, and with fewer than two children nothing is measured,
 * laid out or animated.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DrawerLayout extends ViewGroup {
	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
		// While the drawer is open, only its focusables are offered, so key navigation cannot
		// leave it; otherwise the normal search runs over all children.
		if (isDrawerOpen()) {
			getChildAt(1).addFocusables(views, direction, focusableMode);
		} else {
			super.addFocusables(views, direction, focusableMode);
		}
	}

	public void closeDrawer() {
		if (getChildCount() > 1) {
			final View drawer = getChildAt(1);

			// A drawer that is INVISIBLE or GONE is already closed, so this call does nothing.
			if (drawer.getVisibility() == View.VISIBLE) {
				// The content fades back from 0.5 to full alpha in 100 ms, faster than the 300 ms
				// slide.
				ObjectAnimator animator_content = ObjectAnimator.ofFloat(getChildAt(0), View.ALPHA, 0.5f, 1.0f);
				animator_content.setDuration(100);
				animator_content.start();

				// The drawer slides from x 0 to minus its width, e.g. from 0 to -240 for a
				// 240-pixel drawer, which puts it fully off the left edge.
				ObjectAnimator animator_drawer = ObjectAnimator.ofFloat(drawer, View.X, 0.0f, -drawer.getWidth());
				animator_drawer.setDuration(300);
				animator_drawer.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The drawer is hidden only after the slide ends, so it stays drawn while
						// moving; until then isDrawerOpen still reports true.
						drawer.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationStart(Animator animation) {
					}
				});
				animator_drawer.start();
			}
		}
	}

	public boolean isDrawerOpen() {
		// A drawer that is only partly slid in already counts as open, because only visibility is
		// checked.
		return getChildCount() > 1 && getChildAt(1).getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result;
		switch (event.getAction()) {
			default:
				result = super.onInterceptTouchEvent(event);
				break;

			// The action is compared without masking, so only a plain ACTION_UP takes this branch.
			// A release at x 300 with a 240-pixel drawer closes it, and returning false leaves the
			// event with the children.
			case MotionEvent.ACTION_UP:
				if (getChildCount() > 1 && event.getX() > getChildAt(1).getWidth()) {
					closeDrawer();
					result = false;
				} else {
					result = super.onInterceptTouchEvent(event);
				}
				break;
		}
		return result;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 1) {
			// The content gets the full parent size, measured from this view's own origin.
			getChildAt(0).layout(0, 0, r - l, b - t);

			final View drawer = getChildAt(1);
			// Layout always places the drawer at left 0; the animations move it only through its X
			// property.
			drawer.layout(0, 0, drawer.getMeasuredWidth(), b - t);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getChildCount() > 1) {
			getChildAt(0).measure(widthMeasureSpec, heightMeasureSpec);
			// WRAP_CONTENT with zero padding lets the drawer take its preferred width, at most the
			// width this view was given.
			getChildAt(1).measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT), heightMeasureSpec);
		}

		// The size always comes straight from the specs, whatever the children measure.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result;
		switch (event.getAction()) {
			default:
				result = super.onTouchEvent(event);
				break;

			case MotionEvent.ACTION_UP:
				// This applies the same release rule to touches that reach this view itself, and
				// returns false after closing.
				if (getChildCount() > 1 && event.getX() > getChildAt(1).getWidth()) {
					closeDrawer();
					result = false;
				} else {
					result = super.onTouchEvent(event);
				}
				break;
		}
		return result;
	}

	public void openDrawer() {
		if (getChildCount() > 1) {
			// The content dims to half alpha over 300 ms, in step with the slide.
			ObjectAnimator animator_content = ObjectAnimator.ofFloat(getChildAt(0), View.ALPHA, 1.0f, 0.5f);
			animator_content.setDuration(300);
			animator_content.start();

			final View drawer = getChildAt(1);

			// The drawer is made visible before the slide so it can be drawn and can take focus;
			// addFocusables then keeps focus inside it.
			drawer.setVisibility(View.VISIBLE);
			drawer.setFocusable(true);
			drawer.requestFocus();

			// The slide runs from minus the drawer's width to 0, e.g. from -240 to 0, so the
			// drawer ends flush with the left edge.
			ObjectAnimator animator_drawer = ObjectAnimator.ofFloat(drawer, View.X, -drawer.getWidth(), 0.0f);
			animator_drawer.setDuration(300);
			animator_drawer.start();
		}
	}
}
