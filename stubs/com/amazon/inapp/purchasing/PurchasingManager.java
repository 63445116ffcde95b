// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no registry
// here serves: the store. Every answer is posted on the main
// looper to the registered observer. The user is always the stand-in's own; a purchase fails
// (unpaid) unless a test's own call to setPaid(true) has made the stand-in pay, and then gives a
// receipt whose subscription starts now and has no end date. Purchase updates give the receipts
// bought so far, with no revoked SKUs and nothing more to come.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PurchasingManager {

	private static final String USER_ID = "stand-in-user";

	private static BasePurchasingObserver observer;
	private static boolean paid = false;
	private static final Set<Receipt> receipts = new LinkedHashSet<Receipt>();
	private static int requestCount = 0;

	private PurchasingManager() {
	}

	/** A test's own switch: true makes purchases go through; false also forgets what was bought. */
	public static synchronized void setPaid(boolean value) {
		paid = value;
		if (!paid) receipts.clear();
	}

	public static synchronized void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			public void run() {
				purchasingObserver.onSdkAvailable(true);
			}
		});
	}

	public static synchronized String initiateGetUserIdRequest() {
		final GetUserIdResponse response = new GetUserIdResponse(nextRequestId(),
				GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID);
		post(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		final PurchaseResponse response;
		if (paid) {
			Receipt receipt = new Receipt(sku, new SubscriptionPeriod(new Date(), null));
			receipts.add(receipt);
			response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
		} else {
			response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		}
		post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(response);
			}
		});
		return nextRequestId();
	}

	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(nextRequestId(), USER_ID,
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				new LinkedHashSet<Receipt>(receipts), Collections.<String>emptySet(),
				Offset.fromString(String.valueOf(receipts.size())), false);
		post(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(response);
			}
		});
		return response.getRequestId();
	}

	private static String nextRequestId() {
		return String.valueOf(++requestCount);
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
