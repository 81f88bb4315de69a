/*
 * Shows a home screen as a row of square tiles. Each local entry that is not being downloaded gets
 * a tile. When network and catalog are present, each shop product that is neither downloading nor
 * installed also gets a tile. One icon button follows the tiles. Every tile carries a DisplayStyle
 * tag; onClick and onLongClick read it to open a product, open the selection view, start a
 * download or show one of three popup menus. Shop tile images load asynchronously and their
 * pending tasks are kept in imageLoadTasks, which is cancelled on rebuild and on release.
 * Lifecycle hooks (refresh, onPrepare, onPause, onStop) decide when tiles are rebuilt.
 */
package com.ixvebex.vokTrainer.Views;

import android.graphics.Bitmap;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.CardEntry;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.ImageDownloadTask;
import com.ixvebex.vokTrainer.download.ScreenController;

import java.util.ArrayList;

/**
 * Startseite.
 */
public class HomeScreen extends ScreenController {

	public HomeScreen(MainActivity context) {
		super(context);
	}

	/**
	 * Stays null until onInit finds the products view. buildTiles does nothing while it is null,
	 * so a call before onInit has no effect.
	 */
	LinearLayout productsLayout = null;
	
	/**
	 * Marks shop tiles in DisplayStyle.groupIndex. It differs from the 0 and 1 used by the start
	 * buttons, which lets onClick tell the two kinds apart.
	 */
	private static int placeholderType = -2;

	/**
	 * Builds a single summary line. For example, a 1080x1920 screen with network, 12 catalog
	 * entries and 3 shop entries gives "Bildschirm 1080x1920 (Netzwerk verfügbar) (Katalogeinträge
	 * = 12) (Shopeinträge = 3)". Any exception is swallowed, so missing debug output never
	 * interrupts refresh.
	 */
	private void showDebugInfo() {
		try {
			String txt = "Bildschirm " + String.valueOf(activity.getScreenWidth()) + "x"
					+ String.valueOf(activity.getScreenHeight());
			if (activity.isNetworkAvailable())
				txt += " (Netzwerk verfügbar)";
			else
				txt += " (kein Netzwerk)";
			txt += " (Katalogeinträge = " + String.valueOf(activity.getCatalogEntryCount()) + ")";
			txt += " (Shopeinträge = " + String.valueOf(activity.getShopEntryCount()) + ")";
			activity.setDebugInfo(txt);
		} catch (Exception ef) {

		}
	}

	private void reloadTiles() {
		// Reloading comes first so that buildTiles reads the fresh count and entries from the
		// activity.
		activity.reloadProducts();

		// Pending image loads still point at tiles that buildTiles is about to remove, so they
		// are cancelled before the rebuild.
		cancelImageLoads(imageLoadTasks);

		buildTiles();
	}

