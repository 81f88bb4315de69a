/*
 * Local stand-in for Google Play's in-app billing service (IInAppBillingService, API 3) for this
 * project's tests and start under Robolectric; the real service is a host that is not rebuilt here.
 * It answers unpaid: nothing is owned and every purchase flow ends cancelled, unless a test marks
 * an SKU paid through markPaid(sku). Titles and prices come from a price list (sku=title;price text).
 * It holds no private key, so purchase data carries an empty signature.
 */
package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class PlayBillingService extends IInAppBillingService.Stub {

	/** Action of the buy intents; a host turns such an intent into the activity result. */
	public static final String ACTION_BUY = "stubs.PlayBillingService.BUY";
	/** Extra of a buy intent: the activity result code (Activity.RESULT_OK or RESULT_CANCELED). */
	public static final String EXTRA_RESULT_CODE = "stubs.RESULT_CODE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;

	private final Context context;
	private final Properties prices = new Properties();
	private final Map<String, String> paidPurchases = new LinkedHashMap<String, String>();
	private int buyRequestCode = 0;

	public PlayBillingService(Context context, File priceList) throws IOException {
		this.context = context;
		try (Reader reader = new InputStreamReader(new FileInputStream(priceList), StandardCharsets.UTF_8)) {
			prices.load(reader);
		}
	}

	/** Marks an SKU paid: it is owned from now on and its purchase flow ends with a purchase. */
	public synchronized void markPaid(String sku) {
		if (!paidPurchases.containsKey(sku)) {
			paidPurchases.put(sku, purchaseJson(sku, ""));
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		if (!supported(apiVersion, type)) return response(RESULT_BILLING_UNAVAILABLE);
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus != null) {
			for (String sku : skus) {
				String entry = prices.getProperty(sku);
				if (entry == null) continue;
				int split = entry.lastIndexOf(';');
				try {
					details.add(new JSONObject()
							.put("productId", sku)
							.put("type", type)
							.put("title", entry.substring(0, split))
							.put("price", entry.substring(split + 1))
							.toString());
				}
				catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!supported(apiVersion, type)) return response(RESULT_BILLING_UNAVAILABLE);
		if (prices.getProperty(sku) == null) return response(RESULT_ITEM_UNAVAILABLE);

		Intent result = new Intent(ACTION_BUY);
		result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (paidPurchases.containsKey(sku)) {
			String purchase = purchaseJson(sku, developerPayload);
			paidPurchases.put(sku, purchase);
			result.putExtra(EXTRA_RESULT_CODE, Activity.RESULT_OK);
			result.putExtra("RESPONSE_CODE", RESULT_OK);
			result.putExtra("INAPP_PURCHASE_DATA", purchase);
			result.putExtra("INAPP_DATA_SIGNATURE", "");
		}
		else {
			result.putExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
			result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++buyRequestCode, result, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		if (!supported(apiVersion, type)) return response(RESULT_BILLING_UNAVAILABLE);
		ArrayList<String> items = new ArrayList<String>(paidPurchases.keySet());
		ArrayList<String> data = new ArrayList<String>(paidPurchases.values());
		ArrayList<String> signatures = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			signatures.add("");
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	private boolean supported(int apiVersion, String type) {
		return apiVersion >= 3 && "inapp".equals(type);
	}

	private Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private String purchaseJson(String sku, String developerPayload) {
		try {
			return new JSONObject()
					.put("orderId", "GPA.stub-" + UUID.randomUUID())
					.put("packageName", context.getPackageName())
					.put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0)
					.put("developerPayload", developerPayload == null ? "" : developerPayload)
					.put("purchaseToken", UUID.randomUUID().toString())
					.toString();
		}
		catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// Not called by the app
	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		throw new UnsupportedOperationException("consumePurchase");
	}

	@Override
	public int stub(int apiVersion, String packageName, String type) {
		throw new UnsupportedOperationException("stub");
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
		throw new UnsupportedOperationException("getBuyIntentToReplaceSkus");
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		throw new UnsupportedOperationException("getBuyIntentExtraParams");
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		throw new UnsupportedOperationException("getPurchaseHistory");
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		throw new UnsupportedOperationException("isBillingSupportedExtraParams");
	}

}
