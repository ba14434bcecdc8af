/*
 * Round knob that maps progress from 0 to 0.75 of a turn onto whole values 37 to 65. The value is
 * shown as text with a degree sign, alongside a rotated dot and an ArcProgressView handed the same
 * progress. Touch handling follows the same steps as KnobsLevelView: each move's sweep around the
 * centre becomes a signed progress step, setProgress clamps and redraws, and the callback gets
 * onStart, onChange and onStop with values derived from progress. reset returns the dot and ring
 * to zero and shows a placeholder instead of a number.
 */
package com.welroza.yooolife.flexwarm.Views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welroza.widget.AutoScaleText;
import com.welroza.yooolife.flexwarm.R;

public class KnobsView extends FrameLayout {
    protected static final String TAG = KnobsView.class.getSimpleName();

    protected Context context;
    protected Handler handler;
    protected ArcProgressView ringView;
    protected ImageView baseImage;
    protected AutoScaleText valueText;
    protected ImageView dotImage;

    /**
     * Kept within 0..0.75 by setProgress; 0.75 is the 65 end.
     */
    protected float progress;
    protected float touchX;
    protected float touchY;
    /**
     * Angle of the last touch from the upward ray, in 0..2π and growing anticlockwise; the next
     * move's angle is compared with it to find the turn direction.
     */
    protected float angle;
    protected KnobsCallback callback;
    protected int maxValue;
    protected int minValue;

    /**
     * Value reported after the previous press or move; onChange fires only when the new value
     * differs.
     */
    protected int lastValue;

    protected boolean touching;

    public interface KnobsCallback {

        public void onStart(int value);

        public void onChange(int value);

        public void onStop(int value);

    }

    public KnobsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    // Angle at (centerX, centerY) between the rays towards (fromX, fromY) and (toX, toY)
    protected float angleBetween(float fromX, float fromY, float centerX, float centerY, float toX, float toY) {
        double cx = fromX - centerX;
        double cy = fromY - centerY;
        double nx = toX - centerX;
        double ny = toY - centerY;

        double dot = cx * nx + cy * ny;
        double cs = cx * ny - nx * cy;
        // For perpendicular rays dot is 0 and the result is π/2; for opposite rays the quotient is
        // −1 and the result is π.
        double angle = Math.acos(dot / Math.sqrt(dot * dot + cs * cs));
        // A point on the centre gives 0/0; its angle counts as 0.
        if (Double.isNaN(angle)) angle = 0;

        return (float) angle;
    }

    /**
     * Zeroes progress and redraws ring and dot but shows "--°" rather than 37; lastValue and the
     * touch fields keep their values.
     */
    public void reset() {
        progress = 0;
        if (progress < 0f) {
            progress = 0f;
        }
        if (progress > 0.75) {
            progress = 0.75f;
        }
        ringView.setProgress(progress);
        dotImage.setRotation(progress * 360f);

        valueText.setText("--°");
    }


