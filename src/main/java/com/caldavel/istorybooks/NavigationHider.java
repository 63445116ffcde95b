/*
 * Keeps an activity full-screen with the navigation bar hidden, and hides the bar again a fixed
 * delay after the system UI visibility changes. Delayed hides post a handler message, and the
 * handler's callback then performs the immediate hide.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class NavigationHider {

	private Activity activity;

	private static final String TAG = "NavigationHider";
	private static int DELAY = 3000;
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	hide(0);
        }
	};
	
	public NavigationHider(Activity activity) {
		this.activity = activity;
		final View decorView = activity.getWindow().getDecorView();
		// These first flags lay out the content as if navigation were hidden, but they do not yet
		// hide the bar.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN 
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			public void onSystemUiVisibilityChange(int visibility) {
				Log.i(TAG, "onSystemUiVisibilityChange()");
				delayedHide();
			}
		});
	}
	public void delayedHide() {
		hide(DELAY);
	}
	public void hide() {
		hide(0);
	}
	public void hide(int delay) {
		if (delay > 0) {
			// Each pending message triggers one immediate hide, so repeated calls queue several
			// hides.
			handler.sendEmptyMessageDelayed(0, delay);
		} else {
			activity.getWindow().getDecorView().setSystemUiVisibility(
					  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					);
		}
		
	}
}
