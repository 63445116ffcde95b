/*
 * Adapts a list of books to gallery cover views, queueing each cover URL with the base worker
 * adapter for download and decoding covers from its cache when drawn.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

public class LibraryAdapter extends BaseWorkerAdapter {

	private static final String TAG = "LibraryAdapter";

	private List<Book> books;
	private BitmapFactory.Options bitmapOptions = null;


	public LibraryAdapter(Context context, List<Book> books) {
		super(context, context.getString(R.string.libraryLoadingMessage));
		this.books = books;
		bitmapOptions = Util.getBitmapOptions(context);
		for (Book book : books) {
			// Every book's cover URL is queued for the download pass that startDownload runs.
			addUrl(book.getCoverImageUrl());
		}
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int index) {
		return books.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Ids come from the content URL's hash, so two books with the same content URL share an
		// id.
		return books.get(index).getContentUrl().hashCode();
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		Book book = books.get(index);
		// A new ImageView is built on every call, and the recycled view argument is ignored.
		ImageView imageView = new ImageView(getContext());
		imageView.setLayoutParams(new Gallery.LayoutParams(book.getCoverImageWidth(), book.getCoverImageHeight()));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		try {
			imageView.setImageBitmap(BitmapFactory.decodeFile(getCache().getFile(book.getCoverImageUrl()).getAbsolutePath(), bitmapOptions));
		} catch (Exception e) {
			Log.e(TAG, "Failed to create the cover of " + book, e);
		}
		return imageView;
	}

}