	/**
	 * Wortschatzliste darstellen.
	 */
	private void buildTiles() {
		if (productsLayout != null) {
			// Loads of the tiles removed here would write into them and hold back their URLs.
			cancelImageLoads(imageLoadTasks);
			productsLayout.removeAllViews();

			// The loop runs over the local index range. A null entry or a downloading one is
			// skipped, but each tile keeps its own index i, so selectedIndex still maps straight
			// back to getLocalEntry.
			int numProducts = activity.getLocalDatabaseCount();
			// Tiles are square, with both sides set to the screen controller's height in pixels.
			int tileSize = this.getHeightPx();
			int tileCount = 0;
			// Checked once per rebuild and used both for the update markers and for whether shop
			// tiles are added at all.
			boolean catalogAvailable = isCatalogAvailable();
			for (int i = 0; i < numProducts; i++) {
				CardEntry info = activity.getLocalEntry(i);
				if (info != null && !activity.isDownloading(info.productId)) {
					View v = this.inflateView(R.layout.cview_homescreen_button);
					this.productsLayout.addView(v);
					View button = v.findViewById(R.id.buttonFrame);
					ScreenController.setSize(button, tileSize, tileSize);
					// A selectedIndex set here is what onClick and onLongClick treat as a local
					// tile (selectedIndex >= 0).
					DisplayStyle tag = new DisplayStyle();
					tag.selectedIndex = i;
					v.setTag(tag);
					tileCount++;

					listenClick(v);
					listenLongClick(v);
					bindProductView(i, v, tag);
					// Update markers need network and catalog; offline, a local tile never shows
					// one.
					if (catalogAvailable && activity.hasUpdate(tag.selectedIndex))
						this.setStateVisible(v, true);
					listenTouch(v);
				}
			}

			// Shop tiles are appended after all local tiles. Ids already being downloaded or
			// already installed are left out.
			if (catalogAvailable && activity.hasShopProducts(true)) {
				ArrayList<String> products = activity.getShopProductIds();
				for (int i = 0; i < products.size(); i++) {
					if (activity.isDownloading(products.get(i)) || activity.isInstalled(products.get(i)))
						continue;

					View v = this.inflateView(R.layout.cview_homescreen_button);
					this.productsLayout.addView(v);
					View button = v.findViewById(R.id.buttonFrame);
					ScreenController.setSize(button, tileSize, tileSize);
					listenClick(v);
					DisplayStyle tag = new DisplayStyle();
					tag.groupIndex = placeholderType;
					// The product id travels in subtitle. onClick later passes it to
					// downloadProduct, and bindNamedProductView uses it to look up the shop entry.
					tag.subtitle = products.get(i);
					v.setTag(tag);
					bindNamedProductView(tag.subtitle, v, tileSize, tag);
					this.setRecoverVisible(v, true);
					tileCount++;
					listenTouch(v);
				}
			}

			TextView tv1 = (TextView) this.rootView.findViewById(R.id.noDataTextView1);
			if (tv1 != null) {
				// tileCount counts both kinds of tile; the empty-list text shows only when neither loop
				// added one.
				if (tileCount == 0)
					tv1.setVisibility(View.VISIBLE);
				else
					tv1.setVisibility(View.GONE);
			}

			// The icon row is rebuilt together with the tiles, and populateIconButtons also
			// re-runs the debug visibility and catalog check. For example, tileSize 200 passes
			// round(220.0) = 220.
			this.populateIconButtons((int) Math.round(tileSize * 1.1));
		}
	}

