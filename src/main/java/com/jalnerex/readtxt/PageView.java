/*
 * Keeps two bitmaps set by setBitmaps and draws them in one of three states. Idle shows curBitmap;
 * a turn mixes curBitmap and nextBitmap by progress; auto reading splits them at a moving line.
 * Touches go through handleTouch: DOWN records the side, MOVE drags progress, and UP animates it
 * to 1, after which endTurn resets the state and calls animOver. Auto reading runs on the view's
 * own message queue, with autoStep posted for the page end and autoTick redrawing.
 */
package com.jalnerex.readtxt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalnerex.settings.AppSettings;

/**
 * The page surface. It shows the current page bitmap and turns to the next one. The turn goes
 * forward when the touch point is on the right half and backward (isAtStart) on the left half.
 * With AppSettings.flipAnimEnabled off a turn ends at once; otherwise animType chooses the way:
 * 1 curl (a slanted fold sweeps across), 2 cover (the old page slides off over the new one),
 * 3 slide (both pages move side by side), 4 fade (the new page fades in).
 * In auto reading a line moves down the page in the given seconds, showing the current bitmap
 * above it over the next bitmap (the page read before), and the LoadCallback is called each time
 * the line reaches the bottom.
 */
public class PageView extends View {
	private static final int TURN_TIME = 400;

	/**
	 * These are set once in the constructor and not updated on resize; they fix the halves for
	 * isAtStart, the drag length for progress and the range of the auto line.
	 */
	private int width;
	private int height;
	private Bitmap curBitmap, nextBitmap;
	private LoadCallback animOver;

	private float touchX;
	/**
	 * -1 until the first MOVE of a gesture, then the x where the drag began.
	 */
	private float dragStartX = -1;
	private float progress; // 0 = old page shown, 1 = turn done
	private boolean turning;
	private ValueAnimator turnAnimator;

	private boolean autoState;
	private boolean autoPaused;
	private float autoProgress; // where the line is, 0..1, while held
	/**
	 * autoStart is the uptime at which the line stood at the top, moved back by any held progress;
	 * autoTime is one page's duration in ms.
	 */
	private long autoStart, autoTime;
	private LoadCallback autoCallback;

	private Paint paint = new Paint();
	private Path path = new Path();

	public boolean touchEnabled = true;

	public PageView(Context context, int w, int h) {
		super(context);
		this.width = w;
		this.height = h;
	}

	public void setBitmaps(Bitmap cur, Bitmap next) {
		curBitmap = cur;
		nextBitmap = next;
	}

	/** Called each time a page turn ends. */
	public void setAnimOver(LoadCallback callback) {
		animOver = callback;
	}

	public void setTouchPoint(float x, float y) {
		touchX = x;
	}

	/** True when the touch point asks for the previous page. */
	public boolean isAtStart() {
		// The half uses integer division: with width 1080, an x below 540 is a backward turn.
		return touchX < width / 2;
	}

	/** Stops a running turn without finishing it and shows the current bitmap. */
	public void reset() {
		if (turnAnimator != null) {
			ValueAnimator a = turnAnimator;
			// The field is cleared before cancel, because cancel also fires onAnimationEnd; that
			// listener's check then skips endTurn and animOver.
			turnAnimator = null;
			a.cancel();
		}
		turning = false;
		progress = 0;
		dragStartX = -1;
		invalidate();
	}

	/** Turns the page from the touch point, the finger lifting at (x, y). */
	public void flipTo(float x, float y) {
		// x and y are not used; the turn runs from the current progress to its end, as it does
		// after a finger lift.
		turning = true;
		finishTurn();
	}

