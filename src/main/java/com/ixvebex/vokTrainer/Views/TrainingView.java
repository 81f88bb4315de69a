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

	// TODO([training]) the answer page; for now the five rating buttons finish phases 0 to 4
	private static final int[] RATE_BUTTONS = { R.id.panel_eval_butt1, R.id.panel_eval_butt2,
			R.id.panel_eval_butt3, R.id.panel_eval_butt4, R.id.panel_eval_butt5 };

	@Override
	protected void onInit() {
		for (int id : RATE_BUTTONS)
			listenClickById(id);
	}

	@Override
	protected void onStatus(int id) {
		for (int i = 0; i < RATE_BUTTONS.length; i++)
			if (RATE_BUTTONS[i] == id)
				onPhaseFinished(i);
	}

	@Override
	public void refresh() {
		super.refresh();
		showCaption();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_extratraining;
	}
}