	/**
	 * Ermittelt ob Katalog vorhanden ist.
	 * 
	 * @return True/False.
	 */
	private boolean isCatalogAvailable() {
		// True only with network and at least one catalog entry. Without network the catalog
		// counts as unavailable, whatever the entry count.
		if (this.activity.isNetworkAvailable()) {
			if (this.activity.getCatalogEntryCount() > 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Has no effect until bindStartButton has stored allWordsButton. In shop mode both catalog and
	 * shop entries must exist. The debug text is shown when the check fails, and a catalog load is
	 * started only if network is present.
	 */
	private void updateDebugVisibility() {
		if (allWordsButton != null) {
			boolean catalogOk = true;
			if (!activity.shopMode)
				catalogOk = activity.getCatalogEntryCount() > 0;
			else
				catalogOk = activity.getCatalogEntryCount() > 0
						&& activity.getShopEntryCount() > 0;
			boolean networkAvailable = activity.isNetworkAvailable();
			catalogOk = catalogOk && networkAvailable;
			
			this.setDebugVisible(catalogOk ? false : true);
			
			if (!catalogOk && networkAvailable)
				// Katalog nicht vorhanden
				activity.loadCatalog();
		}
	}

	/**
	 * Produktdarstellung initialisieren.
	 * 
	 * @param position
	 *            Position.
	 * @param layout
	 *            Layout.
	 * @param tag
	 *            Darstellungsmerkmale.
	 */
	private void bindProductView(int position, View layout, DisplayStyle tag) {
		// Each missing piece (layout, title view or entry) ends binding early and leaves the tile
		// partly filled. The image is loaded synchronously from the product path and version,
		// unlike shop tiles.
		if (layout == null)
			return;
		TextView tv = layout.findViewById(R.id.textView1);
		if (tv == null)
			return;
		CardEntry info = activity.getLocalEntry(position);
		if (info == null)
			return;
		ImageView iv = layout.findViewById(R.id.imageView1);
		if (iv != null) {
			String productPath = activity.getProductPath(position);
			String productVersion = activity.getProductVersion(position);

			Bitmap bitmap = activity.loadProductImage(productPath, productVersion, false);
			iv.setImageBitmap(bitmap);

			ImageView ivDemo = layout.findViewById(R.id.demoimageView1);
			if (ivDemo != null) {
				// A demo badge appears only when "_demo" occurs after the first character.
				// "abc_demo" gets it, while an id starting with "_demo" does not, because indexOf
				// returns 0.
				if (info.productId != null && info.productId.indexOf("_demo") > 0)
					ivDemo.setImageResource(R.drawable._sign_demo);
				else
					ivDemo.setImageBitmap(null);
			}
		}

		tv.setText(info.title);

		// packageType "1" selects the first colour pair; any other value, including null, selects
		// the second. The tag keeps the same colours for later use.
		if ("1".equals(info.packageType)) {
			setLowerColor(layout, -2083268);
			setFrameColor(layout, -2083268);

			tag.textColor = -2083268;
			tag.backgroundColor = -5560275;

		} else {
			setLowerColor(layout, -13194272);
			setFrameColor(layout, -13194272);

			tag.textColor = -13194272;
			tag.backgroundColor = -14386785;
		}
	}

	/**
	 * Set by each of the three menu methods to the tag of the tile whose menu was opened last.
	 */
	private DisplayStyle selectedTag;

	/**
	 * Menu für Wortschatz anzeigen.
	 * 
	 * @param v
	 *            View.
	 * @param tag
	 *            Darstellungsmerkmale.
	 */
	private void showProductMenu(View v, final DisplayStyle tag) {
		selectedTag = tag;
		final PopupMenu popupMenu = new PopupMenu(this.activity, v);
		final MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.popup_menu_productstarter_ref,
				popupMenu.getMenu());

		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						boolean ret = false;

						// The edit item returns false, so the popup treats it as unhandled. Every
						// other item returns true.
						if (item.getItemId() == R.id.popupmenu_productstarter_bearbeiten) {
							// Wortschatz bearbeiten
							ret = false;
						} else {
							if (item.getItemId() == R.id.popupmenu_productstarter_loeschen) {
								// Delete only asks for confirmation, passing a NoOpCallback as the
								// listener.
								activity.showConfirmation(getCaption(R.string.form_productstarter_message_text_wortschatzLoeschen),
										new NoOpCallback());
							} else if (item.getItemId() == R.id.popupmenu_productstarter_selektieren) {
								// Wortschatz anzeigen
								HomeScreen.this.openProduct(tag.selectedIndex);
							}
							ret = true;
						}
						return ret;
					}
				});
		popupMenu.show();
	}
	
	/**
	 * Pending shop image loads. The list also serves as a duplicate check by URL. Entries leave it
	 * in onImageLoaded or when cancelImageLoads clears it.
	 */
	ArrayList<ImageDownloadTask> imageLoadTasks = new ArrayList<ImageDownloadTask>();
	
	/**
	 * Null views and empty URLs are ignored. A URL that is already pending (compared
	 * case-insensitively) is not fetched again, so a second tile with the same URL gets no load of
	 * its own.
	 */
	private void loadImageAsync(ImageView imageView, String image) {
		if (imageView == null || image == null || image.isEmpty())
			return;
		for (int i=0;i<this.imageLoadTasks.size();i++) {
			if (image.equalsIgnoreCase(this.imageLoadTasks.get(i).url))
				return;
		}
		ImageDownloadTask task = new ImageDownloadTask(image, new ImageLoadCallback());
		task.imageView = imageView;
		// The task is registered before execute so that the result handler can find it and remove
		// it.
		this.imageLoadTasks.add(task);
		
		task.execute();
		
	}
	
	/**
	 * Receives the finished ImageDownloadTask itself as the value. Any exception while applying it
	 * is swallowed.
	 */
	private class ImageLoadCallback extends ResultListener {

		public ImageLoadCallback() {
			
		}
		
		@Override
		public void putValue(long identifier, Object value) {
			try {
				onImageLoaded((ImageDownloadTask)value);
			} catch (Exception ef) {
				
			}
		}
		
	}
	
	/**
	 * Applies the bitmap and requests a redraw. It then drops the task from the list so the same
	 * URL can be loaded again on a later rebuild.
	 */
	private void onImageLoaded(ImageDownloadTask imageDownloadTask) {
		try {
			if (imageDownloadTask.imageView != null) {
				imageDownloadTask.imageView.setImageBitmap(imageDownloadTask.bitmap);
				imageDownloadTask.imageView.postInvalidate();
			}
		} catch (Exception ef) {
			
		}
		
		try {
			this.imageLoadTasks.remove(imageDownloadTask);
		} catch (Exception ef) {
			
		}
	}
	
	/**
	 * Produktdarstellung initialisieren.
	 * 
	 * @param product
	 *            Produkt-ID.
	 * @param layout
	 *            Layout.
	 * @param imageSize
	 *            Bildgröße.
	 * @param tag
	 *            Darstellungsmerkmale.
	 */
	private void bindNamedProductView(String product, View layout, int imageSize, DisplayStyle tag) {
		if (layout == null)
			return;
		CardEntry info = activity.getShopProduct(product);
		if (info == null)
			return;
		TextView tv = layout.findViewById(R.id.textView1);
		if (tv == null)
			return;
		
		tv.setText(info.title);
		
		ImageView iv = layout.findViewById(R.id.imageView1);
		if (iv != null) {
			loadImageAsync(iv, info.imageUrl);
		}

		if ("1".equals(info.packageType)) {
			setLowerColor(layout, -2083268);
			setFrameColor(layout, -2083268);

			tag.textColor = -2083268;
			tag.backgroundColor = -5560275;

		} else {
			setLowerColor(layout, -13194272);
			setFrameColor(layout, -13194272);

			tag.textColor = -13194272;
			tag.backgroundColor = -14386785;
		}
	}

	/**
	 * Bricht alle laufenden Bildladevorgänge ab und leert die Liste.
	 * 
	 * @param list
	 *            Ladevorgänge.
	 */
	public static void cancelImageLoads(ArrayList<ImageDownloadTask> list) {
		// A null list is ignored and an empty one is just cleared. Each task is cancelled with
		// interruption and reset before the list is emptied.
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				list.get(i).cancel(true);
				list.get(i).reset();
			}
			list.clear();
		}
	}
	
	/**
	 * Menu für Demowortschatz anzeigen.
	 * 
	 * @param v
	 *            View.
	 * @param tag
	 *            Darstellungsmerkmale.
	 */
	private void showDemoMenu(View v, final DisplayStyle tag) {
		selectedTag = tag;
		final PopupMenu popupMenu = new PopupMenu(this.activity, v);
		final MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.popup_menu_demowortschatz, popupMenu.getMenu());

		// Without the shop, the buy item is hidden.
		if (!activity.isShopEnabled()) {
			// Ohne Shop kann nicht gekauft werden.
			MenuItem buyItem = popupMenu.getMenu().findItem(
					R.id.popupmenu_demo_kaufen);
			if (buyItem != null)
				buyItem.setVisible(false);
		}

		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {

						int id = item.getItemId();
						if (id == R.id.popupmenu_demo_kaufen) {
							// Wortschatz kaufen

							CardEntry info = activity.getLocalEntry(tag.selectedIndex);
							if (info != null)
								activity.buyProduct(info.productId);
						} else if (id == R.id.popupmenu_demo_selektieren) {
							// Wortschatz anzeigen
							HomeScreen.this.openProduct(tag.selectedIndex);
						} else if (id == R.id.popupmenu_demo_loeschen) {
							// Demowortschatz löschen
							CardEntry info = activity.getLocalEntry(tag.selectedIndex);
							if (info != null) {
								activity.deleteProduct(info.productId);

								// After deleting, products are reloaded and tiles rebuilt so that
								// the deleted tile disappears.
								activity.reloadProducts();
								buildTiles();
							}
						}
						return true;
					}
				});
		popupMenu.show();
	}

	/**
	 * Menu für zu updatenden Wortschatz anzeigen
	 * 
	 * @param v
	 *            View.
	 * @param tag
	 *            Darstellungsmerkmale.
	 */
	private void showUpdateMenu(View v, final DisplayStyle tag) {
		selectedTag = tag;
		final PopupMenu popupMenu = new PopupMenu(this.activity, v);
		final MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.popup_menu_wortschatzupdate, popupMenu.getMenu());

		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {

						int id = item.getItemId();
						if (id == R.id.popupmenu_wortschatz_update) {
							// Needs tag.subtitle to hold the product id; onLongClick sets it
							// before opening this menu.
							HomeScreen.this.activity.downloadProduct(tag.subtitle, true);
						} else if (id == R.id.popupmenu_wortschatz_selektieren) {
							// Wortschatz anzeigen
							HomeScreen.this.openProduct(tag.selectedIndex);
						}
						return true;
					}
				});
		popupMenu.show();
	}
	
	/**
	 * The two debug views and trimLowerBug are always switched to opposite states.
	 */
	private void setDebugVisible(boolean value) {
		int state = value ? View.VISIBLE : View.GONE;
		setChildVisibility(R.id.debugtextViewCaption, state);
		setChildVisibility(R.id.debugtextView, state);

		this.setChildShown(R.id.trimLowerBug, !value);
	}
	
	View allWordsButton = null;

	/**
	 * idx 0 always gets groupIndex 0. idx 1 is tagged only if a product can be created; otherwise
	 * it is dimmed to 0.3 alpha, disabled and left untagged, so onClick ignores it. Any other idx
	 * gets only a label, for example idx 2 becomes "Button #3".
	 */
	private void bindStartButton(View button, int idx) {
		DisplayStyle tag = new DisplayStyle();
		if (idx == 0) {
			this.setImageRes(button, R.drawable._allewortschaetze);
			this.setText(button, activity.getLocalizedString(R.string.startpage_ButtonBuyCaption));

			tag.backgroundColor = -10105460;
			tag.textColor = -9510760;

			this.setLowerColor(button, tag.textColor);
			this.setFrameColor(button, tag.textColor);

			tag.groupIndex = idx;
			button.setTag(tag);
			
			this.allWordsButton = button;
		} else if (idx == 1) {
			this.setImageRes(button, R.drawable._wortschatzhinzufuegen);
			this.setText(button,
					activity.getLocalizedString(R.string.startpage_ButtonCreateCaption));

			tag.backgroundColor = -1260217;
			tag.textColor = -10931;

			this.setLowerColor(button, tag.textColor);
			this.setFrameColor(button, tag.textColor);

			if (activity.canCreateProduct()) {
				tag.groupIndex = idx;
				button.setTag(tag);
				button.setAlpha(1f);
				button.setEnabled(true);
			} else {
				button.setAlpha(0.3f);
				button.setEnabled(false);
			}
		} else {
			this.setText(button, "Button #" + String.valueOf(idx + 1));
		}
		this.listenTouch(button);
	}

	/**
	 * Start-/Menüschaltflächen erzeugen.
	 */
	private void populateIconButtons(int heightPx) {
		ViewGroup container = (ViewGroup) this.rootView
				.findViewById(R.id.buttonsView1);
		if (container != null) {
			int widthPx = this.getWidthPx();

			container.removeAllViews();

			// The loop runs once, so only the idx 0 button is created.
			for (int i = 0; i < 1; i++) {
				View layout = this.inflateView(R.layout.cview_homescreen_button_icon);
				container.addView(layout);

				View button = layout.findViewById(R.id.buttonFrame);
				if (button != null) {
					setSize(button, widthPx, widthPx);

					this.listenClick(button);

					bindStartButton(button, i);
				}
			}

			// Runs after bindStartButton because updateDebugVisibility needs allWordsButton to be
			// set.
			this.updateDebugVisibility();
		}
	}

	/**
	 * Produkt (Wortschatz) anzeigen.
	 * 
	 * @param position
	 *            Position.
	 */
	private void openProduct(int position) {
		CardEntry info = activity.getLocalEntry(position);
		if (info != null) {
			// A null card count or "0" shows the empty-vocabulary message instead of opening the
			// product. A null entry does nothing at all.
			if (info.cardCount == null || info.cardCount.equals("0")) {
				// Wortschatz ist ungültig bzw. nicht angelegt
				this.activity
						.showMessage(getCaption(R.string.form_myproductroot_popup_text_leererWortschatz));
			} else
				this.activity.showProduct(activity.getProductPath(position));
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		// Tiles are reloaded before the caption and debug text are set.
		reloadTiles();
		this.setFormCaption(R.string.form_caption_home);
		showDebugInfo();
	}

	@Override
	protected int getLayoutId() {
		// Tablets get their own layout; the view ids looked up in this class are used with
		// whichever layout is chosen.
		return this.activity.isTablet() ? R.layout.cview_homescreen_tablet
				: R.layout.cview_homescreen;
	}

	@Override
	public void onInit() {
		super.onInit();
		if (this.rootView != null) {
			// This fills productsLayout, which buildTiles needs, and registers a click listener on
			// the debug text.
			productsLayout = (LinearLayout) rootView
					.findViewById(R.id.productsView);
			listenClickById(R.id.debugtextView);
		}
	}

	@Override
	public void onPrepare() {
		// With shop products present the tiles are rebuilt, which updates debug visibility through
		// populateIconButtons. Otherwise only the debug and catalog check runs.
		if (this.activity.hasShopProducts(false))
			buildTiles();
		else
			updateDebugVisibility();
	}

	@Override
	public boolean showsCaption() {
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Tiles are rebuilt here only while this screen is the activity's current screen.
		if (this.activity.getCurrentScreen() == this)
			buildTiles();
	}

	@Override
	public void onStop() {
		// Stopping repeats the same rebuild or check as onPrepare.
		onPrepare();
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() != null) {
			DisplayStyle tag = (DisplayStyle) v.getTag();

			// The local-tile check comes first. Start buttons and shop tiles are told apart by
			// groupIndex after that.
			if (tag.selectedIndex >= 0) {
				// Existierende Wortschätze
				
				this.openProduct(tag.selectedIndex);

			} else if (tag.groupIndex == 0) {
				// Alle Wortschätze
				activity.openView(this, ProductSelectionView.class, null);
			} else if (tag.groupIndex == 1) {
				// keine Aktion
			} else if (tag.groupIndex == placeholderType && !activity.isDownloading(tag.subtitle)) {
				// Zu updatender Wortschatz
				activity.downloadProduct(tag.subtitle, true);
				// Rebuilding removes the tile, because buildTiles skips ids that are
				// downloading.
				this.reloadTiles();
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// The checks run in order: purchased, then demo, then open update, and the first match
		// wins. If none matches, false is returned so the long click is not consumed.
		if (v.getTag() == null)
			return false;
		DisplayStyle tag = (DisplayStyle) v.getTag();
		
		if (tag.selectedIndex >= 0) {
			// Existierende Shopeinträge
			if (activity.isPurchased(tag.selectedIndex)) {
				// Beschaffter Wortschatz

				showProductMenu(v, tag);

				return true;
			}

			if (activity.isDemo(tag.selectedIndex)) {
				// Demowortschatz

				showDemoMenu(v, tag);

				return true;
			}

			if (activity.hasUpdate(tag.selectedIndex)) {
				// Offenes Update

				CardEntry info = activity.getLocalEntry(tag.selectedIndex);
				if (info == null || info.productId == null)
					return false;

				// showUpdateMenu reads the id from subtitle, so it is stored here first.
				tag.subtitle = info.productId;

				showUpdateMenu(v, tag);

				return true;
			}
		}
	
		return false;
	}

	@Override
	public void onRelease() {
		super.onRelease();
		
		
		// Loads still pending at release are cancelled so their results are not written into
		// released views.
		cancelImageLoads(this.imageLoadTasks);
	}

	/**
	 * Passed to the delete confirmation; its putLabel ignores the label.
	 */
	private class NoOpCallback extends ResultListener {

		@Override
		public void putLabel(long identifier, String label) {}
	}
}
