package com.ixvebex.vokTrainer.Views;

import com.welvedex.mathetrainer.MainActivity;
import com.ixvebex.vokTrainer.download.ScreenController;

/**
 * Product types of one language; choosing one opens the product selection.
 */
public class ProductTypeSelectionView extends ScreenController {

	public ProductTypeSelectionView(MainActivity appInstance) {
		super(appInstance);
	}
	// TODO([catalog])
}
