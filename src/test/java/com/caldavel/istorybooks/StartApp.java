package com.caldavel.istorybooks;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: its launcher, LibraryActivity, under Robolectric (the device here), with the content
 * server serving stubs/site and the device's parts set as for the tests; prints what the first screen shows.
 * Run: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {

	@Test
	public void start() {
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		idle(100);
		// The first screen is expected to be a dialog; with none shown this is null and the next
		// line throws.
		Dialog gate = ShadowDialog.getLatestDialog();
		StringBuilder screen = new StringBuilder(activity.getString(R.string.app_name)).append('\n');
		print(gate.getWindow().getDecorView(), screen);
		System.out.println("\n" + screen);
	}

	/**
	 * Walks the views depth first and appends each visible text view as "[ text ]"; a hidden view
	 * hides its whole subtree.
	 */
	private static void print(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			screen.append("[ ").append(((TextView) view).getText()).append(" ]");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), screen);
			// Ends the line after a table row or a group led by a text view. An empty group gives
			// null here, so it adds no line break.
			if (view instanceof TableRow || group.getChildAt(0) instanceof TextView) screen.append('\n');
		}
	}
}
