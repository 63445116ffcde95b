package com.caldavel.istorybooks.american_history;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
