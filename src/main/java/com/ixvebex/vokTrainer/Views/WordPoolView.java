/*
 * A VocabularyListView screen; MainActivity.getScreen builds it through this one-argument
 * MainActivity constructor.
 */
package com.ixvebex.vokTrainer.Views;

import com.welvedex.mathetrainer.MainActivity;

/**
 * The word pool beside the learning vocabulary on tablets.
 */
public class WordPoolView extends VocabularyListView {

	public WordPoolView(MainActivity activity) {
		super(activity);
	}
}
