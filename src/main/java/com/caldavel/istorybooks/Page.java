/*
 * Holds one page's number, text and media URLs. The audio, lyrics and karaoke URLs are built by
 * swapping the file name in the image URL, so the image URL must be set before those setters run.
 */
package com.caldavel.istorybooks;

public class Page {

	private int number;
	private String audioUrl;
	private String imageUrl;
	private String text;
	private String lyricsUrl;
	private int lyricsOffset;
	private String karaokeUrl;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// For example, image "b/p_1.jpg" with text "Hi|p1.mp3" gives audio "b/p1.mp3" and text
		// "Hi"; text without a bar and an ".mp3" name is kept whole.
		if (text.matches("[^\\|]+\\|[^\\.]+\\.mp3")) {
			setAudioUrl(getImageUrl().replaceAll("[A-Za-z0-9_\\-]+.(jpg|gif|png)", text.split("\\|")[1]));
			this.text = text.split("\\|")[0];
		} else {
			this.text = text;
		}
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getLyricsUrl() {
		return lyricsUrl;
	}

	public void setLyricsUrl(String lyricsUrl) {
		this.lyricsUrl = (lyricsUrl != null) ? getImageUrl().replaceAll("[A-Za-z0-9_\\-]+.(jpg|gif|png)", lyricsUrl) : null;
	}

	public int getLyricsOffset() {
		return lyricsOffset;
	}

	public void setLyricsOffset(String lyricsOffset) {
		// A null string means offset zero; a non-numeric string throws NumberFormatException.
		setLyricsOffset((lyricsOffset != null) ? Integer.parseInt(lyricsOffset) : 0);
	}

	public void setLyricsOffset(int lyricsOffset) {
		this.lyricsOffset = lyricsOffset;
	}

	public String getKaraokeUrl() {
		return karaokeUrl;
	}

	public void setKaraokeUrl(String karaokeUrl) {
		this.karaokeUrl = (karaokeUrl != null) ? getImageUrl().replaceAll("[A-Za-z0-9_\\-]+.(jpg|gif|png)", karaokeUrl) : null;
	}

	@Override
	public String toString() {
		return "Page(" + number + ")";
	}

}
