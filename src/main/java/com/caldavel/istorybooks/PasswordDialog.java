/*
 * Shows a non-cancelable arithmetic check that must be solved before the host continues: a random
 * four-digit answer is shown as a sum of two parts. Digits come from the on-screen key grid,
 * hardware number keys or D-pad focus moves, and every path ends in the key click listener, which
 * compares the typed string with the answer. A correct entry dismisses the dialog, may prompt for
 * feedback, and sends the caller's done message to its handler. Back finishes the parent activity.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordDialog extends Dialog {

	private static final String TAG = "PasswordDialog";
	private Activity parent;
	private Handler handler;
	private int doneMessage;
	/**
	 * One-based index of the focused key in row-major order over the key grid; -1 means no key has
	 * focus yet.
	 */
	private int focusKey = -1;

	private String answer;

	private static final String RATED_KEY = "rated";
	private static final String VISIT_COUNT_KEY = "visits";

	public PasswordDialog(Activity parent, Handler handler, int doneMessage) {
		super(parent);

		this.parent = parent;
		this.handler = handler;
		this.doneMessage = doneMessage;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);
		setCancelable(false);
		
		TableLayout keys = (TableLayout)findViewById(R.id.keys);
		int n = keys.getChildCount();
		for (int i = 0; i < n; i++) {
			TableRow row = (TableRow)keys.getChildAt(i);
			int m = row.getChildCount();
			for (int j = 0; j < m; j++) {
				TextView key = (TextView)row.getChildAt(j);
				key.setOnClickListener(keyListener);
			}
		}
		setOnKeyListener(keyEventListener);
		setQuestion();
	}

	// Picks a four-digit answer and shows it split into a sum of two parts.
	private void setQuestion() {
		answer = String.valueOf(Math.random());
		Log.i(TAG, "answer:" + answer);
		// The greedy leading ".*" makes the group the last four consecutive nonzero digits, e.g.
		// "0.1234567" gives "4567".
		Matcher m = Pattern.compile(".*([1-9]{4}).*").matcher(answer);
		if (m.find()) {
			answer = m.group(1);
		} else {
			// When the number holds no run of four nonzero digits, a fixed answer is used.
			answer = "9876";
		}
		boolean evenAnswer = (Integer.parseInt(answer) % 2) == 0;
		String question;
		if (evenAnswer) {
			// Both orders sum to the answer, e.g. 3456 shows "56 + 3400 = " and 3457 shows "3400 +
			// 57 = ".
			question = answer.substring(2, 4) + " + " + answer.substring(0, 2) + "00 = ";
		} else {
			question = answer.substring(0, 2) + "00 + " + answer.substring(2, 4) + " = ";
		}
		Log.i(TAG, "Q&A: " + question + answer);
		((TextView)findViewById(R.id.question)).setText(question);
		((TextView)findViewById(R.id.answer)).setText("");
	}
	
	@Override
	public void onBackPressed() {
		// The dialog cannot be cancelled, so back leaves the whole activity instead.
		parent.finish();
	}

	View.OnClickListener keyListener = new View.OnClickListener() {
		public void onClick(View v) {
			String key = ((TextView)v).getText().toString();
			String value = ((TextView)findViewById(R.id.answer)).getText().toString();
			if (key.matches("0|1|2|3|4|5|6|7|8|9")) {
				value = value + key;
				// A verdict comes only when the typed length reaches the answer's; the display is
				// not updated on these paths because the dialog either closes or setQuestion
				// clears it.
				if (answer.length() == value.length()) {
					if (answer.equals(value)) {
						dismiss();
						requestFeedback();
						handler.sendEmptyMessage(doneMessage);
						return;
					} else {
						Toast toast = Toast.makeText(getContext(), R.string.wrongAnswerMessage, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						setQuestion();
						return;
					}
				}
			} else {
				// Any key whose label is not a single digit deletes the last typed digit; nothing
				// happens on empty input.
				if (value.length() > 0) {
					value = value.substring(0, value.length() - 1);
				}
			}
			((TextView)findViewById(R.id.answer)).setText(value);
		}
	};

	DialogInterface.OnKeyListener keyEventListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
        	Log.i(TAG, "keyCode: " + keyCode);
        	if (event.getAction() != KeyEvent.ACTION_UP) {
        		return false;
        	}
        	char k;
    		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
    			// Maps a number key code to its digit character, e.g. KEYCODE_7 gives '7', then
    			// clicks the first key whose label starts with it.
    			k = (char)(keyCode - KeyEvent.KEYCODE_0 + '0');
    			Log.i(TAG, "k: " + k);
    			TableLayout keys = (TableLayout)findViewById(R.id.keys);
    			int n = keys.getChildCount();
    			for (int i = 0; i < n; i++) {
    				TableRow row = (TableRow)keys.getChildAt(i);
    				int m = row.getChildCount();
    				for (int j = 0; j < m; j++) {
    					TextView key = (TextView)row.getChildAt(j);
    					if (key.getText().charAt(0) == k) {
    						keyListener.onClick(key);
    						return true;
    					}
    				}
    			}
    			return false;
    		}
    		switch (keyCode) {
    		case KeyEvent.KEYCODE_DPAD_LEFT:
    			setFocusKey(v, -1);
    			break;
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    			setFocusKey(v, 1);
    			break;
    		case KeyEvent.KEYCODE_DPAD_UP:
    			// A vertical move is a step of six keys, so the grid is navigated as rows of six.
    			setFocusKey(v, -6);
    			break;
    		case KeyEvent.KEYCODE_DPAD_DOWN:
    			setFocusKey(v, 6);
    			break;
    		case KeyEvent.KEYCODE_DPAD_CENTER:
    			setFocusKey(v, 0);
    			break;
    		default:
    			return false;
    		}
    		// D-pad events return false, so they still reach the dialog's default handling.
    		return false;
        }
	};

	private void setFocusKey(DialogInterface v, int dir) {
		int oldKey = focusKey;
		// The first D-pad press in any direction, center included, only focuses key 1.
		if (focusKey == -1) {
			focusKey = 1;
		} else if (dir > 0) {
			// Moves are clamped to keys 1 through 12; a move that would leave that range is
			// ignored.
			if (focusKey + dir <= 12) {
				focusKey += dir;
			}
		} else if (dir < 0) {
			if (focusKey + dir >= 1) {
				focusKey += dir;
			}
		} else if (dir == 0) {
			if ((focusKey >= 1 && focusKey <= 10) || focusKey == 12) {
				TextView view = getFocusKeyView(focusKey);
				if (view != null) {
					Log.i(TAG, "Entering " + view.getText().toString());
					keyListener.onClick(view);
				}
			}
		}
		if (focusKey == 11) {
			// Position 11 is never left focused: a left step lands on 10 and any other move lands
			// on 12, e.g. 5 plus 6 gives 12.
			focusKey = (dir == -1) ? 10 : 12;
		}
		Log.i(TAG, "focusKey is now " + focusKey);
		// Only a changed focus recolors keys: the old key goes back to black and the new one turns
		// gray.
		if (oldKey != focusKey) {
			if (oldKey != -1) {
				TextView view = getFocusKeyView(oldKey);
				if (view != null) {
					view.setBackgroundColor(Color.BLACK);
				}
			}
			TextView view = getFocusKeyView(focusKey);
			if (view != null) {
				view.setBackgroundColor(Color.GRAY);
			}
		}
	}

	private TextView getFocusKeyView(int k) {
		TableLayout keys = (TableLayout)findViewById(R.id.keys);
		int n = keys.getChildCount();
		for (int i = 0; i < n; i++) {
			TableRow row = (TableRow)keys.getChildAt(i);
			int m = row.getChildCount();
			for (int j = 0; j < m; j++) {
				TextView key = (TextView)row.getChildAt(j);
				// Counts k down across keys in row-major order and returns the k-th; a k beyond
				// the key count, or below 1, gives null.
				if (--k == 0) {
					return key;
				}
			}
		}
		return null;
	}

	private void requestFeedback() {
		// A boolean resource switches the feedback prompt on or off.
		boolean requestFeedback = parent.getResources().getBoolean(R.bool.requestFeedback);
		Log.i(TAG, "requestFeedback: " + requestFeedback);
		if (!requestFeedback) {
			return;
		}
        // The count is stored under this class's tag and grows by one with each correct answer.
        int visitCount = Util.getPreference(parent, TAG, VISIT_COUNT_KEY, 0);
        Log.i(TAG, "visitCount: " + visitCount);
		visitCount++;
        Util.setPreference(parent, TAG, VISIT_COUNT_KEY, visitCount);
        boolean rated = Util.getPreference(parent, TAG, RATED_KEY, false);
        Log.i(TAG, "rated: " + rated);
        int interval = rated ? 15 : 5;
        // Prompts on every fifth count from the third while unrated (3, 8, 13) and on every
        // fifteenth once rated (3, 18, 33).
        if (visitCount % interval == 3) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        	builder.setTitle(R.string.app_name);
        	builder.setMessage(R.string.feedbackAlertMessage);
        	builder.setCancelable(false);
        	builder.setPositiveButton(R.string.feedbackAlertPositiveButtonText, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			Util.setPreference(parent, TAG, RATED_KEY, true);
        			Util.showMarket(parent, 1);
        		}
        	});
        	builder.setNegativeButton(R.string.feedbackAlertNegativeButtonText, new DialogInterface.OnClickListener() {
        		// Declining stores nothing, so the prompt returns at the next matching count.
        		public void onClick(DialogInterface dialog, int id) {
        		}
        	});
        	AlertDialog alert = builder.create();
        	alert.show();
        }
	}

}
