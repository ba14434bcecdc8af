package com.welroza.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welroza.yooolife.flexwarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void anAutoLayoutSizesAndPlacesItselfFromItsPercentages() {
        FrameLayout parent = new FrameLayout(context);
        AutoLayout child = new AutoLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.layout_widthPercent, "0.5")
                .addAttribute(R.attr.layout_heightPercent, "0.25")
                .addAttribute(R.attr.layout_leftPercent, "0.1")
                .addAttribute(R.attr.layout_topPercent, "0.2")
                .build());
        parent.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // It sizes itself once its parent has a size, then places itself by its margins.
        for (int pass = 0; pass < 3; pass++) {
            child.requestLayout();
            layout(parent, 1000, 800);
        }
        assertEquals(new Rect(100, 160, 600, 360), new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
    }

    /** The text fits at the chosen size, and one pixel (one dip here) more would not fit. */
    private static void assertFitted(Paint paint, float size, String text, int width, int height) {
        Rect bounds = new Rect();
        paint.setTextSize(size);
        paint.getTextBounds(text, 0, text.length(), bounds);
        assertTrue(size > 0 && bounds.width() <= width && bounds.height() <= height);
        paint.setTextSize(size + 1);
        paint.getTextBounds(text, 0, text.length(), bounds);
        assertTrue(bounds.width() > width || bounds.height() > height);
    }

    @Test
    public void fitTextAndAutoScaleTextFitTheirTextToTheirSize() {
        AutoScaleText autoScale = new AutoScaleText(context);
        autoScale.setText("45°");
        layout(autoScale, 200, 60);
        assertFitted(new Paint(autoScale.paint), autoScale.textSize, "45°", 200, 60);

        FitText fit = new FitText(context);
        fit.setText("Waistbelt");
        layout(fit, 120, 100);
        assertFitted(new Paint(fit.paint), fit.textSize, "Waistbelt", 120, 100);
    }
}
