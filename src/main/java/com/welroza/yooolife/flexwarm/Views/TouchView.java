/*
 * Reports touches to a single listener. It reports the position of each press, the end of each
 * gesture and the vertical movement between consecutive move events. It also reports one-step
 * horizontal and vertical swipes each time the finger has travelled more than 20 px from where the
 * last swipe of that axis fired.
 */
package com.welroza.yooolife.flexwarm.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TouchView extends View {

    protected static final String TAG = "TouchView";

    public interface TouchCallback {

        void onTouchDown(int y);
        void onTouchEnd();

        void onSwipeX(int xDrt);
        void onSwipeY(int yDrt);

        void onDrag(int yDrt);
    }

    protected Context context;

    protected TouchCallback callback;

    protected float lastX;
    protected float lastY;

    protected float prevY;

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TouchView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A disabled view returns false, so it consumes the press and receives no further events
        // of that gesture.
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastX = event.getX();
                lastY = event.getY();

                prevY = event.getY();

                if (callback != null) callback.onTouchDown((int)prevY);
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                Log.i("onTouchEvent", event.getX() + "  " + event.getY());

                if (callback != null) {

                    // lastX moves only when a swipe fires, so slow movement accumulates until it
                    // exceeds 20 px. Moving left gives 1 and moving right gives -1.
                    if (lastX - event.getX() > 20) {
                        callback.onSwipeX(1);
                        lastX = event.getX();
                    }
                    else if (lastX - event.getX() < -20){
                        callback.onSwipeX(-1);
                        lastX = event.getX();
                    }

                    // As on the other axis, moving up gives 1 and moving down gives -1.
                    if (lastY - event.getY() > 20) {
                        callback.onSwipeY(1);
                        lastY = event.getY();
                    }
                    else if (lastY - event.getY() < -20) {
                        callback.onSwipeY(-1);
                        lastY = event.getY();
                    }

                    // Unlike the swipe anchors, prevY is updated on every move event, so onDrag
                    // receives the per-event delta, which is positive when the finger moves up.
                    callback.onDrag((int)(prevY - event.getY()));
                    prevY = event.getY();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (callback != null) callback.onTouchEnd();
                break;
            }
        }
        // Returning true for the down event is what makes the view receive the move and up events
        // that follow.
        return true;
    }

    public void setCallback(TouchCallback callback) {
        this.callback = callback;
    }
}
