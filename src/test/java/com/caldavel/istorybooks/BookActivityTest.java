package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {

	@Test
	public void bookThatCannotBeFetchedShowsFailedMessageAndCloses() throws Exception {
		Intent intent = new Intent("com.caldavel.istorybooks.american_history.BOOK")
				.putExtra("contentUrl", "http://localhost:8080/books/missing.xml");
		ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class, intent).setup();
		BookActivity activity = controller.get();
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.bookFailMessage), ShadowToast.getTextOfLatestToast());
	}
}
