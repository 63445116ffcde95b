/*
 * Ad that opens a book inside the running app instead of a store page; whether it is shown still
 * follows the AppAd flag rules.
 */
package com.caldavel.istorybooks.ads;

import android.content.Context;
import android.content.Intent;

public class BookAd extends AppAd {

	private String contentUrl;

	private boolean portrait;

	public BookAd(String title, String imageUrl, String id, String ean,
			boolean ifNotInstalled, boolean ifNotSelf, boolean ifSelf,
			String contentUrl, boolean portrait) {
		super(title, imageUrl, id, ean, ifNotInstalled, ifNotSelf, ifSelf);
		this.contentUrl = contentUrl;
		this.portrait = portrait;
	}

	/**
	 * Launch our content section instead of market page.
	 */
	@Override
	public boolean onClick(Context context) {
		// The action is the app's package name plus .BOOK or .BOOK_PORTRAIT, and returning true
		// makes AdHandler move on to the next ad.
		String intentName = context.getPackageName() + ".";
		intentName += portrait ? "BOOK_PORTRAIT" : "BOOK";
		Intent intent = new Intent(intentName);
		intent.putExtra("contentUrl", contentUrl);
		intent.putExtra("promo", true);
		context.startActivity(intent);
		return true;
	}
}
