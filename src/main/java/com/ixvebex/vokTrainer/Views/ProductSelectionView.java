/*
 * Lists the products of one language and package type as horizontal rows of square tiles. It keeps
 * only non-demo catalog entries whose language matches product.caption and whose packageType
 * equals product.hint. It groups them into ProductLines that share both groupName and lineName,
 * sorts the lines by lineName with German collation, and sorts the cards in each line by numeric
 * sortOrder. rebuildLines turns each line into an inflated row whose tiles carry the productId in
 * their tag, and tile images load asynchronously. Clicking a tile copies the current hint into
 * that tag and opens ProductDetailView. Without a DisplayStyle extra, the screen uses caption
 * "math" and hint "2".
 */
package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.CardEntry;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.data.FormatUtils;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.ImageDownloadTask;
import com.ixvebex.vokTrainer.download.ScreenController;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ProductSelectionView extends ScreenController {

	/**
	 * Holds the filter: caption is the language code and hint is the required packageType.
	 */
	private DisplayStyle product;
	private ArrayList<ProductLine> productLines = new ArrayList<ProductLine>();
	/**
	 * Image downloads in flight. loadImage checks this list to skip duplicate URLs, and the list
	 * is cancelled on rebuild and release.
	 */
	ArrayList<ImageDownloadTask> imageTasks = new ArrayList<ImageDownloadTask>();
	LinearLayout linesLayout = null;

	public ProductSelectionView(MainActivity appInstance) {
		super(appInstance);
	}

	private int buildProductLines() {
		// Creat list of products
		productLines.clear();
		for (int lv = 0, count = activity.getProductCount(); lv < count; lv++) {
			CardEntry info = activity.getProduct(lv);
			if (info == null || info.language == null || info.language.isEmpty())
				continue;
			
	    	// demo must read "false" ignoring case, so entries with a missing or other demo value
	    	// are left out. packageType must equal the hint exactly; hint "0" from the language
	    	// screen shows only type "0" entries.
	    	if (info.language.equalsIgnoreCase(this.product.caption) && "false".equalsIgnoreCase(info.demo)){
	        	if (this.product.hint.equals(info.packageType)) {
	        		addCard(info);
	        	}
    		}
 		}
		
		// Lines are sorted by their first card's lineName before each line's own cards are sorted
		// by sortOrder.
		Collections.sort(productLines, new ProductLineComparator());
		for (int lv = 0, count = productLines.size(); lv < count; lv++) {
			productLines.get(lv).sortCards();
		}
		
		// Return number of lines
		return productLines.size();
	}

	private void showCaptions() {
		if (product != null){
			if("2".equals(product.hint)) {
				this.setFormCaption(R.string.pageProductLinesHeaderCaption);
				this.setTextOf(R.id.textView1, this.getCaption(R.string.pageProductLinesCaption));
			} else {
				this.setFormCaption(R.string.pageVerbenProductLinesHeaderCaption);
				this.setTextOf(R.id.textView1, this.getCaption(R.string.pageVerbenProductLinesCaption));
			}
		}
	}

	private void rebuildLines() {
		// Update caption but KEEP state
		showCaptions();

		// Remove exiting data and reset state
		linesLayout.removeAllViews();
		// Pending loads are cancelled before rebuilding, since they still reference image views
		// from rows that were just removed.
		HomeScreen.cancelImageLoads(imageTasks);

		int lineCount = buildProductLines();
		if (lineCount == 0 || activity.isCatalogLoaded() == false) {
			activity.showStartScreen();
		} else {
			for (int lv = 0; lv < lineCount; lv++) {
				View layout = inflateView(R.layout.cview_homescreen_products_row);
				linesLayout.addView(layout);
				
				populateLine(layout, lv);
				
				// Set group label
				TextView capView = layout.findViewById(R.id.rowCaption1);
				if (capView != null){
					// Every line holds at least one card, because a new line is only added after
					// its first tryAdd succeeds, so get(0) has an element.
					capView.setText(productLines.get(lv).cards.get(0).lineName);
				}
					
			}
		}
	}
	
	private void bindCard(int lineID, int cardID, View resultLayout, int sizeUnit) {
		
		if (resultLayout == null)
			return;
		
		TextView capLabel = resultLayout.findViewById(R.id.textView1);
		if (capLabel == null)
			return;
		
		CardEntry info = productLines.get(lineID).cards.get(cardID);
		
 	    ImageView imgView = resultLayout.findViewById(R.id.imageView1);
 	    if (imgView != null){
 	    	loadImage(imgView, info.imageUrl);
 	    }
 	    
 		capLabel.setText(info.title);
	}
	
	/**
	 * A URL already being loaded, compared ignoring case, is not requested again. A second tile
	 * with the same image therefore gets no bitmap while the first request is still in imageTasks.
	 */
	private void loadImage(ImageView targetView, String url){
		if (targetView == null)
			return;
		if (url==null || url.isEmpty())
			return;
		
		// Skip images that are already loading
		for (int lv=0; lv<imageTasks.size(); ++lv){
			if (url.equalsIgnoreCase(imageTasks.get(lv).url)){
				// Already loading -> exit
				return;
			}
		}
		// Load image asynchronously
		ImageDownloadTask imageTask = new ImageDownloadTask(url, new ProductImageCallback());
		imageTask.imageView = targetView;
		imageTasks.add(imageTask);
		imageTask.execute();
	}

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
	 * Existing lines are tried first, and a new line is created only when none of them accepts the
	 * entry. An entry without a groupName or lineName fails tryAdd on the fresh line as well, so
	 * it is dropped.
	 */
	private void addCard(CardEntry info){
		// Only add allowed articles for virtual clients
		if (activity.isVirtualClient == true && activity.isAllowedProduct(info.productId) == false){
			// Skip this card since it doesn't match the (virtual) shop product
			return;
		}
		
		// Try to find a mathing group
		for (int lv=0; lv<productLines.size(); ++lv){
			if (productLines.get(lv).tryAdd(info))
				return;
		}
		// Add a new line
		ProductLine row = new ProductLine();
		if (row.tryAdd(info))
			productLines.add(row);
	}

	// Fill one line with products
	private void populateLine(View resultLayout, int line) {
		if (resultLayout == null)
			return;

		LinearLayout lineLayout = (LinearLayout) (resultLayout.findViewById(R.id.productsView));

		// One width value is used for both tile dimensions, which keeps each tile square.
		int tileSize = getWidthPx();
		// Horizontal scrolling
		for (int lv = 0, count = productLines.get(line).cards.size(); lv < count; lv++) {
			View tile = inflateView(R.layout.cview_homescreen_button);
			lineLayout.addView(tile);

			// Button with square proportion
			ScreenController.setSize(tile, tileSize, tileSize);
			listenClick(tile);

			// Fill data
			DisplayStyle urlInfo = new DisplayStyle();
			// The tile's tag carries only the productId; onClick later adds the hint before
			// opening the detail view.
			urlInfo.subtitle = productLines.get(line).cards.get(lv).productId;
			tile.setTag(urlInfo);

			bindCard(line, lv, tile, tileSize);
			
	    	// Adjust color
	    	urlInfo.backgroundColor = 0xFF24799F;
	    	urlInfo.textColor = 0xFF36ABE0;
	    	
			// Only textColor is applied, to both the lower area and the frame of the tile.
			setLowerColor(tile, urlInfo.textColor);
			setFrameColor(tile, urlInfo.textColor);

			listenTouch(tile);
		}

		// The scroll view is sized explicitly to all tiles side by side and 1.1 tiles high; for
		// example a tile size of 200 and 3 cards gives 600 by 220.
		int imageHeight = (int)Math.round(tileSize*1.1);
		// Scroll view is empty for small lists; use height of an image
		View scrollView = resultLayout.findViewById(R.id.horizontalScrollView1);
		if (resultLayout != null) {
			ScreenController.setSize(scrollView, tileSize * productLines.get(line).cards.size(), imageHeight);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#onRefresh(java.lang.Object)
	 */
	@Override
	public void onRefresh(Object extra) {
		// The active product
		if (extra instanceof DisplayStyle) {
			this.product = (DisplayStyle)extra;
			rebuildLines();
		} else {
			this.product = new DisplayStyle();
			this.product.caption = "math";
			this.product.hint = "2";
			rebuildLines();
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
		return R.layout.cview_homescreen_productselection;
	}

	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#onInit()
	 */
	@Override
	public void onInit() {
		super.onInit();
		if (rootView != null){
			linesLayout = rootView.findViewById(R.id.productsView1);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Open selected product
		if (v.getTag() != null) {
			DisplayStyle prodInfo = (DisplayStyle)v.getTag();
			// The current hint is written into the tile's own DisplayStyle, so the detail view
			// chooses the same text set as this list.
			prodInfo.hint = this.product.hint;
			activity.openView(this, ProductDetailView.class, prodInfo);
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
	
	private class ProductLine {
		
		public ArrayList<CardEntry> cards = new ArrayList<CardEntry>();
		
		/**
		 * Returns true when any card already in the line has the same groupName and the same
		 * lineName, both compared ignoring case. Exceptions during the scan make it return false.
		 */
		private boolean containsSameName(CardEntry info) {
			try {
				for(int i=0; i<cards.size(); i++) {
					CardEntry currentInfo = cards.get(i);
					if (currentInfo.groupName.equalsIgnoreCase(info.groupName)) {
						if (currentInfo.lineName.equalsIgnoreCase(info.lineName)) {
							return true;
						}
					} 
				}
			} catch ( Exception ex) {
			}
			return false;
		}
		
		public void sortCards(){
			Collections.sort(cards, new CardOrderComparator());
		}
		
		// Try to add the item. Return false if there is already an item with another group name.
		public boolean tryAdd(CardEntry info){
			// Illegal items?
			if (info == null || info.groupName == null || info.groupName.isEmpty() || info.lineName == null || info.lineName.isEmpty())
				return false;
			// Item is already in this line
			if (cards.indexOf(info)>=0)
				return false;
			
			// An empty line accepts any entry that passed the name checks, and that entry then
			// defines the line's group and line names.
			if (cards.size() == 0){
				cards.add(info);
				return true;
			}
			
			if(containsSameName(info)) {
				cards.add(info);
				return true;
			}
			return false;
		}
	}
	
	private class ProductLineComparator implements Comparator {
		
		// Compare by name
		public int compareByName(ProductLine lObj, ProductLine rObj) {

			// Alphabethic order
			Collator co = Collator.getInstance(Locale.GERMAN);
			// Relies on every line having a first card, which addCard ensures.
			return co.compare(lObj.cards.get(0).lineName, rObj.cards.get(0).lineName);
		}
		
		@Override
		public int compare(Object clObj, Object crObj) {
			ProductLine lObj = (ProductLine)clObj;
			ProductLine rObj = (ProductLine)crObj;

			return compareByName(lObj, rObj);
		}
	}
	
	private class CardOrderComparator implements Comparator {
		
		// Compare by sort order
		public int compareByOrder(CardEntry lObj, CardEntry rObj) {

			int resultNum = 0;
			// sortOrder is compared as a number with 0 passed as the fallback, so "2" sorts before
			// "10", which plain string order would reverse.
			int leftnum = FormatUtils.parseInt(lObj.sortOrder , 0);
			int rightnum = FormatUtils.parseInt(rObj.sortOrder , 0);
			if (leftnum < rightnum) {
				resultNum = -1;
			} else if (leftnum > rightnum) {
				resultNum = 1;
			}
			
			return resultNum;
		}
		
		@Override
		public int compare(Object clObj, Object crObj) {
			CardEntry lObj = (CardEntry)clObj;
			CardEntry rObj = (CardEntry)crObj;

			return compareByOrder(lObj, rObj);
		}
	}
	
	private class ProductImageCallback extends ResultListener {
		
		public ProductImageCallback() { }

		@Override
		public void putValue(long id, Object value){
			try {
				// The finished task is handed to onImageLoaded, and any exception from the cast or
				// the update is ignored.
				onImageLoaded((ImageDownloadTask)value);
			} catch (Exception ex) {
				// nothing
			}
		}
	}
}
