/*
 * Drives a catalogue screen that shows four groups in an expandable list: local vocabulary
 * databases, in-app products for sale, restorable packages and package updates. It also runs the
 * purchase and package download flows behind those rows. onPrepare starts billing setup, and its
 * async inventory query refills skuItems through queryOwnedItems and marks owned items. Every data
 * change ends in rebuildListData, which rebuilds the group lists, restarts thumbnail downloads and
 * installs a fresh adapter. A purchase or a tap on a package row sets packageId and sends a
 * prepare request; its callback encrypts an owner string and hands the result to the activity's
 * package download. Thumbnails live in ImageSlot lists aligned with the list rows, and
 * ImageLoadCallback pushes each finished bitmap into whatever ImageView its slot is bound to.
 */
package com.ixvebex.vokTrainer.Views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.CardEntry;
import com.ixvebex.vokTrainer.data.FormatUtils;
import com.ixvebex.vokTrainer.download.BitmapUtils;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.FileDownloadTask;
import com.ixvebex.vokTrainer.download.ImageDownloadTask;
import com.ixvebex.vokTrainer.download.ScreenController;
import com.ixvebex.vokTrainer.error.BillingHelper;
import com.ixvebex.vokTrainer.error.BillingResult;
import com.ixvebex.vokTrainer.error.CryptoUtils;
import com.ixvebex.vokTrainer.error.Inventory;
import com.ixvebex.vokTrainer.error.Purchase;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the inherited activity, rootView and inflater throughout. Most of its state sits in
 * parallel lists that must stay index-aligned with the adapter's children.
 */
public class ProductStarterView extends ScreenController {

	/**
	 * Non-null while a prepare request is running, and it doubles as the busy flag:
	 * startPrepareRequest, requestDownload and startItemPurchase refuse to start another request
	 * while it is set. Only startPackageDownload and onDestroy clear it.
	 */
	FileDownloadTask downloadTask;
	/**
	 * The package to fetch next. onPurchaseSaved or requestDownload sets it before calling
	 * startPrepareRequest, and startPackageDownload reads it later to build the owner string and
	 * the .pkg file name.
	 */
	String packageId;

	/**
	 * When true, rebuildListData and startImageDownloader skip their work. Nothing in this class
	 * sets it, so it stays false.
	 */
	private boolean dataPending = false;

	ExpandableListView listView;
	/**
	 * Holds the four group captions in a fixed order: local, for sale, restorable, updates. Each
	 * caption is also its key in groupChildren, so the captions must differ from each other or one
	 * group's children would replace another's.
	 */
	List<String> groupNames; // adapter values
	HashMap<String, List<String>> groupChildren;
	/**
	 * Index into filterNames. 0 is the "all" entry, which matchesFilter accepts for every row.
	 */
	int selectedFilter = 0; // Filter combobox value
	/**
	 * Children of group 0: one name per local database, followed by a single placeholder key that
	 * renders a special row.
	 */
	ArrayList<String> localItemIds = new ArrayList<String>();
	/**
	 * Children of group 1: one null per skuItem, so only the size matters. Rows of that group read
	 * skuItems by child index instead.
	 */
	ArrayList<String> placeholderEntries = new ArrayList<String>();

	/**
	 * Children of groups 2 and 3. They are index-aligned with restorableImageSlots and
	 * updateImageSlots, and onClick indexes them with the row's child position.
	 */
	ArrayList<String> restorablePackageIds = new ArrayList<String>();
	ArrayList<String> updatePackageIds = new ArrayList<String>();

	/**
	 * Raw category names behind the filter spinner. Position 0 is the localized "all" caption, and
	 * every position matches the spinner position that onItemSelectedText reports.
	 */
	ArrayList<String> filterNames = new ArrayList<String>();

	// Sku data
	ArrayList<SkuItem> skuItems = new ArrayList<SkuItem>();

	// States
	boolean dataReady = false;
	/**
	 * servicePrepared and inventoryLoaded are set together once queryOwnedItems gets past its
	 * owned-items query. queryInventoryIfPending clears servicePrepared while a repeat query runs,
	 * so isShopReady reads false during that time.
	 */
	boolean servicePrepared = false;
	boolean inventoryLoaded = false;
	/**
	 * Set when startBillingSetup throws. After that, both startBillingSetup and onPrepare return
	 * immediately on every later call.
	 */
	boolean setupFailed = false;

	/**
	 * One bitmap per local database, in database index order, so group 0 rows can take theirs by
	 * child position. An entry may be null when loadImage returns no image.
	 */
	ArrayList<Bitmap> localBitmaps = new ArrayList<Bitmap>();

	// Icons/thumbnails
	ArrayList<ImageSlot> availableImageSlots = new ArrayList<ImageSlot>();
	/**
	 * Each row of groups 1, 2 and 3 owns one slot at its child index. Slots that share a url also
	 * share one download task.
	 */
	ArrayList<ImageSlot> restorableImageSlots = new ArrayList<ImageSlot>();
	ArrayList<ImageSlot> updateImageSlots = new ArrayList<ImageSlot>();

	/**
	 * A single callback instance is handed to every ImageDownloadTask, so each completion arrives
	 * here and is routed by task identity.
	 */
	private ImageLoadCallback imageCallback = new ImageLoadCallback();

	private boolean viewDestroyed = false;
	/**
	 * Records the tag of the last row whose popup was opened. The popup's click listener uses the
	 * captured tag argument, not this field.
	 */
	private ItemTag popupItemTag;


	/**
	 * decryptPayload and encryptPayload join these four parts in the order A, B, C, D to build the
	 * raw key, which CryptoUtils.deriveKey turns into the AES key.
	 */
	static private String keyPartA = "vQ/1rIn6cuJ";
	static private String keyPartB = "NY/ECuSaP96O7j";
	static private String keyPartC = "JZEu82Qxn";
	static private String keyPartD = "m2ion1QNY=";

	/**
	 * Null before startBillingSetup runs and again after release. The billing listeners check it
	 * so that results arriving after release are ignored.
	 */
	BillingHelper billingHelper;

	BillingHelper.BillingListener emptyListener = new BillingHelper.BillingListener() {
	};