	public boolean handleTouch(MotionEvent e) {
		if (!touchEnabled) {
			return false;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setTouchPoint(e.getX(), e.getY());
			break;

		case MotionEvent.ACTION_MOVE:
			if (dragStartX < 0) {
				dragStartX = e.getX();
			}
			turning = true;
			// Backward drags count rightward motion and forward drags count leftward motion. With
			// width 1000, a forward drag from 800 to 500 moves 300, so progress is 0.3; a drag the
			// other way clamps to 0.
			float moved = isAtStart() ? e.getX() - dragStartX : dragStartX - e.getX();
			progress = Math.max(0, Math.min(1, moved / width));
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
			turning = true;
			// UP always completes the turn, so a plain tap with no MOVE turns a whole page.
			finishTurn();
			break;
		}
		return true;
	}

	private void finishTurn() {
		if (!AppSettings.getInstance().flipAnimEnabled) {
			endTurn();
			return;
		}
		final ValueAnimator a = ValueAnimator.ofFloat(progress, 1f);
		// The duration shrinks with the progress already made: from 0.3 it is 400 * 0.7 + 1 = 281
		// ms; the +1 keeps it above 0 when progress is already 1.
		a.setDuration((long) (TURN_TIME * (1 - progress)) + 1);
		a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only the animator still held in turnAnimator may end the turn, so one that was
				// replaced, or cancelled by reset, does nothing.
				if (turnAnimator == a) {
					turnAnimator = null;
					endTurn();
				}
			}
		});
		turnAnimator = a;
		a.start();
	}

	private void endTurn() {
		turning = false;
		// The state is reset before animOver runs, so a turn started from inside the callback
		// begins clean.
		progress = 0;
		dragStartX = -1;
		if (animOver != null) {
			animOver.onLoaded();
		}
		invalidate();
	}

	public void startAuto(int seconds, LoadCallback callback) {
		autoCallback = callback;
		autoState = true;
		autoProgress = 0;
		runAuto(seconds);
	}

	/** Moves the line on from where it is and turns the page when it reaches the bottom. */
	private void runAuto(int seconds) {
		removeCallbacks(autoStep);
		autoTime = seconds * 1000L;
		// Moves the start back by the share already done: at 10 s with autoProgress 0.4, autoStart
		// is now - 4000 and the page end is posted 6000 ms later.
		autoStart = SystemClock.uptimeMillis() - (long) (autoProgress * autoTime);
		autoPaused = false;
		postDelayed(autoStep, autoTime - (long) (autoProgress * autoTime));
		removeCallbacks(autoTick);
		post(autoTick);
	}

	/** Redraws the moving line. */
	private Runnable autoTick = new Runnable() {
		@Override
		public void run() {
			invalidate();
			if (autoState && !autoPaused) {
				// Redraws about 25 times per second; the tick stops by itself once auto reading is
				// paused or stopped.
				postDelayed(this, 40);
			}
		}
	};

	private Runnable autoStep = new Runnable() {
		@Override
		public void run() {
			// Reset before the callback, so the line on the next page starts at the top.
			autoProgress = 0;
			autoCallback.onLoaded();
			if (autoState) {
				// autoState is checked again because the callback may call stopAuto; the next page
				// runs at the same speed, with autoTime turned back into whole seconds.
				runAuto((int) (autoTime / 1000));
			}
		}
	};

	public void stopAuto() {
		autoState = false;
		autoProgress = 0;
		removeCallbacks(autoStep);
		removeCallbacks(autoTick);
		invalidate();
	}

	public boolean getAutoState() {
		return autoState;
	}

	/** Holds auto reading where it is. */
	public void pauseAnim() {
		if (autoState && !autoPaused) {
			autoProgress = Math.min(1, (SystemClock.uptimeMillis() - autoStart) / (float) autoTime);
			autoPaused = true;
			removeCallbacks(autoStep);
			removeCallbacks(autoTick);
		}
	}

	/** Goes on with auto reading from where it was held, at the given speed. */
	public void resumeAuto(int seconds) {
		if (autoState) {
			runAuto(seconds);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (curBitmap == null) {
			return;
		}
		if (autoState) {
			drawAuto(canvas);
		} else if (!turning || nextBitmap == null) {
			canvas.drawBitmap(curBitmap, 0, 0, null);
		} else if (isAtStart()) {
			// a backward turn is the forward one played back with the pages swapped
			drawTurn(canvas, nextBitmap, curBitmap, 1 - progress);
		} else {
			drawTurn(canvas, curBitmap, nextBitmap, progress);
		}
	}

	private void drawAuto(Canvas canvas) {
		if (!autoPaused) {
			autoProgress = Math.min(1, (SystemClock.uptimeMillis() - autoStart) / (float) autoTime);
		}
		float line = height * autoProgress;
		canvas.save();
		canvas.clipRect(0, line, width, height);
		canvas.drawBitmap(nextBitmap, 0, 0, null);
		canvas.restore();
		canvas.save();
		canvas.clipRect(0, 0, width, line);
		canvas.drawBitmap(curBitmap, 0, 0, null);
		canvas.restore();
		// setColor also sets alpha, so the strip is drawn in opaque gray whatever alpha an earlier
		// draw left on the shared paint.
		paint.setAlpha(255);
		paint.setColor(Color.GRAY);
		canvas.drawRect(0, line, width, line + 3, paint);
	}

	/** Draws the forward turn from page a to page b at p (0..1). */
	private void drawTurn(Canvas canvas, Bitmap a, Bitmap b, float p) {
		// Offset for the sliding modes: the old page's left edge moves from 0 to -width as p goes
		// from 0 to 1.
		float x = -width * p;
		switch (AppSettings.getInstance().animType) {
		case 1: {
			// curl: a slanted fold edge sweeps from the right to the left
			float bottom = width * (1 - p) * 1.3f - width * 0.3f;
			// The fold edge runs from top at y 0 to bottom at y height. With width 1000 and p 0.5,
			// bottom is 350 and top is 500; at p 1 both reach -300, so the old page is gone.
			float top = bottom + width * 0.3f * (1 - p);
			canvas.drawBitmap(b, 0, 0, null);
			path.reset();
			path.moveTo(0, 0);
			path.lineTo(top, 0);
			path.lineTo(bottom, height);
			path.lineTo(0, height);
			path.close();
			canvas.save();
			canvas.clipPath(path);
			canvas.drawBitmap(a, 0, 0, null);
			canvas.restore();
			// the back of the folded part
			float fold = (width - bottom) / 3;
			// The back strip is a third as wide as the gap from the bottom end of the edge to the
			// right side: (1000 - 350) / 3 ≈ 217 px in the example above.
			path.reset();
			path.moveTo(top, 0);
			path.lineTo(top + fold, 0);
			path.lineTo(bottom + fold, height);
			path.lineTo(bottom, height);
			path.close();
			paint.setColor(Color.LTGRAY);
			// The alpha is set after setColor, since setColor resets it; 230 lets a little of the
			// page beneath show through.
			paint.setAlpha(230);
			canvas.drawPath(path, paint);
			break;
		}
		case 2:
			// cover: the old page slides off over the new one
			canvas.drawBitmap(b, 0, 0, null);
			canvas.drawBitmap(a, x, 0, null);
			paint.setColor(Color.BLACK);
			paint.setAlpha(60);
			canvas.drawRect(x + width, 0, x + width + 8, height, paint);
			break;
		case 3:
			// slide: both pages move together
			canvas.drawBitmap(a, x, 0, null);
			canvas.drawBitmap(b, x + width, 0, null);
			break;
		default:
			// fade: the new page shows through more and more
			canvas.drawBitmap(a, 0, 0, null);
			// The shared paint's alpha rises with p and is set back to 255 afterwards, so later
			// draws are not faded.
			paint.setAlpha((int) (255 * p));
			canvas.drawBitmap(b, 0, 0, paint);
			paint.setAlpha(255);
			break;
		}
	}
}
