/*
 * Requests and abandons music-stream audio focus through the system AudioManager, keeps a flag
 * saying whether focus is held, and passes each focus change from the system on to an
 * AudioFocusListener.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Convenience class to deal with audio focus.
 *
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private static final String TAG = "AudioFocusHelper";

	private AudioManager audioManager;
	private AudioFocusListener listener;
	/**
	 * This flag is written only through the synchronized setFocus. It stays false until a request
	 * is granted or a gain callback arrives.
	 */
	private boolean focus = false;


	public AudioFocusHelper(Context context, AudioFocusListener listener) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	public boolean requestFocus() {
		Log.i(TAG, "AudioFocus.requestFocus()");
		setFocus(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
		return hasFocus();
	}

	public boolean abandonFocus() {
		Log.i(TAG, "AudioFocus.abandonFocus()");
		// abandonAudioFocus returns REQUEST_GRANTED on success, so the flag becomes false then and
		// stays true only if abandoning failed.
		setFocus(AudioManager.AUDIOFOCUS_REQUEST_FAILED == audioManager.abandonAudioFocus(this));
		return hasFocus();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Codes not listed here leave both the flag and the listener untouched. Each of the three
		// loss kinds clears the flag before the listener runs.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			setFocus(true);
			listener.onGain();
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			setFocus(false);
			listener.onLoss();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			setFocus(false);
			listener.onLossTransientCanDuck();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			setFocus(false);
			listener.onLossTransient();
			break;
		}

	}

	public boolean hasFocus() {
		return focus;
	}

	private synchronized void setFocus(boolean focus) {
		this.focus = focus;
	}
}
