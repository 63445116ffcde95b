/*
 * Drives BookActivity against the sample site from the harness and checks what a reader sees and
 * hears: books that fail to load, landscape and portrait layouts, narration with lyrics in step,
 * karaoke, movie and voice modes, media keys, audio focus and recreation. The open helper builds
 * the activity, waits until the gallery has an adapter, then joins the app's threads and runs the
 * looper a little more, so a test starts with its pages in place. The activity's player, media
 * controller and focus listener are read from private fields by reflection, and modes are checked
 * in its shared preferences.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BookActivityTest extends AppTest {

	/**
	 * Kept alongside the activity so currentPageSurvivesRecreation can recreate the same activity;
	 * set only by open.
	 */
	private ActivityController<BookActivity> controller;
	private BookActivity activity;
	private BookGallery gallery;
	private TextView text;

	/**
	 * The adapter can appear while background work the activity started is still running, so the
	 * threads are joined before the final idle runs what that work posted to the main looper.
	 */
	private void open(String action, String url) throws Exception {
		controller = Robolectric.buildActivity(BookActivity.class, bookIntent(action, url)).setup();
		activity = controller.get();
		gallery = activity.findViewById(R.id.book);
		text = activity.findViewById(R.id.text);
		// Steps of 100 ms on the clock, at most 200 of them before waitFor fails its assertion.
		waitFor(100, () -> gallery.getAdapter() != null);
		joinAppThreads();
		idle(100);
	}

	/**
	 * The test needs the activity's own player to check its playing state, position and volume,
	 * and that player is only reachable through the private field.
	 */
	private MediaPlayer player() {
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	/**
	 * A new RoboMenu is created and prepared before each selection, as the system would before the
	 * user picks an item, so the item is found by id and the choice goes through
	 * onOptionsItemSelected; its return value is passed back.
	 */
	private boolean menu(int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return activity.onOptionsItemSelected(menu.findItem(id));
	}

	/**
	 * Only ACTION_UP is sent; the one-second idle lets the page turn or player change it causes
	 * run on the main looper before the test checks it.
	 */
	private void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(1000);
	}

	/**
	 * Reads the same preference file the activity uses, named through Util.getPreferenceName; a
	 * key never written reads as false.
	 */
	private boolean option(String key) {
		return activity.getSharedPreferences(Util.getPreferenceName(activity, "BookActivity"), Context.MODE_PRIVATE).getBoolean(key, false);
	}

	@Test
	public void bookThatCannotBeFetchedShowsFailedMessageAndCloses() throws Exception {
		// The stub site is expected to have no such file, so the fetch fails and the test expects
		// the failure toast and a finishing activity.
		BookActivity activity = start(BookActivity.class, bookIntent("BOOK", BASE + "books/missing.xml"));
		waitFor(500, activity::isFinishing);
		assertEquals(activity.getString(R.string.bookFailMessage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageFileMissingOnTheServerShowsFailedMessageAndCloses() throws Exception {
		// Here book.xml exists but a page file it refers to does not; the test expects the same
		// failure message.
		BookActivity activity = start(BookActivity.class, bookIntent("BOOK", BASE + "books/broken/book.xml"));
		waitFor(500, activity::isFinishing);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.bookFailMessage)));
	}

	@Test
	public void cancelOfTheDownloadClosesTheBook() throws Exception {
		BookActivity activity = start(BookActivity.class, bookIntent("BOOK", LIBERTY));
		// A 10 ms step catches the progress dialog while the download is still showing it;
		// cancelling it must finish the activity.
		waitFor(10, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ShadowDialog.getLatestDialog().cancel();
		idle(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeBookShowsItsPagesAndTheirText() throws Exception {
		open("BOOK", LIBERTY);
		// The Liberty book has four pages; the first shows no text, and selecting index 2 shows
		// the third page's text.
		assertEquals(4, gallery.getCount());
		assertEquals(View.INVISIBLE, text.getVisibility());
		gallery.setSelection(2);
		idle(100);
		assertEquals("Its crack made it famous.", text.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void bookShowsWhenTheFirstPageAdFailedBeforeTheBookArrived() throws Exception {
		// Port 0 takes a free loopback port with a backlog of 1; the test holds back the reply
		// until the activity has run for 100 ms, so the book arrives only after the first page's
		// ad has had its chance to fail.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			BookActivity activity = start(BookActivity.class, bookIntent("BOOK", "http://localhost:" + slow.getLocalPort() + "/book.xml"));
			idle(100);
			try (Socket client = slow.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// The request headers are read up to the blank line before answering; the HTTP/1.0
				// reply has no Content-Length, so closing the socket at the end of the try marks
				// the end of the body.
				while (!request.readLine().isEmpty()) {
				}
				client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				client.getOutputStream().write(Files.readAllBytes(new File("stubs/site/books/liberty/book.xml").toPath()));
			}
			BookGallery gallery = activity.findViewById(R.id.book);
			waitFor(100, () -> gallery.getCount() == 4);
		}
	}

	@Test
	public void bookIsCreatedOnce() throws Exception {
		// A one-element array lets the lambda count; the proxy stands in for the callbacks
		// interface, counts only onActivityCreated and returns null, since these callbacks return
		// nothing.
		int[] created = {0};
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Application.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					if (method.getName().equals("onActivityCreated")) created[0]++;
					return null;
				}));
		start(BookActivity.class, bookIntent("BOOK", LIBERTY));
		// One creation means setup does not start a second BookActivity.
		assertEquals(1, created[0]);
	}

	@Test
	public void portraitBookShowsTextUnderEachPictureAndTheAddToLibraryHint() throws Exception {
		open("BOOK_PORTRAIT", CONSTITUTION);
		// The portrait layout has no R.id.text view; each page carries its own text as the second
		// child of the view the adapter builds.
		assertNull(text);
		assertEquals(3, gallery.getCount());
		assertEquals(activity.getString(R.string.addBookMessage), ShadowToast.getTextOfLatestToast());
		ViewGroup page = (ViewGroup) gallery.getAdapter().getView(1, null, gallery);
		assertEquals("We the People signed it in 1787.", ((TextView) page.getChildAt(1)).getText().toString());
	}

	@Test
	@Config(qualifiers = "land")
	public void narrationPlaysWithLyricsInStepAndTheMediaController() throws Exception {
		open("BOOK", LIBERTY);
		gallery.setSelection(1);
		idle(1500 + 600);
		// By now narration must be playing, with a held wake lock and the media controller
		// showing.
		assertTrue(player().isPlaying());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(((MediaController) ReflectionHelpers.getField(activity, "mediaController")).isShowing());
		// Each cue must appear while the player's position lies in its range, with a margin of 100
		// ms past the cue's end.
		assertCueInStep("Ring the bell", 100, 1000);
		assertCueInStep("Ring it loud", 1000, 2000);
	}

	/**
	 * Polls in 10 ms steps so the position is read soon after the cue's text appears; the shadow
	 * player's position follows the simulated clock.
	 */
	private void assertCueInStep(String cue, int from, int to) throws Exception {
		waitFor(10, () -> cue.equals(text.getText().toString()));
		int position = player().getCurrentPosition();
		assertTrue(position + " in " + cue, position >= from && position <= to + 100);
	}

	@Test
	@Config(qualifiers = "land")
	public void karaokeFromTheMenuPlaysTheKaraokeTrack() throws Exception {
		open("BOOK", LIBERTY);
		gallery.setSelection(1);
		idle(1600);
		assertEquals(activity.getString(R.string.bookOpenKaraokeMessage), ShadowToast.getTextOfLatestToast());
		File karaoke = activity.getFileStreamPath("http-localhost-8080-books-liberty-p2k.mp3");
		karaoke.setLastModified(0);
		menu(R.id.bookOptionsKaraoke);
		idle(100);
		assertEquals(activity.getString(R.string.bookKaraokeModeOnMessage), ShadowToast.getTextOfLatestToast());
		assertTrue(karaoke.lastModified() > 0);
		assertTrue(player().isPlaying());
	}

	@Test
	@Config(qualifiers = "land")
	public void movieModeAdvancesOnCompletionAndVoiceModeMutesBothSaved() throws Exception {
		open("BOOK", LIBERTY);
		idle(1600);
		menu(R.id.bookOptionsMovie);
		// The key is spelled moveMode as the activity stores it.
		assertTrue(option("moveMode"));
		// The shadow media lasts MEDIA_MILLIS, 3000 ms, so 3500 ms lets the first page's track end
		// and movie mode move on to index 1.
		idle(MEDIA_MILLIS + 500);
		assertEquals(1, gallery.getSelectedItemPosition());
		menu(R.id.bookOptionsVoice);
		// Turning voice off is saved as false and mutes the player to a left volume of 0.
		assertFalse(option("voiceMode"));
		assertEquals(0f, shadowOf(player()).getLeftVolume(), 0f);
	}

	@Test
	public void pageTurnedByHandInMovieModeIsNotSkippedByTheEarlierPagesTurn() throws Exception {
		open("BOOK_PORTRAIT", CONSTITUTION);
		menu(R.id.bookOptionsMovie);
		// After 2500 ms movie mode has moved to index 1; the reader then picks index 0, and 3000
		// ms later the page must still be 0, so a turn left over from the earlier page must not
		// move the book on.
		idle(2500);
		assertEquals(1, gallery.getSelectedItemPosition());
		gallery.setSelection(0);
		idle(3000);
		assertEquals(0, gallery.getSelectedItemPosition());
	}

	@Test
	@Config(qualifiers = "land")
	public void addAndRemoveFromTheMenuChangeTheLibrary() throws Exception {
		open("BOOK", LIBERTY);
		// The harness clears the Library singleton before each test; Liberty starts out in the
		// library, and each menu choice flips it.
		Library library = Library.getInstance(activity);
		assertTrue(library.isLibrary(LIBERTY));
		menu(R.id.bookOptionsAddRemove);
		assertFalse(library.isLibrary(LIBERTY));
		assertEquals(activity.getString(R.string.bookRemovedMessage), ShadowToast.getTextOfLatestToast());
		menu(R.id.bookOptionsAddRemove);
		assertTrue(library.isLibrary(LIBERTY));
	}

	@Test
	@Config(qualifiers = "land")
	public void mediaKeysTurnPagesPauseAndStop() throws Exception {
		open("BOOK", LIBERTY);
		// NEXT and PREVIOUS move by one page, FAST_FORWARD jumps to the last of the four pages
		// (index 3), and REWIND back to 0.
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(1, gallery.getSelectedItemPosition());
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(0, gallery.getSelectedItemPosition());
		key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		assertEquals(3, gallery.getSelectedItemPosition());
		key(KeyEvent.KEYCODE_MEDIA_REWIND);
		assertEquals(0, gallery.getSelectedItemPosition());
		idle(1000);
		assertTrue(player().isPlaying());
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(player().isPlaying());
		// The second PLAY_PAUSE is expected to turn movie mode on, with the book at index 1 after
		// the key's one-second idle; STOP finishes the activity.
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(option("moveMode"));
		assertEquals(1, gallery.getSelectedItemPosition());
		key(KeyEvent.KEYCODE_MEDIA_STOP);
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void audioFocusDucksPausesResumesAndCloses() throws Exception {
		open("BOOK", LIBERTY);
		idle(1600);
		// The focus listener is taken from its private field and called directly: a duckable loss
		// drops the volume to 0.1, a transient loss pauses, a gain resumes at full volume and a
		// permanent loss closes the book after a short idle.
		AudioManager.OnAudioFocusChangeListener focus = ReflectionHelpers.getField(activity, "audioFocusHelper");
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(player()).getLeftVolume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player().isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(player().isPlaying());
		assertEquals(1f, shadowOf(player()).getLeftVolume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		idle(10);
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void currentPageSurvivesRecreation() throws Exception {
		open("BOOK", LIBERTY);
		gallery.setSelection(2);
		idle(100);
		controller.recreate();
		// recreate builds a new activity, so the fields are read again; the new gallery goes in a
		// local so the lambda can use it.
		activity = controller.get();
		BookGallery recreated = activity.findViewById(R.id.book);
		waitFor(100, () -> recreated.getAdapter() != null);
		// The selected index 2 must be restored after recreation.
		assertEquals(2, recreated.getSelectedItemPosition());
	}
}
