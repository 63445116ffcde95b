package com.caldavel.istorybooks.ads;

import android.content.Context;

public abstract class Ad {

	private String title;

	private String imageUrl;

	public Ad(String title, String imageUrl) {
		this.title = title;
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Whether the ad may be shown on this device.
	 */
	public abstract boolean isValid(Context context);

	/**
	 * Acts on a click; true when the ad did its job.
	 */
	public abstract boolean onClick(Context context);

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + title + ")";
	}
}
