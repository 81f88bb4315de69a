/*
 * Drives the extra-training flow on top of TrainingView. When a phase finishes, it marks the cards
 * for repeat or as learned, saves progress, advances the exercise and then shows either the result
 * view or the repeat view. The result view comes once the exercise index reaches the count.
 * onDataChanged switches the activity into extra-training mode when another mode is active and
 * resets the timer.
 */
package com.ixvebex.vokTrainer.Views;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.ExerciseManager;

public class ExtraTrainingView extends TrainingView {

	public ExtraTrainingView(MainActivity panel) {
		super(panel);
	}

	@Override
	public void showCaption() {
		setFormCaption(R.string.form_caption_extratraining2);
	}

	@Override
	protected void continueTraining() {
		activity.advanceExercise();
		if (activity.getExerciseIndex() >= activity.getExerciseCount()) {
			activity.showView(ExtraTrainingResultView.class, null, false);
		}
		else {
			activity.showView(ExtraTrainingRepeatView.class, null, true);
		}
	}

	/* (non-Javadoc)
	 * @see ScreenController#onDataChanged(java.lang.Class, long)
	 */
	@Override
	public void onDataChanged(Class<?> dataClass, long dataId) {
		super.onDataChanged(dataClass, dataId);
		// Re-initialising only on a mode mismatch keeps an extra training that is already active
		// from starting over.
		if (activity.trainingMode != activity.extraTrainingMode) {
			activity.initExtraTraining();
			resetTimer();
		}
	}

	@Override
	public boolean isLocked() {
		// SPECIAL_INDEX returns to the training plan; any other origin returns to the extra training
		// manager.
		if (activity.getTrainingOrigin() == ExerciseManager.SPECIAL_INDEX) {
			activity.showView(TrainingPlanView.class, null, false);
		}
		else {
			activity.showView(ExtraTrainingManagerView.class, null, false);
		}
		return true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_extratraining;
	}

	@Override
	protected void onPhaseFinished(int lastPhase) {
		// For example, lastPhase 2 marks the cards for repeat, while 0 or 1 marks them as learned.
		if (lastPhase > 1) {
			activity.markCardsForRepeat();
		}
		else {
			activity.markCardsLearned();
		}
		activity.saveProgress();
		continueTraining();
	}
}
