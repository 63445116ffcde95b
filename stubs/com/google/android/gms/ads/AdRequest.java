// Stand-in for AdMob's com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK): there is no
// ad network here to receive a request's settings.
package com.google.android.gms.ads;

public class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {

		public Builder tagForChildDirectedTreatment(boolean childDirected) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
