/*
 * Chooses a concrete BillingHandler in create and forwards the lifecycle and open calls to it.
 * When the billingHandler string resource is "auto", it probes for an Amazon store link first and
 * a Google Play market link second. Otherwise the resource itself names the class, which is
 * instantiated by reflection.
 */
package com.caldavel.istorybooks.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.caldavel.istorybooks.R;
import com.caldavel.istorybooks.Util;

public class AutoBillingHandler extends BillingHandler {

	/**
	 * Class name chosen in create. Null means no store was found, and content then opens without
	 * billing checks.
	 */
	private String handlerClassName = null;
	/**
	 * Stays null if no class was chosen or loading threw; the delegating methods then do nothing.
	 */
	private BillingHandler billingHandler = null;

	private static final String TAG = "AutoBillingHandler";

	public void create(Context context) {
		super.create(context);
		if ("auto".equals(context.getString(R.string.billingHandler))) {
			String marketUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
			Log.i(TAG, "market url: " + marketUrl);
			Intent amazonMarketIntent = new Intent(Intent.ACTION_VIEW);
			amazonMarketIntent.setData(Uri.parse(marketUrl));

			// The Amazon store takes priority: the Google Play link is probed only when this check
			// fails.
			if (Util.isIntentAvailable(context, amazonMarketIntent, 2)) {
				this.handlerClassName = "com.caldavel.istorybooks.billing.AmazonBillingHandler";
				Log.i(TAG, "Using " + handlerClassName);
			}

			if (this.handlerClassName == null) {
				marketUrl = "market://details?id=" + context.getPackageName();
				Log.i(TAG, "market url: " + marketUrl);
				Intent googleMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));

				if (Util.isIntentAvailable(context, googleMarketIntent, 1)) {
					this.handlerClassName = "com.caldavel.istorybooks.billing.GooglePlayBillingHandler";
					Log.i(TAG, "Using " + handlerClassName);
				}
			}
		} else {
			handlerClassName = context.getString(R.string.billingHandler);
			Log.i(TAG, "Using (RES)" + handlerClassName);
		}

		if (this.handlerClassName == null) {
			Log.i(TAG, "BILLING NOT SUPPORTED");
		} else {
			try {
				// The named class needs a public no-argument constructor. Any failure here is
				// logged and leaves billingHandler null.
				billingHandler = (BillingHandler)Class.forName(handlerClassName).newInstance();
				if (billingHandler != null) {
					billingHandler.create(context);
				}
			} catch (Exception e) {
				Log.e(TAG, "FAILED TO LOAD BILLING HANDLER", e);
			}
		}
	}

	public void start() {
		// Each delegated call is wrapped, so a failing handler only logs instead of breaking the
		// caller's lifecycle.
		try {
			if (billingHandler != null) {
				billingHandler.start();
			}
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO CALL billingHander.start()", e);
		}
	}

	public void resume() {
		try {
			if (billingHandler != null) {
				billingHandler.resume();
			}
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO CALL billingHander.resume()", e);
		}
	}

	public void destroy() {
		try {
			if (billingHandler != null) {
				billingHandler.destroy();
			}
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO CALL billingHander.destroy()", e);
		}
	}

	public void open(Intent intent, boolean premium) {
		Log.i(TAG, "open -> " + intent + ", premium->" + premium);
		if (billingHandler != null) {
			billingHandler.open(intent, premium);
		} else if (this.handlerClassName == null) {
			Log.i(TAG, "starting activity " + intent);
			startActivity(intent, false);
		} else {
			// A class was chosen but could not be loaded, so nothing is opened.
			Toast.makeText(getContext(), R.string.billingHandlerFailMessage, Toast.LENGTH_SHORT).show();
		}
	}

	public String toString() {
		return getClass() + " -> handler: " + handlerClassName;
	}
}
