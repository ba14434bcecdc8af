/*
 * Vertical slider that maps a progress fraction from 0 to 1 onto a whole number from 1 to 150. It
 * draws that progress as a bar filled from the bottom, a dot on the bar and a bubble beside the
 * dot showing the number. Every size and offset is a fraction of the view's width with 279 as the
 * reference, so the widget scales with its width. A TouchView laid over the bar reports presses
 * and drags: a press near the dot arms dragging, and each later drag shifts progress and calls
 * setProgress. setProgress redraws through setDotProgress and setBarProgress, and onLayout calls
 * it again once the width is known.
 */
package com.welroza.yooolife.flexwarm.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welroza.widget.FitText;
import com.welroza.yooolife.flexwarm.R;

public class FreqSliderView extends FrameLayout {

    protected static final String TAG = FreqSliderView.class.getSimpleName();

    protected Context context;
    protected Handler handler;
    protected ImageView baseBar;
    protected ImageView redBar;
    protected FrameLayout dotContainer;
    protected FrameLayout bubbleContainer;
    protected ImageView freqBackground;
    protected FitText freqValueText;
    protected FitText titleText;
    protected TouchView touchView;

    /**
     * Fill fraction, 0 at the bar's bottom and 1 at its top; onDrag keeps it within 0..1, but
     * setProgress stores whatever it is given.
     */
    protected float progress;
    protected FreqSliderCallback callback;
    /**
     * Set on each touch down by whether the touch landed near the dot, and read by onDrag; nothing
     * else changes it.
     */
    protected boolean dragging;

    /**
     * Recomputed from progress in setDotProgress; it starts at 1, the number that progress 0 maps
     * to.
     */
    protected int value;
    protected int maxValue;
    protected int minValue;

    public interface FreqSliderCallback {
    }

