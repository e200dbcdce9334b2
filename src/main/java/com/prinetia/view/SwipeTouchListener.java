/*
 * Turns one down-to-up touch into a swipe in one of four directions and calls the matching hook,
 * which does nothing unless a subclass overrides it. ACTION_DOWN records the start point, and
 * ACTION_UP measures the travel against MIN_DISTANCE. Horizontal travel is checked first, and a
 * qualifying horizontal swipe returns before vertical travel is examined.
 */
package com.prinetia.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    /**
     * Travel threshold in the event's coordinate units; the distance must exceed it strictly, so
     * exactly 100 does not count.
     */
    static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;
    private Activity activity;

    public SwipeTouchListener(Activity activity) {
        this.activity = activity;
    }

    public void onRightToLeftSwipe() {
    }

    public void onLeftToRightSwipe() {
    }

    public void onTopToBottomSwipe() {
    }

    public void onBottomToTopSwipe() {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        float deltaX;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                // Consuming the down event lets the later events of the gesture, including
                // ACTION_UP, reach this listener.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = motionEvent.getX();
                upY = motionEvent.getY();

                // Deltas are start minus end, so a negative deltaX means the finger moved right.
                // Example: down at x=300 and up at x=120 gives deltaX=180, which is over 100, so
                // this is a right-to-left swipe.
                deltaX = downX - upX;
                float deltaY = downY - upY;

                //HORIZONTAL SCROLL
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // left or right
                    if (deltaX < 0) {
                        this.onLeftToRightSwipe();
                        return true;
                    }
                    if (deltaX > 0) {
                        this.onRightToLeftSwipe();
                        return true;
                    }
                } else {
                    System.out.println("Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                }
                //VERTICAL SCROLL
                if (Math.abs(deltaY) > MIN_DISTANCE) {
                    // top or down
                    if (deltaY < 0) {
                        this.onTopToBottomSwipe();
                        return true;
                    }
                    if (deltaY > 0) {
                        this.onBottomToTopSwipe();
                        return true;
                    }
                } else {
                    System.out.println("Swipe was only " + Math.abs(deltaY) + " long, need at least " + MIN_DISTANCE);
                }
            }
        }
        // Moves, cancels and up events too short on both axes fall through here unconsumed.
        return false;
    }
}
