/*
 * Shows the answer page of the current card in a WebView and turns taps into a lastPhase value for
 * onPhaseFinished, which by default goes on to WordPoolCardView. prepare creates the next screen
 * and loads its page early. refresh reloads the page, hides the rating buttons during daily
 * training and updates the progress. loadPage does nothing while webView is null, which is the
 * case until onInit has set it.
 */
package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.webkit.WebView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;

/**
 * Answer step of a training card: the card's answer page. In the daily training a tap on the card
 * goes on to the rating (WordPoolCardView); otherwise the buttons 1 (nicht gewusst) to 5 (sicher
 * gewusst) end the card's phase with lastPhase = 5 - rating, so phases 0 and 1 are ratings 5 and 4.
 * Subclasses choose the caption and where the training goes on.
 */
public class TrainingView extends ScreenController {
	WebView webView;

	public TrainingView(MainActivity activity) {
		super(activity);
	}

	/** Called by the start page before it loads: the answer page of the same card loads ahead. */
	public static void prepare(MainActivity activity, ScreenController from) {
		// Only a WordPoolStartView names its follow-up screen; any other caller gets the
		// TrainingView screen itself.
		Class<?> next = from instanceof WordPoolStartView ? ((WordPoolStartView) from).nextScreen : TrainingView.class;
		ScreenController screen = activity.getScreen(next);
		// The instanceof check also skips the load when getScreen returns null or a screen that is
		// not a TrainingView.
		if (screen instanceof TrainingView) {
			screen.createView();
			((TrainingView) screen).loadPage();
		}
	}

	public void showCaption() {
		setFormCaption(R.string.form_caption_tagestraining2);
	}

	protected void continueTraining() {
		activity.showView(WordPoolCardView.class, null, false);
	}

	protected void onPhaseFinished(int lastPhase) {
		continueTraining();
	}

	private boolean isDailyTraining() {
		return activity.trainingMode == activity.dailyTrainingMode;
	}

	void loadPage() {
		if (webView == null)
			return;
		String html = activity.getHtmlFile(-1);
		String path = activity.getContentPath() + html;
		// When there is no html name or the file is missing, about:blank is loaded, so the
		// previous card's page does not stay visible.
		webView.loadUrl(html != null && activity.fileExists(path) ? "file://" + path : "about:blank");
	}

	@Override
	public void refresh() {
		super.refresh();
		showCaption();
		// In daily training the buttons are hidden, and a tap on the overlay is the only way to go
		// on.
		setChildVisibility(R.id.evalButtonsContainer, isDailyTraining() ? View.GONE : View.VISIBLE);
		WordPoolCardView.updateProgress(activity, this);
		loadPage();
	}

	@Override
	protected void onInit() {
		super.onInit();
		webView = rootView.findViewById(R.id.webView1);
		listenClickById(R.id.webViewOverlay);
		listenClickById(R.id.panel_eval_butt1);
		listenClickById(R.id.panel_eval_butt2);
		listenClickById(R.id.panel_eval_butt3);
		listenClickById(R.id.panel_eval_butt4);
		listenClickById(R.id.panel_eval_butt5);
	}

	@Override
	protected void onViewClick(int id) {
		// Outside daily training a tap on the overlay does nothing. Button n gives lastPhase 5 -
		// n; for example, button 2 gives 3.
		if (id == R.id.webViewOverlay) {
			if (isDailyTraining())
				onPhaseFinished(0);
		} else if (id == R.id.panel_eval_butt1)
			onPhaseFinished(4);
		else if (id == R.id.panel_eval_butt2)
			onPhaseFinished(3);
		else if (id == R.id.panel_eval_butt3)
			onPhaseFinished(2);
		else if (id == R.id.panel_eval_butt4)
			onPhaseFinished(1);
		else if (id == R.id.panel_eval_butt5)
			onPhaseFinished(0);
	}

	@Override
	public boolean isLocked() {
		// Every call opens TrainingPlanView as a side effect and answers true.
		activity.showView(TrainingPlanView.class, null, false);
		return true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_extratraining;
	}
}
