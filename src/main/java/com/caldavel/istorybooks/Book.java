/*
 * Holds one book's catalog entry and converts it to and from a pipe-separated string.
 * toString(Book) writes eight fields in a fixed order. fromString reads that eight-field form
 * first and falls back to an older seven-field form that has no premium field. The instance
 * toString is only a short label for logs.
 */
package com.caldavel.istorybooks;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Book {

	private static final String TAG = "Book";
	/**
	 * The seven fields are: title, content URL, cover URL, width, height, portrait and library.
	 * The three text fields may not contain a pipe.
	 */
	private static final Pattern STR_PATTERN = Pattern.compile("([^\\|]+)\\|([^\\|]+)\\|([^\\|]+)\\|([\\d]+)\\|([\\d]+)\\|(true|false)\\|(true|false)");
	private static final Pattern STR_PATTERN_V2 = Pattern.compile("([^\\|]+)\\|([^\\|]+)\\|([^\\|]+)\\|([\\d]+)\\|([\\d]+)\\|(true|false)\\|(true|false)\\|(true|false)");

	private String contentUrl;
	private String coverImageUrl;
	private String title;
	private int coverImageWidth;
	private int coverImageHeight;
	private boolean portrait;
	private boolean library;
	private boolean premium;


	public String getCoverImageUrl() {
		return coverImageUrl;
	}
	public void setCoverImageUrl(String coverImageUrl) {
		this.coverImageUrl = coverImageUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		// A title such as Cat|portrait becomes Cat and sets portrait to true. A title without that
		// suffix leaves portrait unchanged.
		if ((title != null) && (title.contains("|portrait"))) {
			setPortrait(true);
			this.title = title.split("\\|")[0];
		} else this.title = title;
	}
	public boolean isPortrait() {
		return portrait;
	}
	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
	}
	public String getContentUrl() {
		return contentUrl;
	}
	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String toString() {
		return "Book(" + getContentUrl() + ", library:" + library + ", premium:" + premium + ")";
	}
	public int getCoverImageWidth() {
		return coverImageWidth;
	}
	public void setCoverImageWidth(int coverImageWidth) {
		this.coverImageWidth = coverImageWidth;
	}
	public int getCoverImageHeight() {
		return coverImageHeight;
	}
	public void setCoverImageHeight(int coverImageHeight) {
		this.coverImageHeight = coverImageHeight;
	}
	public boolean isLibrary() {
		return library;
	}
	public void setLibrary(boolean library) {
		this.library = library;
	}
	public boolean isPremium() {
		return premium;
	}
	public void setPremium(boolean premium) {
		this.premium = premium;
	}
	public void setPremium(String premium) {
		// Any non-null, non-empty string counts as premium, including the string false.
		setPremium((premium != null) && !"".equals(premium));
	}
	/**
	 * This overloads equals(Object) rather than overriding it. It compares every field except
	 * library. A null field on either side, or a null argument, yields false.
	 */
	public boolean equals(Book book) {
		try {
			if ((this.contentUrl.equals(book.contentUrl)) &&
					(this.title.equals(book.title)) &&
					(this.coverImageUrl.equals(book.coverImageUrl)) &&
					(this.coverImageWidth == book.coverImageWidth) &&
					(this.coverImageHeight == book.coverImageHeight) &&
					(this.portrait == book.portrait) &&
					(this.premium == book.premium))
				return true;
		} catch (NullPointerException ne) {
			return false;
		}
		return false;
	}
	/**
	 * Copies every field except contentUrl and library, so those two keep their current values.
	 */
	public void update(Book book) {
		this.title = book.title;
		this.coverImageUrl = book.coverImageUrl;
		this.coverImageWidth = book.coverImageWidth;
		this.coverImageHeight = book.coverImageHeight;
		this.portrait = book.portrait;
		this.premium = book.premium;
	}

	/**
	 * The output parses back through fromString only when no text field contains a pipe.
	 */
	public static String toString(Book book) {
		StringBuffer buf = new StringBuffer();
		buf.append(book.title);
		buf.append("|");
		buf.append(book.contentUrl);
		buf.append("|");
		buf.append(book.coverImageUrl);
		buf.append("|");
		buf.append(book.coverImageWidth);
		buf.append("|");
		buf.append(book.coverImageHeight);
		buf.append("|");
		buf.append(book.portrait);
		buf.append("|");
		buf.append(book.library);
		buf.append("|");
		buf.append(book.premium);
		return buf.toString();
	}

	public static Book fromString(String str) {
		Log.i(TAG, "fromString[" + str + "]");
		// handle versioning: if match pattern v2, then yes; else try v1
		Matcher m = STR_PATTERN_V2.matcher(str);
		boolean v2 = true;
		// v2 is tried first because the v1 pattern also matches the first seven fields of an
		// eight-field string. find accepts a match anywhere in the input. Example:
		// Cat|c.xml|c.png|200|300|false|true fails v2 and parses as v1, with premium left false.
		if (!m.find()) {
			v2 = false;
			m = STR_PATTERN.matcher(str);
			if (!m.find()) {
				Log.e(TAG, "Couldn't parse to Book [" + str + "]");
				return null;
			}
		}
		Book book = new Book();
		book.setTitle(m.group(1));
		book.setContentUrl(m.group(2));
		book.setCoverImageUrl(m.group(3));
		// A digit run too large for an int throws here. The exception is not caught.
		book.setCoverImageWidth(Integer.parseInt(m.group(4)));
		book.setCoverImageHeight(Integer.parseInt(m.group(5)));
		book.setPortrait(Boolean.parseBoolean(m.group(6)));
		book.setLibrary(Boolean.parseBoolean(m.group(7)));
		if (v2) book.setPremium(Boolean.parseBoolean(m.group(8)));

		return book;
	}

}
