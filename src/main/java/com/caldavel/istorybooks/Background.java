/*
 * Picks a random image from the bk asset folder, decodes it with the shared bitmap options and
 * sets it on an ImageView, optionally at half opacity.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class Background {

	private static String TAG = "Background";


	public static void set(Context c, ImageView imageView, boolean setAlpha) {
		try {
			String[] bks = c.getAssets().list("bk");
			if (bks != null && bks.length != 0) {
				Log.i(TAG, "Found " + bks.length + " background files");
				// choose a random background image
				int randInt = (int) Math.round(Math.random()*100);
				// Rounding gives a value from 0 to 100, which is reduced modulo the file count;
				// with 3 files, a draw of 47 picks index 47 % 3 = 2.
				int i = randInt % bks.length;
				Log.i(TAG, "Setting background: @" + i + "->" + bks[i]);
				InputStream in = c.getAssets().open("bk/" + bks[i]);
				Bitmap bkBitmap = BitmapFactory.decodeStream(in, null, Util.getBitmapOptions(c));
				in.close();
				Drawable bk = new BitmapDrawable(c.getResources(), bkBitmap);
				// Alpha runs from 0 to 255, so 128 is about half opacity.
				if (setAlpha) bk.setAlpha(128);
				if (imageView != null) imageView.setImageDrawable(bk);
			}
			else {
				Log.i(TAG, "No background files found in assets");
			}
		} catch (IOException e) {
			// An unreadable asset list or image is only logged, and the view is left as it was.
			Log.e(TAG,"Failed to set backgroud",e);
		}
	}


}
