/*
 * Tablet screen for editing the training plan, showing the word-pool and learning-vocabulary
 * screens side by side in one horizontal container. Both child screens are fetched from the
 * activity in the constructor. refresh and resetTimer run on this screen first and are then
 * forwarded to both. The learning-vocabulary screen is marked as not standalone, and both
 * children's phone headers are hidden once embedded.
 */
package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.widget.LinearLayout;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;

public class TrainingPlanEditView extends ScreenController {
	ScreenController wordPoolView;
	LearningVocabularyView learningVocabularyView;

	public TrainingPlanEditView(MainActivity activity) {
		super(activity);
		wordPoolView = activity.getScreen(WordPoolView.class);
		learningVocabularyView = (LearningVocabularyView) activity.getScreen(LearningVocabularyView.class);
		// The cast expects the activity to return a LearningVocabularyView for that class. The
		// standalone flag is set here, before onInit calls its createView.
		learningVocabularyView.standalone = false;
	}

	@Override
	public void refresh() {
		super.refresh();
		wordPoolView.refresh();
		learningVocabularyView.refresh();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_trainingsplanbearbeiten_tablet;
	}

	@Override
	protected void onInit() {
		if (rootView != null) {
			View wordPoolRoot = wordPoolView.createView();
			View learningVocabularyRoot = learningVocabularyView.createView();
			wordPoolView.setChildVisibility(R.id.appHeaderPhone, View.GONE);
			learningVocabularyView.setChildVisibility(R.id.appHeaderPhone, View.GONE);
			LinearLayout ttBearbeitenContainer = rootView.findViewById(R.id.ttBearbeitenContainer);
			listenClick(ttBearbeitenContainer);
			// The roots come without layout params, so each pane gets half the width here.
			ttBearbeitenContainer.addView(wordPoolRoot, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			ttBearbeitenContainer.addView(learningVocabularyRoot, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}

	@Override
	public void resetTimer() {
		super.resetTimer();
		wordPoolView.resetTimer();
		learningVocabularyView.resetTimer();
	}

	@Override
	public int getMenuId() {
		// Menu id 4 matches what TrainingPlanView reports on tablets while this editor is open as
		// its overlay.
		return 4;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

}
