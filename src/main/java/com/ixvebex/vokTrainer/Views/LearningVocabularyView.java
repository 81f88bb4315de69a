package com.ixvebex.vokTrainer.Views;

import com.welvedex.mathetrainer.MainActivity;

/**
 * The learning vocabulary: the pages that the daily training draws its cards from.
 */
public class LearningVocabularyView extends VocabularyListView {
	public boolean standalone = true;

	public LearningVocabularyView(MainActivity panel) {
		super(panel);
	}
}
