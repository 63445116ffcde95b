/*
 * Drives LibraryActivity from its arithmetic gate through the book gallery, the rating prompt,
 * premium purchases and house ads, and also tests LibraryAdapter, the Library singleton and
 * AdHandler on their own. launch builds the activity and returns the latest dialog, taken as the
 * gate; answer works out the sum from the gate's question and press taps the matching digit keys.
 * openLibrary answers correctly, then waits for the adapter and the app's threads before the tests
 * look at the gallery. tap clicks a gallery item and returns the activity it started, or null when
 * none was started.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.caldavel.istorybooks.ads.AdHandler;
import com.caldavel.istorybooks.ads.BookAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LibraryActivityTest extends AppTest {

	private ActivityController<LibraryActivity> controller;
	private LibraryActivity activity;
	private Gallery gallery;

	private Dialog launch() {
		controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		activity = controller.get();
		gallery = activity.findViewById(R.id.library);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The question is split on runs of spaces, plus and equals signs: "12 + 7 =" gives 12 and 7,
	 * so the answer is "19"; the trailing empty part is dropped by split.
	 */
	private static String answer(Dialog gate) {
		String[] sum = ((TextView) gate.findViewById(R.id.question)).getText().toString().split("[ +=]+");
		return String.valueOf(Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]));
	}

	/**
	 * For each digit every key in every row of the table is checked, and those whose text is that
	 * digit are clicked; a digit with no key is passed over silently.
	 */
	private static void press(Dialog gate, String digits) {
		TableLayout keys = gate.findViewById(R.id.keys);
		for (char digit : digits.toCharArray()) {
			for (int i = 0; i < keys.getChildCount(); i++) {
				TableRow row = (TableRow) keys.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++) {
					TextView key = (TextView) row.getChildAt(j);
					if (key.getText().toString().equals(String.valueOf(digit))) key.performClick();
				}
			}
		}
	}

	private void openLibrary() throws Exception {
		Dialog gate = launch();
		press(gate, answer(gate));
		waitFor(100, () -> gallery.getAdapter() != null);
		joinAppThreads();
		idle(100);
	}

	private Intent tap(int position) throws Exception {
		// Only the position matters here; the view is null and the id 0.
		gallery.performItemClick(null, position, 0);
		idle(100);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void gateAsksAgainOnAWrongAnswerAndOpensTheLibraryOnTheRightOne() throws Exception {
		Dialog gate = launch();
		String sum = answer(gate);
		// A wrong answer must show the message, ask a new question, clear the typed answer and
		// keep the gate open.
		press(gate, "0000");
		assertEquals(activity.getString(R.string.wrongAnswerMessage), ShadowToast.getTextOfLatestToast());
		assertNotEquals(sum, answer(gate));
		assertEquals("", ((TextView) gate.findViewById(R.id.answer)).getText().toString());
		assertTrue(gate.isShowing());
		press(gate, answer(gate));
		assertFalse(gate.isShowing());
		waitFor(100, () -> gallery.getAdapter() != null);
		assertEquals(3, gallery.getCount());
	}

	@Test
	public void gateTakesTypedDigits() {
		Dialog gate = launch();
		for (char digit : answer(gate).toCharArray()) {
			// Digit key codes are consecutive, so KEYCODE_0 plus the digit's offset from '0' gives
			// its key, e.g. '7' becomes KEYCODE_7.
			gate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + digit - '0'));
		}
		assertFalse(gate.isShowing());
	}

	@Test
	public void backOnTheGateClosesTheApp() {
		launch().onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thirdPassAsksForARatingWhichOpensTheMarket() throws Exception {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.caldavel.istorybooks.american_history"));
		// The market intent is registered so that it resolves; passes are counted across launches
		// within the test, and only the third shows the rating dialog, whose positive button opens
		// the market page.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
		for (int pass = 1; pass <= 3; pass++) {
			openLibrary();
			AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(pass == 3, rating != null && rating.isShowing());
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void firstStartUnpacksTheInitialContentAndShowsTheCatalogWithoutTheServer() throws Exception {
		// With the server stopped before launch, the library must still come up with three books
		// from the unpacked initial content and show the message saying so.
		server.stop();
		openLibrary();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.intialContentMessage)));
		assertEquals(3, gallery.getCount());
	}

	@Test
	public void galleryListsLibraryThenCatalogBooksAndATapOpensTheBook() throws Exception {
		openLibrary();
		// Library books come first, Liberty then Constitution, followed by the catalog's
		// Independence Day.
		assertEquals("The Liberty Bell", ((Book) gallery.getAdapter().getItem(0)).getTitle());
		assertEquals("The Constitution", ((Book) gallery.getAdapter().getItem(1)).getTitle());
		assertEquals("Independence Day", ((Book) gallery.getAdapter().getItem(2)).getTitle());
		Intent intent = tap(1);
		// Constitution opens with the portrait action and its content URL, and that intent
		// resolves to BookActivity.
		assertEquals("com.caldavel.istorybooks.american_history.BOOK_PORTRAIT", intent.getAction());
		assertEquals(CONSTITUTION, intent.getStringExtra("contentUrl"));
		assertEquals(BookActivity.class.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
	}

	@Test
	public void changedLibraryRebuildsTheGalleryOnResume() throws Exception {
		openLibrary();
		// After the book is added, a pause and resume must rebuild the gallery so Independence Day
		// moves up to index 1.
		Library.getInstance(activity).addBookToLibary(BASE + "books/independence/book.xml");
		controller.pause().resume();
		waitFor(100, () -> "Independence Day".equals(((Book) gallery.getAdapter().getItem(1)).getTitle()));
	}

	@Test
	public void coversThatFailedOfflineSignalSuccessOnceFetchedOnline() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Book book = new Book();
		book.setCoverImageUrl(BASE + "books/liberty/cover.png");
		// The adapter is tested alone with one book; the handler records the what of each message
		// it gets.
		LibraryAdapter adapter = new LibraryAdapter(host, Collections.singletonList(book));
		List<Integer> signals = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				signals.add(msg.what);
			}
		};
		ConnectivityManager network = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// Offline the single signal is 3; the threads are joined so the first download has ended
		// before the network comes back, and online the signal is 1, giving [3, 1].
		shadowOf(network).setActiveNetworkInfo(null);
		adapter.startDownload(handler, 1, 2, 3);
		waitFor(100, () -> signals.size() == 1);
		joinAppThreads();
		shadowOf(network).setActiveNetworkInfo(online);
		adapter.startDownload(handler, 1, 2, 3);
		waitFor(100, () -> signals.size() == 2);
		assertEquals(Arrays.asList(3, 1), signals);
	}

	@Test
	public void libraryTakesTheNextActivityOnceItsCreatorIsDestroyed() {
		ActivityController<Activity> creator = Robolectric.buildActivity(Activity.class).setup();
		// Once the activity that created the Library is destroyed, getInstance with another
		// activity must move both the Library and its Cache over to the new one.
		Library.getInstance(creator.get());
		creator.destroy();
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		Library library = Library.getInstance(next);
		assertSame(next, ReflectionHelpers.getField(library, "activity"));
		assertSame(next, library.getCache().getContext());
	}

	@Test
	public void libraryWithEveryBookAddedIsKept() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Library library = Library.getInstance(host);
		// Adding every catalog book to the library must not make getInstance return a different
		// Library.
		for (Book book : library.getCatalog()) library.addBookToLibary(book.getContentUrl());
		assertSame(library, Library.getInstance(host));
	}

	@Test
	public void premiumBookUnpaidAsksToSubscribeAndDoesNotOpen() throws Exception {
		openLibrary();
		// An unpaid premium book starts nothing and shows the purchase alert; confirming it must
		// end with the failed-request toast and still no activity.
		assertNull(tap(2));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.purchaseAlertMessage), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(100, () -> ShadowToast.showedToast(activity.getString(R.string.amazonBillingHandlerPurchaseRequestFailMessage)));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void premiumBookOpensOnceTheSubscriptionIsPaid() throws Exception {
		// The purchasing stub is set to paid; the harness sets it back after each test.
		PurchasingManager.setPaid(true);
		openLibrary();
		assertNull(tap(2));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek waits without taking the intent, so getNextStartedActivity can still read it
		// afterwards.
		waitFor(100, () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(BASE + "books/independence/book.xml", shadowOf(activity).getNextStartedActivity().getStringExtra("contentUrl"));
	}

	@Test
	public void houseAdsRotateOnTheButtonAndTheBookAdOpensItsBook() throws Exception {
		openLibrary();
		ImageButton button = activity.findViewById(R.id.ad);
		// The ad button must become visible and take less than half the gallery's width.
		waitFor(100, () -> button.getVisibility() == View.VISIBLE);
		idle(100);
		assertTrue(button.getWidth() < gallery.getWidth() / 2);
		AdHandler ads = ReflectionHelpers.getField(activity, "adHandler");
		// Ads rotate every adTime seconds; up to 30 rotations are allowed, each waiting until
		// currentAd changes, until a BookAd is shown. Clicking it opens Constitution in portrait
		// with the promo extra set.
		for (int i = 0; i < 30 && !(ReflectionHelpers.getField(ads, "currentAd") instanceof BookAd); i++) {
			Object shown = ReflectionHelpers.getField(ads, "currentAd");
			idle(activity.getResources().getInteger(R.integer.adTime) * 1000);
			waitFor(100, () -> ReflectionHelpers.getField(ads, "currentAd") != shown);
		}
		button.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.caldavel.istorybooks.american_history.BOOK_PORTRAIT", intent.getAction());
		assertEquals(CONSTITUTION, intent.getStringExtra("contentUrl"));
		assertTrue(intent.getBooleanExtra("promo", false));
	}

	@Test
	public void houseAdsThatFailedToLoadAreTriedAgainAfterTheAdTime() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager network = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		// The handler loads with no network, then the network comes back; currentAd must be set
		// within waitFor's 200 steps of 1000 ms, with no second call to load.
		AdHandler ads = new AdHandler(host, new Cache(host), new ImageButton(host));
		ads.load();
		joinAppThreads();
		idle(100);
		shadowOf(network).setActiveNetworkInfo(online);
		waitFor(1000, () -> ReflectionHelpers.getField(ads, "currentAd") != null);
	}
}
