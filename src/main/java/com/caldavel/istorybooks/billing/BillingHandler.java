/*
 * Base for the billing handlers. It keeps the Context and a pending intent in memory, and persists
 * the user id and subscription expiry in the "BillingHandler" preference group. Subclasses write
 * the expiry through setExpireMillis and gate premium content with startActivity, which compares
 * the expiry to the current time.
 */
package com.caldavel.istorybooks.billing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caldavel.istorybooks.Util;

import java.util.Date;

public abstract class BillingHandler {

	/**
	 * 7 days × 24 h × 3600 s × 1000 ms = 604800000.
	 */
	protected static final long WEEK_MILLIS = 604800000; // week millis

	public static final int NETWORK_INACTIVE = -1;

	public static final int BILLING_NOT_SUPPORTED = 0;

	// Active subscription
	public static final int PREMIUM_SUBSCR_ACTIVE = 1;

	// No Active subscription or Expired subscription
	public static final int PREMIUM_SUBSCR_INACTIVE = 2;

	private static final String USER_ID_KEY = "userid";
	private static final String EXPIRE_KEY = "expireMillis";
	private static final String LAST_ACTIVATED_AT_KEY = "lastActivatedAt";

	private static final String TAG = "BillingHandler";

	private Context context;
	private Intent pendingIntent = null;

	/**
	 * Must be called before any other method, since every preference access uses this context.
	 */
	public void create(Context context) {
		this.setContext(context);
	}

	public void start() {
		// Do nothing
	}

	public void resume() {
		// Do nothing
	}

	public void destroy() {
		// Do nothing
	}

	protected Context getContext() {
		return context;
	}

	protected void setContext(Context context) {
		this.context = context;
	}

	public String getUserId() {
		return Util.getPreference(context, "BillingHandler", USER_ID_KEY, "");
	}

	/**
	 * Any change of id, including the first store over the empty default, resets the expiry to 0,
	 * so the new user must be verified again.
	 */
	public void setUserId(String userId) {
		String lastUserId = Util.getPreference(context, "BillingHandler", USER_ID_KEY, "");
		if (!lastUserId.equals(userId)) {
			Log.i(TAG, "UserId is different. Resetting expire time");
			setExpireMillis(0);
		}

		Util.setPreference(context, "BillingHandler", USER_ID_KEY, userId);
	}

	public abstract void open(Intent intent, boolean premium);

	protected Intent getPendingIntent() {
		return pendingIntent;
	}

	protected void setPendingIntent(Intent pendingIntent) {
		this.pendingIntent = pendingIntent;
	}

	/**
	 * 0 marks no subscription. Only positive values are also written to the lastActivatedAt key,
	 * so wasActivated stays true once any expiry was set, even after a later reset to 0.
	 */
	protected void setExpireMillis(long expireMillis) {
		Log.i(TAG, "setting expire date to " + new Date(expireMillis));
		Util.setPreference(context, "BillingHandler", EXPIRE_KEY, expireMillis);
		if (expireMillis > 0) {
			Log.i(TAG, "setting last activated at as " + new Date((expireMillis)));
			Util.setPreference(context, "BillingHandler", LAST_ACTIVATED_AT_KEY, expireMillis);
		}
	}

	/**
	 * With no stored value the default 0 is in the past, so a user who never subscribed counts as
	 * expired.
	 */
	public boolean isExpired() {
		long expireMillis = Util.getPreference(context, "BillingHandler", EXPIRE_KEY, (long)0);
		Log.i(TAG, "expires at " + new Date(expireMillis));
		return (expireMillis < System.currentTimeMillis());
	}

	public boolean wasActivated() {
		boolean wasActivated = Util.containsKey(context, "BillingHandler", LAST_ACTIVATED_AT_KEY);
		Log.i(TAG, "wasActivated : " + wasActivated);
		return wasActivated;
	}

	/**
	 * Returns false only when checkExpired is set and the expiry has passed. A null intent starts
	 * nothing but still returns true.
	 */
	protected boolean startActivity(Intent intent, boolean checkExpired) {
		boolean result = true;
		if (intent == null) {
			Log.e(TAG, "Nothing to do! no pending intent!!!");
		} else {
			if (checkExpired) {
				if (isExpired()) {
					Log.i(TAG, "Subscription expired!");
					result = false;
				}
				else {
					Log.i(TAG, "Subscription is active");
				}
			}
			if (result) {
				Log.i(TAG, "starting activity: " + intent);
				getContext().startActivity(intent);
			}
		}
		return result;
	}

}
