package com.ixvebex.vokTrainer.Views;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;

/**
 * Units and their pages of the open vocabulary set; pages are toggled in and out of a selection.
 */
public class VocabularyListView extends ScreenController {
	protected int displayMode = 1;
	protected boolean editMode = true;

	public VocabularyListView(MainActivity panel) {
		super(panel);
	}

	// TODO([training])
	@Override
	protected void onInit() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_wordpool;
	}
}
