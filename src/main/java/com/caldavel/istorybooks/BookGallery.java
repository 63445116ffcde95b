/*
 * Gallery that turns fast horizontal flings into a one-item step. It forwards touches and long
 * presses to the hosting Activity and keeps the gallery's own handling as well.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class BookGallery extends Gallery {

	private static final String TAG="BookGallery";

	public BookGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.i(TAG, "velocityX: " + velocityX + "; velocityY: " + velocityY);
		// velocityX is in pixels per second. A rightward fling faster than 400 steps back one item
		// through a left key press, and a leftward one steps forward. Slower flings return false
		// without running the Gallery's own fling.
		if (velocityX > 400) {
			// TODO: animate swipe right ala swipepageview
			this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0,0));
			return true;
		}
		else if (velocityX < -400) {
			// TODO: animate swipe left ala swipepageview
			this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0,0));
			return true;
		}
		else return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// send touch event to activity
		if (getContext() instanceof Activity) {
			Log.i(TAG,"onTouchEvent: Sending to activity");
			((Activity)getContext()).onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// send long press event to activity
		if (getContext() instanceof Activity) {
			Log.i(TAG,"onLongPress: opening OptionsMenu");
			((Activity)getContext()).openOptionsMenu();
		}
		// The options menu opens first, and then the Gallery's default long-press handling still
		// runs.
		super.onLongPress(e);
	}


}
