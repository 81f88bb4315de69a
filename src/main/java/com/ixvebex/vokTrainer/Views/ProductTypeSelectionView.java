/*
 * Builds one clickable tile per entry of TYPES. Each tile is tagged with a DisplayStyle that
 * carries the language code taken from extra and the type code. A click opens ProductSelectionView
 * with that tag as its extra.
 */
package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.view.ViewGroup;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.download.ScreenController;

/**
 * Product types of one language; choosing one opens the product selection.
 */
public class ProductTypeSelectionView extends ScreenController {

	// Type "0" (vocabulary) and "1" (verbs), with the captions ProductSelectionView uses for them
	private static final String[] TYPES = { "0", "1" };
	/**
	 * TYPES and CAPTIONS are read with the same index i in onRefresh, so both arrays must keep the
	 * same length and order.
	 */
	private static final int[] CAPTIONS = { R.string.pageProductLinesHeaderCaption, R.string.pageVerbenProductLinesHeaderCaption };

	public ProductTypeSelectionView(MainActivity appInstance) {
		super(appInstance);
	}

	/**
	 * extra is the language's DisplayStyle (caption = language code); one tile per type.
	 */
	@Override
	public void onRefresh(Object extra) {
		ViewGroup tiles = rootView.findViewById(R.id.productsView1);
		tiles.removeAllViews();
		setFormCaption(R.string.pageLangSelectHeaderCaption);
		// The tiles are cleared and the caption set before this check, so an extra that is not a
		// DisplayStyle, null included, leaves an empty panel.
		if (!(extra instanceof DisplayStyle))
			return;
		for (int i = 0; i < TYPES.length; i++) {
			View tile = inflateView(R.layout.cview_homescreen_button);
			// A fresh DisplayStyle per tile keeps the tags apart, and onClick passes the tapped
			// tile's tag on unchanged.
			DisplayStyle type = new DisplayStyle();
			type.caption = ((DisplayStyle) extra).caption;
			type.hint = TYPES[i];
			tile.setTag(type);
			setText(tile, getCaption(CAPTIONS[i]));
			tiles.addView(tile);
			listenClick(tile);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_homescreen_productselection;
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof DisplayStyle)
			activity.openView(this, ProductSelectionView.class, v.getTag());
	}

	@Override
	public boolean showsCaption() {
		return false;
	}
}
