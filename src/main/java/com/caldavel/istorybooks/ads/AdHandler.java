/*
 * Rotates image ads on a single ImageButton. load starts a DownloadTask that fetches an ad list
 * XML through Cache on a background thread. The task parses the XML's a elements into WebAd,
 * BookAd or AppAd objects in the shared adList and prefetches each image. onPostExecute then shows
 * one valid ad and starts a CountDownTimer. When the timer ends or a click reports success,
 * onAdComplete either reloads or hides the button, depending on the adRepeat resource and the
 * active flag.
 */
package com.caldavel.istorybooks.ads;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.caldavel.istorybooks.Cache;
import com.caldavel.istorybooks.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdHandler {

	private static final String TAG = "AdHandler";

	private static final int REFRESH_MILLIS = 86400000; // 24hr

	private Context context;

	private Cache cache;

	private List<Ad> adList = new ArrayList<Ad>();

	private Ad currentAd = null;

	private CountDownTimer adTimer = null;

	private ImageButton button;

	/**
	 * Only while true does onAdComplete start a new load; when false it clears the current ad and
	 * hides the button instead.
	 */
	private boolean active = true;

	/**
	 * Cleared once the first ad is shown, so the button's layout size is computed from the visible
	 * display frame only once per handler.
	 */
	private boolean setAdSize = true;

	public AdHandler(Context context, Cache cache, ImageButton button) {
		this.context = context;
		this.cache = cache;
		this.button = button;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "onClick->" + currentAd);
				if (currentAd != null) {
					// A false return, as when no activity can handle a web ad, leaves the ad and
					// its running timer in place.
					if (currentAd.onClick(AdHandler.this.context)) {
						onAdComplete();
					}
				}
			}
		});
	}

	public void load() {
		Log.i(TAG, "loading...");
		new DownloadTask().execute((Void) null);
	}

	/**
	 * A non-null ad does not make the button visible; onPostExecute does that before calling here.
	 */
	private synchronized void setCurrentAd(Ad ad) {
		currentAd = ad;
		if (currentAd == null) {
			button.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Cancels any running timer before replacing it, so only one timer at a time can fire
	 * onAdComplete; passing null just stops it.
	 */
	private synchronized void setTimer(CountDownTimer timer) {
		if (adTimer != null) {
			adTimer.cancel();
		}
		adTimer = timer;
		if (adTimer != null) {
			adTimer.start();
		}
	}

	/**
	 * Turning the handler on calls onAdComplete at once, which reloads ads when adRepeat is set;
	 * turning it off only takes effect at the next completion.
	 */
	public synchronized void setActive(boolean active) {

		this.active = active;

		Log.i(TAG, "active: " + active);

		if (active) {
			onAdComplete();
		}
	}

	private synchronized void onAdComplete() {

		// clear timer because we can get here from a current ad or ad timer
		setTimer(null);

		final boolean adRepeat = context.getResources()
				.getBoolean(R.bool.adRepeat);
		Log.i(TAG, "onAdComplete: adRepeat is " + adRepeat);

		if (adRepeat && active) {
			// Set up a new load of ads
			load();
		} else {
			// just clear current ad
			setCurrentAd(null);
		}
	}

	private class DownloadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Log.i(TAG, "doInBackground");
				String url = context.getString(R.string.adsUrl);
				// Drops the previous list before parsing, so a failed parse leaves it empty or
				// partial; the false result then keeps onPostExecute from picking from it.
				adList.clear();
				InputStream in = cache.get(url, "home", REFRESH_MILLIS);
				try {
					Xml.parse(in, Xml.Encoding.UTF_8, new XMLHandler());
				} finally {
					if (in != null) in.close();
				}
				// load bitmaps for later
				for (Ad ad : adList) {
					// Fetched only to fill the cache; onPostExecute reads the same file to set the
					// button image.
					cache.getFile(ad.getImageUrl());
				}
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Failed to read ads xml", e);
				return false;
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		protected void onPostExecute(Boolean result) {
			Log.i(TAG, "onPostExecute: " + result);
			Log.i(TAG, "adList: " + adList);
			if (result) {
				// A random start from 0 to 999, taken modulo the list size. With 3 ads and first
				// 500, the ads are tried at 2, 0, 1, and the first valid one is shown. An empty
				// list shows nothing.
				int first = (int) (Math.random() * 1000);
				for (int i = 0; i < adList.size(); i++) {
					// find a good ad
					int pos = (first + i) % adList.size();
					Ad ad = adList.get(pos);
					Log.i(TAG, "@" + pos + "->" + ad);
					if (ad.isValid(context)) {
						// set image
						if (setAdSize) {
							Rect rectangle = new Rect();
							// Width keeps the adWidth:adHeight ratio at the frame's height. A 480
							// px frame with a 3:2 ratio gives 480*3/2 = 720, plus the left padding
							// and 1 px. Multiplying before dividing keeps integer precision.
							button.getWindowVisibleDisplayFrame(rectangle);
							// Set size to correct dimensions, taking into
							// account the button background is visible.
							button.setLayoutParams(new FrameLayout.LayoutParams(
									(rectangle.height()
											* context.getResources()
													.getInteger(R.integer.adWidth) / context
											.getResources().getInteger(
													R.integer.adHeight))
											+ button.getPaddingLeft() + 1,
									rectangle.height(), Gravity.RIGHT));
							setAdSize = false;
						}
						button.setImageURI(Uri.fromFile(cache.getFile(ad
								.getImageUrl())));
						button.setVisibility(View.VISIBLE); // show ad
						setCurrentAd(ad);
						break;
					}
				}
			}
			// start timer, also after a failed load so that rotation goes on
			int adTime = context.getResources().getInteger(
					R.integer.adTime) * 1000;
			// The tick interval equals the whole length, so onTick has no work and only onFinish
			// matters, ending the ad after adTime seconds.
			setTimer(new CountDownTimer(adTime, adTime) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Do nothing.
				}

				@Override
				public void onFinish() {
					onAdComplete();
				}
			});
		}
	}

	private class XMLHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Only a elements whose enabled is missing or exactly "true" become ads. url selects a
			// web ad; otherwise app-id with content-url gives a book ad, and app-id alone an app
			// ad. Elements with neither are ignored. Absent flag attributes read as false, and
			// href is passed as the image URL.
			if ("a".equals(localName)) {
				if (attributes.getValue("enabled") == null
						|| "true".equals(attributes.getValue("enabled"))) {
					if (attributes.getValue("url") != null) {
						// web
						adList.add(new WebAd(attributes.getValue("title"),
								attributes.getValue("href"), attributes
										.getValue("url")));
					} else if (attributes.getValue("app-id") != null) {
						if (attributes.getValue("content-url") != null) {
							// set up a book ad
							adList.add(new BookAd(
									attributes.getValue("title"),
									attributes.getValue("href"), attributes
											.getValue("app-id"), attributes
											.getValue("EAN"), "true"
											.equals(attributes
													.getValue("if-not-installed")),
									"true".equals(attributes
											.getValue("if-not-self")), "true"
											.equals(attributes
													.getValue("if-self")),
									attributes.getValue("content-url"), "true"
											.equals(attributes
													.getValue("portrait"))));
						} else {
							// app
							adList.add(new AppAd(attributes.getValue("title"),
									attributes.getValue("href"), attributes
											.getValue("app-id"), attributes
											.getValue("EAN"), "true"
											.equals(attributes
													.getValue("if-not-installed")),
									"true".equals(attributes
											.getValue("if-not-self")), "true"
											.equals(attributes
													.getValue("if-self"))));
						}
					}
				}
			}
			super.startElement(uri, localName, qName, attributes);
		}
	}

}
