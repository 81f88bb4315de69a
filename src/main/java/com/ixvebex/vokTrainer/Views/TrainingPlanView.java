/*
 * Daily-training plan screen showing a progress pie, open and total card counts, an open-cards
 * label and two generated buttons: one starts the daily training and one opens the vocabulary
 * editor. refresh reads whether today's training is done and updates the progress display. It
 * updates the start button unless the activity is busy, in which case onHide does it later through
 * needsRefresh. It then sets flag 64 and rebuilds the buttons. On tablets the editor is a content
 * overlay toggled by isFullscreen. selected records whether that overlay is open so getMenuId can
 * report 4, and pendingShow makes the next onActiveChanged refresh this screen.
 */
package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.data.FormatUtils;
import com.ixvebex.vokTrainer.data.TreeNode;
import com.ixvebex.vokTrainer.download.ScreenController;

import java.util.ArrayList;

public class TrainingPlanView extends ScreenController {

	public TrainingPlanView(MainActivity activity) {
		super(activity);
	}

	/**
	 * Flag 64 is set on the first refresh; later calls find it set and do nothing.
	 */
	private void markPlanShown() {
		if (!activity.hasFlag(64)) {
			activity.setFlag(64);
		}
	}

	private boolean hasDoneCards = false;

	boolean needsRefresh = false;
	boolean hasCards = false;
	private boolean pendingShow;
	private View nextButton;

	/**
	 * Start is enabled only when the activity reports training available for arguments -1 and 1
	 * and open cards exist. When today's training is done, an info message is shown as well.
	 */
	private void refreshState() {
		hasCards = activity.hasOpenCards(false);
		setNextButtonEnabled(activity.isTrainingAvailable(-1, 1) && hasCards);
		if (hasDoneCards) {
			activity.showInfo(getCaption(R.string.form_trainingsplan_selectedCardsDone));
		}
		updateOpenCardsLabel();
	}

	/**
	 * A disabled button is dimmed to 30% opacity and an enabled one is restored to full. Nothing
	 * happens before rebuildButtons has assigned nextButton.
	 */
	private void setNextButtonEnabled(boolean isEnabled) {
		if (nextButton != null) {
			nextButton.setEnabled(isEnabled);
			if (isEnabled) {
				nextButton.setAlpha(1.0f);
			}
			else {
				nextButton.setAlpha(0.3f);
			}
		}
	}

	private void updateOpenCardsLabel() {
		TextView textView = rootView.findViewById(R.id.wordpoolitemtexttrans);
		if (textView != null) {
			String text = getCaption(R.string.form_trainingsplan_label_offeneKarten);
			if (text != null) {
				// The localised label is a format pattern whose single argument is the open-card
				// count as a string; for example, 12 becomes "12".
				textView.setText(FormatUtils.format(text, new Object[] { String.valueOf(activity.getOpenCardCount()) }));
			}
		}
	}

	/**
	 * Each call removes and re-inflates both buttons, sizing each one square at getWidthPx. The
	 * start state is re-applied at the end because nextButton now refers to the freshly inflated
	 * view.
	 */
	private void rebuildButtons() {
		ViewGroup buttonsView1 = rootView.findViewById(R.id.buttonsView1);
		if (buttonsView1 != null) {
			int w = getWidthPx();
			buttonsView1.removeAllViews();
			for(int i = 0; i < 2; i+=1) {
				View view = inflateView(R.layout.cview_homescreen_button_icon);
				buttonsView1.addView(view);
				View button = view.findViewById(R.id.buttonFrame);
				if (button != null) {
					setSize(button, w, w);
					listenClick(button);
					styleButton(button, i);
				}
			}
			setNextButtonEnabled(activity.isTrainingAvailable(-1, 1) && hasCards);
		}
	}

	private void styleButton(View button, int index) {
		// The DisplayStyle tag carries groupIndex, which onClick uses to tell the buttons apart.
		// Index 0 is also remembered as nextButton.
		DisplayStyle info = new DisplayStyle();
		if (index == 0) {
			setImageRes(button, R.drawable.trainingstarten_icn400);
			setText(button, activity.getLocalizedString(R.string.form_trainingsplan_button_tagestrainingStarten));
			info.backgroundColor = 0xff24799f;
			info.textColor = 0xff36abe0;
			setLowerColor(button, info.textColor);
			setFrameColor(button, info.textColor);
			info.groupIndex = index;
			button.setTag(info);
			nextButton = button;
		}
		else if (index == 1) {
			setImageRes(button, R.drawable.kartenhinzufuegen_icn400);
			setText(button, activity.getLocalizedString(R.string.form_trainingsplan_label_deinLernwortschatzBearbeiten));
			info.backgroundColor = 0xff596b74;
			info.textColor = 0xff819aa6;
			setLowerColor(button, info.textColor);
			setFrameColor(button, info.textColor);
			info.groupIndex = index;
			button.setTag(info);
		}
		else {
			setText(button, "Button #" + String.valueOf(index + 1));
		}
		listenTouch(button);
	}

	/**
	 * On tablets the editor overlay is toggled through isFullscreen, and its boolean result is
	 * ignored here. On phones the editor opens as a separate view.
	 */
	public void openVocabularyEditor() {
		if (activity.isTablet()) {
			isFullscreen();
		}
		else {
			activity.openView(this, LearningVocabularyView.class, null);
		}
	}

