/*
 * Draws one line of text centered at the largest size that fits the bounds recorded in onMeasure.
 * onMeasure stores the spec sizes in viewWidth and viewHeight, and each onDraw runs
 * computeFittedSize on them and applies scaleFactor. Attributes supply the text, an asset font
 * path, a color and the scale factor.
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

public class FitText extends View {
    protected final static String FIT_TEXT_TAG = "FitText";

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected String text = "";
    protected String fontName = "";
    protected int textColor = Color.BLACK;
    protected float textSize = 0;
    protected float scaleFactor = 1.0f;

    protected Context context;

    /**
     * Spec sizes from the last onMeasure in which neither mode was UNSPECIFIED; both stay 0 until
     * then, and a zero area draws at size 0.
     */
    protected int viewWidth;
    protected int viewHeight;

    public FitText(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public FitText(Context context,
                   AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    // Grows the size step by step until the text no longer fits, then takes the last fitting one
    private int computeFittedSize(int width, int height) {
        int result = 0;
        if (!StringUtils.isEqual(text, "")) {
            Paint myPaint = new Paint();
            int finalSize = 0;
            if (width >= height) {
                finalSize = width;
            } else {
                finalSize = height;
            }
            Rect bounds = new Rect();
            int index = 0;
            myPaint.setTypeface(paint.getTypeface());
            index = DensityUtil.px2dip(getContext(), myPaint.getTextSize());
            while (index < finalSize) {
                myPaint.setTextSize(DensityUtil.dip2px(getContext(), index));
                myPaint.getTextBounds(text, 0, text.length(),
                        bounds);
                if ((bounds.width() > width) || (bounds.height() > height)) {
                    result = (int) (scaleFactor * DensityUtil.dip2px(getContext(), index - 1));
                    break;
                }
                index++;
            }
        }
        return result;
    }

    protected void readAttributes(Context context,
                                  AttributeSet attrs) {
        this.context = context;
        setColor(textColor);
        paint.setTypeface(Typeface.DEFAULT);

        TypedArray attr = context.obtainStyledAttributes(attrs,
                R.styleable.FitText);
        if (attr != null) {
            if (attr.hasValue(R.styleable.FitText_android_text)) {
                text = attr.getString(R.styleable.FitText_android_text);
            }

            if (attr.hasValue(R.styleable.FitText_fontName)) {
                fontName = attr.getString(R.styleable.FitText_fontName);
                setFont(fontName);
            }
            if (attr.hasValue(R.styleable.FitText_textColor)) {
                textColor = attr.getColor(R.styleable.FitText_textColor,
                        Color.BLACK);
                setColor(textColor);
            }
            if (attr.hasValue(R.styleable.FitText_scaleFactor)) {
                scaleFactor = attr.getFloat(R.styleable.FitText_scaleFactor, 1.0f);
            }
            attr.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect rectText = new Rect();

        if (!StringUtils.isEqual(text, "")) {
            textSize = computeFittedSize(viewWidth, viewHeight);
            paint.setTextSize(textSize);

            paint.getTextBounds(text, 0, text.length(),
                    rectText);
            // The color is reapplied on each draw from textColor, which setColor keeps equal to
            // the paint's color.
            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.LEFT);

            // Centers on the recorded spec sizes rather than getWidth and getHeight; subtracting
            // left and top turns the ink box into a baseline origin.
            canvas.drawText(text, (viewWidth - rectText.width()) / 2
                            - rectText.left,
                    (viewHeight - rectText.height()) / 2
                            - rectText.top, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Mode 0 is UNSPECIFIED, whose size gives no bound, so such passes keep the previous
        // values.
        if (widthSpecMode != 0 && heightSpecMode != 0) {
            viewWidth = widthSpecSize;
            viewHeight = heightSpecSize;
            invalidate();
        }
    }

    public void setColor(int color) {
        textColor = color;
        paint.setColor(textColor);
        invalidate();
    }

    /**
     * font is an asset path; on failure the trace is printed and the current typeface is kept.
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
