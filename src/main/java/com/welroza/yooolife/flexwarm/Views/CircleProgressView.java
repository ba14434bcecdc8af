/*
 * Draws a filled circle with a progress ring and a label on a rounded bar, and animates the ring
 * from empty to full. startAnimation resets the shared progress state and, if no animation thread
 * is running, starts one that adds step to progress every 20 ms. That thread calls postInvalidate
 * so onDraw repaints on the UI thread. boost makes each later step 8% larger than the last, and
 * when progress reaches 1 the handler plays the scale-and-fade-out and notifies the listener.
 */
package com.welroza.yooolife.flexwarm.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.welroza.b.ThreadUtils;

public class CircleProgressView extends View {
    protected static final String TAG = CircleProgressView.class.getSimpleName();

    protected Context context;

    //paints
    protected Paint fillPaint;
    protected Paint strokePaint;
    protected Paint progressPaint;
    protected Paint centerPaint;
    protected Paint textPaint;

    protected Thread thread;
    /**
     * Created in initPaints on the constructing thread, normally the UI thread, so the
     * end-of-animation code runs there.
     */
    protected Handler handler;

    protected volatile float progress;
    protected volatile float step;
    protected String text;
    protected volatile boolean boosted;

    public CircleProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints(context);
    }

    public void boost() {
        boosted = true;
    }

    protected void initPaints(Context context) {
        this.context = context;
        handler = new Handler();
        progress = 0;
        text = "flexwarm";

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0x808C8CC8);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(0xCC8C8CC8);
        strokePaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(0xE62DFAFA);
        progressPaint.setStyle(Paint.Style.STROKE);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(0xE62DFAFA);
        centerPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFF08033B);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void startAnimation(String text, int steps, final ProgressListener listener) {
        this.text = text;
        progress = 0;
        boosted = false;
        // steps works as the run time in milliseconds at 20 ms per tick: 3000 gives a step of
        // 1/150, so 150 ticks or about 3 s plus sleep overhead. A value of 0 makes step infinite,
        // which ends the run after one tick.
        step = 1f / steps * 20;
        postInvalidate();

        //begin animation
        setScaleX(1.5f);
        setScaleY(1.5f);
        final Interpolator interpolator = new DecelerateInterpolator();
        animate().scaleX(1f).setDuration(300).setInterpolator(interpolator);
        animate().scaleY(1f).setDuration(300).setInterpolator(interpolator);
        animate().alpha(1f).setDuration(300);

        // If a thread is still running, it picks up the reset values above but keeps the listener
        // from the call that started it.
        if(!ThreadUtils.isRunning(thread)) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (progress < 1f) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop early, but the end animation and the
                            // listener calls below still run.
                            break;
                        }

                        if(boosted) {
                            // Compounds per tick: a step of 0.02 grows to about 0.043 after ten
                            // boosted ticks.
                            step *= 1.08;
                        }
                        progress += step;
                        postInvalidate();
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //end animation
                            animate().scaleX(1.5f).setDuration(400).setInterpolator(interpolator);
                            animate().scaleY(1.5f).setDuration(400).setInterpolator(interpolator);
                            animate().alpha(0f).setDuration(400);

                            if(listener != null) {
                                // onAnimationStopped is skipped once boost was used, while
                                // onAnimationEnd follows whenever a listener is set.
                                if(!boosted) {
                                    listener.onAnimationStopped();
                                }
                                listener.onAnimationEnd();
                            }
                        }
                    });
                }
            });

            thread.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // r is half the smaller side and sw is the integer r/12, so a 300 by 400 view gives r 150
        // and sw 12. The ring is drawn at radius r - sw/2 so its stroke stays inside the view.
        int r = ((w < h)? w: h) / 2;
        float cx = w / 2, cy = h / 2;
        float sw = r / 12;
        canvas.drawCircle(cx, cy, r, fillPaint);
        strokePaint.setStrokeWidth(sw);
        canvas.drawCircle(cx, cy, r - sw / 2f, strokePaint);
        RectF rect = new RectF(cx - r + sw / 2f, cy - r + sw / 2f, cx + r - sw / 2f, cy + r - sw / 2f);
        progressPaint.setStrokeWidth(sw);
        // Starts at the top, and the negative sweep runs counter-clockwise, reaching a full turn
        // at progress 1.
        canvas.drawArc(rect, -90, progress * -360f, false, progressPaint);
        rect = new RectF(cx - r / 1.5f, cy - r / 5, cx + r / 1.5f, cy + r / 5);
        canvas.drawRoundRect(rect, r / 10, r / 10, centerPaint);
        textPaint.setTextSize(r / 4f);
        // Lowers the baseline by about 0.37 of the text size so the glyphs sit vertically centred
        // on the bar.
        canvas.drawText(text, cx, cy + r / 4f / 2.7f, textPaint);

        super.onDraw(canvas);
    }

    public interface ProgressListener {
        void onAnimationStopped();
        void onAnimationEnd();
    }
}
