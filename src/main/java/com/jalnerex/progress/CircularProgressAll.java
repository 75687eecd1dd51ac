/*
 * Draws an endlessly animated arc spinner whose color steps through a fixed seven-color palette. A
 * background thread started by startAnimation posts a tick every 25 ms to messageHandler, which
 * advances the rotation and the sweep through the two setters; each setter calls invalidate, so
 * draw repaints with the new angles. When the sweep passes 300 the arc switches between a growing
 * and a shrinking phase, and after each grow-and-shrink pair the palette pair and the rotation
 * offset move on. Attaching to a window or becoming visible starts the ticks; detaching or hiding
 * stops them.
 */
package com.jalnerex.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.mx.book.qsmx.R;

/**
 * 自定义进度条
 */
public class CircularProgressAll extends View {

	 /**
	  * Line thickness in pixels, from the strokeWidth attribute; onSizeChanged also uses it to
	  * inset the arc bounds.
	  */
	 private float strokeWidth;
     /**
      * Index into colors of the color the growing arc blends from; endColorIndex stays one ahead
      * of it modulo colors.length, since they start at 0 and 1 and always advance together.
      */
     private int startColorIndex;
	 private  int endColorIndex;
	 private Paint paint;



	 /**
	  * Bounds of the arc, filled in by onSizeChanged; they stay empty until the view has a size.
	  */
	 private final RectF arcRect = new RectF();
	   /**
	    * True while the arc lengthens, false while it shrinks; advanceColorCycle flips it each
	    * time the sweep passes 300.
	    */
	   private boolean growing = true;
	   private static final Interpolator linearInterpolator = new LinearInterpolator();
	   private static final Interpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();

	   private int[] colors = new int[] {0xFFFF0000, 0xFFFF7F00, 0xFFFFFF00,
			 
			   0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFF8B00FF };

	   /**
	    * Degrees subtracted from currentGlobalAngle in draw; it grows by 60 modulo 360 after each
	    * grow-and-shrink pair, so each cycle's arc begins at a different point.
	    */
	   private float rotationOffset;
	   /**
	    * Rotation in degrees, kept within 0..360 by its setter.
	    */
	   private float currentGlobalAngle;
	   /**
	    * Sweep in degrees, kept within 0..300 by its setter; it drives both the arc length and the
	    * color blend.
	    */
	   private float currentSweepAngle;
	   /**
	    * Read by the worker loop on every pass; only startAnimation and stopAnimation change it.
	    */
	   private boolean running;
	   @SuppressWarnings("unused")
	private final int stateGrow = 1;
	   @SuppressWarnings("unused")
	   private final int stateSpin = 2;
	   @SuppressWarnings("unused")
	private final int stateIdle = 3;
	   /**
	    * The worker that produces ticks; createAnimThread replaces it whenever a thread that has
	    * already been started must run again.
	    */
	   Thread animThread ;


	   /**
	    * Built with the no-argument Handler constructor, so it is bound to the Looper of the
	    * thread that creates the view, and the setters run there. Each tick adds 4.5 degrees to
	    * the rotation and 3.75 to the sweep: the sweep goes from 0 to 303.75 in 81 ticks, about
	    * two seconds per phase at 25 ms a tick.
	    */
	   Handler messageHandler = new Handler() {
		   @Override
		   public void handleMessage(Message msg) {
			   switch (msg.what) {
				   case 1:
						setCurrentGlobalAngle(currentGlobalAngle+4.5f);
						setCurrentSweepAngle(currentSweepAngle+3.75f);
					   break;
			   }
		   }
	   };

	   public CircularProgressAll(Context context) {
	          this(context, null);
	      }

	      public CircularProgressAll(Context context, AttributeSet attrs) {
	          this(context, attrs, 0);
	      }

