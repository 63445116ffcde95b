// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no registry
// here serves: a position in the purchase history, kept by the app as its string.
package com.amazon.inapp.purchasing;

public final class Offset {

	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String value;

	private Offset(String value) {
		this.value = value;
	}

	public static Offset fromString(String value) {
		return BEGINNING.value.equals(value) ? BEGINNING : new Offset(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
