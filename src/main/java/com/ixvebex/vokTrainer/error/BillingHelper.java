/*
 * Binds to the Play Store billing service, checks that it supports API 3 for in-app items, then
 * reads owned purchases and runs buy flows against it. startSetup must connect before
 * queryInventoryAsync or launchPurchaseFlow find a service; until then they report
 * RESULT_BILLING_UNAVAILABLE. A purchase runs in two steps: launchPurchaseFlow stores the listener
 * and request code, and the activity passes its onActivityResult to handleActivityResult, which
 * clears the stored listener and reports once. dispose marks the helper dead, so late connection
 * and inventory callbacks are dropped, and it unbinds.
 */
package com.ixvebex.vokTrainer.error;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welvedex.mathetrainer.MainActivity;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * In-app billing over Google Play's billing service (AIDL API 3): setup, owned items, purchase flow.
 * The app checks its purchases itself (ProductStarterView.verifyPurchase).
 */
public class BillingHelper {

	public static final int API_VERSION = 3;

	private static final String TAG = "BillingHelper";
	private static final String ITEM_TYPE = "inapp";

	public interface BillingListener {
	}

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	private MainActivity activity;
	private final String publicKey;
	/**
	 * Inventory results are posted through this handler, so listeners run on the main thread while
	 * the query itself runs on a worker thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onServiceConnected and cleared on disconnect or dispose; while it is null, every
	 * operation reports RESULT_BILLING_UNAVAILABLE or returns early.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	private boolean debugLogging = false;
	/**
	 * Once true, a late connection callback and already posted inventory results are ignored.
	 */
	private boolean disposed = false;

	// The running purchase flow
	private PurchaseListener purchaseListener;
	/**
	 * Matched in handleActivityResult; a result with any other request code is left to the caller.
	 */
	private int purchaseRequestCode;

