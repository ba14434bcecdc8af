/*
 * Draws one stroked pink ring segment that grows clockwise from the top as progress goes from 0 to
 * 1. setProgress stores the value and schedules a redraw, and onDraw sizes the ring from the
 * view's current width on every draw.
 */
package com.welroza.yooolife.flexwarm.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ArcProgressView extends View {

    protected static final String TAG = "ArcProgressView";

    protected Context context;

    protected Paint paint;

    /**
     *   0 <= progress <=1
     */
    protected float progress;

    public ArcProgressView(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        this.context = context;

        this.progress = 0;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xfffa5d81);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();

        // Sizes scale with the width only. The oval is inset by half the stroke so that the
        // stroke's outer edge lies on the radius: a width of 1000 gives radius 447, a stroke of
        // about 17.5 and an oval half-size of about 438.
        float radius = (float)(0.447 * width);
        float centerX = width/2;
        float centerY = height/2;
        float strokeWidth = (float)(0.017452006980803 * width);

        RectF oval = new RectF(centerX - radius + strokeWidth/2,centerY - radius + strokeWidth/2,centerX + radius - strokeWidth/2,centerY + radius - strokeWidth/2);
        paint.setStrokeWidth(strokeWidth);
        // The sweep starts at -90 degrees, which is twelve o'clock, so a progress of 0.25 covers a
        // quarter turn clockwise.
        canvas.drawArc(oval,-90,progress*360,false, paint);

        super.onDraw(canvas);
    }

    public void setProgress(float progress) {

        this.progress = progress;

        this.postInvalidate();
    }


}