	      /**
	       * Reads only strokeWidth from the CircularProgress styleable, defaulting to 3 dp in
	       * pixels (6 px at density 2). It then sets up a round-capped stroke paint and starts
	       * ticking at once, before the view is attached.
	       */
	      public CircularProgressAll(Context context, AttributeSet attrs, int defStyle) {
	          super(context, attrs, defStyle);

	          // Get the attributes array
	          float density = context.getResources().getDisplayMetrics().density;
	          TypedArray attributes = context.obtainStyledAttributes(attrs,R.styleable.CircularProgress, defStyle, 0);
	          // Retrieve the values from the TypedArray and store into
	          // fields of this class.

	          strokeWidth = attributes.getDimension(R.styleable.CircularProgress_strokeWidth, 3.0f * density);

	          // Don't forget to recycle the TypedArray
	          attributes.recycle();

	          startColorIndex = 0;
	          endColorIndex = 1;

	          paint = new Paint();
	          paint.setAntiAlias(true);
	          paint.setStyle(Paint.Style.STROKE);
	          paint.setStrokeCap(Paint.Cap.ROUND);
	          paint.setStrokeWidth(strokeWidth);
	          paint.setColor(colors[startColorIndex]);
	          createAnimThread();
	          startAnimation();
	      }

	      /**
	       * Blends two colors channel by channel and returns an opaque result, ignoring the alpha
	       * of both inputs. For example, a red channel of 0 blended toward 200 with amount 0.25
	       * gives 0*0.75 + 200*0.25 = 50. draw passes sweep/300, so amount stays within 0..1.
	       */
	      private static int interpolateColor(int color1, int color2, float amount)  {
	          final int r1 = (color1 >> 16) & 0xff;
	          final int g1 = (color1 >> 8)  & 0xff;
	          final int b1 = (color1)       & 0xff;
	          final int r2 = (color2 >> 16) & 0xff;
	          final int g2 = (color2 >> 8)  & 0xff;
	          final int b2 = (color2)       & 0xff;
	          final int r = (int) (r1 * (1 - amount) + r2 * amount);
	          final int g = (int) (g1 * (1 - amount) + g2 * amount);
	          final int b = (int) (b1 * (1 - amount) + b2 * amount);
	          return Color.argb(255, r, g, b);
	      }