    protected void init(Context context) {
        this.context = context;
        handler = new Handler();

        progress = 0f;
        // 28 steps over progress 0..0.75, one step for every 0.75/28 ≈ 0.0268.
        maxValue = 65;
        minValue = 37;
        touching = false;

        baseImage = new ImageView(this.context);
        baseImage.setImageDrawable(getResources().getDrawable(R.drawable.thermal_control));
        addView(baseImage);

        ringView = new ArcProgressView(this.context);
        addView(ringView);

        dotImage = new ImageView(this.context);
        dotImage.setImageDrawable(getResources().getDrawable(R.drawable.thermal_control_dot));
        addView(dotImage);

        valueText = new AutoScaleText(this.context);
        valueText.setText("45°");
        valueText.setColor(0xFFE71749);
        addView(valueText);

        // Replaces the placeholder text with 37°, the value at progress 0.
        setProgress(progress);
        valueText.setFocusable(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) valueText.getLayoutParams();
            // With width 727 the text box gets top 169, left 250, height 391 and width 301.
            layoutParams.topMargin = getWidth() * 70 / 301;
            layoutParams.leftMargin = getWidth() * 250 / 727;
            layoutParams.height = getWidth() * 162 / 301;
            layoutParams.width = getWidth() * 301 / 727;
            valueText.setLayoutParams(layoutParams);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchX = event.getX();
                touchY = event.getY();

                // 0 at the top, π/2 on the left, π at the bottom; points right of centre become 2π
                // minus their angle.
                angle = angleBetween(getWidth() / 2, 0f, getWidth() / 2, getHeight() / 2, touchX, touchY);
                if (touchY < getHeight() && touchX < getWidth()) {
                    touching = true;
                    if (touchX > getWidth() / 2) {
                        angle = (float) (Math.PI * 2 - angle);
                    }
                }

                if (callback != null) {
                    // Values add 0.2 before truncating while the text does not. Progress 0.375
                    // reports (int)(37.2 + 14) = 51, the same as the text, but an exact 50.9
                    // reports 51 while the text shows 50°.
                    callback.onStart((int) ((minValue + 0.2f + (maxValue - minValue) * progress / 0.75f)));
                }

                break;

            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onStop is sent only for a press that armed the drag.
                if (touching) {
                    if (callback != null) {
                        callback.onStop((int) ((minValue + 0.2f + (maxValue - minValue) * progress / 0.75f)));
                    }
                }
                touching = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touching) {

                    Log.i("onTouchEvent", angleBetween(touchX, touchY, getWidth() / 2, getHeight() / 2, event.getX(), event.getY()) + "");

                    float newAngle = angleBetween(getWidth() / 2, 0f, getWidth() / 2, getHeight() / 2, event.getX(), event.getY());
                    if (event.getX() > getWidth() / 2) {
                        newAngle = (float) (Math.PI * 2 - newAngle);
                    }

                    // Unsigned sweep in 0..π; the branches below give it a sign.
                    float add = angleBetween(touchX, touchY, getWidth() / 2, getHeight() / 2, event.getX(), event.getY());

                    float progressStep;

                    // A move across the vertical centre line makes the absolute angles jump across
                    // the 0/2π seam at the top, so there the direction comes from which way the
                    // line was crossed.
                    if (touchX > getWidth() / 2 && event.getX() < getWidth() / 2) {
                        progressStep = (float) (add / (Math.PI * 2)) * -1;
                    } else if (touchX < getWidth() / 2 && event.getX() > getWidth() / 2) {
                        progressStep = (float) (add / (Math.PI * 2));
                    } else {
                        // A clockwise turn lowers angle and so raises progress: a clockwise sweep
                        // of 0.1π adds 0.05, about 1.87 in value.
                        progressStep = (float) ((add / (Math.PI * 2)) * ((newAngle - angle) > 0 ? -1 : 1));
                    }

                    touchX = event.getX();
                    touchY = event.getY();
                    angle = newAngle;
                    // Added to the already clamped progress, so turning past an end builds up
                    // nothing.
                    progress += progressStep;

                    setProgress(progress);

                    if (callback != null) {
                        if (lastValue != (int) ((minValue + 0.2f + (maxValue - minValue) * progress / 0.75f))) {
                            callback.onChange((int) ((minValue + 0.2f + (maxValue - minValue) * progress / 0.75f)));
                        }
                    }
                } else {
                    return true;
                }
                break;
            default:
                return true;
        }
        // Skipped by the early returns for release, cancel and ignored moves.
        lastValue = ((int) (minValue + 0.2f + ((maxValue - minValue) * progress / 0.75f)));
        return true;
    }

    public void setCallback(KnobsCallback cb) {
        if (cb != null) {
            callback = cb;
        }
    }

    /**
     * After clamping, ring and dot get the same progress, with the dot turning up to 270 degrees.
     * The text shows the truncated value, so 0.75 shows 65°.
     */
    public void setProgress(float n) {
        progress = n;
        if (progress < 0f) {
            progress = 0f;
        }
        if (progress > 0.75) {
            progress = 0.75f;
        }
        ringView.setProgress(progress);
        dotImage.setRotation(progress * 360f);
        valueText.setText(String.format("%d°", (int) ((minValue + (maxValue - minValue) * progress / 0.75f))));
    }

    /**
     * Value 51 gives 0.75 × 14 / 28 = 0.375; values outside 37..65 end up clamped by the float
     * overload.
     */
    public void setProgress(int level) {
        setProgress(0.75f * (float) (level - minValue) / (float) (maxValue - minValue));
    }
}
