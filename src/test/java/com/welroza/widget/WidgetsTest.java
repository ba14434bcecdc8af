/*
 * Lays out and draws views under Robolectric's native graphics mode, so size and text measurements
 * are real. It checks that AutoLayout turns percent attributes into a size and position inside its
 * parent, including a child that wraps its content. It also checks that an AutoLayout whose anchor
 * cannot be found stays at the left edge. Finally it checks that AutoScaleText and FitText pick
 * the largest whole text size that fits their box.
 */
package com.welroza.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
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

    /**
     * The view is measured at exactly the given size and placed at the origin. It is then drawn
     * into a bitmap so that any work done in onDraw, such as choosing a text size, also runs.
     */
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
        // One that wraps its content is placed by the size that it takes.
        AutoLayout wrapping = new AutoLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.layout_rightPercent, "0.1")
                .addAttribute(R.attr.layout_bottomPercent, "0.1")
                .build());
        wrapping.addView(new View(context), new FrameLayout.LayoutParams(200, 100));
        parent.addView(wrapping, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // It sizes itself once its parent has a size, then places itself by its margins.
        for (int pass = 0; pass < 3; pass++) {
            // Each pass requests a fresh layout so the percentages are worked out again from the
            // size the parent has by then.
            child.requestLayout();
            wrapping.requestLayout();
            layout(parent, 1000, 800);
        }
        // Parent 1000×800: width 0.5×1000 = 500, height 0.25×800 = 200, left 0.1×1000 = 100, top
        // 0.2×800 = 160, so the rect is 100,160 to 600,360.
        assertEquals(new Rect(100, 160, 600, 360), new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
        // The wrapping view takes its child's 200×100. A right margin of 0.1×1000 = 100 puts its
        // right edge at 900 and left at 700. A bottom margin of 0.1×800 = 80 puts its bottom at
        // 720 and top at 620.
        assertEquals(new Rect(700, 620, 900, 720), new Rect(wrapping.getLeft(), wrapping.getTop(), wrapping.getRight(), wrapping.getBottom()));
    }

    @Test
    public void anAutoLayoutWhoseAnchorIsMissingStaysAtTheLeftEdge() {
        // A real activity gives the view a window, so the anchor lookup has somewhere to climb up
        // to.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AutoLayout anchored = new AutoLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.layout_alignAnchor, "@id/activity_main_status")
                .addAttribute(R.attr.layout_alignLeft, "5")
                .build());
        activity.setContentView(anchored);
        // The second layout pass, with the parent's size known, looks for the anchor up to the window.
        for (int pass = 0; pass < 2; pass++) {
            anchored.requestLayout();
            // Idling the main looper runs the layout pass that requestLayout scheduled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // positionLeft stays 0 even though alignLeft is 5, because there is no anchor to align
        // against.
        assertEquals(0, anchored.positionLeft);
        assertTrue(anchored.getWidth() > 0);
    }

    /** The text fits at the chosen size, and one pixel (one dip here) more would not fit. */
    private static void assertFitted(Paint paint, float size, String text, int width, int height) {
        Rect bounds = new Rect();
        paint.setTextSize(size);
        paint.getTextBounds(text, 0, text.length(), bounds);
        assertTrue(size > 0 && bounds.width() <= width && bounds.height() <= height);
        // One size step larger must overflow the box in either width or height.
        paint.setTextSize(size + 1);
        paint.getTextBounds(text, 0, text.length(), bounds);
        assertTrue(bounds.width() > width || bounds.height() > height);
    }

    @Test
    public void fitTextAndAutoScaleTextFitTheirTextToTheirSize() {
        AutoScaleText autoScale = new AutoScaleText(context);
        autoScale.setText("45°");
        layout(autoScale, 200, 60);
        // The paint is copied so the size changes in assertFitted do not alter the widget's own
        // paint.
        assertFitted(new Paint(autoScale.paint), autoScale.textSize, "45°", 200, 60);

        FitText fit = new FitText(context);
        fit.setText("Waistbelt");
        layout(fit, 120, 100);
        assertFitted(new Paint(fit.paint), fit.textSize, "Waistbelt", 120, 100);
    }
}
