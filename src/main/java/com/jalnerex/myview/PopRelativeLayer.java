/*
 * Stacks three child views and animates them as pop-up bars: an upper view pinned to the top, a
 * lower view pinned to the bottom, and a middle view just above the lower one. showDownView slides
 * the lower view in and then grows the middle view upward, and callers are told through the
 * ActionCallback when the chain finishes. The animating flag makes the lower and middle animations
 * mutually exclusive, so a call made while one runs returns without starting anything or invoking
 * its callback. Animations use fillAfter, so the views keep their end position on screen.
 */
package com.jalnerex.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.jalnerex.constant.Constants;
import com.jalnerex.readtxt.popup.ActionCallback;

public class PopRelativeLayer extends RelativeLayout {
	/**
	 * Set to true as soon as showDownView starts, but set to false only when the hide animation
	 * ends.
	 */
	public boolean downViewVisible;
	/**
	 * Set by the lower-view and middle-view show and hide methods; the upper-view methods read it
	 * but do not set it.
	 */
	private boolean animating = false;
	private View upView, middleView, downView;
	LayoutParams upLayoutParams;
	LayoutParams middleLayoutParams;
	LayoutParams downLayoutParams;

	public View getDownView() {
		return downView;
	}

	public void setDownView(View downView) {
		this.downLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		downLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.downView = downView;
		this.addView(this.downView, downLayoutParams);
	}

	/**
	 * Must be called after setDownView, since the ABOVE rule reads the lower view's id; the rule
	 * only places the view if that view has an id.
	 */
	public void setMiddleView(View middleView) {
		this.middleLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.middleLayoutParams.addRule(RelativeLayout.ABOVE, downView.getId());
		this.middleView = middleView;
		this.addView(this.middleView, middleLayoutParams);
	}

	public void setUpView(View upView) {
		this.upLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.upLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.upView = upView;
		this.addView(this.upView, upLayoutParams);
	}

	public PopRelativeLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void shakeUpView(final ActionCallback callback) {
		if (animating) {
			return;
		}
		// The upper view drops in over 100 ms from one fifth of the screen height above its
		// resting place; for example, on a 1000 px screen it starts 200 px higher.
		int deltaY = 0 - Constants.SCREEN_HEIGHT / 5;
		TranslateAnimation anim = new TranslateAnimation(0, 0, deltaY, 0);
		anim.setFillAfter(true);
		anim.setDuration(100);
		upView.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null) {
					callback.onAction();
				}
			}
		});
	}

	/**
	 * Slides the upper view up by its own height over 100 ms; fillAfter keeps it drawn off screen
	 * once the animation finishes.
	 */
	public void hideUpView(final ActionCallback callback) {
		if (animating) {
			return;
		}
		int deltaY = 0 - upView.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, deltaY);
		anim.setFillAfter(true);
		anim.setDuration(100);
		upView.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null) {
					callback.onAction();
				}
			}
		});
	}

	/**
	 * The lower view rises from a quarter of the screen height below its resting place.
	 */
	public void showDownView(final ActionCallback callback) {
		if (animating) {
			return;
		}
		animating = true;
		downViewVisible = true;
		// The middle view is hidden first and becomes visible only when its grow animation starts.
		middleView.setVisibility(View.INVISIBLE);
		int deltaY = Constants.SCREEN_HEIGHT / 4;
		TranslateAnimation anim = new TranslateAnimation(0, 0, deltaY, 0);
		anim.setFillAfter(true);
		anim.setDuration(100);
		downView.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
				// animating is cleared before the chained call, since showMiddleView would
				// otherwise return at once and the callback would never run.
				showMiddleView(callback);
			}
		});
	}

	/**
	 * Slides the lower view down by its own height; the callback runs only after the animation
	 * ends.
	 */
	public void hideDownView(final ActionCallback callback) {
		if (animating) {
			return;
		}
		animating = true;
		int deltaY = downView.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, deltaY);
		anim.setFillAfter(true);
		anim.setDuration(100);
		downView.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
				downViewVisible = false;
				if (callback != null) {
					callback.onAction();
				}
			}
		});
	}

	/**
	 * Grows the middle view vertically from zero height about a pivot at its bottom edge (absolute
	 * pixels), so it appears to rise from the lower view.
	 */
	public void showMiddleView(final ActionCallback callback) {
		if (animating) {
			return;
		}
		animating = true;
		ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 0.0f,
				middleView.getHeight());
		anim.setFillAfter(true);
		// The duration is 1 ms per 4 px of height, so a 400 px view takes 100 ms and a view of
		// zero height takes 0 ms.
		anim.setDuration(middleView.getHeight() / 4);
		middleView.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				middleView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
				if (callback != null) {
					callback.onAction();
				}
			}
		});
	}

	/**
	 * Shrinks the middle view toward its bottom edge, the reverse of showMiddleView, and then sets
	 * it to INVISIBLE.
	 */
	public void hideMiddleView(final ActionCallback callback) {
		if (animating) {
			return;
		}
		animating = true;
		ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, 0.0f,
				middleView.getHeight());
		anim.setFillAfter(true);
		anim.setDuration(middleView.getHeight() / 4);
		middleView.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
				middleView.setVisibility(View.INVISIBLE);
				if (callback != null) {
					callback.onAction();
				}
			}
		});
	}

	/**
	 * Hides the middle view in the same way as hideMiddleView.
	 */
	public void dismissMiddleView(ActionCallback callback) {
		hideMiddleView(callback);
	}
}
