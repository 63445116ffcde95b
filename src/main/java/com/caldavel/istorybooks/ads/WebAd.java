/*
 * Ad that opens its url in a viewing activity and is always eligible for display.
 */
package com.caldavel.istorybooks.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.caldavel.istorybooks.Util;

public class WebAd extends Ad {

	private String url;

	public WebAd(String title, String imageUrl, String url) {
		super(title, imageUrl);
		this.url = url;
	}

	@Override
	public boolean isValid(Context context) {
		return true;
	}

	@Override
	public boolean onClick(Context context) {
		boolean ok = false;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// Starts the activity only if a matching handler is found; otherwise it returns false and
		// the ad stays shown.
		if (Util.isIntentAvailable(context, intent, 1)) {
			context.startActivity(intent);
			ok = true;
		}
		return ok;
	}
}
