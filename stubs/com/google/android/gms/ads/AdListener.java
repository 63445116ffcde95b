// Stand-in for AdMob's com.google.android.gms.ads.AdListener (Google Mobile Ads SDK), which no
// registry here serves: the callbacks that the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