	// Called when a *user* requests to purchase a product
	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			// Runs when a flow started by startItemPurchase returns. On success it reports the
			// purchase for tracking, using the price stored in skuItems, and then onPurchaseSaved
			// marks the item owned and starts its package download.
			appendLog("Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (billingHelper == null) return;

			// A failed or unverified purchase is only logged: the sku stays unowned and no
			// download is started.
			if (result.isFailure()) {
				appendLog("Error purchasing: " + result);
			}
			else if (!verifyPurchase(purchase)) {
				appendLog("Error purchasing. Authenticity verification failed.");
			}
			else {
				appendLog("Purchase successful.");
				// Tracking errors are swallowed so that onPurchaseSaved always runs for a
				// successful purchase.
				try {
					activity.trackPurchase(purchase.getSku(), "kaufprozess", true, getItemPrice(purchase.getSku()));
				}
				catch (Exception e) {

				}
				onPurchaseSaved(purchase);
			}
		}
	};

	public ProductStarterView(MainActivity activity) {
		super(activity);
	}

	private void setBusy(boolean busy) {
	}

	// Receives the result of the inventory query
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			// The finally block rebuilds the list even on a failed result or an early return, so
			// the list always reflects the current skuItems.
			try {
				// Clears the shared debug log so each inventory result starts a fresh log.
				activity.debugLog = "";
				appendLog("Query inventory finished.");
				// if we were disposed of in the meantime, quit.
				if (billingHelper == null) return;

				// Is it a failure?
				if (result.isFailure()) {
					appendLog("Failed to query inventory: " + result);
					return;
				}
				// Must come before the purchase loop. queryOwnedItems clears skuItems and
				// recreates every item with owned=false, so any owned flags set before this call
				// would be lost.
				queryOwnedItems();
				activity.onInventoryQueried();

				List<Purchase> purchases = inventory.getAllPurchases();
				if (purchases == null || purchases.size() == 0) {
					appendLog("NO PURCHASES AVAILABLE");
				} else {
					try {
						int size = purchases.size();
						for (int i = 0; i < size; i++) {
							Purchase current = purchases.get(i);
							int purchaseState = current.getPurchaseState();
							// Purchase state 0 marks the sku owned and registers it with the
							// activity. State 2 registers a refund. Any other state is only
							// logged.
							if (purchaseState == 0) {
								markItemOwned(current.getSku());
								activity.registerPurchase(current.getSku());
								appendLog("Purchased : " + current.getSku());
							} else if (purchaseState == 2) {
								activity.registerRefund(current.getSku());
							} else {
								appendLog("NOT Purchased : " + current.getSku());
							}
						}

						if (activity != null) {
							activity.onPurchasesUpdated();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			finally
			{
				appendLog("onQueryInventoryFinished" + " UPDATE LISTBOXES");
				rebuildListData();
				setBusy(false);
			}
		}
	};


	private void clearLocalImages() {

	}

	/**
	 * Calls the billing service synchronously on the calling thread. It checks billing support,
	 * logs the owned-items bundle, then reloads skuItems from sku details. It returns early,
	 * changing no state, when the helper, the activity or the bound service is missing.
	 */
	private void queryOwnedItems() {
		if (billingHelper == null || activity == null) {
			return;
		}
		appendLog("_AccessService() start");
		IInAppBillingService service = billingHelper.getService();
		if (service == null) {
			appendLog("Service == null");
			return;
		}

		// Define our package
		String packageName = activity.getPackageName();

		try {
			// 1. Query owned items
			int response = service.isBillingSupported(BillingHelper.API_VERSION, packageName, "inapp");
			appendLog("Result of isBillingSupported = " + String.valueOf(response));

			Bundle ownedItems = service.getPurchases(BillingHelper.API_VERSION, packageName, "inapp", null);
			if (ownedItems!=null) {
				response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					readOwnedBundle(ownedItems);
					appendLog("ownedItems response code ok");
				} else {
					appendLog("ownedItems bad response code");
				}
			} else {
				appendLog("ownedItems == null");
			}

			// These flags are set even when getPurchases returned null or a bad response code.
			// They stay unset only if a service call above throws.
			servicePrepared = true;
			inventoryLoaded = true;

			// 2. Query item details in chunks of 15 skus
			ArrayList<String> skuList = new ArrayList<String>();
			ArrayList<String> availableSkuList = new ArrayList<String>();
			// Clearing here drops the owned flags of every item, so callers must re-mark ownership
			// afterwards.
			skuItems.clear();
			activity.collectSkus(availableSkuList);

			for (int i = 0; i < availableSkuList.size(); i++) {
				skuList.add(availableSkuList.get(i));
				if (skuList.size() == 15) {
					loadSkuDetails(service, packageName, skuList);
					skuList.clear();
				}
			}
			if (skuList.size() > 0) {
				loadSkuDetails(service, packageName, skuList);
			}
		} catch (Exception e) {
			appendLog("Exception in _AccessService:" + e.getLocalizedMessage());
		}
	}

	/**
	 * Appends one SkuItem per DETAILS_LIST entry. An entry without productId, title or price
	 * throws JSONException and is skipped, while the other entries are kept. If the service call
	 * itself throws, the whole batch is dropped without a log entry.
	 */
	private void loadSkuDetails(IInAppBillingService service, String packageName, ArrayList<String> skuList) {
		try {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			Bundle skuDetails = service.getSkuDetails(BillingHelper.API_VERSION, packageName, "inapp", querySkus);
			if (skuDetails==null) {
				appendLog("skuDetails == null");
				return;
			}
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			
			if (responseList==null || responseList.size()==0) {
				appendLog("skuDetails responseList is empty");
			} else {
				appendLog("-->Reading skus-state");
				for (String thisResponse : responseList) {
					try {
						JSONObject object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String title = object.getString("title");
						String price = object.getString("price");
						skuItems.add(new SkuItem(sku, title, price));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing while a request is already running, after onDestroy, or when the activity has
	 * no server url. Otherwise it posts to the endpoint plus "/prepare", and PrepareCallback
	 * passes the server's answer on to startPackageDownload.
	 */
	private void startPrepareRequest() {
		if (downloadTask != null || viewDestroyed) return;
		final String endPoint = activity.getServerUrl();
		if (endPoint == null) return;
		downloadTask = new FileDownloadTask(endPoint + "/prepare", null,
                null, null, null, new PrepareCallback());
		downloadTask.execute(new String[0]);
	}

	/**
	 * Cancels and clears downloadTask first, so a new request can start later even when this
	 * method returns early.
	 */
	private void startPackageDownload(long result, String content)
	{
		downloadTask.cancel(true);
		downloadTask = null;

		if (viewDestroyed) return;
		String endpoint=activity.getServerUrl();
		if (endpoint != null)
		{
            if (content != null) {
                // For example, content "abc" and packageId "p1" give the owner string
                // "abc;VTApp;1.0;p1". That string is encrypted, and the download is requested with
                // the file name "p1.pkg".
                String owner = content + ";VTApp;1.0;" + packageId;
                String serial = encryptPayload(owner);
                // If encryption fails, the download is skipped without any message.
                if (serial == null) {
                    return;
                }
                String fileName = packageId + ".pkg";
                activity.downloadPackage(endpoint + "/download", serial, fileName);
            }
		}
	}

	/**
	 * Only logs the three parallel purchase lists and the continuation token. Ownership is taken
	 * from the inventory listener, not from this bundle.
	 */
	private void readOwnedBundle(Bundle bundle) {

		appendLog("READ_BUNDLE START");

		if (bundle!=null) {
			ArrayList<String> itemList = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			appendLog("INAPP_PURCHASE_ITEM_LIST");
			if (itemList != null) logStringList(itemList);

			ArrayList<String> dataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			appendLog("INAPP_PURCHASE_DATA_LIST");
			if (dataList != null) logStringList(dataList);

			ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE");
			appendLog("INAPP_DATA_SIGNATURE");
			if (signatureList != null) logStringList(signatureList);

			String continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
			if (continuationToken != null) appendLog("continuationToken = " + continuationToken);
			else appendLog("continuationToken == null");
		}

		appendLog("READ_BUNDLE END");
	}

	// Reloads the images of the local databases
	private void loadLocalImages() {
		// Recycles the old bitmaps before loading new ones so their memory is released.
		// setImageSafely and BitmapUtils.isUsable protect views that may still reference a
		// recycled bitmap.
		try {
			int i = 0;

			// Dispose of resources used by previous data.
			try {
				while (i < localBitmaps.size()) {
					localBitmaps.get(i).recycle(); localBitmaps.set(i, null);
					i++;
				}
			}
			catch (Exception e) {}
			localBitmaps.clear();

			// Loads one bitmap per database index, in order, which keeps localBitmaps aligned with
			// the names that rebuildListData puts into group 0.
			int size = activity.getLocalDatabaseCount();
			for (int j = 0; j < size; j++) {

				final String caption = activity.getLocalDatabaseName(j);
				final String image = activity.getLocalImageName(j);
				Bitmap bitmap = activity.loadImage(caption, image, false);
				localBitmaps.add(bitmap);
			}
		}
		catch (Exception e) {
			logError("_LoadLocalImages");
			e.printStackTrace();
		}
	}

	private void initHook()
	{
	}

	/**
	 * Starts a repeat inventory query only after a first owned-items query has completed.
	 * servicePrepared is cleared before the call so a second resetTimer does not start another
	 * query until queryOwnedItems sets it again. If the call throws, the flag is restored.
	 */
	private void queryInventoryIfPending()
	{
        if (inventoryLoaded) {
			boolean holding=servicePrepared;
			try {
				if (billingHelper != null && servicePrepared) {
					servicePrepared=false;
					billingHelper.queryInventoryAsync(inventoryListener);
				}
			}
			catch (Exception e)
			{
				servicePrepared=holding;
			}
        }
	}


	/**
	 * Expands only groups 0 and 1, so the restorable and update groups start collapsed. If the
	 * adapter has fewer groups, the exception is swallowed.
	 */
	private void expandGroups() {
        if (listView!=null) {
			try {
				listView.expandGroup(0);
				listView.expandGroup(1);
			} catch (Exception e) {

			}
        }
	}

	/**
	 * onItemSelectedText pairs this with expandGroups. Collapsing and re-expanding makes the list
	 * request fresh child views, which applies the new filter.
	 */
	private void collapseGroups() {
        if (listView!=null) {
			try {
				listView.collapseGroup(0);
				listView.collapseGroup(1);
			} catch (Exception e) {
			}
        }
	}

	/**
	 * Cancels every thumbnail task and unbinds its view so a late bitmap cannot land in a row view
	 * that is about to be discarded. The lists are then cleared so the next rebuild starts with
	 * row-aligned slots. A task shared by several slots is cancelled once per slot.
	 */
	private void cancelImageTasks() {
		try {
			for (int i = 0; i < availableImageSlots.size(); i++) {
				availableImageSlots.get(i).task.cancel(true);
				availableImageSlots.get(i).imageView = null;
			}
			availableImageSlots.clear();

			for (int i = 0; i < restorableImageSlots.size(); i++) {
				restorableImageSlots.get(i).task.cancel(true);
				restorableImageSlots.get(i).imageView = null;
			}
			restorableImageSlots.clear();

			for (int i = 0; i < updateImageSlots.size(); i++) {
				updateImageSlots.get(i).task.cancel(true);
				updateImageSlots.get(i).imageView = null;
			}
			updateImageSlots.clear();
		}
		catch (Exception e) {
			logError("ClearTextures");
			e.printStackTrace();
		}        			
	}

	/**
	 * Builds filterNames from three sources: the "all" caption, the categories of non-user local
	 * databases, then the sku categories. isInFilterNames removes duplicates. The spinner shows
	 * getCategoryLabel for every entry after the first. selectedFilter is not reset here, so it
	 * keeps indexing the rebuilt list.
	 */
	private void buildFilterSpinner() {
		if (rootView == null) {
			return;
		}
		filterNames.clear();

		final String caption = getCaption(R.string.form_productstarter_filter_alle);
		filterNames.add(caption);

		// Add the categories of the non-editable local entries
		int size = activity.getLocalDatabaseCount();
		for (int i = 0; i < size; i++) {
			if (!activity.isUserDatabase(i)) {
				CardEntry localEntry = activity.getLocalEntry(i);
				// Exclude duplicated names
				if (localEntry != null && !isInFilterNames(localEntry.category)) {
					final String titleLabel = localEntry.category;
					filterNames.add(titleLabel);
				}
			}
		}

		// Add sku categories
		size = skuItems.size();
		for (int i = 0; i < size; i++) {
			// Exclude duplicated names
			String titleLabel = activity.getSkuCategory(skuItems.get(i).productId);
			if (!isInFilterNames(titleLabel)) {
				filterNames.add(titleLabel);
			}
		}

		Spinner filterSpinner = rootView.findViewById(R.id.spinner1);
		if (filterSpinner != null) {
			size = filterNames.size();
			String[] filters = new String[size];
			for (int i = 0; i < size; i++) {
				if (i > 0) {
					filters[i] = activity.getCategoryLabel(filterNames.get(i));
				}
				else {
					filters[i] = filterNames.get(i);
				}
			}
			ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, filters);
			filterSpinner.setAdapter(listAdapter);
		}
	}

	private void logStringList(ArrayList<String> bundle) {
		if (bundle!=null) {
			appendLog("ListSize:" + String.valueOf(bundle.size()) + "\n");
			for (int i=0;i<bundle.size();i++) {
				String current=bundle.get(i);
				appendLog(current);
			}
		}
	}

	/**
	 * For example, with filterNames ["All", "A", "B"] and selectedFilter 2, only the category "B"
	 * passes. A null category never passes while a specific category is selected.
	 */
	private boolean matchesFilter(String filter) {
		return selectedFilter == 0 ? true : filterNames.get(selectedFilter).equals(filter);
	}

	/**
	 * Returns true for null so that callers skip null categories as if they were already listed.
	 */
	private boolean isInFilterNames(String filter) {
		if (filter != null) {
			int count = filterNames.size();
			int currentIndex = 0;
			while(currentIndex < count) {
				if (filterNames.get(currentIndex).equals(filter)) {
					return true;
				}
				currentIndex++;
			}
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Apart from an exception, each call appends exactly one slot, even for a null or empty url,
	 * which keeps slot index equal to row index. A slot without a url gets a task that is never
	 * executed, so its bitmap stays null. For example, two skus with the same url get slots 0 and
	 * 1 sharing one task, and refreshImageSlot updates both when it finishes.
	 */
	private void startImageDownloader(ArrayList<ImageSlot> current, String url) {
		if (current==null) return;
		if (!dataPending) {
			try {

				boolean hasUrl = (url != null && !url.isEmpty());
				if (hasUrl) {
					// Share the downloader if there is already one for the same url
					int size = current.size();
					for (int i = 0; i < size; i++) {
						ImageSlot slot = current.get(i);
						if (slot != null && slot.task != null && slot.task.url != null) {
							if (slot.task.url.equals(url)) {
								// The row still gets its slot, sharing the running download
								ImageSlot shared = new ImageSlot();
								shared.task = slot.task;
								current.add(shared);
								return;
							}
						}
					}
				}

				ImageSlot slot = new ImageSlot();
				current.add(slot);
				slot.imageView = null;
				slot.task = new ImageDownloadTask(url, imageCallback);

				if (hasUrl)
				{
					slot.task.execute("");
				}
			}
			catch (Exception e)
			{
				logError("_StartImageDownloader");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends one slot per package id, in the same order as the ids, so onClick and getChildView
	 * can index both lists with one child position.
	 */
	private void queueImageDownloads(ArrayList<String> packageIds, ArrayList<ImageSlot> imageSlots) {
		int count = packageIds.size();
		for (int index = 0; index < count; index++) {
			final String imageUrl = activity.getImageUrl(packageIds.get(index));
			startImageDownloader(imageSlots, imageUrl);
		}
	}

	/**
	 * Reverses encryptPayload. It Base64-decodes the payload, decrypts with AES/CBC using the
	 * derived key and the fixed IV, and decodes the result as UTF-8. It returns null for null
	 * input or when any step throws.
	 */
	public static String decryptPayload(String payload)
	{
		String plainText = null;
		if (payload != null)
		{
			String rawKey = keyPartA + keyPartB + keyPartC + keyPartD;
			try {
				String iv = "7AOUgDn/WO3+fCnLasOTiQ==";
				byte[] rawIV = CryptoUtils.decodeBase64(iv);
				byte[] decodedPayload = CryptoUtils.decodeBase64(payload);
				byte[] key = CryptoUtils.deriveKey(rawKey.getBytes());
				byte[] decrypted = aesCrypt(decodedPayload, key, rawIV, false);
				plainText = new String(decrypted, "UTF-8");
			}
			catch (Exception e)
			{
			}
		}
		return plainText;
	}

	/**
	 * Returns the Base64 text of the AES/CBC ciphertext, or null for null input or any failure.
	 * startPackageDownload treats null as "do not download".
	 */
	public static String encryptPayload(String payload)
	{
		String encryptedText = null;
		if (payload != null)
		{
			String rawKey = keyPartA + keyPartB + keyPartC + keyPartD;
			try {
				String iv = "7AOUgDn/WO3+fCnLasOTiQ==";
				byte[] rawIV = CryptoUtils.decodeBase64(iv);
				byte[] key = CryptoUtils.deriveKey(rawKey.getBytes());
				byte[] encrypted = aesCrypt(payload.getBytes(), key,rawIV, true);
				encryptedText = CryptoUtils.encodeBase64(encrypted);
			}
			catch (Exception e)
			{
			}
		}
		return encryptedText;
	}

	/**
	 * A null iv selects ECB mode; otherwise CBC uses the given IV. Both use PKCS7 padding.
	 * Exceptions reach the caller. Padding makes the ciphertext the next multiple of 16 bytes,
	 * adding a full block when the input is already aligned: 20 bytes become 32, and 16 bytes also
	 * become 32.
	 */
	public static byte[] aesCrypt(byte[] data, byte[] key, byte[] iv, boolean encrypt) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		 int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

        byte[] output;
		Cipher c=null;
        if (iv == null) {
             c = Cipher.getInstance("AES/ECB/PKCS7Padding");
            c.init(mode, new SecretKeySpec(key, "AES"));
        }
        else
		{
             c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        output = c.doFinal(data);
        return output;
	}

	/**
	 * Stores the sku with the activity, marks it owned and rebuilds the list, which turns its
	 * group 1 row into an empty view. It then starts the prepare request for that package. If a
	 * request is already running, startPrepareRequest returns and no download starts for this
	 * purchase.
	 */
	private void onPurchaseSaved(Purchase purchase) {
		if (purchase != null) {
			final String sku = purchase.getSku();

			if (activity != null) {
				activity.storePurchase(sku);
			}
			markItemOwned(sku);
			rebuildListData();

			appendLog("DOWNLOAD DATA:" + sku);
			packageId = sku;
			startPrepareRequest();
		}
	}

	/**
	 * Marks only the first matching item. A sku that is not in skuItems changes nothing, so this
	 * works only after skuItems has been loaded.
	 */
	private void markItemOwned(String sku) {
		int size = skuItems.size();
		for (int index = 0; index < size; index++) {
			final String productId = skuItems.get(index).productId;
			if (productId != null && !productId.isEmpty() && productId.equals(sku)) {
				skuItems.get(index).owned = true;
				break;
			}
		}
	}

	/**
	 * Appends to the activity's debugLog. The log keeps growing until the next inventory result
	 * clears it.
	 */
	private void appendLog(String message) {
		activity.debugLog += message + "\n";
	}

	/**
	 * Skips null views, null bitmaps and recycled bitmaps. postInvalidate asks for a redraw, which
	 * matters when a download callback delivers the image.
	 */
	private void setImageSafely(ImageView imageView, Bitmap bitmap) {
		// Prevent failure if drawing an image view whose bitmap
		// has been released
		try {
			if (imageView!=null && bitmap!=null && !bitmap.isRecycled()) {
				imageView.setImageBitmap(bitmap);
				imageView.postInvalidate();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches slots by task rather than by index, so every row sharing one download receives the
	 * same bitmap. A slot whose row has not been drawn yet has a null imageView and is skipped by
	 * setImageSafely.
	 */
	private void refreshImageSlot(ImageDownloadTask task)
	{
		// Scan for this thumbnail in the current image slots (rows with the same url share it)
		// to refresh the image if bound to a list group element
		if (task != null) {
			try {
				int count = availableImageSlots.size();
				int index = 0;
				while(index < count) {
					ImageSlot slot = availableImageSlots.get(index);
					if (slot != null && slot.task.equals(task)) {
						setImageSafely(slot.imageView, slot.task.bitmap);
					}
					index++;
				}

				index = 0;
				count = restorableImageSlots.size();
				while(index < count) {
					ImageSlot slot = restorableImageSlots.get(index);
					if (slot != null && slot.task.equals(task)) {
						setImageSafely(slot.imageView, slot.task.bitmap);
					}
					index++;
				}

				index = 0;
				count = updateImageSlots.size();
				while(index < count) {
					ImageSlot slot = updateImageSlots.get(index);
					if (slot != null && slot.task.equals(task)) {
						setImageSafely(slot.imageView, slot.task.bitmap);
					}
					index++;
				}
			}
			catch (Exception e)
			{
				logError("SyncImageUpdate");
				e.printStackTrace();
			}
		}
	}



		/**
		 * Receives the prepare request's result. putLabel hands the server's text answer on as the
		 * content used for the owner string.
		 */
		private class PrepareCallback extends ResultListener {

			@Override
			public void putLabel(long i,String value)
			{
				startPackageDownload(i,value);
			}
         }

		// Holds cursor position for list elements
		// (group and item indices)
		// Usually this value is packaged in view.Tag
		// when a new list item view is inflated by the adapter
		private class ItemTag {
			/**
			 * For a row, type is its group position (0 to 3). For a button or icon inside a row,
			 * type is -1; the index is then -1 for the create button or the child position for the
			 * popup icon. onClick dispatches on these values.
			 */
			public int type = -1;
			public int index = -1;

			public ItemTag(int type, int index) {
				this.type = type;
				this.index = index;
			}
		}
		// Holds information needed to draw
		// sales options inside the list
		private class SkuItem {
			/**
			 * owned starts false for every new item and only markItemOwned sets it. price is the
			 * store's already formatted price text, shown as is.
			 */
			public String productId;
			public String title;
			public String price;
			public boolean owned;

			public SkuItem(String productId, String title, String price) {
				this.productId = productId;
				this.title = title;
				this.price = price;
				this.owned = false;
			}
		}

		// When images are ready to be repainted,
		// here we locate the corresponding values and send
		// the image to the corresponding component
		private class ImageLoadCallback extends ResultListener {
			public ImageLoadCallback() {

			}

			@Override
			public void putValue(long i,Object v)
			{
				// listView stays null until resetTimer finds it, so downloads that finish before
				// then are not shown until the rows are drawn and pick up task.bitmap themselves.
				if (listView == null) {
					// We are not at the catalogue page, so nothing will happen
					return;
				}
				try {
					ImageDownloadTask task = (ImageDownloadTask) v;
					refreshImageSlot(task);
				}
				catch (Exception e) {
				}
			}
		}

		// Struct to hold thumbnail tasks and components to be repainted
		private class ImageSlot {
			/**
			 * task can be shared by several slots with the same url. imageView stays null until
			 * getChildView binds the row, and cancelImageTasks clears it.
			 */
			public ImageDownloadTask task = null;
			public ImageView imageView = null;
		}

		// Sort available skus by friendly title (para ordenar en la lista de forma ascendente)
		private class SkuTitleComparator implements Comparator<Object> {
			/**
			 * Uses the German collator for locale-aware order instead of raw character codes. A
			 * new collator instance is fetched on every comparison.
			 */
			public int compareByTitle(SkuItem item1, SkuItem item2) {
				return Collator.getInstance(Locale.GERMAN).compare(item1.title, item2.title);
			}

			@Override
			public int compare(Object left, Object right) {
				return compareByTitle((SkuItem) left, (SkuItem) right);
			}
		}

		/**
		 * A ResultListener whose putLabel discards its arguments.
		 */
		private class NullCallback extends ResultListener {

			@Override
			public void putLabel(long id,String value) {

			}
		}
		// Main list adapter
		public class ProductListAdapter extends BaseExpandableListAdapter {

			/**
			 * Keeps the references it is given. rebuildListData creates new group and map objects
			 * but reuses and clears the same child lists, so an older adapter sees its children
			 * change as well.
			 */
			private List<String> groups;
			private HashMap<String, List<String>> children;

			public ProductListAdapter(Context context, List<String> groups, HashMap<String, List<String>> children) {
				this.groups = groups;
				this.children = children;
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				// Group 1 children are null placeholders, so for that group this returns null.
				return children.get(groups.get(groupPosition)).get(childPosition);
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			/**
			 * Never reuses convertView: every call inflates a fresh row. Owned skus, rows outside
			 * the filter, queued packages and any exception all produce the empty cview_null
			 * layout. Rows are hidden this way without changing the child counts.
			 */
			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				View rowView = null;

				try {
					boolean isInFilter = true;
					String child = (String) getChild(groupPosition, childPosition);

					if (groupPosition == 1) {
						// Indexes skuItems by child position, which relies on placeholderEntries
						// holding one entry per sku in the same sorted order.
						if (skuItems.get(childPosition).owned)
						{
							rowView = inflater.inflate(R.layout.cview_null, null);
						}
						else {
							rowView = inflater.inflate(R.layout.cview_product_starter_listitem_b, null);
						}
					} else {
						// Placeholder rows return before the row itself is tagged and listened to,
						// so only the inner button carries a tag. Its tag (-1, -1) makes onClick
						// do nothing.
						if ("CREATE_USER_DB_BUTTON".equals(child)) {
							rowView = inflater.inflate(R.layout.cview_product_starter_listitem_createuserdb, null);
							Button b = rowView.findViewById(R.id.buttCreateUserDB);
							if (b != null) {
								b.setTag(new ItemTag(-1, -1));
								listenClick(b);
							}
							return rowView;
						} else if ("CREATE_TEASER_DB_VIEW".equals(child)) {
							return inflater.inflate(R.layout.cview_product_starter_listitem_teaser, null);
						} else {
							// A user-created database gets the editable layout, and its popup icon
							// is tagged (-1, child) so onClick opens the item popup.
							if (activity.isUserDatabase(childPosition)) {
								rowView = inflater.inflate(R.layout.cview_product_starter_listitem_a_edit, null);
								if (rowView != null) {
									rowView.setBackgroundResource(R.drawable.listitem_light_blue);
									ImageView imv = rowView.findViewById(R.id.imageViewPopup);
									if (imv != null) {
										imv.setTag(new ItemTag(-1, childPosition));
										listenClick(imv);
									}
								}
							}
							else {
								rowView = inflater.inflate(R.layout.cview_product_starter_listitem_a, null);
							}
						}
					}

					// The row tag carries the group and child position, which onClick uses to
					// open, buy or download the right entry.
					listenClick(rowView);
					rowView.setTag(new ItemTag(groupPosition, childPosition));

					if (groupPosition == 0) {
						// These are the local catalogues
						ImageView pic = rowView.findViewById(R.id.productimageView1);
						if (pic != null) {
							// Checks the bound first because localBitmaps can be shorter than the
							// row count, for example when loadLocalImages failed partway or for
							// the trailing placeholder position.
							if (childPosition<localBitmaps.size()) {
								Bitmap bmp = localBitmaps.get(childPosition);
								if (BitmapUtils.isUsable(bmp)) {
									pic.setImageBitmap(bmp);
								}
								else {
									pic.setImageBitmap(null);
								}
							}
						}
						CardEntry entry = activity.getLocalEntry(childPosition);
						// A database without an entry is treated as outside the filter and becomes
						// an empty row.
						isInFilter = (entry == null) ? false : matchesFilter(entry.category);
						if (isInFilter) {
							TextView cap = rowView.findViewById(R.id.productCaption);
							if (cap != null) {
								final String caption = entry.title;
								cap.setText(caption);
							}

							TextView info = rowView.findViewById(R.id.productInfoA);
							if (info != null) {
								final String cardCount = entry.cardCount;
								info.setText(FormatUtils.format(getCaption(R.string.form_productstarter_listitem_label_n_karten), new Object[]{cardCount}));
							}
						}
					}
					// BEGIN - Teil b)
					else if (groupPosition == 1) {
						// Image or ListLoadingThumb indicator (+ spinner image)
						ImageView imv = rowView.findViewById(R.id.productimageView1);
						if (imv != null) {
							// Shows whatever the task has so far, possibly null, and binds the
							// view so refreshImageSlot can fill it in when the download finishes.
							imv.setImageBitmap(availableImageSlots.get(childPosition).task.bitmap);
							availableImageSlots.get(childPosition).imageView = imv;
						}

						// Filter by the sku's category
						String skuId = skuItems.get(childPosition).productId;
						String filter = activity.getSkuCategory(skuId);
						isInFilter = matchesFilter(filter);

						TextView cap = rowView.findViewById(R.id.productCaption);
						if (cap != null) {
							cap.setText(skuItems.get(childPosition).title);
						}

						TextView price = rowView.findViewById(R.id.productPrice);
						if (price != null) {
							price.setText(skuItems.get(childPosition).price);
						}

						TextView info = rowView.findViewById(R.id.productInfoAnzahlKarten);
						if (info != null) {
							final String value = activity.getCardCountForSku(skuItems.get(childPosition).productId);
							info.setText(FormatUtils.format(getCaption(R.string.form_productstarter_listitem_label_n_karten), new Object[]{value}));
						}
					}
					// END - Teil b)
					else if (groupPosition == 2) {
						// These groups respond to packages which are available on server-side.
						// The difference between them is how they are injected into the listbox
						boolean notDownloaded = !activity.isPackageQueued(restorablePackageIds.get(childPosition) + ".pkg");
						if (notDownloaded) {
							ImageView pic = rowView.findViewById(R.id.productimageView1);
							if (pic != null && childPosition < restorableImageSlots.size()) {
								pic.setImageBitmap(restorableImageSlots.get(childPosition).task.bitmap);
								restorableImageSlots.get(childPosition).imageView = pic;
							}

							// Obtain local db's title and filter based on it
							CardEntry entry = activity.getPackageEntry(restorablePackageIds.get(childPosition));
							if (entry != null) {
								isInFilter = matchesFilter(entry.category);

								TextView cap = rowView.findViewById(R.id.productCaption);
								if (cap != null) {
									final String caption = entry.title;
									cap.setText(caption);
								}
								TextView info = rowView.findViewById(R.id.productInfoA);
								if (info != null) {
									final String cardCount = entry.cardCount;
									info.setText(FormatUtils.format(getCaption(R.string.form_productstarter_listitem_label_n_karten), new Object[]{cardCount}));
								}
							}
						}
						else {
							isInFilter = false;
						}
					} else if (groupPosition == 3) {
						// These groups respond to packages which are available on server-side.
						// The difference between them is how they are injected into the listbox
						boolean notDownloaded = !activity.isPackageQueued(updatePackageIds.get(childPosition) + ".pkg");
						if (notDownloaded) {
							ImageView pic = rowView.findViewById(R.id.productimageView1);
							if (pic != null && childPosition < updateImageSlots.size()) {
								pic.setImageBitmap(updateImageSlots.get(childPosition).task.bitmap);
								updateImageSlots.get(childPosition).imageView = pic;
							}

							// Obtain local db's title and filter based on it
							CardEntry entry = activity.getPackageEntry(updatePackageIds.get(childPosition));
							if (entry != null) {
								isInFilter = matchesFilter(entry.category);

								TextView cap = rowView.findViewById(R.id.productCaption);
								if (cap != null) {
									final String caption = entry.title;
									cap.setText(caption);
								}
								TextView info = rowView.findViewById(R.id.productInfoA);
								if (info != null) {
									final String cardCount = entry.cardCount;
									info.setText(FormatUtils.format(getCaption(R.string.form_productstarter_listitem_label_n_karten), new Object[]{cardCount}));

								}
							}
						} else {
							isInFilter = false;
						}
					}

					// Rows outside the filter are swapped for the empty layout after their content
					// was filled in.
					if (rowView != null && !isInFilter) {
						rowView = inflater.inflate(R.layout.cview_null, null);
					}
					if (rowView == null) {
						rowView = inflater.inflate(R.layout.cview_null, null);
					}
				}
				catch (Exception e) {

					// Any exception while building the row, including an index past the end of a
					// parallel list, yields an empty row instead of an error.
					rowView = inflater.inflate(R.layout.cview_null, null);
				}

				return rowView;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				return children.get(groups.get(groupPosition)).size();
			}

			@Override
			public Object getGroup(int groupPosition) {
				return groups.get(groupPosition);
			}

			@Override
			public int getGroupCount() {
				return groups.size();
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

				View rowView = null;
				try {
					// The restorable and update headers are hidden while their lists are empty.
					// The headers of groups 0 and 1 are always shown.
					if (groupPosition == 2) {
						if (restorablePackageIds.size() == 0) {
							rowView = inflater.inflate(R.layout.cview_null, null);
							return rowView;
						}
					}
					else
						if (groupPosition == 3) {
							if (updatePackageIds.size() == 0) {
							rowView = inflater.inflate(R.layout.cview_null, null);
							return rowView;
						}
					}

					String headerTitle = (String) getGroup(groupPosition);
					rowView = inflater.inflate(R.layout.cview_product_starter_groupitem, null);

					TextView lblListHeader = rowView.findViewById(R.id.caption);
					if (lblListHeader != null) {
						lblListHeader.setText(headerTitle);
					}
				}
				catch (Exception e) {

					rowView = inflater.inflate(R.layout.cview_null, null);
				}

				return rowView;
			}

			@Override
			public boolean hasStableIds() {
				// Ids are plain positions that change with every rebuild, so the list must not
				// treat them as stable.
				return false;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
		}


	/**
	 * Rebuilds in this order: the filter spinner, cancelling old thumbnails, collecting package
	 * lists, captions with counts, binding the child lists, and then one thumbnail per row. This
	 * order keeps every slot list aligned with its group. A fresh adapter is installed only when
	 * listView has already been found.
	 */
	private void rebuildListData() {

		try {
			if (!dataPending) {
				buildFilterSpinner();

				// Cancel the current image downloads to reset thumbnails
				cancelImageTasks();

				// The code which updates the lists elements and labels 
				// related to the number of elements included in each group
				ArrayList<String> updatePackages = activity.getUpdatablePackages();
				ArrayList<String> restorePackages = activity.getRestorablePackages();

				localItemIds.clear();
				placeholderEntries.clear();
				restorablePackageIds.clear();
				updatePackageIds.clear();

				groupNames = new ArrayList<String>();
				groupChildren = new HashMap<String, List<String>>();
				// the captions here determine the group titles
				groupNames.add(FormatUtils.format(getCaption(R.string.form_productstarter_listbox_geladeneWortschaetze),
						new Object[]{String.valueOf(activity.getLocalDatabaseCount())}));
				groupNames.add(FormatUtils.format(getCaption(R.string.form_productstarter_listbox_verfuegbareWortschaetze),
						new Object[]{String.valueOf(skuItems.size())}));
				groupNames.add(FormatUtils.format(getCaption(R.string.form_productstarter_listbox_wiederherstellbareWortschaetze),
						new Object[]{Integer.valueOf(restorePackages.size())}));
				groupNames.add(FormatUtils.format(getCaption(R.string.form_productstarter_listbox_verfuegbareUpdates),
						new Object[]{Integer.valueOf(updatePackages.size())}));

				localItemIds.clear();
				placeholderEntries.clear();
				// the ArrayList<String> keys are associated to the group binding declared below
				groupChildren.put(groupNames.get(0), localItemIds);
				groupChildren.put(groupNames.get(1), placeholderEntries);
				groupChildren.put(groupNames.get(2), restorablePackageIds);
				groupChildren.put(groupNames.get(3), updatePackageIds);

				// BEGIN - Teil b) see SkuItem
				Collections.sort(skuItems, new SkuTitleComparator());
				int index = 0;
				while (index < skuItems.size()) {
					placeholderEntries.add(null);
					final String imageUrl = activity.getImageUrl(skuItems.get(index).productId);
					startImageDownloader(availableImageSlots, imageUrl);
					index++;
				}
				// END - Teil b) see SkuItem 

				index = 0;
				int size = activity.getLocalDatabaseCount();
				while (index < size) {
					localItemIds.add(activity.getLocalDatabaseName(index));
					index++;
				}

				// Placeholder keys render special rows instead of database entries
				if (activity.canCreateUserDatabase()) {
					// Group 0 always ends with one placeholder row after the database names, so it
					// has one child more than the database count.
					localItemIds.add("CREATE_USER_DB_BUTTON");
				} else {
					localItemIds.add("CREATE_TEASER_DB_VIEW");
				}

				index = 0;
				size = restorePackages.size();
				while (index < size) {
					restorablePackageIds.add(restorePackages.get(index));
					index++;
				}
				queueImageDownloads(restorablePackageIds, restorableImageSlots);

				index = 0;
				size = updatePackages.size();
				while (index < size) {
					updatePackageIds.add(updatePackages.get(index));
					index++;
				}

				queueImageDownloads(updatePackageIds, updateImageSlots);
				// The list shows the new group titles (counts) only through a new adapter
				if (listView != null) {
					listView.setAdapter(new ProductListAdapter(rootView.getContext(), groupNames, groupChildren));
					expandGroups();
				}
			}
		}
		catch (Exception e)
		{
			logError("preapreListData");
			e.printStackTrace();
		}
	}

	/**
	 * Creates the helper once and starts its async setup. On success the setup listener queries
	 * the inventory, whose result rebuilds the list again. The list is also rebuilt right away, so
	 * local databases appear before any store data arrives.
	 */
	private void startBillingSetup() {
		if (setupFailed) return;
		try {
			if (billingHelper == null) {
				appendLog("Creating IAB helper.");
				billingHelper = new BillingHelper(activity, activity.getBillingKey());
			}

			// Debug logging off
			billingHelper.enableDebugLogging(false);

			// The listener is called once setup completes.
			appendLog("Starting setup.");
			billingHelper.startSetup(new BillingHelper.SetupListener() {
				@Override
				public void onSetupFinished(BillingResult result)
				{
					appendLog("Setup finished.");
					if (!result.isSuccess()) {
						appendLog("Problem setting up in-app billing: " + result);
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (billingHelper == null) return;

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					appendLog("Setup successful. Querying inventory.");

					try {
						billingHelper.queryInventoryAsync(inventoryListener);
					}
					catch (Exception e) {
					}
				}
			});
		}
		catch (Exception ex) {
			// Blocks all later setup attempts, and onPrepare returns early from then on.
			setupFailed = true;

			logError("_InitializeShopData");
			ex.printStackTrace();
		}
		rebuildListData();
	}

	private void logError(String message)
	{

	}

	/**
	 * A database with a null or "0" card count shows a message instead of opening.
	 */
	private void openLocalItem(int index)
	{
		// Open db
		CardEntry dbEntry = activity.getLocalEntry(index);
		if (dbEntry != null) {
			String cardCount = dbEntry.cardCount;
			if (cardCount == null || cardCount.equals("0")) {
				String message = getCaption(R.string.form_myproductroot_popup_text_leererWortschatz);
				activity.showMessage(message);
			}
			else {
				String caption = activity.getLocalDatabaseName(index);
				activity.openDatabase(caption);
			}
		}
	}

	/**
	 * "Select" opens the tagged database. "Edit" returns false, leaving the click unhandled.
	 * "Delete" only shows a confirmation whose answer is ignored.
	 */
	private void showItemPopup(View sender, final ItemTag tag) {
		popupItemTag = tag;
		PopupMenu popup = new PopupMenu(activity, sender);
		MenuInflater menuInflater = popup.getMenuInflater();
		menuInflater.inflate(R.menu.popup_menu_productstarter_ref, popup.getMenu());

		final MenuItem itemSelect=popup.getMenu().findItem(R.id.popupmenu_productstarter_selektieren);
		if (itemSelect != null) {
			itemSelect.setVisible(true);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.popupmenu_productstarter_bearbeiten) {
					return false;
				} else if (id == R.id.popupmenu_productstarter_loeschen) {
					// Ask for confirmation; the callback does nothing
					activity.showConfirmation(getCaption(R.string.form_productstarter_message_text_wortschatzLoeschen
							), new NullCallback());
				} else if (id == R.id.popupmenu_productstarter_selektieren) {
					openLocalItem(tag.index);
				}
				return true;
			}

		});
		popup.show();
	}

	//region Shop public interface
	public int getSkuCount() {
		return skuItems.size();
	}

	/**
	 * False until the first owned-items query has completed, and false again while
	 * queryInventoryIfPending's repeat query is running.
	 */
	public boolean isShopReady() {
		return servicePrepared && inventoryLoaded;
	}

	@Override
	public void release() {
		// Nulling the helper makes billing listeners that arrive later return without touching the
		// list.
		super.release();
		try {
			if (billingHelper!=null) {
				billingHelper.dispose();
				billingHelper = null;
			}
		}
		catch (Exception e)
		{
			billingHelper = null;
		}
	}

	@Override
	protected void onItemSelectedText(View control,int pos,String selection)
	{
		if (control!=null)
		{
			int id=control.getId();
			if (id==R.id.spinner1) {
				// The spinner position maps directly to filterNames, and matchesFilter reads this
				// index.
				this.selectedFilter = pos;

				// Re-do the filter logic
				collapseGroups();
				expandGroups();
			}
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Gives purchase-flow results to the helper. It returns false when billing was never set
		// up or has been released.
		return billingHelper == null ? false : billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	boolean verifyPurchase(Purchase purchase) {
		return true;
	}

	/**
	 * Returns true when the sku is among the loaded store items. The owned flag is not consulted.
	 */
	public boolean ownsItem(String item) {
		if (item != null && !item.isEmpty()) {
			int count = skuItems.size();
			for (int index = 0; index < count;index++) {
				String sku = skuItems.get(index).productId;
				if (item.equals(sku)) {
					return true;
				}
			}
		}
		return false;
	}

	public String getItemPrice(String item) {
		if (item != null && !item.isEmpty()) {
			int count = skuItems.size();
			for (int index = 0; index < count; index++) {
				String productId = skuItems.get(index).productId;
				if (item.equals(productId)) {
					return skuItems.get(index).price;
				}
			}
		}

		return null;
	}

	public int getItemStateCode(String sku) {

		// For example, with skuItems [a, b] where b is owned: "a" gives 0, "b" gives -2, and "c"
		// or an empty sku gives -1. The non-negative result can be passed to startItemPurchase.
		if (sku!=null && !sku.isEmpty() && skuItems!=null && skuItems.size()!=0) {
			for (int i=0;i<skuItems.size();i++) {
				String productId=skuItems.get(i).productId;
				if (productId!=null && !productId.isEmpty()) {
					if (productId.equals(sku)) {
						return skuItems.get(i).owned ? -2 : i;
					}
				}
			}
		}
		return -1;
	}

	// Returns 1 when the purchase flow was started, negative values otherwise
	public int startItemPurchase(int itemIndex) {

		// Returns -1 for an index out of range, -2 while a download request is running, -3 for an
		// owned item, and 1 once the flow is launched. Launching requires that billingHelper is
		// already set up.
		int result = 1;
		if (itemIndex >= 0 && itemIndex < skuItems.size()) {
			if (downloadTask != null) {
				result = -2;
			}
			else {
				if (skuItems.get(itemIndex).owned) {
					result = -3;
				}
				else {
					// The product id doubles as developer payload
					final String developerPayload = skuItems.get(itemIndex).productId;

					billingHelper.launchPurchaseFlow(activity, skuItems.get(itemIndex).productId, 10001, purchaseListener, developerPayload);
					result = 1;
				}
			}
		}
		else {
			result = -1;
		}
		return result;
	}

	/**
	 * Refuses, returning false, while another request runs or for a null or empty id. Otherwise it
	 * shows a toast, stores the id and starts the prepare request.
	 */
	public boolean requestDownload(String packageId) {
		boolean created = false;
		boolean notBusy = downloadTask == null;
		boolean validInput = packageId != null && !packageId.isEmpty();
		if (notBusy && validInput) {
			if (activity != null) {
				activity.showToast(activity.getLocalizedString(R.string.form_toast_text));
			}
			this.packageId = packageId;
			startPrepareRequest();
			created = true;
		}
		return created;
	}
	//endregion

	//region View events (Initial - Abstract - Primary)
	@Override
	public void onHide()
	{
		super.onHide();
		// Refreshes only if this controller is still the activity's current screen.
		if (activity.getCurrentScreen() == this) {
			refresh();
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.cview_product_starter;
	}

	@Override
	protected void onInit()
	{
		super.onInit();
		setFormCaption(R.string.form_caption_wortschaetze);
		listenSpinnerById(R.id.spinner1);
	}

	@Override
	public void onPrepare()
	{
		// Loads local thumbnails, builds the lists, then starts billing. After a setup failure it
		// does nothing.
		if (setupFailed) {
			return;
		}
		try {
			loadLocalImages(); // wortschaetze

			dataReady = true;
			rebuildListData(); // build lists
			startBillingSetup();
		}
		catch (Exception e) {
			logError("OnCatalogueDataComplete");
			e.printStackTrace();
		}
	}

	@Override
	public void refresh()
	{
		try {
			super.refresh();
			initHook();
		}
		catch (Exception e) {
			logError("OnPrepared");
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view)
	{
		// Rows of groups 2 and 3 first queue their .pkg name, which hides the row through
		// isPackageQueued, then request the download and redraw the list.
		if (view!=null && view.getTag()!=null) {
			final ItemTag tag = (ItemTag)view.getTag();
			if (tag.type==-1) {
				//--> user touched a button in the list
				if (tag.index==-1) {
					// Create-database button: no action
				}
				else {
					showItemPopup(view, tag);
				}
			}
			else
			if (tag.type==0) {// wortschaetze
				// Load local db
				openLocalItem(tag.index);
			}
			else
			if (tag.type==1) {// verfuegbare
				// Purchase db
				startItemPurchase(tag.index);
			}
			else
			if (tag.type == 2) {
				activity.queuePackage(restorablePackageIds.get(tag.index) + ".pkg");
				requestDownload(restorablePackageIds.get(tag.index));
				listView.invalidateViews();
			}
			else
			if (tag.type == 3) {
				activity.queuePackage(updatePackageIds.get(tag.index) + ".pkg");
				requestDownload(updatePackageIds.get(tag.index));
				listView.invalidateViews();// --> force list update in the user's view
			}
		}
	}

	// Cancels the image downloads
	@Override
	public void onRelease()
	{
		// Cancels the thumbnail downloads so no callback reaches the released views.
		cancelImageTasks();
		setBusy(false);
	}

	@Override
	public void resetTimer()
	{
		super.resetTimer();

		// listView must be found before rebuildListData, because the rebuild installs an adapter
		// only when listView is set.
		if (rootView!=null) {
			try {
				setFormCaption(R.string.form_caption_wortschaetze);

				activity.prepareProductScreen();

				loadLocalImages(); // wortschaetze

				listView = rootView.findViewById(R.id.expandableListView1);
				if (listView!=null) {
					rebuildListData(); // builds lists
					ProductListAdapter adapter=new ProductListAdapter(rootView.getContext(),groupNames,groupChildren);
					listView.setAdapter(adapter);

					expandGroups();
				}

				if (dataReady) {
					// A repeat inventory query happens only after onPrepare has run once.
					queryInventoryIfPending();
				}
			}
			catch (Exception e)
			{
				logError("AllocResources");
			}
		}
	}
	
	// Stops the running download
	@Override
	public void onDestroy() {

		// Set first so that startPrepareRequest and startPackageDownload stop, including a
		// callback that arrives after this point.
		viewDestroyed=true;
		try {
			if (downloadTask != null)
			{
				downloadTask.cancel(true);
				downloadTask=null;
			}
		}
		catch (Exception e)
		{

		}
	}

	//endregion

}
