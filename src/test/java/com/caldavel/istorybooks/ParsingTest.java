/*
 * Checks Page, Book and SubtitlePlayer without starting an activity: a page's text with its audio
 * after a bar, relative files resolved beside the page's picture, the portrait marker in a book's
 * title, Book's string form and an older seven-field form, and timed cues from an SRT file. A null
 * lyrics offset reads as 0 and a string that is not a book gives null.
 */
package com.caldavel.istorybooks;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ParsingTest extends AppTest {

	@Test
	public void pageTakesAudioFromItsTitleAndFilesBesideItsPicture() {
		Page page = new Page();
		page.setImageUrl(BASE + "books/liberty/p2.png");
		// The bar splits the text from its audio file: "It rang out." is kept as text and p2.mp3
		// resolves in the picture's folder to books/liberty/p2.mp3, like the lyrics and karaoke
		// files.
		page.setText("It rang out.|p2.mp3");
		page.setLyricsUrl("p2.srt");
		page.setKaraokeUrl("p2k.mp3");
		page.setLyricsOffset("250");
		assertEquals("It rang out.", page.getText());
		assertEquals(BASE + "books/liberty/p2.mp3", page.getAudioUrl());
		assertEquals(BASE + "books/liberty/p2.srt", page.getLyricsUrl());
		assertEquals(BASE + "books/liberty/p2k.mp3", page.getKaraokeUrl());
		assertEquals(250, page.getLyricsOffset());

		Page plain = new Page();
		plain.setImageUrl(BASE + "books/liberty/p3.png");
		plain.setText("No narration");
		plain.setLyricsUrl(null);
		// The cast selects the String overload of setLyricsOffset.
		plain.setLyricsOffset((String) null);
		assertEquals("No narration", plain.getText());
		assertNull(plain.getAudioUrl());
		assertNull(plain.getLyricsUrl());
		assertEquals(0, plain.getLyricsOffset());
	}

	@Test
	public void bookTitleMarksPortraitAndStringFormsRoundTrip() {
		Book book = new Book();
		book.setTitle("The Constitution|portrait");
		book.setContentUrl(BASE + "books/constitution/book.xml");
		book.setCoverImageUrl(BASE + "books/constitution/cover.png");
		book.setCoverImageWidth(120);
		book.setCoverImageHeight(160);
		book.setPremium("com.caldavel.istorybooks.constitution");
		assertTrue(book.isPortrait());
		assertEquals("The Constitution", book.getTitle());
		// A book turned into a string and back must be equal to the original and stay premium.
		Book copy = Book.fromString(Book.toString(book));
		assertTrue(copy.equals(book));
		assertTrue(copy.isPremium());

		// The older form has seven bar-separated fields; here it must read as a library book, not
		// premium, with a cover height of 20.
		Book v1 = Book.fromString("Old|http://localhost:8080/old.xml|http://localhost:8080/old.png|10|20|false|true");
		assertTrue(v1.isLibrary());
		assertFalse(v1.isPremium());
		assertEquals(20, v1.getCoverImageHeight());
		assertNull(Book.fromString("not a book"));
	}

	@Test
	public void subtitlesParseMultiLineCuesWithTheirOffsetAndALastCueWithoutBlankLine() throws Exception {
		File srt = File.createTempFile("cues", ".srt");
		// Cp1252 bytes with CRLF lines: the first cue has two lines that must join with a newline,
		// and the last cue has no blank line after it.
		Files.write(srt.toPath(), "1\r\n00:00:00,100 --> 00:00:01,000\r\nTwo\r\nlines\r\n\r\n2\r\n00:00:01,000 --> 00:00:02,000\r\nLast".getBytes("Cp1252"));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(srt.getPath());
		player.prepare();
		TextView text = new TextView(RuntimeEnvironment.getApplication());
		SubtitlePlayer subtitles = new SubtitlePlayer(player, text);
		// With 500 passed as the offset, nothing may show at 300 ms, the first cue must show by
		// 1000 ms and "Last" by 2000 ms; clear must leave no cues.
		subtitles.prepare(srt, 500);
		assertTrue(subtitles.hasParts());
		player.start();
		subtitles.start();
		idle(300);
		assertEquals(View.INVISIBLE, text.getVisibility());
		idle(700);
		assertEquals("Two\nlines", text.getText().toString());
		idle(1000);
		assertEquals("Last", text.getText().toString());
		subtitles.clear();
		assertFalse(subtitles.hasParts());
	}
}
