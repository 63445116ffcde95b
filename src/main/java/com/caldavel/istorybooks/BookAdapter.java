/*
 * Shows one book's pages in a gallery. The constructor loads the book's XML index through the
 * cache. A SAX handler turns each a element into a Page and registers the page's image, audio,
 * lyrics and karaoke URLs for the inherited background download. getView decodes each page image
 * from its cached file. It uses a portrait layout with image and text when the book is portrait.
 * Otherwise, or when that layout fails, it uses a single full-size image.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookAdapter extends BaseWorkerAdapter {

	private static final String TAG = "BookAdapter";

	/**
	 * One week in milliseconds, 7 × 86,400,000 = 604,800,000. It is passed as the refresh age when
	 * the index is fetched from the cache.
	 */
	public static long REFRESH_MILLIS = (60*60*24*7*1000);

	private String contentUrl;
	private boolean library = false;
	private boolean portrait = false;

	private List<Page> pages = new ArrayList<Page>();
	private BitmapFactory.Options bitmapOptions = null;


	public BookAdapter(Context context, String contentUrl, boolean library, boolean portrait) {
		super(context, context.getString(R.string.bookLoadingMessage));
		this.contentUrl = contentUrl;
		this.library = library;
		this.portrait = portrait;
		bitmapOptions = Util.getBitmapOptions(context);

		init();
	}

	/**
	 * Failures are only logged. A missing or malformed index leaves the page list empty or partly
	 * filled, and getCount reports whatever was added.
	 */
	private void init() {
		try {
			// initialize local file cache of contentUrl, and parse it into pages
			InputStream in = getCache().get(contentUrl, (library? "library" : "catalog"), REFRESH_MILLIS);
			try {
				Xml.parse(in, Xml.Encoding.UTF_8, new XMLHandler());
			} finally {
				if (in != null) in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO INIT", e);
		}
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object getItem(int index) {
		return pages.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Ids are hashes of image URLs, so two pages showing the same image get equal ids.
		return pages.get(index).getImageUrl().hashCode();
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		Page page = pages.get(index);
		final boolean dualScreen = getContext().getResources().getBoolean(R.bool.dualScreen);

		// The cover (index 0) uses the standard view unless the device is dual-screen.
		if (portrait && ((index != 0) || dualScreen)) {
			Log.i(TAG, "Using portrait mode");
			try {
				final ViewGroup layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.book_portrait_item, parent, false);
				view = layout;
				for (int i = 0; i < layout.getChildCount(); i++) {
					if (layout.getChildAt(i) instanceof ImageView) {
						ImageView imageView = (ImageView)layout.getChildAt(i);
						Bitmap bitmap = BitmapFactory.decodeFile(getCache().getFile(page.getImageUrl()).getAbsolutePath(), bitmapOptions);

						if (dualScreen) {
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
						else {
							// size to the visible frame when portrait, or
							Rect frame= new Rect();
							layout.getWindowVisibleDisplayFrame(frame);
							if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
								// Example with a 480-pixel frame width: an 800×600 bitmap is not
								// taller than 110% of its width, so it is laid out at 480 by
								// 600*480/800 = 360. A 600×900 bitmap is taller (900 > 660), so it
								// becomes 600*480/900 = 320 wide and 480 high.
								if (bitmap.getHeight() > (bitmap.getWidth()*110/100)) imageView.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth()*frame.width()/bitmap.getHeight(), frame.width()));
								else imageView.setLayoutParams(new LinearLayout.LayoutParams(frame.width(), bitmap.getHeight()*frame.width()/bitmap.getWidth()));
							}
							// full height when landscape
							else {
								// Example: an 800×600 bitmap in a 400-pixel-high frame is laid out
								// 800*400/600 = 533 wide.
								imageView.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth()*frame.height()/bitmap.getHeight(), frame.height()));
							}
						}
						imageView.setImageBitmap(bitmap);
					}
					else if (layout.getChildAt(i) instanceof TextView) {
						TextView textView = (TextView)layout.getChildAt(i);
						// unless on first or last page, set text
						if ((index != 0) && (index+1) != getCount()) {
							// The cover and the last page blank their text view and make it
							// invisible. The view still keeps its layout space.
							textView.setText(page.getText());
							textView.setVisibility(View.VISIBLE);
						}
						else {
							textView.setText("");
							textView.setVisibility(View.INVISIBLE);
						}
					}
				}
				return view;
			}
			catch (Exception e) {
				// A failed lookup, a failed decode or a failed layout lands here and falls through
				// to the standard view below.
				Log.e(TAG, "FAILED TO CREATE PAGE VIEW", e);
			}
		}
	
		// standard view (full screen if possible), also used if the portrait view fails
		ImageView imageView = new ImageView(getContext());
		imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (getContext().getResources().getBoolean(R.bool.fillScreenOnLandscape)) {
			// cover page fits; other pages fill the screen
			imageView.setScaleType((index==0? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP));
		}
		else {
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		imageView.setBackgroundResource (R.color.pageBorderColor);

		try {
			Bitmap b = BitmapFactory.decodeFile(getCache().getFile(page.getImageUrl()).getAbsolutePath(), bitmapOptions);
			imageView.setImageBitmap(b);
		} catch (Exception e) {
			// The view is still returned, showing the border colour without an image.
			Log.e(TAG, "Failed to create Bitmap.", e);
		}
		view = imageView;

		return view;
	}

	public class XMLHandler extends DefaultHandler {

		/**
		 * Numbering starts at 1 and increases with each a element across the whole document.
		 */
		private int number = 0;
		private Page page = null;


		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("a".equals(localName)) {
				page = new Page();
				page.setNumber(this.number += 1);
				// href points to the image
				page.setImageUrl(attributes.getValue("href"));
				// title points to text
				page.setText(attributes.getValue("title"));
				// the rest can be null if alt attributes not set
				try {
					// getValue returns null for an absent attribute, so these optional fields can
					// stay null.
					page.setLyricsUrl(attributes.getValue("lyrics-file"));
					page.setLyricsOffset(attributes.getValue("lyrics-offset"));
					page.setKaraokeUrl(attributes.getValue("karaoke-file"));
				} catch (Exception e) {
					Log.e(TAG, "Failed to set alt attributes", e);
				}
			}

			super.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Clearing page after it is added stops a second closing tag from adding it again.
			if ("a".equals(localName) && page != null) {
				Log.i(TAG, "adding to list: " + page);
				Log.i(TAG, page + " text: " + page.getText());
				Log.i(TAG, page + " audio: " + page.getAudioUrl());
				pages.add(page);
				// add the page's files to the download list
				addUrl(page.getImageUrl());
				addUrl(page.getAudioUrl());
				addUrl(page.getLyricsUrl());
				addUrl(page.getKaraokeUrl());
				page = null;
			}
			super.endElement(uri, localName, qName);
		}

	}

}