		/**
		 * 创建显示动画线程
		 */
		private void createAnimThread() {
			// The worker only posts tick messages and never touches view state. It rechecks
			// running after each 25 ms sleep, so it ends within about one sleep after
			// stopAnimation, or once a newer thread has replaced it; an interrupt is logged and
			// the loop carries on.
			animThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (running && Thread.currentThread() == animThread) {
						messageHandler.sendEmptyMessage(1);

						try {
							Thread.sleep(25);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}

			});
		}

	      /**
	       * Does nothing while already running, so the calls from the constructor,
	       * onAttachedToWindow and onVisibilityChanged never start a second worker. running must
	       * be true before start, because the new worker's loop tests it on its first pass and
	       * would exit at once otherwise.
	       */
	      private void startAnimation() {
	          if (!isRunning()) {
	        	  running=true;
	              // a thread that has already been started cannot be started again
	              if (animThread.getState() != Thread.State.NEW) {
	                  createAnimThread();
	              }
	              animThread.start();
	              invalidate();
	          }
	      }

	      /**
	       * Only clears the flag. The worker notices after its current sleep and ends, and the
	       * last frame stays on screen with the frozen angles.
	       */
	      private void stopAnimation() {
	          if (isRunning()) {
	              running=false;
	              invalidate();
	          }
	      }

	      private boolean isRunning() {
	          return running;
	      }

	      /**
	       * Called at the end of every phase, so the palette advances only on every second call.
	       * With seven colors the pair returns to (0, 1) after seven grow-and-shrink pairs.
	       */
	      private void advanceColorCycle() {
	    	growing=!growing;
	          if (growing) {
	              // move on to the next pair of colors
	              startColorIndex = ++startColorIndex % colors.length;
	              endColorIndex = ++endColorIndex % colors.length;
	              rotationOffset = (rotationOffset + 60) % 360;
	          }
	      }

	      /**
	       * Growing phase: the arc starts at rotation minus offset and spans sweep + 30, so 30 to
	       * 330 degrees, in a color blended from the start color to the end color. At sweep 150
	       * the blend amount is 0.5 and the arc spans 180. Shrinking phase: the start moves
	       * forward by sweep and the span is 330 - sweep, so the tail chases the head down to 30
	       * degrees.
	       */
	      @Override
	      public void draw(Canvas canvas) {
	          super.draw(canvas);

	          float startAngle;
	          final float sweepAngle;

	          startAngle = currentGlobalAngle - rotationOffset;
	          sweepAngle = currentSweepAngle;

	          float arcSweep;
				if (growing) {
					paint.setColor(interpolateColor(colors[startColorIndex],
							colors[endColorIndex], currentSweepAngle / 300));
	                  // the arc grows with the sweep angle
					arcSweep = sweepAngle + 30;
	          }
	          else {
	              // in the shrinking phase the start follows the sweep and the arc gets smaller
					startAngle += sweepAngle;
					// This branch sets no color, so the shrinking arc keeps the color of the last
					// growing frame.
					arcSweep = (360 - sweepAngle) - 30;
	          }

	          // useCenter is false, so only the stroked arc is drawn, with no lines to the center.
	          canvas.drawArc(arcRect, startAngle, arcSweep, false, paint);
	      }

	      public float getCurrentGlobalAngle() {
	          return currentGlobalAngle;
	      }

	      public float getCurrentSweepAngle() {
	          return currentSweepAngle;
	      }

	      @Override
	      protected void onAttachedToWindow() {
			// Restarts the worker if a detach stopped it; does nothing while it is still running.
			startAnimation();
	          super.onAttachedToWindow();
	      }

	      @Override
	      protected void onDetachedFromWindow() {
	          stopAnimation();
	          super.onDetachedFromWindow();
	      }

	      /**
	       * Insets each edge by half the stroke plus 0.5 px so the round-capped stroke stays
	       * inside the view: with w = 100 and a 6 px stroke, left is 3.5 and right is 96.5. Width
	       * and height are used separately, so a non-square view gets an elliptical arc.
	       */
	      @Override
	      protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	          super.onSizeChanged(w, h, oldw, oldh);

	          // inset the arc bounds by half the stroke width
	          arcRect.left = strokeWidth / 2.0f + 0.5f;
	          arcRect.right = w - strokeWidth / 2.0f - 0.5f;
	          arcRect.top = strokeWidth / 2.0f + 0.5f;
	          arcRect.bottom = h - strokeWidth / 2.0f - 0.5f;
	      }

	      @Override
	      protected void onVisibilityChanged(View changedView, int visibility) {
	          super.onVisibilityChanged(changedView, visibility);
	          // Only VISIBLE restarts the ticks; INVISIBLE and GONE both stop them, whether
	          // changedView is this view or an ancestor.
	          if (visibility == View.VISIBLE) {
				  startAnimation();
	          }
	          else {
	            	 stopAnimation();
	          }
	      }
	      public void setCurrentGlobalAngle(float currentGlobalAngle) {
	          this.currentGlobalAngle = currentGlobalAngle;
	          // The reset happens only once the value exceeds 360. In 4.5-degree steps it reaches
	          // exactly 360, and the next tick's 364.5 sets it to 0.
	          if(this.currentGlobalAngle>360){
	        	  this.currentGlobalAngle = 0;
	          }
	          invalidate();
	      }

	      public void setCurrentSweepAngle(float currentSweepAngle) {
	          this.currentSweepAngle = currentSweepAngle;
	          // Passing 300 both restarts the sweep at 0 and flips the phase through
	          // advanceColorCycle, before invalidate repaints.
	          if(this.currentSweepAngle>300){
	        	  this.currentSweepAngle = 0;
					advanceColorCycle();
	          }
	          invalidate();
	      }


}
