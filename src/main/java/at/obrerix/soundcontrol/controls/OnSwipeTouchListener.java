/*
 * Feeds a view's touch events to a GestureDetector. Mostly horizontal flings become onSwipeLeft or
 * onSwipeRight, and taps become onSingleTap; subclasses override these empty hooks.
 */
package at.obrerix.soundcontrol.controls;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Detects horizontal swipes and single taps on a view.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the rest of the gesture coming; without it, no
				// fling or tap arrives.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onSingleTap();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float distanceX = e2.getX() - e1.getX();
				// A fling must cover 100 pixels at 100 pixels per second and be wider than it is
				// tall. For example, 150 across and 200 down is rejected.
				if (Math.abs(distanceX) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY
						|| Math.abs(distanceX) < Math.abs(e2.getY() - e1.getY()))
					return false;

				if (distanceX > 0)
					onSwipeRight();
				else
					onSwipeLeft();
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	public void onSingleTap() {
	}
}
