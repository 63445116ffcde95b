/*
 * Tests Cache against the stub site and hand-made sockets: the device id sent in request headers,
 * expiry by file age, offline behaviour, downloads cut off midway, the switch between internal and
 * external storage, and freeing space oldest first. Each test gives Cache a plain Activity as its
 * context; the harness supplies the content server and the disk figures. The third argument of
 * getFile is a maximum age in milliseconds, and a file older than it is fetched again.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.Headers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class CacheTest extends AppTest {

	/**
	 * A file the stub site serves, used as the plain cached download.
	 */
	private static final String LIBRARY = BASE + "library.xml";
	private Activity activity;

	@Before
	public void createActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void deviceIdFromTheFirstAnswerGoesInTheCookieAndReferer() {
		Cache cache = new Cache(activity);
		assertNotNull(cache.getFile(LIBRARY, "home", 0));
		Headers first = server.getLastRequestHeaders();
		assertNull(first.getFirst("Cookie"));
		assertEquals("home", first.getFirst("Referer"));
		assertEquals("1.0", first.getFirst("IWEB-CLIENT-VERSION"));
		String id = new Cache(activity).getDeviceId();
		assertNotNull(id);
		cache.getFile(BASE + "catalog.xml", "home", 0);
		assertEquals("JSESSIONID=" + id, server.getLastRequestHeaders().getFirst("Cookie"));
		assertEquals("home/" + id, server.getLastRequestHeaders().getFirst("Referer"));
	}

	/**
	 * The file is made two hours old: a three-hour limit keeps the stale bytes, while a one-hour
	 * limit fetches the site's copy again.
	 */
	@Test
	public void expiredFileIsFetchedAgain() throws Exception {
		Cache cache = new Cache(activity);
		File file = cache.getFile(LIBRARY);
		Files.write(file.toPath(), "stale".getBytes());
		file.setLastModified(System.currentTimeMillis() - 2 * 3600000L);
		assertEquals("stale", new String(Files.readAllBytes(cache.getFile(LIBRARY, null, 3 * 3600000L).toPath())));
		assertEquals(new String(Files.readAllBytes(new File("stubs/site/library.xml").toPath())),
				new String(Files.readAllBytes(cache.getFile(LIBRARY, null, 3600000L).toPath())));
	}

	/**
	 * On external storage an aged file fetched again must be fresh afterwards and leave no .bak
	 * file beside it.
	 */
	@Test
	public void fileFetchedAgainOnExternalStorageLeavesNoBackup() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Cache cache = new Cache(activity);
		cache.setExternalStorage(true);
		File file = cache.getFile(LIBRARY);
		file.setLastModified(System.currentTimeMillis() - 2 * 3600000L);
		assertFalse(cache.isExpired(cache.getFile(LIBRARY, null, 3600000L), 3600000L));
		assertEquals(0, file.getParentFile().list((dir, name) -> name.endsWith(".bak")).length);
	}

	@Test
	public void offlineGivesCachedFilesEvenExpiredAndNullForOthers() {
		Cache cache = new Cache(activity);
		File file = cache.getFile(LIBRARY);
		file.setLastModified(System.currentTimeMillis() - 2 * 3600000L);
		// A null active network makes the device look offline: the expired cached file is still
		// returned, while a file never cached gives null.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(file, cache.getFile(LIBRARY, null, 3600000L));
		assertNull(cache.getFile(BASE + "catalog.xml"));
	}

	@Test
	public void fileCutOffMidwayIsNotKept() throws Exception {
		// The server promises 100 bytes, sends 10 and closes; its thread loops until accept throws
		// when the socket closes at the end of the try. The incomplete download must give null and
		// leave no file at the URL's path.
		try (ServerSocket cutting = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				while (true) {
					try (Socket client = cutting.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
						while (!request.readLine().isEmpty()) {
						}
						client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
					} catch (Exception e) {
						return;
					}
				}
			}).start();
			String url = "http://localhost:" + cutting.getLocalPort() + "/p1.png";
			Cache cache = new Cache(activity);
			assertNull(cache.getFile(url));
			assertFalse(cache.getFileObject(url).exists());
		}
	}

	@Test
	public void storageSwitchClearsTheCacheAndIsKept() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Cache cache = new Cache(activity);
		File internal = cache.getFile(LIBRARY);
		cache.setExternalStorage(true);
		assertFalse(internal.exists());
		Cache next = new Cache(activity);
		assertTrue(next.isExternalStorage());
		assertTrue(next.getFile(LIBRARY).getPath().contains("/Android/data/com.caldavel.istorybooks.american_history/files/"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(new Cache(activity).isExternalStorage());
	}

	/**
	 * Three 1 MB files are made a second apart, so file0 is the oldest.
	 */
	@Test
	public void makeRoomDeletesTheOldestFilesFirst() throws Exception {
		File dir = activity.getFilesDir();
		File[] files = new File[3];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(dir, "file" + i);
			try (RandomAccessFile f = new RandomAccessFile(files[i], "rw")) {
				f.setLength(1024 * 1024);
			}
			files[i].setLastModified(1000000000000L + i * 1000);
		}
		// 47 MB free: a quarter of 50 MB, less a 10 MB book, leaves room for 2.5 MB
		ShadowStatFs.registerStats(dir, 12032, 12032, 12032);
		// The 3 MB in files exceed the 2.5 MB of room, so removing only the oldest file brings
		// them down to 2 MB and the other two stay.
		new Cache(activity).makeRoom();
		assertFalse(files[0].exists());
		assertTrue(files[1].exists());
		assertTrue(files[2].exists());
	}
}
