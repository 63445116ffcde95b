/*
 * Robolectric tests of Util.showMarket and MultiDisplayInfoWrapper on a bare Activity. install
 * makes intents resolve in the shadow package manager, and shown runs showMarket, asserts it
 * succeeded and returns the intent it started.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private static final String PACKAGE = "com.caldavel.istorybooks.american_history";

	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh activity and package
	 * manager, and installs don't carry over between tests.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());

	/**
	 * Each app is given its package name and a class name, so a query for a matching intent
	 * returns one entry per app.
	 */
	private void install(Intent intent, String... apps) {
		for (String app : apps) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app;
			info.activityInfo.name = app + ".Main";
			packages.addResolveInfoForIntent(intent, info);
		}
	}

	/**
	 * getNextStartedActivity takes the oldest unread started intent, so each call returns the
	 * intent just started by this showMarket.
	 */
	private Intent shown(int purpose, String ean) {
		assertTrue(Util.showMarket(activity, purpose, PACKAGE, ean));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void marketIsNookThenAmazonThenGoogleAndNoneFails() {
		// With nothing installed, nothing resolves and showMarket returns false.
		assertFalse(Util.showMarket(activity, Util.SHOW_MARKET_RATINGS));
		Intent google = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
		install(google, "com.android.vending");
		assertEquals(google.getData(), shown(Util.SHOW_MARKET_RATINGS, "1").getData());
		Intent amazon = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + PACKAGE));
		install(amazon, "com.android.browser");
		// An Amazon link that only the browser handles still leaves the Google market chosen, so
		// the choice depends on which package resolves the intent, not just on whether any does.
		assertEquals(google.getData(), shown(Util.SHOW_MARKET_RATINGS, "1").getData());
		install(amazon, "com.amazon.venezia");
		// Once com.amazon.venezia handles the link, Amazon wins over Google.
		assertEquals(amazon.getData(), shown(Util.SHOW_MARKET_RATINGS, "1").getData());
		install(new Intent(activity.getString(R.string.marketIntent_Nook)), "bn.shop");
		// The Nook action then wins over both.
		assertEquals(activity.getString(R.string.marketIntent_Nook), shown(Util.SHOW_MARKET_RATINGS, "1").getAction());
	}

	@Test
	public void eanPairGivesTheFullVersionWithoutTrialBooksAndASingleEanStays() {
		install(new Intent(activity.getString(R.string.marketIntent_Nook)), "bn.shop");
		// A comma pair of EANs sends the second one, both for ratings and for upgrade.
		assertEquals("2940000000002", shown(Util.SHOW_MARKET_RATINGS, "2940000000001,2940000000002").getStringExtra("product_details_ean"));
		assertEquals("2940000000002", shown(Util.SHOW_MARKET_UPGRADE, "2940000000001,2940000000002").getStringExtra("product_details_ean"));
		// A purpose of -1 with a single EAN passes that EAN through unchanged.
		assertEquals("2940000000003", shown(-1, "2940000000003").getStringExtra("product_details_ean"));
	}

	@Test
	public void multiDisplayInfoFallsBackToTheDefaultDisplay() {
		MultiDisplayInfoWrapper displays = MultiDisplayInfoWrapper.getInstance(activity);
		// Under Robolectric only the default display exists, so index 0 mirrors it.
		assertEquals(1, displays.getCount());
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), displays.getWidth(0));
		assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(), displays.getHeight(0));
		DisplayMetrics metrics = new DisplayMetrics();
		displays.getMetrics(0, metrics);
		assertEquals(displays.getWidth(0), metrics.widthPixels);
		// Index 1 must throw IndexOutOfBoundsException. If it answers instead, the AssertionError
		// is not caught and the test fails.
		try {
			displays.getWidth(1);
			throw new AssertionError("display 1 answered");
		} catch (IndexOutOfBoundsException expected) {
		}
	}
}
