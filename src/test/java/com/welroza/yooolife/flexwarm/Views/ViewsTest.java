/*
 * Exercises the custom views outside a window: layout gives a view an exact size in two passes,
 * touch feeds it raw events, and each test checks what the views report or expose. The knob test
 * drives KnobsView and KnobsLevelView through the same gesture and compares their callback
 * sequences. The slider test drags FreqSliderView and PwSliderView from the dot. The circle test
 * waits in real time for CircleProgressView's listener.
 */
package com.welroza.yooolife.flexwarm.Views;

import static com.welroza.yooolife.flexwarm.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> reported = new ArrayList<>();

    /** Two layout passes, as a window runs them: the views size their parts in the first. */
    private static void layout(View view, int width, int height) {
        for (int pass = 0; pass < 2; pass++) {
            view.requestLayout();
            // EXACTLY specs force the given size; requestLayout makes the second pass measure
            // again instead of reusing the first result.
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A quarter turn, less the first 0.1 rad, clockwise from twelve o'clock on a 200 px knob. */
    private static void turn(View knob) {
        layout(knob, 200, 200);
        // On a 200 px knob the centre is (100, 100); (110, 0) lies 10 px right of twelve o'clock,
        // atan(10/100) ≈ 0.0997 rad, and (200, 100) is three o'clock.
        touch(knob, MotionEvent.ACTION_DOWN, 110, 0);
        touch(knob, MotionEvent.ACTION_MOVE, 200, 100);
        touch(knob, MotionEvent.ACTION_UP, 200, 100);
    }

    @Test
    public void theKnobsReportTheirValuesWhenTurned() {
        KnobsView knobs = new KnobsView(context, null);
        knobs.setCallback(new KnobsView.KnobsCallback() {
            public void onStart(int value) { reported.add("start " + value); }
            public void onChange(int value) { reported.add("change " + value); }
            public void onStop(int value) { reported.add("stop " + value); }
        });
        turn(knobs);
        // One start at the press, one change for the single move and one stop on release: 37 at
        // the press point and 45 at three o'clock.
        assertEquals(List.of("start 37", "change 45", "stop 45"), reported);

        reported.clear();
        KnobsLevelView level = new KnobsLevelView(context, null);
        level.setCallback(new KnobsLevelView.KnobsLevelCallback() {
            public void onStart(int value) { reported.add("start " + value); }
            public void onChange(int value) { reported.add("change " + value); }
            public void onStop(int value) { reported.add("stop " + value); }
        });
        turn(level);
        // The level knob gives its own values for the same gesture: 0 at the press and 6 at three
        // o'clock.
        assertEquals(List.of("start 0", "change 6", "stop 6"), reported);
    }

    @Test
    public void theSlidersMoveWhenDraggedFromTheDot() {
        // At width 279 the bars are 654 px tall, the touch area reaches 30 px past each end, and
        // the dot starts on the bar's bottom, 684 px down the touch area.
        FreqSliderView freq = new FreqSliderView(context, null);
        layout(freq, 279, 800);
        assertEquals(654, freq.redBar.getHeight());
        // 684 is the 30 px margin plus the 654 px bar, where the dot starts; moving to 327 drags
        // it 357 px up.
        touch(freq.touchView, MotionEvent.ACTION_DOWN, 20, 684);
        touch(freq.touchView, MotionEvent.ACTION_MOVE, 20, 327);
        assertEquals(75, freq.value);

        PwSliderView pw = new PwSliderView(context, null);
        layout(pw, 279, 800);
        assertEquals(654, pw.baseBar.getHeight());
        touch(pw.touchView, MotionEvent.ACTION_DOWN, 20, 684);
        touch(pw.touchView, MotionEvent.ACTION_MOVE, 20, 327);
        assertEquals(150, pw.currentValue);

        // A drag that does not start on the dot is ignored.
        touch(pw.touchView, MotionEvent.ACTION_DOWN, 20, 700);
        touch(pw.touchView, MotionEvent.ACTION_MOVE, 20, 600);
        // After the drag the dot sits near y 327, so a press at 700 is off it and the move that
        // follows leaves the value as it was.
        assertEquals(150, pw.currentValue);
    }

    @Test
    public void theCircleProgressCallsItsListenerAtTheEnd() {
        CircleProgressView circle = new CircleProgressView(context, null);
        circle.startAnimation("waistbelt", 100, new CircleProgressView.ProgressListener() {
            public void onAnimationStopped() { reported.add("stopped"); }
            public void onAnimationEnd() { reported.add("end"); }
        });
        // The animation runs on timers, so waitFor keeps the looper and real time moving; stopped
        // must be reported before end.
        waitFor(() -> reported.contains("end"));
        assertEquals(List.of("stopped", "end"), reported);
    }
}
