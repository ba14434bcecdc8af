/*
 * Builds a vertical slider from stacked child views: a grey base bar, a red fill bar, a moving
 * dot, a bubble showing the value and a title below. A TouchView laid over the bar turns vertical
 * drags that begin on the dot into changes of progress. setProgress then moves the dot and the
 * bubble, recomputes the shown value and repaints the fill. All geometry is expressed in units of
 * 1/279 of the slider's width, so onLayout places the fixed parts and then calls setProgress for
 * the moving ones.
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welroza.widget.FitText;
import com.welroza.yooolife.flexwarm.R;

public class PwSliderView extends FrameLayout {

    protected static final String TAG = "PwSliderView";

    public interface SliderCallback {

    }

    protected Context context;

    protected SliderCallback callback;

    protected ImageView baseBar;
    protected ImageView redBar;
    protected FrameLayout dotLayout;
    protected FrameLayout bgLayout;
    protected ImageView bgImage;
    protected FitText valueText;
    protected FitText titleText;
    protected TouchView touchView;

    /**
     * The shown value is 50 plus 5 per step, where steps = (maxValue - minValue) * progress
     * truncated. The 50 given to currentValue below is that value at progress 0.
     */
    protected int maxValue;
    protected int minValue;
    protected int currentValue;

    /**
     * This is the fraction of the bar that is filled. The drag handler keeps it between 0 and 1,
     * and 1 puts the dot at the top.
     */
    protected float progress;

    /**
     * This is set on touch down only when the touch lands near the dot, and drags are ignored
     * while it is false.
     */
    protected boolean dragging;

    protected Handler handler;

    public PwSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {

        this.context = context;

        this.handler = new Handler();

        this.progress = 0;

        this.maxValue = 40;
        this.minValue = 0;
        this.currentValue = 50;

        this.dragging = false;

        this.baseBar = new ImageView(this.context);
        baseBar.setImageDrawable(this.getResources().getDrawable(R.drawable.mb_ems_base_bar));
        addView(baseBar);

        this.redBar = new ImageView(this.context);
        redBar.setImageDrawable(this.getResources().getDrawable(R.drawable.mb_ems_red_bar));
        addView(redBar);

        this.bgLayout = new FrameLayout(this.context);
        addView(bgLayout);

        this.bgImage = new ImageView(this.bgLayout.getContext());
        bgImage.setImageDrawable(this.getResources().getDrawable(R.drawable.mb_ems_pw_bg));
        bgLayout.addView(bgImage);

        this.valueText = new FitText(this.bgLayout.getContext());
        valueText.setText(currentValue+"");
        valueText.setColor(0xffec083f);
        bgLayout.addView(valueText);

        this.dotLayout = new FrameLayout(this.context);
        addView(dotLayout);

        ImageView dotImage = new ImageView(this.dotLayout.getContext());
        dotImage.setImageDrawable(this.getResources().getDrawable(R.drawable.mb_ems_dot));
        dotLayout.addView(dotImage);

        this.titleText = new FitText(this.context);
        titleText.setText("脉宽");
        titleText.setColor(0xffb6b6b6);
        addView(titleText);

        // Children are added in drawing order, so the touch overlay, added last, sits above the
        // bar, the dot and the bubble and receives the touches.
        this.touchView = new TouchView(this.context);
        addView(touchView);
        touchView.setCallback(new TouchView.TouchCallback() {
            @Override
            public void onTouchEnd() {

            }

            @Override
            public void onTouchDown(int y) {
                // dragging only starts when the touch lands near the dot, which sits 30/279 of the
                // width above the touch area's bottom at progress 0 and as far below its top at 1
                int dotY = PwSliderView.this.touchView.getHeight() - getWidth()*30/279 - (int)((PwSliderView.this.touchView.getHeight() - getWidth()*60/279) * PwSliderView.this.progress);
                if (dotY < y + getWidth()*30/279 && dotY > y - getWidth()*30/279) PwSliderView.this.dragging = true;
                else PwSliderView.this.dragging = false;
            }

            @Override
            public void onSwipeX(int xDrt) {

            }

            @Override
            public void onSwipeY(int yDrt) {

            }

            @Override
            public void onDrag(int yDrt) {
                if (!PwSliderView.this.dragging) return;
                // yDrt is positive when the finger moves up. Moving up by a tenth of the touch
                // area's height, for example 60 px on a 600 px area, raises progress by 0.1 before
                // clamping.
                PwSliderView.this.progress = PwSliderView.this.progress + yDrt/(float)PwSliderView.this.touchView.getHeight();
                if (PwSliderView.this.progress > 1) PwSliderView.this.progress = 1;
                if (PwSliderView.this.progress < 0) PwSliderView.this.progress = 0;
                setProgress(PwSliderView.this.progress);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        if (changed) {

            MarginLayoutParams baseParams = (MarginLayoutParams) baseBar.getLayoutParams();
            // The bar is 654 units tall and 40 wide, sits 210 units from the left and is centred
            // vertically. The same params object is given to the red bar, so both bars overlap
            // exactly.
            baseParams.height = getWidth() * 654/279;
            baseParams.width = getWidth() * 40/279;
            baseParams.leftMargin = getWidth() * 210/279;
            baseParams.topMargin = (getHeight() - baseParams.height)/2;
            baseBar.setLayoutParams(baseParams);

            redBar.setLayoutParams(baseParams);

            // The touch area extends 30 units above and below the bar and 20 units on each side,
            // so the dot can still be reached at both ends.
            MarginLayoutParams touchParams = new LayoutParams(baseParams);
            touchParams.height = touchParams.height + getWidth() * 60/279;
            touchParams.width = touchParams.width + getWidth() * 40/279;
            touchParams.topMargin = touchParams.topMargin - getWidth() * 30/279;
            touchParams.leftMargin = touchParams.leftMargin - getWidth() * 20/279;
            touchView.setLayoutParams(touchParams);
            // Placing the dot, the bubble and the fill depends on the new size, so this is redone
            // after each changed layout.
            setProgress(this.progress);

            MarginLayoutParams pwParams = (MarginLayoutParams) titleText.getLayoutParams();
            pwParams.height = getWidth() * 28/279;
            pwParams.width = getWidth() * 58/279;
            // The title sits below the bar, separated from it by a fifth of the title's own width,
            // and is centred horizontally on the bar.
            pwParams.topMargin = baseParams.topMargin + baseParams.height + (int)(pwParams.width * 0.20);
            pwParams.leftMargin = baseParams.leftMargin + (baseParams.width - pwParams.width)/2;
            titleText.setLayoutParams(pwParams);

        }
    }

    public void setCallback(SliderCallback callback) {
        // A null argument leaves any previously set callback in place.
        if (callback != null)  {
            this.callback = callback;
        }
    }

    public void setDotProgress(float progress) {

        MarginLayoutParams dotParams = (MarginLayoutParams) this.dotLayout.getLayoutParams();
        dotParams.height = this.getWidth() * 63/279;
        dotParams.width = this.getWidth() * 63/279;
        dotParams.leftMargin = this.getWidth() * 198/279;
        // The fill level lies at the bar's top plus (1 - progress) of the bar's height. The
        // 63-unit dot is raised 30 units from there so that it straddles the level; progress 0
        // puts the dot's top 30 units above the bar's bottom.
        dotParams.topMargin = (int)((this.getHeight() - this.getWidth()*654/279)/2 + (this.getWidth()*654/279) * (1 - progress)) - this.getWidth() * 30/279;
        dotLayout.setLayoutParams(dotParams);

        MarginLayoutParams bgParams = (MarginLayoutParams) bgLayout.getLayoutParams();
        bgParams.height = this.getWidth() * 163/279;
        bgParams.width = this.getWidth() * 163/279;
        bgParams.leftMargin = this.getWidth() * 30/279;
        // The 163-unit bubble is placed 30 units from the left, beside the dot, and raised 80
        // units above the fill level.
        bgParams.topMargin = (int)((this.getHeight() - this.getWidth()*654/279)/2 + (this.getWidth()*654/279) * (1 - progress)) - this.getWidth() * 80/279;
        bgLayout.setLayoutParams(bgParams);

        MarginLayoutParams textParams = (MarginLayoutParams) this.valueText.getLayoutParams();
        textParams.height = bgParams.width * 38/163;
        textParams.width = bgParams.width * 86/163;
        textParams.topMargin = (bgParams.height - textParams.height)/2;
        // This uses integer arithmetic, so a bubble 163 px wide gives a left margin of
        // 163*63/163/2 = 31 px.
        textParams.leftMargin = bgParams.width * 63/163/2;
        this.valueText.setLayoutParams(textParams);

        // With the range 0 to 40, progress 0 gives 50, progress 0.5 gives 20 steps and 150, and
        // progress 1 gives 250.
        currentValue = (((int)((maxValue - minValue) * progress))* 5) + 50;
        this.valueText.setText(currentValue+"");
    }

    public void setProgress(float progress) {
        this.progress = progress;
        setDotProgress(progress);
        setBarProgress(progress);
    }

    public void setBarProgress(float progress) {
        // The fill is rebuilt from the original red bar drawable on each call, so repeated calls
        // do not compound.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mb_ems_red_bar);
        Bitmap alphaBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(alphaBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // An opaque rectangle covers the top (1 - progress) of a transparent bitmap. Drawing the
        // bar with SRC_OUT keeps it only where that rectangle left transparency, so the bottom
        // part stays red: progress 0.25 on a 400 px bitmap shows rows 300 to 400.
        RectF rect = new RectF( 0 , 0, bitmap.getWidth(), (1 - progress) * bitmap.getHeight());
        canvas.drawRoundRect(rect, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        redBar.setImageBitmap(alphaBitmap);
    }
}
