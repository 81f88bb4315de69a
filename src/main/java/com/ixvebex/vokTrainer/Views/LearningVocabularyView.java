/*
 * Whenever standalone is false, only units and pages that carry the displayMode flag are listed.
 * With standalone true, the default, every row is listed.
 */
package com.ixvebex.vokTrainer.Views;

import com.welvedex.mathetrainer.MainActivity;

/**
 * The learning vocabulary: the pages that the daily training draws its cards from. On its own it
 * lists every page to choose from; beside the word pool (tablets) only the chosen ones.
 */
public class LearningVocabularyView extends VocabularyListView {
	public boolean standalone = true;

	public LearningVocabularyView(MainActivity activity) {
		super(activity);
	}

	@Override
	protected boolean listsFlaggedOnly() {
		return !standalone;
	}
}