	public BillingHelper(MainActivity activity, String key) {
		this.activity = activity;
		this.publicKey = key;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public IInAppBillingService getService() {
		return service;
	}

	public void startSetup(final SetupListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose neither sets service nor calls the
				// listener.
				if (disposed) return;
				logDebug("Billing service connected.");
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onSetupFinished(new BillingResult(BillingResult.RESULT_BILLING_UNAVAILABLE, "Billing service not available."));
					return;
				}
				int response;
				try {
					// Any response other than RESULT_OK, for example 3 for billing unavailable,
					// reaches the listener as the result's code.
					response = service.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE);
				}
				catch (RemoteException e) {
					listener.onSetupFinished(new BillingResult(BillingResult.ERROR_REMOTE, "Remote exception during setup."));
					return;
				}
				if (response != BillingResult.RESULT_OK) {
					listener.onSetupFinished(new BillingResult(response, "Billing API " + API_VERSION + " not supported."));
					return;
				}
				listener.onSetupFinished(new BillingResult(BillingResult.RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				service = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService returns false no connection will follow, so the listener is told at
		// once and the connection dropped; otherwise setup completes in onServiceConnected.
		if (!activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onSetupFinished(new BillingResult(BillingResult.RESULT_BILLING_UNAVAILABLE, "Billing service not available."));
		}
	}

	// Reads the owned items on a background thread; the listener is called on the main thread.
	public void queryInventoryAsync(final InventoryListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				BillingResult result;
				try {
					result = queryPurchases(inventory);
				}
				catch (RemoteException e) {
					result = new BillingResult(BillingResult.ERROR_REMOTE, "Remote exception while querying purchases.");
				}
				final BillingResult finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!disposed) listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private BillingResult queryPurchases(Inventory inventory) throws RemoteException {
		// service is read once, so the paging loop keeps one reference even if a disconnect sets
		// the field to null meanwhile.
		IInAppBillingService current = service;
		if (current == null) {
			return new BillingResult(BillingResult.RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
		}
		String continuationToken = null;
		// Results come in pages: each reply may carry a continuation token, which is sent back for
		// the next page until it is null or empty.
		do {
			Bundle ownedItems = current.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE, continuationToken);
			int response = getResponseCode(ownedItems);
			if (response != BillingResult.RESULT_OK) {
				return new BillingResult(response, "Error querying owned items.");
			}
			ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are paired by index, so a missing list or unequal sizes
			// rejects the whole reply.
			if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
				return new BillingResult(BillingResult.ERROR_BAD_RESPONSE, "Bundle of owned items is incomplete.");
			}
			for (int i = 0; i < dataList.size(); i++) {
				String purchaseData = dataList.get(i);
				try {
					// One entry that does not parse aborts the query with ERROR_BAD_RESPONSE;
					// purchases added from earlier entries stay in the inventory object.
					inventory.addPurchase(new Purchase(purchaseData));
				}
				catch (JSONException e) {
					return new BillingResult(BillingResult.ERROR_BAD_RESPONSE, "Bad purchase data: " + purchaseData);
				}
			}
			continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
		return new BillingResult(BillingResult.RESULT_OK, "Inventory loaded.");
	}

	public void launchPurchaseFlow(Activity caller, String sku, int requestCode, PurchaseListener listener, String payload) {
		if (service == null) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.RESULT_BILLING_UNAVAILABLE, "Billing service not connected."), null);
			return;
		}
		try {
			// payload goes to the service unchanged as part of the buy request.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, activity.getPackageName(), sku, ITEM_TYPE, payload);
			int response = getResponseCode(buyIntentBundle);
			if (response != BillingResult.RESULT_OK) {
				listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item " + sku + "."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
			// Stored before launching, so the result that later arrives through the caller's
			// onActivityResult finds its listener.
			purchaseListener = listener;
			purchaseRequestCode = requestCode;
			caller.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e) {
			purchaseListener = null;
			listener.onPurchaseFinished(new BillingResult(BillingResult.ERROR_SEND_INTENT, "Failed to send buy intent."), null);
		}
		catch (RemoteException e) {
			purchaseListener = null;
			listener.onPurchaseFinished(new BillingResult(BillingResult.ERROR_REMOTE, "Remote exception while starting purchase flow."), null);
		}
	}

	// Returns true when the result belonged to the running purchase flow.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener is cleared before any report, so one flow is reported at most once, and a
		// second result with the same code returns false.
		if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
		PurchaseListener listener = purchaseListener;
		purchaseListener = null;

		if (data == null) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.ERROR_BAD_RESPONSE, "No data in purchase result."), null);
			return true;
		}
		// Missing extras count as OK here, so the outcome then rests on resultCode alone.
		int response = data.getExtras() == null ? BillingResult.RESULT_OK : getResponseCode(data.getExtras());
		if (resultCode != Activity.RESULT_OK || response != BillingResult.RESULT_OK) {
			// A canceled activity result with an OK response code, such as the user backing out,
			// is reported as RESULT_USER_CANCELED (1).
			if (response == BillingResult.RESULT_OK) response = BillingResult.RESULT_USER_CANCELED;
			listener.onPurchaseFinished(new BillingResult(response, "Purchase not completed."), null);
			return true;
		}

		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		if (purchaseData == null) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.ERROR_BAD_RESPONSE, "No purchase data in result."), null);
			return true;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(purchaseData);
		}
		catch (JSONException e) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.ERROR_BAD_RESPONSE, "Bad purchase data."), null);
			return true;
		}
		listener.onPurchaseFinished(new BillingResult(BillingResult.RESULT_OK, "Purchase successful."), purchase);
		return true;
	}

	/**
	 * Can run before setup or twice: a null connection skips unbinding, and activity is set to
	 * null, so a second call does nothing more.
	 */
	public void dispose() {
		disposed = true;
		purchaseListener = null;
		if (connection != null && activity != null) {
			activity.unbindService(connection);
		}
		connection = null;
		service = null;
		activity = null;
	}

	// RESPONSE_CODE comes as Integer (or Long); a missing code means OK.
	private int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// Example: a bundle without RESPONSE_CODE gives 0 (OK), a null bundle gives -2, a Long 6
		// gives 6, and a String value gives -2.
		if (code == null) return bundle == null ? BillingResult.ERROR_BAD_RESPONSE : BillingResult.RESULT_OK;
		if (code instanceof Number) return ((Number) code).intValue();
		return BillingResult.ERROR_BAD_RESPONSE;
	}

	private void logDebug(String message) {
		if (debugLogging) Log.d(TAG, message);
	}

}