    public FreqSliderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    /**
     * Children are added in stacking order, with the TouchView last so it lies on top of the
     * others. No sizes are set here; onLayout and setDotProgress size the children once the width
     * is known.
     */
    protected void init(Context context) {
        this.context = context;
        handler = new Handler();
        progress = 0f;
        maxValue = 149;
        minValue = 0;
        value = 1;
        dragging = false;

        baseBar = new ImageView(this.context);
        baseBar.setImageDrawable(getResources().getDrawable(R.drawable.mb_ems_base_bar));
        addView(baseBar);

        redBar = new ImageView(this.context);
        redBar.setImageDrawable(getResources().getDrawable(R.drawable.mb_ems_red_bar));
        addView(redBar);

        bubbleContainer = new FrameLayout(this.context);
        addView(bubbleContainer);

        freqBackground = new ImageView(bubbleContainer.getContext());
        freqBackground.setImageDrawable(getResources().getDrawable(R.drawable.mb_ems_freq_bg));
        bubbleContainer.addView(freqBackground);

        freqValueText = new FitText(bubbleContainer.getContext());
        freqValueText.setText(value + "");
        freqValueText.setColor(0xFFEC083F);
        bubbleContainer.addView(freqValueText);

        dotContainer = new FrameLayout(this.context);
        addView(dotContainer);

        final ImageView control = new ImageView(dotContainer.getContext());
        control.setImageDrawable(getResources().getDrawable(R.drawable.mb_ems_dot));
        dotContainer.addView(control);

        titleText = new FitText(this.context);
        titleText.setText("频率");
        titleText.setColor(0xFFB6B6B6);
        addView(titleText);

        touchView = new TouchView(this.context);
        addView(touchView);

        touchView.setCallback(new TouchView.TouchCallback() {
            @Override
            public void onTouchDown(int y) {
                // Only start dragging when the touch lands near the dot
                // dotY is the dot's distance from the touch area's bottom: the 30/279 below the
                // bar plus progress of the bar, which is 60/279 of the width shorter than the area.
                int dotY=(int)((touchView.getHeight()-getWidth()*60/279)*progress)+getWidth()*30/279;
                // touchY turns the touch y, measured from the top, into a distance from the bottom
                // so it can be compared with dotY. The grab window is ±30/279 of the width around
                // the dot. With width 279 (a 714-tall area) and progress 0.5, dotY is 357, and a
                // touch at y 367 gives touchY 347, inside 327..387.
                int touchY=touchView.getHeight()-y;
                if(touchY<(dotY+getWidth()*30/279)&&touchY>(dotY-getWidth()*30/279)){
                    dragging=true;
                }else{
                    dragging=false;
                }
            }

            @Override
            public void onTouchEnd() {

            }

            @Override
            public void onSwipeX(int distance) {

            }

            @Override
            public void onSwipeY(int distance) {

            }

            // A drag moves progress by distance over the whole touch area's height, so with a
            // 714-tall area a drag of 71 adds about 0.0994. Drags are ignored unless the last
            // touch down armed dragging.
            @Override
            public void onDrag(int distance) {
                if(dragging){
                    progress+=(float) distance/touchView.getHeight();
                    // Clamped here because setProgress does not clamp.
                    if(progress>1f){
                        progress=1f;
                    }
                    if(progress<0f){
                        progress=0;
                    }
                    setProgress(progress);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            // The base bar's params object is also given to the red bar, so both bars share one
            // size and position: 654/279 by 40/279 of the width, centred vertically.
            ViewGroup.MarginLayoutParams redBarLayout = (ViewGroup.MarginLayoutParams) baseBar.getLayoutParams();
            redBarLayout.height = getWidth() * 654 / 279;
            redBarLayout.width = getWidth() * 40 / 279;
            redBarLayout.leftMargin = getWidth() * 29 / 279;
            redBarLayout.topMargin = (getHeight() - redBarLayout.height)/2;
            baseBar.setLayoutParams(redBarLayout);
            redBar.setLayoutParams(redBarLayout);
            // The touch area copies the bar's params and grows them by 30/279 of the width above
            // and below and 20/279 to each side, which gives the grab margin that onTouchDown
            // allows for.
            ViewGroup.MarginLayoutParams touchViewlayout=new FrameLayout.LayoutParams(redBarLayout);
            touchViewlayout.height+=getWidth()*60/279;
            touchViewlayout.width+=getWidth()*40/279;
            touchViewlayout.topMargin-=getWidth()*30/279;
            touchViewlayout.leftMargin-=getWidth()*20/279;
            touchView.setLayoutParams(touchViewlayout);
            setProgress(progress);


            ViewGroup.MarginLayoutParams titleTextLayout = (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();
            titleTextLayout.height = getWidth() * 28 / 279;
            titleTextLayout.width = getWidth() * 58 / 279;
            // The title goes under the bar, with a gap of a fifth of the title's own width, and is
            // centred on the bar.
            titleTextLayout.topMargin = redBarLayout.topMargin + redBarLayout.height + (int)(titleTextLayout.width * 0.2);
            titleTextLayout.leftMargin = redBarLayout.leftMargin + (redBarLayout.width - titleTextLayout.width) / 2;
            titleText.setLayoutParams(titleTextLayout);
        }

    }

    /**
     * A null argument keeps the earlier callback.
     */
    public void setCallback(FreqSliderCallback cb) {
        if (cb != null) {
            callback = cb;
        }
    }

    /**
     * The dot (63/279 square at left 18/279) is centred across the bar. With top margins of 30/279
     * and 80/279 above the target height, the dot's and the bubble's centres sit 1.5/279 below the
     * point that lies dotProgress of the way up the bar.
     */
    public void setDotProgress(float dotProgress) {
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) dotContainer.getLayoutParams();
        layout.height = getWidth()*63/279;
        layout.width = getWidth()*63/279;
        layout.leftMargin = getWidth()*18/279;
        // With width 279 and height 714 the bar top is 30, so dotProgress 0.5 gives a top margin
        // of 30 + 327 − 30 = 327.
        layout.topMargin = (int) ((getHeight()-getWidth()*654/279)/2 + (getWidth()*654/279) * (1f - dotProgress))-getWidth()*30/279;
        dotContainer.setLayoutParams(layout);

        ViewGroup.MarginLayoutParams bubbleContainerLayout = (ViewGroup.MarginLayoutParams) bubbleContainer.getLayoutParams();
        bubbleContainerLayout.height = getWidth() * 163 / 279;
        bubbleContainerLayout.width = getWidth() * 163 / 279;
        bubbleContainerLayout.leftMargin = getWidth() * 86 / 279;
        bubbleContainerLayout.topMargin = (int) ((getHeight() - getWidth() * 654 / 279) / 2 + getWidth() * 654 / 279 * (1 - dotProgress)) - getWidth() * 80 / 279;
        bubbleContainer.setLayoutParams(bubbleContainerLayout);

        ViewGroup.MarginLayoutParams valueLayout = (ViewGroup.MarginLayoutParams) freqValueText.getLayoutParams();
        // The number's box is 38/163 by 86/163 of the bubble and centred vertically; its left
        // margin of about 41.5/163 puts it 3/163 right of horizontal centre.
        valueLayout.height = bubbleContainerLayout.width * 38 / 163;
        valueLayout.width = bubbleContainerLayout.width * 86 / 163;
        valueLayout.topMargin = (bubbleContainerLayout.height - valueLayout.height) / 2;
        valueLayout.leftMargin = bubbleContainerLayout.width * 83 / 163 / 2;
        freqValueText.setLayoutParams(valueLayout);

        // Progress 0.5 gives (int)(149 × 0.5 + 1) = (int)75.5 = 75.
        value = (int)((maxValue - minValue) * dotProgress + 1f);
        freqValueText.setText(value + "");

    }

    public void setProgress(float n) {
        progress = n;
        setDotProgress(progress);
        setBarProgress(progress);
    }

    /**
     * Rebuilds the red bar image from the drawable on each call. It fills the top (1 − progress)
     * of a blank bitmap, then draws the red bitmap with SRC_OUT, which keeps red only where that
     * fill is absent. With a 400-pixel-tall image and progress 0.25, the top 300 rows end up empty
     * and the bottom 100 red.
     */
    public void setBarProgress(float progress) {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.mb_ems_red_bar);
        Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        RectF rect =new RectF(0,0,bm.getWidth(),bm.getHeight()*(1-progress));
        c.drawRoundRect(rect,0, 0,paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        c.drawBitmap(bm, 0, 0, paint);
        redBar.setImageBitmap(bitmap);
    }
}
