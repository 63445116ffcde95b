/*
 * Drives a monthly subscription through the Amazon in-app purchasing SDK and records its expiry in
 * the shared state of BillingHandler. start registers the observer and resume asks for the user
 * id. Each SDK callback hands its response to an AsyncTask: doInBackground updates the stored user
 * id, expiry or update offset, and onPostExecute reacts on the UI thread. After a user id arrives,
 * purchase updates are fetched only if the stored expiry has passed. open starts premium content
 * while the expiry lies ahead; otherwise it keeps the intent pending and offers a purchase, whose
 * response starts that intent once the expiry is renewed.
 */
package com.caldavel.istorybooks.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.caldavel.istorybooks.R;
import com.caldavel.istorybooks.Util;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AmazonBillingHandler extends BillingHandler {

	/**
	 * The single subscription SKU, used both when requesting a purchase and when matching revoked
	 * SKUs.
	 */
	private static final String SKU = "com.caldavel.istorybooks.base.monthly";
	/**
	 * Preference key in the "AmazonBillingHandler" group that holds the string form of the last
	 * purchase-updates Offset, so the next request resumes where the previous one stopped.
	 */
	private static final String OFFSET_KEY = "purchaseUpdatesOffset";

	private static final String TAG = "AmazonBillingHandler";

	public void create(Context context) {
		super.create(context);
	}

	public void start() {
		super.start();
		Log.i(TAG, "registering AmazonPurchasingObserver");
		// The observer must be registered before any PurchasingManager request, because every
		// response reaches this class only through its callbacks.
		PurchasingManager.registerObserver(new AmazonPurchasingObserver(this.getContext()));
	}

	public void resume() {
		super.resume();
		Log.i(TAG, "calling initiateGetUserIdRequest");
		// Asked on each resume because the signed-in user may have changed; the reply flows
		// through onGetUserIdResponse into GetUserIdAsyncTask.
		PurchasingManager.initiateGetUserIdRequest();
	}

	public void open(Intent intent, boolean premium) {
		// Clears any intent left from an earlier call, so a later purchase response cannot start a
		// stale activity.
		setPendingIntent(null);
		if (premium) {
			// With checkExpired true, startActivity starts the intent and returns true only while
			// the stored expiry is still ahead; false means the subscription has lapsed.
			if (!startActivity(intent, true)) {
				// Kept so that PurchaseAsyncTask can start this intent after a purchase renews the
				// expiry.
				setPendingIntent(intent);
				// Alert user and ask if s/he wants to subscribe to extended version
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
				dialogBuilder.setTitle(R.string.app_name);
				dialogBuilder.setMessage(R.string.purchaseAlertMessage);
				dialogBuilder.setCancelable(false);
				dialogBuilder.setPositiveButton(R.string.purchaseAlertPositiveButtonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Log.i(TAG, "calling initiatePurchaseRequest with " + SKU);
								// The result arrives later in onPurchaseResponse; the dialog does
								// not wait for it.
								PurchasingManager.initiatePurchaseRequest(SKU);
							}
						});
				dialogBuilder.setNegativeButton(R.string.purchaseAlertNegativeButtonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				final AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		} else {
			startActivity(intent, false);
		}
	}

	private void printReceipt(Receipt receipt) {
		Log.i(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", receipt.getItemType(),
				receipt.getSku(), receipt.getSubscriptionPeriod()));
	}

	/**
	 * Turns an SDK subscription period into a stored expiry. A period with no end date is still
	 * running and grants one week from now, that is now plus 604800000 ms. A period with an end
	 * date expires exactly at that end time, which may already be past.
	 */
	private void setSubscriptionPeriod(SubscriptionPeriod subscriptionPeriod) {
		Log.i(TAG, "setting subscrition period to " + subscriptionPeriod);
		if (subscriptionPeriod.getEndDate() == null) {
			// Active, shall use this only for 7 days
			setExpireMillis(System.currentTimeMillis() + WEEK_MILLIS);
		} else {
			setExpireMillis(subscriptionPeriod.getEndDate().getTime());
		}
	}

	/**
	 * Receives the SDK callbacks and only logs them, pushing each response into a fresh AsyncTask
	 * so the handling leaves the callback thread.
	 */
	private class AmazonPurchasingObserver extends BasePurchasingObserver {

		public AmazonPurchasingObserver(Context context) {
			super(context);
		}

		@Override
		public void onSdkAvailable(final boolean isSandboxMode) {
			Log.i(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
			// Once the SDK is ready a user id is requested, which starts the same chain as resume.
			PurchasingManager.initiateGetUserIdRequest();
		}

		// --------------------------------------------------------------------------
		// Response to PurchasingManager.initiateGetUserIdRequest. It is possible for the userId
		// to change after the PurchasingObserver has been registered if the user changes.
		// --------------------------------------------------------------------------
		@Override
		public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
			Log.i(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
			Log.i(TAG, "RequestId:" + getUserIdResponse.getRequestId());
			Log.i(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
			// Storing the id can reset the expiry, so it is handled here before purchase updates
			// are considered.
			new GetUserIdAsyncTask().execute(getUserIdResponse);
		}

		// --------------------------------------------------------------------------
		// Response to PurchasingManager.initiatePurchaseRequest.
		// The relevant data is stored in PurchaseResponse.
		// --------------------------------------------------------------------------
		@Override
		public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
			Log.i(TAG, "onPurchaseResponse recieved");
			Log.i(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
			new PurchaseAsyncTask().execute(purchaseResponse);
		}

		// --------------------------------------------------------------------------
		// Response to PurchasingManager.initiatePurchaseUpdatesRequest.
		// --------------------------------------------------------------------------
		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
			Log.i(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
			Log.i(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
			Log.i(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
			new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
		}
	}

	/**
	 * Stores the user id from a successful response. Back on the UI thread, it fetches purchase
	 * updates only when no unexpired subscription is already stored.
	 */
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(GetUserIdResponse... getUserIdResponse) {

			boolean success = false;

			if (getUserIdResponse[0].getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				// setUserId resets the expiry to 0 when this id differs from the stored one, so a
				// new user always reaches the updates request below.
				AmazonBillingHandler.this.setUserId(getUserIdResponse[0].getUserId());
				success = true;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Log.i(TAG, "GetUserIdAsyncTask.onPostExecute->" + success);
			super.onPostExecute(success);
			if (success) {
				// An expiry still in the future means the stored state is used until then and no
				// request is made.
				if (!isExpired()) {
					Log.i(TAG, "GetUserIdAsyncTask.onPostExecute->isExpired is false. So returning");
					return;
				}
				// Without a saved offset, the updates start from Offset.BEGINNING, the whole
				// purchase history.
				String offset = Util.getPreference(AmazonBillingHandler.this.getContext(), "AmazonBillingHandler",
						OFFSET_KEY, Offset.BEGINNING.toString());
				Log.i(TAG, "calling initiatePurchaseUpdatesRequest with " + offset);
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(offset));
			} else {
				Toast.makeText(AmazonBillingHandler.this.getContext(), R.string.amazonBillingHandlerGetUserIdFailMessage,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Maps a purchase result to a new expiry, then tries to open the intent that open left
	 * pending.
	 */
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse... purchaseResponse) {
			// --------------------------------------------------------------------------
			// Verify that the purchase was successful. If successful,
			// update the subscription expiry accordingly.
			// --------------------------------------------------------------------------
			boolean fulfilled = false;
			Log.i(TAG, "PurchaseRequestStatus: " + purchaseResponse[0].getPurchaseRequestStatus());
			switch (purchaseResponse[0].getPurchaseRequestStatus()) {
			// A fresh purchase takes its expiry from the receipt's subscription period through
			// setSubscriptionPeriod.
			case SUCCESSFUL:
				final Receipt receipt = purchaseResponse[0].getReceipt();
				printReceipt(receipt);
				setSubscriptionPeriod(receipt.getSubscriptionPeriod());

				fulfilled = true;
				break;
			case ALREADY_ENTITLED:
				// Already subscribed before. just activate for a week
				setExpireMillis(System.currentTimeMillis() + WEEK_MILLIS);
				fulfilled = true;
				break;
			}

			// Any other status leaves fulfilled false and the stored expiry unchanged.
			return fulfilled;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Log.i(TAG, "PurchaseAsyncTask.onPostExecute->" + success);
			super.onPostExecute(success);

			// Start the pending intent now if the subscription is active
			if (AmazonBillingHandler.this.startActivity(AmazonBillingHandler.this.getPendingIntent(), true) || success) {
				return;
			}
   
			Toast.makeText(AmazonBillingHandler.this.getContext(), R.string.amazonBillingHandlerPurchaseRequestFailMessage,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Rebuilds the expiry from the purchase history page by page, saving the offset after each
	 * successful page.
	 */
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... purchaseUpdatesResponse) {

			// Verify that the userId of the response matches the stored userId
			if (!purchaseUpdatesResponse[0].getUserId().equals(getUserId())) {
				Log.i(TAG, "userId mismatch! ignoring response");
				return false;
			}

			// Process revoked skus
			for (String revokedSku : purchaseUpdatesResponse[0].getRevokedSkus()) {
				Log.i(TAG, "revoked sku:" + revokedSku);
				if (SKU.equals(revokedSku)) {
					// A revoked subscription SKU forces immediate expiry. Returning here also
					// skips saving the offset, so the next updates request starts again from the
					// old one.
					setExpireMillis(0);
					return false;
				}
			}

			switch (purchaseUpdatesResponse[0].getPurchaseUpdatesRequestStatus()) {
			case SUCCESSFUL:
				// Collects the period with the latest start date, plus every other period that
				// shares exactly that start date.
				SubscriptionPeriod latestSubscriptionPeriod = null;
				List<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();

				for (final Receipt receipt : purchaseUpdatesResponse[0].getReceipts()) {
					SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();

					Date startDate = subscriptionPeriod.getStartDate();

					// Example with receipts starting at times A, B, B, where A is before B: A
					// becomes latest; the first B replaces it and clears the list; the second B is
					// appended. Both B periods are left as candidates.
					if (latestSubscriptionPeriod == null || startDate.after(latestSubscriptionPeriod.getStartDate())) {
						latestSubscriptionPeriod = subscriptionPeriod;
						currentSubscriptionPeriods.clear();
						currentSubscriptionPeriods.add(latestSubscriptionPeriod);
					} else if (startDate.equals(latestSubscriptionPeriod.getStartDate())) {
						currentSubscriptionPeriods.add(receipt.getSubscriptionPeriod());
					}
					printReceipt(receipt);
				}

				if (latestSubscriptionPeriod != null) {
					Log.i(TAG, "setting subscription period based on latestSubscriptionPeriod:"
							+ latestSubscriptionPeriod);
					// The latest period is applied first as a fallback. If any candidate has an
					// end date, the first such one then overrides it, so a fixed end date wins
					// over the one-week grant for an open period.
					setSubscriptionPeriod(latestSubscriptionPeriod);

					for (SubscriptionPeriod subscriptionPeriod : currentSubscriptionPeriods) {
						if (subscriptionPeriod.getEndDate() != null) {
							Log.i(TAG, "found a subscription with end date " + subscriptionPeriod);
							setSubscriptionPeriod(subscriptionPeriod);
							break;
						}
					}
				}

				// Store the new offset
				Offset offset = purchaseUpdatesResponse[0].getOffset();
				// Saved even when the page had no receipts, so the next request continues after
				// this page.
				Util.setPreference(AmazonBillingHandler.this.getContext(), "AmazonBillingHandler", OFFSET_KEY,
						offset.toString());

				// --------------------------------------------------------------------------
				// Call initiatePurchaseUpdatesRequest again if 'hasMore' is true
				// Do not call PurchasingManager.initiatePurchaseUpdatesRequest
				// if hasMore is false, as this results in unnecessary calls
				// to the SDK and Marketplace
				// --------------------------------------------------------------------------
				if (purchaseUpdatesResponse[0].isMore()) {
					Log.i(TAG, "calling initiatePurchaseUpdatesRequest with " + offset);
					// The next page returns through onPurchaseUpdatesResponse into a new
					// PurchaseUpdatesAsyncTask, which repeats this processing.
					PurchasingManager.initiatePurchaseUpdatesRequest(offset);
				}

				return true;
			// A failed request, like any unlisted status, keeps the old expiry and offset.
			case FAILED:
				return false;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Log.i(TAG, "PurchaseUpdatesAsyncTask.onPostExecute->" + success);
			super.onPostExecute(success);
		}

	}

}
