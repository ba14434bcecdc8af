/*
 * Draws one line of text centered in the view at the largest size that still fits, and recomputes
 * that size on every draw. Attributes supply the text, an asset font path, a color and a scale
 * factor applied to the fitted size; setText and setColor trigger a redraw.
 */
package com.welroza.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.welroza.b.DensityUtil;
import com.welroza.b.StringUtils;
import com.welroza.yooolife.flexwarm.R;

public class AutoScaleText extends View {
    protected final static String AUTO_SCALE_TEXT_TAG = "AutoScaleText";

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected String text = "";
    protected String fontName = "";
    protected int textColor = Color.BLACK;
    protected float textSize = 0;
    protected float scaleFactor = 1.0f;

    public AutoScaleText(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public AutoScaleText(Context context,
                         AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    // Grows the size step by step until the text no longer fits, then takes the last fitting one
    private int computeTextSize() {
        int result = 0;
        if (!StringUtils.isEqual(text, "")) {
            Paint myPaint = new Paint();
            int finalSize = 0;
            if (getWidth() >= getHeight()) {
                finalSize = getWidth();
            } else {
                finalSize = getHeight();
            }
            Rect bounds = new Rect();
            int index = 0;
            myPaint.setTypeface(paint.getTypeface());
            index = DensityUtil.px2dip(getContext(),myPaint.getTextSize());
            while (index < finalSize) {
                myPaint.setTextSize( DensityUtil.dip2px(getContext(),index));
                myPaint.getTextBounds(text, 0, text.length(),
                        bounds);
                if( bounds.width() > getWidth() || bounds.height() > getHeight() ){
                    result = (int)(scaleFactor*DensityUtil.dip2px(getContext(),index-1));
                    break;
                }
                index++;
            }
        }
        return result;
    }

    protected void readAttributes(Context context,
                                  AttributeSet attrs) {
        // Color and typeface are set before reading, so they hold when the attributes are absent.
        setColor(textColor);
        paint.setTypeface(Typeface.DEFAULT);

        TypedArray attr = context.obtainStyledAttributes(attrs,
                R.styleable.AutoScaleText);
        if (attr != null) {
            if (attr.hasValue(R.styleable.AutoScaleText_android_text)) {
                text = attr.getString(R.styleable.AutoScaleText_android_text);
            }

            if (attr.hasValue(R.styleable.AutoScaleText_fontName)) {
                fontName = attr.getString(R.styleable.AutoScaleText_fontName);
                setFont(fontName);
            }
            if (attr.hasValue(R.styleable.AutoScaleText_textColor)) {
                textColor = attr.getColor(R.styleable.AutoScaleText_textColor,
                        Color.BLACK);
                setColor(textColor);
            }
            if (attr.hasValue(R.styleable.AutoScaleText_scaleFactor)) {
                scaleFactor = attr.getFloat(R.styleable.AutoScaleText_scaleFactor,1.0f);
            }
            attr.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect rectText = new Rect();
        int width = getWidth();
        int height = getHeight();

        if (!StringUtils.isEqual(text, "")) {
            textSize = computeTextSize();
            paint.setTextSize(textSize);

            paint.getTextBounds(text, 0, text.length(),
                    rectText);
            paint.setTextAlign(Paint.Align.LEFT);

            // Subtracting the bounds' left and top turns the ink box into a baseline origin: a
            // height of 100 with a 40 px high box whose top is -32 puts the baseline at 30 + 32 =
            // 62, which centers the ink.
            canvas.drawText(text, (width - rectText.width()) / 2
                            - rectText.left,
                    (height - rectText.height()) / 2
                            - rectText.top, paint);
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * font is an asset path; if loading throws, the trace is printed and the previous typeface
     * stays.
     */
    public void setFont(String font) {
        try {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                    font);
            paint.setTypeface(typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
