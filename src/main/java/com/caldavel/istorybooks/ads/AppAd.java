package com.caldavel.istorybooks.ads;

import android.content.Context;

import com.caldavel.istorybooks.Util;

/**
 * Ad for an app that is opened by its id, or shown in the market when it can't be launched.
 */
public class AppAd extends Ad {

	private String id;

	private String ean;

	/**
	 * Flag indicating that the ad is shown only when the running app is not
	 * the advertised app.
	 */
	private boolean ifNotSelf;

	/**
	 * Flag indicating that the ad is shown only when the running app is the
	 * advertised app.
	 */
	private boolean ifSelf;

	/**
	 * Flag indicating that the app should include itself in the ad list unless
	 * it is installed on the device that's running the ad.
	 */
	private boolean ifNotInstalled;

	public AppAd(String title, String imageUrl, String id, String ean,
			boolean ifNotInstalled, boolean ifNotSelf, boolean ifSelf) {
		super(title, imageUrl);
		this.id = id;
		this.ean = ean;
		this.ifNotInstalled = ifNotInstalled;
		this.ifNotSelf = ifNotSelf;
		this.ifSelf = ifSelf;
	}

	@Override
	public boolean isValid(Context context) {
		// The first flag set decides, so ifNotInstalled overrides the other two. With no flag set,
		// the ad is always shown.
		if (ifNotInstalled) {
			return !Util.isAppInstalled(context, id);
		} else if (ifNotSelf) {
			return !Util.isSelf(context, id);
		} else if (ifSelf) {
			return Util.isSelf(context, id);
		} else {
			return true;
		}
	}

	@Override
	public boolean onClick(Context context) {
		// The market is tried only when launching fails, and either success counts as handled.
		return (Util.launchApp(context, id) || Util.showMarket(context, -1, id,
				ean));
	}
}
