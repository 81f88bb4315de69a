/*
 * Builds a list of distinct language codes from the activity's product catalog and, whenever the
 * screen refreshes with a loaded catalog, goes straight to ProductSelectionView for the first
 * language in ranked order. When the catalog is not loaded, or it yields no language, it returns
 * to the start screen instead. The languages list is rebuilt from scratch on each refresh and is
 * shared by the build, open and duplicate-check steps. A click on a view tagged with a
 * DisplayStyle opens ProductTypeSelectionView when that language has a product of package type
 * "1", and otherwise opens ProductSelectionView with hint "0".
 */
package com.ixvebex.vokTrainer.Views;

import android.view.View;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.CardEntry;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.download.ImageDownloadTask;
import com.ixvebex.vokTrainer.download.ScreenController;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LanguageSelectionView extends ScreenController {

	private ArrayList<LanguageItem> languages = new ArrayList<LanguageItem>();
	ArrayList<ImageDownloadTask> imageTasks = new ArrayList<ImageDownloadTask>();

	public LanguageSelectionView(MainActivity appInstance) {
		super(appInstance);
	}

	/**
	 * Rebuilds the languages list from every catalog entry and returns its size, which
	 * openFirstLanguage uses to choose between the start screen and the first language.
	 */
	private int buildLanguageList() {
		// Create list of languages
		languages.clear();
		for ( int lv = 0, count = activity.getProductCount(); lv < count; lv++){
			CardEntry info = activity.getProduct(lv);
			if(info == null || info.language == null || info.language.isEmpty())
				continue;
			
			if ("9783060416288".equals(info.productId)){
				activity.writeLog("Found::"+info.language);
			}
			
			// The lowercased code is written back into the entry returned by getProduct, so the
			// stored codes share one case before the duplicate check runs.
			info.language = info.language.toLowerCase(Locale.GERMAN);
			
			// Languages: unique with ignore case
			if ( isNewLanguage(info.language)==true ){
				
				// A language is recorded only by an entry that passes the client check. For a
				// virtual client, a disallowed entry leaves the language unrecorded, so a later
				// allowed entry with the same language can still add it.
				if (activity.isVirtualClient == false){
					 // Normal client: always add
					languages.add(new LanguageItem(info.language));
				} else if (activity.isAllowedProduct(info.productId) == true){
					// For virtual client: only allowed products
					languages.add(new LanguageItem(info.language));
				}
			}
		}
		// Ranked codes come first and the rest follow in German collation order; for example "pt",
		// "de", "it", "en" sorts to en, de, it, pt.
		Collections.sort(languages, new LanguageComparator());
		return languages.size();
	}

	private void openFirstLanguage() {
		// The list must be rebuilt before languages.get(0) is read below, because the first
		// element after sorting is the language that gets opened.
		int languageCount = buildLanguageList();
		if( languageCount == 0 ){
			// No installed products -> back to start screen
			activity.showStartScreen();
		} else {
			// Continue with the first language
			DisplayStyle urlInfo = new DisplayStyle();
			urlInfo.groupIndex = 0;
			urlInfo.caption = languages.get(0).code;
			// With hint "0", ProductSelectionView lists only entries whose packageType equals "0".
			urlInfo.hint = "0";
			activity.openView(this, ProductSelectionView.class, urlInfo);
		}
	}
	
	// Check if this language has a product of type "1"
	private boolean hasMatchingProduct(DisplayStyle urlInfo) {

		boolean exists = false;
		for ( int lv = 0, count = activity.getProductCount(); lv < count; lv++){
			CardEntry info = activity.getProduct(lv);
			if (info == null || info.language == null )
				continue;
			// A null or empty caption never matches, so the method returns false and onClick falls
			// back to ProductSelectionView.
			if ( ! (urlInfo.caption == null || urlInfo.caption.isEmpty()) ){
				if(urlInfo.caption.toLowerCase(Locale.GERMAN).equals(info.language.toLowerCase(Locale.GERMAN)) && "1".equals(info.packageType)) {
					exists = true;
					break;
				}
			}	
		}
		return exists;
	}
	
	/**
	 * Linear, case-insensitive scan of the languages collected so far; null or empty codes count
	 * as not new, so they are never added.
	 */
	private boolean isNewLanguage(String code) {
		if (code == null || code.isEmpty())
			return false;
		
		for (int lv = 0, count = languages.size(); lv < count; lv++){
			LanguageItem item = languages.get(lv);
			if (code.equalsIgnoreCase(item.code))
				return false;
		}
		
		return true;
	}
	
	private class LanguageItem {

		public String code;
		/**
		 * Codes outside the five ranked ones keep 10000, which places them after en (0), fr (1),
		 * es (2), de (3) and la (4).
		 */
		public int sortRank = 10000;
		
		public LanguageItem(String value) {
			this.code = value;
			if (value != null && !value.isEmpty()) {
				if (value.equalsIgnoreCase("en"))
					this.sortRank = 0;
				else if (value.equalsIgnoreCase("fr"))
					this.sortRank = 1;
				else if (value.equalsIgnoreCase("es"))
					this.sortRank = 2;
				else if (value.equalsIgnoreCase("de"))
					this.sortRank = 3;
				else if (value.equalsIgnoreCase("la"))
					this.sortRank = 4;
			}
		}
	}

	private class LanguageComparator implements Comparator {

		// Compare by rank
		public int compareByRank(LanguageItem lObj, LanguageItem rObj) {
			if (lObj.sortRank < rObj.sortRank)
				return -1;
			if (lObj.sortRank > rObj.sortRank)
				return 1;

			// Alphabethic order
			Collator co = Collator.getInstance(Locale.GERMAN);
			return co.compare(lObj.code, rObj.code);
		}

		@Override
		public int compare(Object clObj, Object crObj) {
			LanguageItem lObj = (LanguageItem) clObj;
			LanguageItem rObj = (LanguageItem) crObj;

			return compareByRank(lObj, rObj);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#refresh()
	 */
	@Override
	public void refresh() {
		super.refresh();
		// Without a loaded catalog no language list can be built, so the user is sent back to the
		// start screen.
		if (activity.isCatalogLoaded()) {
			openFirstLanguage();
			this.setFormCaption(R.string.pageLangSelectHeaderCaption);
		} else {
			activity.showStartScreen();
		}
	}

	// Layout
	@Override
	protected int getLayoutId() {
		return activity.isTablet() ? R.layout.cview_homescreen_languageselection_tablet : R.layout.cview_homescreen_languageselection;
	}

	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#onInit()
	 */
	@Override
	public void onInit() {
		super.onInit();
	}

	/* (non-Javadoc)
	 * @see com.ixvebex.vokTrainer.download.ScreenController#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Open selected language
		if (v.getTag() != null) {
			DisplayStyle urlInfo = (DisplayStyle)v.getTag();
			
			// Languages with a package-type-"1" product first get a type choice; all others go
			// directly to the product list with hint "0" written into the tag's DisplayStyle.
			if (hasMatchingProduct(urlInfo)){
			  activity.openView(this, ProductTypeSelectionView.class, urlInfo);	
			}
			else{
			urlInfo.hint = "0";
			activity.openView(this, ProductSelectionView.class, urlInfo);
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
}
