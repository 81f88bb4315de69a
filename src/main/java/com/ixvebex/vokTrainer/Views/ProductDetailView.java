/*
 * Shows the detail page of one product, whose productId arrives in the subtitle of the
 * DisplayStyle passed to onRefresh. onRefresh forces a sync, cancels pending image loads, fills
 * the page through showProductDetails and then sets hint-specific texts through applyHintTexts.
 * showProductDetails starts two downloads: the product image, and the product's table of contents.
 * When the table of contents arrives, TableOfContentsCallback passes it to onCatalogLoaded, which
 * parses it into cardStore and fills the unit list through loadUnits. The buy button hands the
 * productId to the activity. The test button selects and downloads the matching "_demo" product,
 * then shows HomeScreen.
 */
package com.ixvebex.vokTrainer.Views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.CardEntry;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.data.FormatUtils;
import com.ixvebex.vokTrainer.data.TreeNode;
import com.ixvebex.vokTrainer.data.TreeParser;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.FileDownloadTask;
import com.ixvebex.vokTrainer.download.ImageDownloadTask;
import com.ixvebex.vokTrainer.download.ScreenController;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProductDetailView extends ScreenController {

	/**
	 * The DisplayStyle from onRefresh. Its subtitle is the productId and its hint picks the text
	 * set: "2" for the plain texts, "1" for the Verben texts.
	 */
	private DisplayStyle product;
	ArrayList<ImageDownloadTask> imageTasks = new ArrayList<ImageDownloadTask>();
	private TreeParser cardStore = new TreeParser();
	private ListView unitListView = null;
	private ArrayList<Object> unitItems = null;
	/**
	 * Set by showProductDetails when the full product is accessible. loadUnits reads whatever
	 * value it holds when the table of contents arrives and then clears the demo marks on all
	 * units.
	 */
	private boolean boughtFlag = false;

	public ProductDetailView(MainActivity appInstance) {
		super(appInstance);
	}

	/**
	 * Hint "2" gets the plain captions and the btn_custom background, and hint "1" gets the Verben
	 * captions and the red background. Any other hint leaves the texts and button as they are.
	 */
	private void applyHintTexts() {
		if (product != null && rootView != null){
	    	Button buyButton = rootView.findViewById(R.id.buttonBuyProduct);
	    	if ("2".equals(product.hint)){
				this.setFormCaption(R.string.pageProductDetailsHeaderCaption);
				this.setTextOf(R.id.textViewBuyProduct1, this.getCaption(R.string.pageProductDetailsLabelBuy));
				this.setTextOf(R.id.textViewTestProduct1, this.getCaption(R.string.pageProductDetailsLabelTest));
				this.setButtonText(R.id.buttonTestProduct, this.getCaption(R.string.pageProductDetailsButtonDemo));
				if (buyButton != null){
					buyButton.setBackgroundResource(R.drawable.btn_custom);
				}
	    	} else if ("1".equals(product.hint)) {
				this.setFormCaption(R.string.pageVerbenProductDetailsHeaderCaption);
				this.setTextOf(R.id.textViewBuyProduct1, this.getCaption(R.string.pageVerbenProductDetailsLabelBuy));
				this.setTextOf(R.id.textViewTestProduct1, this.getCaption(R.string.pageVerbenProductDetailsLabelTest));
				this.setButtonText(R.id.buttonTestProduct, this.getCaption(R.string.pageVerbenProductDetailsButtonDemo));
				if (buyButton != null){
					buyButton.setBackgroundResource(R.drawable.btn_custom_red);
				}
	    	}
    	}
	}
	
	private void showProductDetails() {
		// The flag and the panel visibility are reset first because the same instance is refilled
		// on every refresh and on pause.
		boughtFlag = false;
		this.setChildShown(R.id.include2, true);
		this.setChildShown(R.id.include3, true);
		this.setChildVisibility(R.id.productInfoBought, View.GONE);
		

		// Use subtitle
		CardEntry info = activity.findProduct(product.subtitle); 
		if (info != null) {
			
			// The table-of-contents download is keyed by productId, and its result fills the unit
			// list later through TableOfContentsCallback.
			loadTableOfContents(info.productId);

			setTextOf(R.id.productCaption, info.title);
			// Hint "2" formats only the card count. Every other hint formats the infinitive count
			// followed by the card count.
			if ("2".equals(product.hint)){
				setTextOf(R.id.productInfoA, FormatUtils.format(activity.getLocalizedString(R.string.pageProductDetailsCards), info.cardCount));
			} else {
				setTextOf(R.id.productInfoA, FormatUtils.format(activity.getLocalizedString(R.string.pageVerbenProductDetailsCards), info.infinitiveCount, info.cardCount));
			}
			
	 	    ImageView imgView = rootView.findViewById(R.id.productimageView1);
	 	    if (imgView != null) {
	 	    	// Load image asynchronously
	 	    	ImageDownloadTask imageTask = new ImageDownloadTask(info.imageUrl, new UnitImageCallback());
	 	    	imageTask.imageView = imgView;
	 	    	imageTasks.add(imageTask);
	 	    	imageTask.execute();
	 	    }
			// Hide the TEST button if the demo is already accessible or a virtual client has no demo
			if ( hasAccess(true) || (updateCaption() == false && activity.isVirtualClient) ) {
				this.setChildVisibility(R.id.include3, View.GONE);
			}
			
			// With the full product accessible, both the buy and test panels disappear and the
			// bought caption takes their place.
			if ( hasAccess(false) ) {
				// Product is already bought
				this.setChildVisibility(R.id.include2, View.GONE);
				this.setChildVisibility(R.id.include3, View.GONE);
				boughtFlag = true;
				// Show bought caption
				this.setChildShown(R.id.productInfoBought, true);
			}
			
			if (activity.isShopAvailable()==true) {
				
			} else {
				
			}
			
			// A missing price becomes an empty string, so the buy-button text is still formatted.
			String priceInfo = activity.getPriceText(info.productId);
			if (priceInfo == null)
				priceInfo = "";
			
			if ("2".equals(product.hint)){
				this.setButtonText(R.id.buttonBuyProduct, FormatUtils.format(activity.getLocalizedString(R.string.pageProductDetailsButtonBuy), priceInfo));
			} else {
				this.setButtonText(R.id.buttonBuyProduct, FormatUtils.format(activity.getLocalizedString(R.string.pageVerbenProductDetailsButtonBuy), priceInfo));
			}
		} // !null
	}

	/**
	 * Returns true only if the catalog holds an entry whose demo is "true" and whose productId is
	 * the subtitle plus "_demo"; for example, product "X" needs an entry "X_demo".
	 */
	private boolean updateCaption() {
		// Check if there is a TryCatalog "_demo" of this product
		String findDemo = product.subtitle + "_demo";
		boolean exists = false;

		for (int lv = 0, count = activity.getProductCount(); lv < count; lv++) {
			CardEntry info = activity.getProduct(lv);
			if ("true".equals(info.demo) && findDemo.equals(info.productId)) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	private void loadUnits() {
		if (unitListView == null)
			return;
		if (rootView == null)
			return;

		// An empty or failed table of contents leaves no root children, and the screen then
		// returns to the start screen.
		int unitCount = cardStore.getRootChildCount();
		if (unitCount == 0) {
			activity.showStartScreen();
		} else {
			// Create data array
			unitItems = new ArrayList<Object>();
			for (int lv = 0; lv < unitCount; lv++) {
				UnitInfo item = new UnitInfo();
				// Units are addressed by index path, so the first unit is "[0]", the second "[1]",
				// and so on.
				String nodePath = "["+String.valueOf(lv)+"]";
				TreeNode nodeInfo = cardStore.findNode(nodePath, null);
				if (nodeInfo != null) {
					item.cardsCount = cardStore.getValue("unitCardsCount", nodeInfo);
					item.infinitiveCount = cardStore.getValue("unitInfinitiveCount", nodeInfo);
					item.unitName = cardStore.getValue("unitName", nodeInfo);
					String isDemo = cardStore.getValue("isDemoUnit", nodeInfo);
					item.isDemo = "true".equals(isDemo);
					try {
						String unitNumber = cardStore.getValue("unitNumber", nodeInfo);
						// A unit number that is missing or not numeric falls to 0, which sorts
						// that unit before all positively numbered ones.
						item.unitNumber = Integer.parseInt(unitNumber);
					} catch (Exception ex) {
						// Invalid ID -> position 0
						item.unitNumber = 0;
					}
					// When the product is bought, ignore demo flag
					if (boughtFlag)
						item.isDemo = false;
				}
				unitItems.add(item);
			}
			
			// Sort by unit numbers
			Collections.sort(unitItems, new UnitNumberComparator());
			
			// The custom unit adapter
			UnitAdapter adapter = new UnitAdapter(rootView.getContext(), R.layout.cview_homescreen_detailsview_listitem, unitItems);
			unitListView.setAdapter(adapter);
		}
	}
	
	/**
	 * A catalogID of 0 is treated as a failed download. The store is emptied and the start screen
	 * is shown without building a unit list.
	 */
	private void onCatalogLoaded(long catalogID, String data) {
		if (catalogID == 0) {
			cardStore.clearChildren();
			activity.showStartScreen();
		} else {
 			try {
 				// Decode string
 				String decoded = data.indexOf("csv.encoded")==0
 						? ProductStarterView.decryptPayload(data.substring("csv.encoded".length())) : data;
				// Content that starts with the "csv.encoded" marker has the marker stripped and is
				// decoded through ProductStarterView.decryptPayload before it is parsed as JSON.
				// Any decoding or parsing error empties the store, so loadUnits then finds no
				// units and shows the start screen.
				cardStore.loadJson(new ByteArrayInputStream(decoded.getBytes("UTF-8")), true);
			} catch (Exception e) {
				cardStore.clearChildren();
			}
			loadUnits();
		}
	}
	
	private void loadTableOfContents(String tToCFileName){
		// Do not load when T-ToC file is missing
		if (tToCFileName==null || tToCFileName.isEmpty())
			return;
		
		// The table of contents is fetched from the server URL plus "/catalogPackageTOC/" plus the
		// productId.
		String url = "/catalogPackageTOC/"+tToCFileName;
			
 		FileDownloadTask objFile = new FileDownloadTask(activity.getServerUrl() + url, null, null, null, null, new TableOfContentsCallback());
 		objFile.execute();
	}

	/**
	 * Shows the downloaded bitmap and drops the finished task from imageTasks, so later calls to
	 * cancelImageLoads no longer include it. Both steps swallow their exceptions.
	 */
	private void onImageLoaded(ImageDownloadTask result) {
		try {
	 		if (result.imageView != null){
	 			result.imageView.setImageBitmap(result.bitmap);
	 			result.imageView.postInvalidate();
	 		}
		} catch (Exception ex) {
		}
		try{
			imageTasks.remove(result);
		} catch (Exception ex) {
			}
	}
	
	/**
	 * Access is granted when the product is licensed, activated, bought or installed (installed
	 * counts only in user mode). The purchase check always uses the plain productId, while the
	 * other checks use "_demo" when demo is true. For subtitle "X" with demo true,
	 * isProductBought("X") is combined with the license, activation and install checks for
	 * "X_demo".
	 */
	private boolean hasAccess(boolean demo){
		boolean hasAccess = false;
		if (product.subtitle != null && !product.subtitle.isEmpty()) {
			String guid = product.subtitle;
			// Check whether the product was bought
			boolean productBought = activity.isProductBought(guid);
			if(demo) {
				guid = guid + "_demo";
			}
			
			boolean isInstalledProduct = false;
			if (activity.isUserMode(false)){
				ArrayList<String> installedProducts = activity.getInstalledProducts();
				if (installedProducts != null && (installedProducts.indexOf(guid)>=0) )
					isInstalledProduct = true;
			}
			
			// Access allowed
			if (activity.isProductLicensed(guid) || activity.isProductActivated(guid) || productBought || isInstalledProduct) {
				hasAccess = true;
			}	
		}
		
		return hasAccess;
	}

	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#onRefresh(java.lang.Object)
	 */
	@Override
	public void onRefresh(Object extra) {
		// The active product
		if (extra instanceof DisplayStyle) {
			// Any other extra clears product, and the page is then not refilled.
			product = (DisplayStyle)extra;
		} else {
			product = null;
		}
		
		if (product != null){
			// Force sync
			activity.forceSync();
			// Abort any loads in place
			HomeScreen.cancelImageLoads(imageTasks);
			
			// showProductDetails runs before applyHintTexts so that the hint-specific captions are
			// set last.
			showProductDetails();
			applyHintTexts();
		}
	}

	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#refresh()
	 */
	@Override
	public void refresh() {
		super.refresh();
		
	}

	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#getLayoutId()
	 */
	@Override
	protected int getLayoutId() {
		return activity.isTablet() ? R.layout.cview_homescreen_detailview_tablet : R.layout.cview_homescreen_detailview;
	}

	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#onInit()
	 */
	@Override
	public void onInit() {
		super.onInit();

		if (rootView != null) {
			listenClickById(R.id.buttonBuyProduct);
			listenClickById(R.id.buttonTestProduct);

			// The unit list view must be found here because loadUnits returns early while it is
			// still null.
			unitListView = rootView.findViewById(R.id.productDetailsView1);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int itemID = v.getId();
		// Without a product (another extra was shown) there is nothing to buy or test.
		if (product == null)
			return;
		if (itemID == R.id.buttonBuyProduct) {
			activity.buyProduct(product.subtitle);
		} else if (itemID == R.id.buttonTestProduct) {
			// The test button does nothing unless a "_demo" entry for this product exists in the
			// catalog.
			if (updateCaption() == true) {
				String tryUnitID = product.subtitle + "_demo";
				activity.selectProduct(tryUnitID, false);
				
				try {
					// Failures while starting the download are ignored, so the app still switches
					// to HomeScreen.
					activity.startDownload(tryUnitID,"TestwortschatzDownload", false, null);
				} catch(Exception ex) {
					// ignore
				}
				activity.showView(HomeScreen.class, null, false);
			}
		}
	}

	@Override
	public void onRelease() {
		super.onRelease();

		HomeScreen.cancelImageLoads(imageTasks);
	}
	
	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#showsCaption()
	 */
	@Override
	public boolean showsCaption() {
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Rebuilds only while this screen is the active one and shows a product.
		if (activity.getCurrentScreen() == this && product != null)
			showProductDetails();
	}
	
	// Unit meta data
	private class UnitInfo {
		public Integer unitNumber;
		public String cardsCount = "";
		public String infinitiveCount = "";
		public String unitName = "";
		public boolean isDemo = false;
	}

	// Custom array adapter to render unit list
	private class UnitAdapter extends ArrayAdapter<Object> {

		/**
		 * A single holder field shared by all rows; getView reassigns it on every call before use.
		 */
		UnitViewHolder viewHolder;
		
		public UnitAdapter(Context context, int layoutId, ArrayList<Object> listData) {
			super(context, layoutId, listData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				// New rows are inflated and their child views cached in a holder stored as the
				// row's tag. Recycled rows take their holder back from that tag.
				rowView = inflater.inflate(R.layout.cview_homescreen_detailsview_listitem, null);
				viewHolder = new UnitViewHolder();
				viewHolder.nameView = rowView.findViewById(R.id.textView_unitName);
				viewHolder.countView = rowView.findViewById(R.id.textView_cardsCount);
				viewHolder.iconView = rowView.findViewById(R.id.iconTesten);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (UnitViewHolder)convertView.getTag();
			}
			
			UnitInfo item = (UnitInfo)unitItems.get(position);
			
			if (viewHolder.nameView != null) {
				viewHolder.nameView.setText(item.unitName);
			}
			if (viewHolder.countView != null) {
				// Hint "1" shows infinitive and card counts, and every other hint shows only the
				// card count.
				if(product!=null && "1".equals(product.hint)) {
					viewHolder.countView.setText(FormatUtils.format(getCaption(R.string.pageVerbenProductDetailsCards), item.infinitiveCount, item.cardsCount));
				} else {
					viewHolder.countView.setText(FormatUtils.format(getCaption(R.string.form_gamelevelselection_karten_n), item.cardsCount));
				}
			}
			if (viewHolder.iconView != null) {
				if (item.isDemo) {
					viewHolder.iconView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.iconView.setVisibility(View.GONE);
				}
			}
			
			return rowView;
		}
		
		// Internal holding object
		private class UnitViewHolder {
			TextView nameView;
			TextView countView;
			ImageView iconView;
		}
	}
	
	/**
	 * Orders units by ascending unitNumber and reports equal numbers as 0.
	 */
	private class UnitNumberComparator implements Comparator<Object> {
		
		// Compare by unit number
		@Override
		public int compare(Object clObj, Object crObj) {
			UnitInfo lObj = (UnitInfo)clObj;
			UnitInfo rObj = (UnitInfo)crObj;

			int resultNum = 0;
			if (lObj.unitNumber < rObj.unitNumber) {
				resultNum = -1;
			} else if (lObj.unitNumber > rObj.unitNumber) {
				resultNum = 1;
			}
			
			return resultNum;
		}
	}
	
	private class UnitImageCallback extends ResultListener {
		
		public UnitImageCallback() { }

		@Override
		public void putValue(long id, Object value){
			try {
				onImageLoaded((ImageDownloadTask)value);
			} catch (Exception ex) {
				// nothing
			}
		}
	}
	
	private class TableOfContentsCallback extends ResultListener {
		
		@Override
		public void putLabel(long id, String response){
			// The request id and response text go straight to onCatalogLoaded, which treats id 0
			// as a failed download.
			onCatalogLoaded(id, response);
		}
	}
}
