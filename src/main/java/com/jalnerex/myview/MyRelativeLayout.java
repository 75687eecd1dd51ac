/*
 * A layout hosting a side panel, contentLayout, that is closed when its left edge is at
 * SCREEN_WIDTH (off the right of the screen) and open when its right edge meets the screen edge.
 * While the panel is open, touch handling lets the user drag it; on release it animates to
 * whichever end is nearer and updates isOpen. The slide methods and onTouchEvent need
 * contentLayout to be non-null. Each slide moves the panel only visually, then calls layout() to
 * move its real bounds once the animation ends.
 */
package com.jalnerex.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalnerex.constant.Constants;

public class MyRelativeLayout extends RelativeLayout {
	/**
	 * The x of the last touch point used for dragging; it is reset on every down event and after
	 * each applied drag step.
	 */
	float downX;
	// 判断侧拉菜单的打开状态
	boolean isOpen = false;
	/**
	 * The sliding panel that every slide and drag in this class moves.
	 */
	LinearLayout contentLayout;
	private VelocityTracker velocityTracker;
	/**
	 * The speed threshold, in pixels per 100 ms, that a leftward fling must pass before
	 * interception is declined.
	 */
	private int minVelocity;

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initVelocityTracker() {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
	}

	/**
	 * Closes the panel, taking 1 ms per pixel travelled; for example, with a 1080 px screen and
	 * the panel's left edge at 700, deltaX is 380 and the slide lasts 380 ms.
	 */
	public void slideToStart() {
		int fromX = contentLayout.getLeft();
		int deltaX = Constants.SCREEN_WIDTH - fromX;

		TranslateAnimation anim = new TranslateAnimation(0, deltaX, 0, 0);
		anim.setFillAfter(true);
		anim.setDuration(Math.abs(deltaX));
		contentLayout.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The animation is cleared and the real bounds are moved to match; without both
				// steps the translation would be applied twice or the panel would snap back.
				contentLayout.clearAnimation();
				contentLayout.layout(Constants.SCREEN_WIDTH,
						contentLayout.getTop(), Constants.SCREEN_WIDTH
								+ contentLayout.getWidth(),
						contentLayout.getBottom());
				contentLayout.postInvalidate();
				isOpen = false;
			}
		});
	}

	/**
	 * Opens the panel so that its right edge meets the screen edge; with a 1080 px screen, a 600
	 * px panel and left at 700, deltaX is -220 and the slide lasts 220 ms.
	 */
	public void slideToEnd() {
		int fromX = contentLayout.getLeft();
		int deltaX = Constants.SCREEN_WIDTH - contentLayout.getWidth() - fromX;
		TranslateAnimation anim = new TranslateAnimation(0, deltaX, 0, 0);
		anim.setFillAfter(true);
		anim.setDuration(Math.abs(deltaX));
		contentLayout.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				contentLayout.layout(Constants.SCREEN_WIDTH
						- contentLayout.getWidth(), contentLayout.getTop(),
						Constants.SCREEN_WIDTH, contentLayout.getBottom());
				contentLayout.clearAnimation();
				contentLayout.postInvalidate();
				isOpen = true;
			}
		});
	}

	/**
	 * While the panel is open, a down event is intercepted so that this layout's onTouchEvent
	 * receives the whole drag.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		initVelocityTracker();
		velocityTracker.addMovement(ev);
		// The units argument of 100 gives velocities in pixels per 100 ms, the same unit as
		// minVelocity.
		velocityTracker.computeCurrentVelocity(100);
		float xVelocity = velocityTracker.getXVelocity();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			if (isOpen) {
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isOpen) {
				// If the panel is open and the finger moves left faster than the threshold, the
				// event is not intercepted and passes on to the children.
				if (xVelocity < -minVelocity) {
					return false;
				}
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Every event is consumed; a move is applied only while the panel is open, and each up event
	 * snaps the panel to one end.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// The panel closes if more than half of it is off screen; for example, with a 1080 px
			// screen and a 600 px panel the threshold is 780, so a left edge of 800 closes it and
			// 700 opens it.
			if (contentLayout.getLeft() > Constants.SCREEN_WIDTH
					- contentLayout.getWidth() / 2) {
				slideToStart();
			} else {
				slideToEnd();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isOpen) {
				// The finger's x is truncated to an integer before downX is subtracted, so the
				// step is the movement since the last applied drag.
				int dragX = (int) ((int) event.getX() - downX);
				int left = contentLayout.getLeft() + dragX;
				int right = dragX + contentLayout.getRight();
				// A drag is applied only while the new left edge stays right of the fully open
				// position, which stops the panel from being pulled further left.
				if (left > Constants.SCREEN_WIDTH - contentLayout.getWidth()) {
					contentLayout.layout(left, contentLayout.getTop(), right,
							contentLayout.getBottom());
					contentLayout.postInvalidate();
					downX = event.getX();
				}
				return true;
			}
			break;
		default:
			break;
		}
		return true;
	}
}
