/*
 * Round knob that turns finger movement around the view's centre into a progress from 0 to 0.75 of
 * a turn, shown as a rotated dot, a coloured wedge and a two-digit level from 00 to 20.
 * onTouchEvent measures how far each move swept around the centre with angleBetween and turns the
 * sweep into a signed step. It adds that step to progress and passes the sum to setProgress, which
 * clamps it and redraws. The callback gets onStart on press, onChange when the reported whole
 * level changes during a move, and onStop on release. touchX, touchY, angle and lastValue carry
 * over between events, so each move is measured against the one before it.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welroza.widget.FitText;
import com.welroza.yooolife.flexwarm.R;

public class KnobsLevelView extends FrameLayout {
    protected static final String TAG = KnobsLevelView.class.getSimpleName();

    protected Context context;
    protected Handler handler;
    protected ImageView levelImage;
    protected ImageView intensityControl;
    protected FitText angleText;
    protected ImageView dotImage;
    protected ImageView labelImage;

    /**
     * Kept within 0..0.75 by setProgress, so the dot turns at most 270 degrees.
     */
    protected float progress;
    protected float touchX;
    protected float touchY;
    /**
     * Angle of the last touch from the upward ray through the centre, in 0..2π and growing
     * anticlockwise on screen: left of centre is π/2, the bottom is π and the right is 3π/2.
     */
    protected float angle;
    protected KnobsLevelCallback callback;
    protected int maxValue;
    protected int minValue;

    /**
     * Level reported after the previous press or move; onChange fires only when the new level
     * differs.
     */
    protected int lastValue;

    /**
     * True from an accepted press until release or cancel; moves are ignored while it is false.
     */
    protected boolean touching;

    public interface KnobsLevelCallback {

        public void onStart(int value);

        public void onChange(int value);

        public void onStop(int value);

    }

    public KnobsLevelView(Context context, AttributeSet attributeSet) {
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
        // Only the square of this cross product is used, so the turn's direction is lost here and
        // the caller works it out separately.
        double cs = cx * ny - nx * cy;
        // dot² + cs² equals the product of the squared vector lengths, so the quotient is the
        // cosine. The result therefore lies in 0..π and has no direction. If either point is on
        // the centre, the quotient is 0/0 and the angle counts as 0.
        double angle = Math.acos(dot / Math.sqrt(dot * dot + cs * cs));
        if (Double.isNaN(angle)) angle = 0;

        return (float) angle;
    }

    protected void init(Context context) {
        this.context = context;
        handler = new Handler();

        progress = 0f;
        maxValue = 20;
        minValue = 0;
        touching = false;

        levelImage = new ImageView(this.context);
        addView(levelImage);

        intensityControl = new ImageView(this.context);
        intensityControl.setImageDrawable(getResources().getDrawable(R.drawable.intensity_control));
        addView(intensityControl);

        dotImage = new ImageView(this.context);
        dotImage.setImageDrawable(getResources().getDrawable(R.drawable.thermal_control_dot));
        addView(dotImage);

        angleText = new FitText(this.context);
        angleText.setText("45°");
        angleText.setColor(0xFFE71749);
        addView(angleText);

        // setProgress uses dotImage, angleText and levelImage, so it must come after they exist.
        // It replaces the placeholder text with 00 and draws an empty wedge. labelImage is added
        // afterwards and stacks on top.
        setProgress(progress);
        angleText.setFocusable(false);

        labelImage = new ImageView(this.context);
        labelImage.setImageDrawable(getResources().getDrawable(R.drawable.mb_ems_label));
        addView(labelImage);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) angleText.getLayoutParams();
            layoutParams.height = getWidth() * 158 / 727;
            layoutParams.width = getWidth() * 241 / 727;

            // Both margins are measured from the width, so the text is centred in a width-by-width
            // square at the top of the view.
            layoutParams.topMargin = (getWidth() - layoutParams.height) / 2;

            layoutParams.leftMargin = (getWidth() - layoutParams.width) / 2;

            angleText.setLayoutParams(layoutParams);

            ViewGroup.MarginLayoutParams labelParams = (ViewGroup.MarginLayoutParams) labelImage.getLayoutParams();
            labelParams.height = getWidth() * 48 / 727;
            labelParams.width = getWidth() * 180 / 727;

            // The label's top works out to the text box's bottom plus half a label height, leaving
            // that half-height gap under the text.
            labelParams.topMargin = (getWidth() - labelParams.height) / 2 + layoutParams.height / 2 + labelParams.height;

            labelParams.leftMargin = (getWidth() - labelParams.width) / 2;

            labelImage.setLayoutParams(labelParams);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed while the knob is disabled.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchX = event.getX();
                touchY = event.getY();

                // Gives an angle in 0..π from the top; points right of centre are then mapped to
                // 2π minus that angle, so angle covers the full turn.
                angle = angleBetween(getWidth() / 2, 0f, getWidth() / 2, getHeight() / 2, touchX, touchY);
                // Presses outside the width or height leave touching unchanged, but onStart is
                // still sent below.
                if (touchY < getHeight() && touchX < getWidth()) {
                    touching = true;
                    if (touchX > getWidth() / 2) {
                        angle = (float) (Math.PI * 2 - angle);
                    }
                }

                if (callback != null) {
                    // Reported levels add 0.2 before truncating, unlike the text in setProgress.
                    // An exact 4.85 is reported as 5 while the text shows 04.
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

                    // Unsigned sweep in 0..π between the previous and current touch around the
                    // centre; the branches below give it a sign.
                    float add = angleBetween(touchX, touchY, getWidth() / 2, getHeight() / 2, event.getX(), event.getY());

                    float progressStep;

                    // When a move crosses the vertical centre line, the absolute angles can jump
                    // between near 0 and near 2π at the top, so their difference cannot give the
                    // direction. Crossing right to left counts as a decrease and left to right as
                    // an increase.
                    if (touchX > getWidth() / 2 && event.getX() < getWidth() / 2) {
                        progressStep = (float) (add / (Math.PI * 2)) * -1;
                    } else if (touchX < getWidth() / 2 && event.getX() > getWidth() / 2) {
                        progressStep = (float) (add / (Math.PI * 2));
                    } else {
                        // Otherwise a growing angle, an anticlockwise turn, lowers progress and a
                        // clockwise turn raises it. A clockwise sweep of 0.1π gives a step of
                        // +0.05, about 1.33 levels.
                        progressStep = (float) ((add / (Math.PI * 2)) * ((newAngle - angle) > 0 ? -1 : 1));
                    }

                    touchX = event.getX();
                    touchY = event.getY();
                    angle = newAngle;
                    // progress was already clamped by the previous setProgress call, so turning
                    // past an end builds up nothing and a reverse turn acts at once.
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
        // Reached only after a press or a handled move; release, cancel and ignored moves return
        // earlier.
        lastValue = ((int) (minValue + 0.2f + ((maxValue - minValue) * progress / 0.75f)));
        return true;
    }

    /**
     * A null argument keeps the earlier callback.
     */
    public void setCallback(KnobsLevelCallback cb) {
        if (cb != null) {
            callback = cb;
        }
    }

    /**
     * Paints an opaque pie slice starting at 12 o'clock and sweeping colorRadio degrees clockwise.
     * It then draws the level drawable with SRC_IN so the drawable shows only inside the slice;
     * colorRadio 180 reveals the right half.
     */
    public void setLevelImage(int colorRadio) {
        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.intensity_control_level);

        Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight()
                , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        RectF rect = new RectF(0, 0, background.getWidth(), background.getHeight());
        canvas.drawArc(rect, -90f, colorRadio, true, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(background, 0, 0, paint);
        levelImage.setImageBitmap(bitmap);
    }

    /**
     * The dot rotates progress × 360 degrees, 270 at most. The text shows (int)(20 × progress /
     * 0.75) in two digits, so 0.375 shows 10. The wedge gets the same angle in whole degrees.
     */
    public void setProgress(float n) {
        progress = n;
        if (progress < 0f) {
            progress = 0f;
        }
        if (progress > 0.75) {
            progress = 0.75f;
        }
        dotImage.setRotation(progress * 360f);

        angleText.setText(String.format("%02d", (int) ((minValue + (maxValue - minValue) * progress / 0.75f))));

        setLevelImage((int) (progress * 360));
    }

    /**
     * Level 10 gives 0.75 × 10 / 20 = 0.375; levels outside 0..20 are clamped by the float
     * overload.
     */
    public void setProgress(int level) {

        setProgress(0.75f * (float) (level - minValue) / (float) (maxValue - minValue));
    }
}
