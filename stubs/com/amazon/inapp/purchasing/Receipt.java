// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no registry
// here serves: a subscription receipt.
package com.amazon.inapp.purchasing;

public class Receipt {

	private final String sku;
	private final SubscriptionPeriod subscriptionPeriod;

	Receipt(String sku, SubscriptionPeriod subscriptionPeriod) {
		this.sku = sku;
		this.subscriptionPeriod = subscriptionPeriod;
	}

	/**
	 * Fixed to SUBSCRIPTION in this stub, whatever the sku; the SDK reports each receipt's own
	 * item type.
	 */
	public String getItemType() {
		return "SUBSCRIPTION";
	}

	public String getSku() {
		return sku;
	}

	public SubscriptionPeriod getSubscriptionPeriod() {
		return subscriptionPeriod;
	}
}
