package com.caldavel.istorybooks;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.caldavel.istorybooks.server.ContentServer;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The harness that starts the app as a device would: the content server serving the sample site,
 * disk figures for the app's files folder, and what a media file plays; it waits for the app's own
 * threads before a test ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String BASE = "http://localhost:8080/";
	protected static final String LIBERTY = BASE + "books/liberty/book.xml";
	protected static final String CONSTITUTION = BASE + "books/constitution/book.xml";
	protected static final int MEDIA_MILLIS = 3000;

	protected ContentServer server;
	private Set<Thread> threadsBefore;

	@Before
	public void startDevice() throws Exception {
		// Threads alive before the test are recorded so that joinAppThreads waits only on threads
		// the test started.
		threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		server = new ContentServer(new File("stubs/site"), ContentServer.DEFAULT_PORT);
		server.start();
		// Robolectric's StatFs uses 4096-byte blocks, so 262144 blocks give 1 GiB total, free and
		// available for the files folder.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 262144, 262144, 262144);
		// Every media source reports a 3000 ms duration, so narration completes once the clock has
		// moved MEDIA_MILLIS past its start.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 0));
		// Clears the Library singleton so that each test builds it from its own activity.
		ReflectionHelpers.setStaticField(Library.class, "me", null);
	}

	@After
	public void stopDevice() throws Exception {
		joinAppThreads();
		server.stop();
		// The paid flag is static, so it is reset here or it would carry into later tests.
		PurchasingManager.setPaid(false);
	}

	/** Waits for the app's own threads (adapters, downloads, async tasks) to end. */
	protected void joinAppThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only new threads with the default "Thread-" name are joined, each for at most 10 s.
			if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10000);
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Polls the AsyncTask pool for at most 500 × 20 ms = 10 s until it has no active or queued
		// work.
		for (int i = 0; i < 500 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) Thread.sleep(20);
	}

	protected static Intent bookIntent(String action, String contentUrl) {
		return new Intent("com.caldavel.istorybooks.american_history." + action).putExtra("contentUrl", contentUrl);
	}

	/** Runs the main looper, and the clock by step, until the condition holds. */
	protected static void waitFor(long stepMillis, BooleanSupplier condition) throws InterruptedException {
		// Makes at most 200 rounds. Each round sleeps 20 ms of real time for background threads,
		// then moves the clock by stepMillis.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(stepMillis);
		}
		// Asserts once more so that a timeout fails the test instead of passing silently.
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the main looper while the clock moves on by 10 ms a step, as a device's clock runs on while it works. */
	protected static void idle(long millis) {
		ShadowLooper looper = shadowOf(getMainLooper());
		for (long step = 0; step < millis; step += 10) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			// Runs at most 50 due tasks per 10 ms step, so a task that reposts itself at once
			// cannot hold the loop. A zero time means nothing is scheduled.
			for (int i = 0; i < 50 && !looper.getNextScheduledTaskTime().isZero()
					&& looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
				looper.runOneTask();
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}
}
