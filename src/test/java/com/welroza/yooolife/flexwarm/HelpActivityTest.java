/*
 * Opens HelpActivity with each type extra and checks that its three pager pages load the right
 * bottom and top pictures. Types 0 and 1 share the top pictures, and type 2 has its own set. It
 * then taps through the bag help: the first two taps turn the page and the third closes the
 * activity. The version label reads "v1.0".
 */
package com.welroza.yooolife.flexwarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private static HelpActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
        intent.putExtra("com.welroza.yooolife.flexwarm.HelpActivity.EXTRA_TYPE", type);
        // setup() takes the activity through create, start and resume, so the pages and pager
        // exist before they are read.
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    /** The pictures of each page, bottom then top. */
    private static int[] pictures(HelpActivity activity) {
        // Slots 0–2 hold the bottom picture of pages 0–2, and slots 3–5 hold their top pictures.
        int[] ids = new int[6];
        for (int i = 0; i < 3; i++) {
            View page = activity.pageViews.get(i);
            // The shadow records which resource id each drawable was loaded from, which is the id
            // compared here.
            ids[i] = shadowOf(((ImageView) page.findViewById(R.id.pager_help_bottom_image)).getDrawable()).getCreatedFromResId();
            ids[3 + i] = shadowOf(((ImageView) page.findViewById(R.id.pager_help_top_image)).getDrawable()).getCreatedFromResId();
        }
        return ids;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make up a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // Two frames a second later: the page animation has ended and settled, and the next tap is
        // a single one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.computeScroll();
        view.computeScroll();
    }

    @Test
    public void eachKindShowsItsPictures() {
        assertArrayEquals(new int[]{R.drawable.clothe_help1, R.drawable.clothe_help2, R.drawable.clothe_help3,
                R.drawable.help_text1, R.drawable.help_text2, R.drawable.help_text3}, pictures(open(0)));
        assertArrayEquals(new int[]{R.drawable.accessory_help1, R.drawable.accessory_help2, R.drawable.accessory_help3,
                R.drawable.help_text1, R.drawable.help_text2, R.drawable.help_text3}, pictures(open(1)));
        assertArrayEquals(new int[]{R.drawable.bag_help1, R.drawable.bag_help2, R.drawable.bag_help3,
                R.drawable.bag_help_text1, R.drawable.bag_help_text2, R.drawable.bag_help_text3}, pictures(open(2)));
    }

    @Test
    public void tapsTurnThePagesAndTheLastTapCloses() {
        HelpActivity activity = open(2);
        // The version label is read straight from the view.
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.activity_help_version)).getText().toString());
        tap(activity.pager);
        assertEquals(1, activity.pager.getCurrentItem());
        tap(activity.pager);
        assertEquals(2, activity.pager.getCurrentItem());
        tap(activity.pager);
        // A tap on the last page finishes the activity instead of turning the page.
        assertTrue(activity.isFinishing());
    }
}
