/*
 * Callbacks that AudioFocusHelper fires when audio focus is gained or lost.
 */
package com.caldavel.istorybooks;

public interface AudioFocusListener {

	void onGain();
	void onLoss();

	void onLossTransient();
	void onLossTransientCanDuck();


}
