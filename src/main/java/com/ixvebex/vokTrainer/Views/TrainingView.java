package com.ixvebex.vokTrainer.Views;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;

/**
 * Answer step of a training card. Subclasses choose the caption and where the training goes on.
 */
public class TrainingView extends ScreenController {

	public TrainingView(MainActivity panel) {
		super(panel);
	}

	// TODO([training])
	public static void prepare(MainActivity activity, ScreenController from) {
	}

	public void showCaption() {
		setFormCaption(R.string.form_caption_tagestraining1);
	}

	// TODO([training])
	protected void continueTraining() {
	}

	// TODO([training])
	protected void onPhaseFinished(int lastPhase) {
		continueTraining();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_extratraining;
	}
}