	public void showProgress() {
		if (rootView != null) {
			// Here availability alone decides; refreshState, called later in refresh, also
			// requires open cards.
			setNextButtonEnabled(activity.isTrainingAvailable(-1, 1));
			CCustomProgressPie progressPie = rootView.findViewById(R.id.cCustomProgressPie1);
			if (progressPie != null) {
				ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
				// The cards collected with argument 1 feed both the pie values and the counts, and
				// the list is cleared once counting is done.
				activity.collectCards(nodes, 1);
				float[] values = new float[4];
				// The pie is updated only when computeProgress reports success; otherwise it keeps
				// its previous values.
				if (activity.computeProgress(values, true, nodes)) {
					progressPie.setPieValues(values);
				}
				int[] cardCounts = new int[2];
				activity.countCards(cardCounts, nodes);
				nodes.clear();
				updateOpenCardsLabel();
				TextView openCards = rootView.findViewById(R.id.textViewNumCards);
				if (openCards != null) {
					// When today's training is done, the two labels show a percentage, such as
					// "75" and the percent sign. Otherwise they show cardCounts[0] and "/" plus
					// cardCounts[1], such as "12" and "/40".
					if (hasDoneCards) {
						openCards.setText(String.valueOf(activity.getProgressPercent()));
					}
					else {
						openCards.setText(String.valueOf(cardCounts[0]));
					}
				}
				TextView cardCount = rootView.findViewById(R.id.textView5);
				if (cardCount != null) {
					if (hasDoneCards) {
						cardCount.setText(getCaption(R.string.generic_prozentzeichen));
					}
					else {
						cardCount.setText("/" + String.valueOf(cardCounts[1]));
					}
				}
			}
		}
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
	public void onActiveChanged(boolean isVisible) {
		// A refresh deferred while the editor overlay was opened runs on the next active change,
		// whatever isVisible says.
		if (pendingShow) {
			pendingShow = false;
			refresh();
		}
	}

	@Override
	public boolean isLocked() {
		activity.showView(HomeScreen.class, null, false);
		return true;
	}

	@Override
	public void refresh() {
		setFormCaption(R.string.form_caption_tagestraining0);
		activity.setNavigationEnabled(true);
		// Must be read before showProgress and refreshState, since both branch on it.
		hasDoneCards = activity.isDailyTrainingDone();
		showProgress();
		// While the activity is busy, the button update is postponed to onHide through
		// needsRefresh.
		if (!activity.isBusy()) {
			refreshState();
		}
		else {
			needsRefresh = true;
		}
		markPlanShown();
		rebuildButtons();
	}

	@Override
	protected int getLayoutId() {
		return activity.isTablet() ? R.layout.cview_trainingsplan1_tablet : R.layout.cview_trainingsplan1;
	}

	@Override
	protected void onInit() {
		super.onInit();
		if (rootView != null) {
			setFormCaption(R.string.form_caption_tagestraining0);
		}
	}

	@Override
	public void onHide() {
		super.onHide();
		if (needsRefresh) {
			needsRefresh = false;
			refreshState();
		}
	}

	@Override
	public void onClick(View view) {
		// Views without a DisplayStyle tag are ignored. The start button does nothing while there
		// are no open cards.
		if (view.getTag() != null) {
			DisplayStyle info = (DisplayStyle) view.getTag();
			if (info.groupIndex == 0) {
				if (hasCards) {
					activity.trackEvent("tagestraining/starten", "tagestraining");
					activity.showView(WordPoolStartView.class, null, false);
				}
			}
			else if (info.groupIndex == 1) {
				openVocabularyEditor();
			}
		}
	}

	@Override
	public void onRelease() {
		super.onRelease();
		selected = false;
	}

	@Override
	public int getMenuId() {
		// Tablets report 4 while the editor overlay is open and 0 otherwise; phones always report
		// 3.
		return activity.isTablet() ? (selected ? 4 : 0) : 3;
	}

	@Override
	public void onCreateMenu() {
		// Creating the menu clears the overlay flag before refreshing the menu, so tablets fall
		// back to menu id 0.
		selected = false;
		activity.refreshMenu();
	}

	private boolean selected;

	@Override
	public boolean isFullscreen() {
		if (activity.isTablet()) {
			activity.trackEvent("tagestraining/lernwortschatz", "tagestraining");
			ScreenController editView = activity.getScreen(TrainingPlanEditView.class);
			if (editView != null) {
				View editRoot = editView.createView();
				// This method treats a parent on the root as the overlay being open.
				if (editRoot.getParent() == null) {
					editView.resetTimer();
					editView.refresh();
					pendingShow = true;
					activity.showContentOverlay(editRoot);
					selected = true;
				}
				else {
					selected = false;
					activity.hideContentOverlay();
				}
				activity.refreshMenu();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isSelectable() {
		// On phones the vocabulary editor is reached through the settings click handler; tablets
		// return false with no action.
		if (!activity.isTablet()) {
			activity.trackEvent("tagestraining/lernwortschatz", "tagestraining");
			activity.onEinstellungenClick(null);
			return true;
		}
		return false;
	}
}
