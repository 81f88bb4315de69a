/*
 * Builds a flat list in which each unit row is followed by its page rows, and keeps rows in step
 * with the ListView positions so that a click maps back to a unit and page. Each row's checked
 * state mirrors its displayMode flag. A click flips the flag through updateFlags, saves in
 * editMode, notifies other screens and rebuilds the list. The caption button hands 1L to
 * resultListener and closes the calendar.
 */
package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.VocabTest;
import com.ixvebex.vokTrainer.download.ScreenController;

import java.util.ArrayList;

/**
 * Units and their pages of the open vocabulary set; pages are toggled in and out of a selection.
 * displayMode is the page flag the list toggles (1: learning vocabulary, 2: extra-training
 * selection); in editMode a change is the product's learning vocabulary and is saved at once.
 */
public class VocabularyListView extends ScreenController {
	/**
	 * Every flag query, count and update in this class passes displayMode, so changing it switches
	 * which flag the whole list shows and edits.
	 */
	protected int displayMode = 1;
	protected boolean editMode = true;

	private ListView listView;
	// unit and page of each row; page -1 is the row of the whole unit
	private final ArrayList<int[]> rows = new ArrayList<int[]>();

	public VocabularyListView(MainActivity activity) {
		super(activity);
	}

	@Override
	protected void onInit() {
		// Without a rootView, listView stays null and rebuildRows returns early every time.
		if (rootView == null)
			return;
		setFormCaption(R.string.form_trainingsplan_label_deinLernwortschatzBearbeiten);
		listView = rootView.findViewById(R.id.vocabularyListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listenItemClickById(R.id.vocabularyListView);
		listenClickById(R.id.buttonCaption);
	}

	/** Whether the list leaves out the pages without the flag. */
	protected boolean listsFlaggedOnly() {
		return false;
	}

	@Override
	public void refresh() {
		super.refresh();
		// Beside another screen (tablet panes) there is no opener to return to.
		setChildVisibility(R.id.buttonCaption, activity.currentView == this ? View.VISIBLE : View.GONE);
		rebuildRows();
	}

	private void rebuildRows() {
		VocabTest vocabulary = activity.getVocabulary();
		if (listView == null || vocabulary == null)
			return;
		// rows and texts grow together, so item i of the adapter is rows.get(i), which
		// onInnerItemClick relies on.
		rows.clear();
		ArrayList<String> texts = new ArrayList<String>();
		for (int unit = 0; unit < vocabulary.getGroupCount(); unit++) {
			// With filtering on, a unit whose hasFlagAt with page -1 is false is skipped together
			// with all its pages.
			if (listsFlaggedOnly() && !vocabulary.hasFlagAt(unit, -1, displayMode))
				continue;
			rows.add(new int[] { unit, -1 });
			// A unit row reads, for example, name + " (4 von 10)": the flagged count for
			// displayMode, then the unit's item count.
			texts.add(vocabulary.getGroupName(unit) + " (" + vocabulary.countFlagged(unit, displayMode) + " von "
					+ vocabulary.countGroupItems(unit) + ")");
			for (int page = 0; page < vocabulary.getGroupSize(unit); page++) {
				if (listsFlaggedOnly() && !vocabulary.hasFlagAt(unit, page, displayMode))
					continue;
				rows.add(new int[] { unit, page });
				texts.add("    " + vocabulary.getGroupDisplay(unit, page) + " (" + vocabulary.countItems(unit, page) + ")");
			}
		}
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, texts));
		// Checks are set from the stored flags after the adapter is attached, so the list shows
		// the saved state rather than the ListView's own toggle from the click.
		for (int i = 0; i < rows.size(); i++)
			listView.setItemChecked(i, vocabulary.hasFlagAt(rows.get(i)[0], rows.get(i)[1], displayMode));
	}

	@Override
	protected void onInnerItemClick(View view, int position, long id) {
		// Ignores positions that fall outside the current rows.
		if (position < 0 || position >= rows.size())
			return;
		// A unit row sets all its pages, or clears them when one of them is set.
		activity.updateFlags(rows.get(position)[0], rows.get(position)[1], displayMode);
		if (editMode) {
			activity.saveLearningVocabulary();
			// The training plan beside the tablet panes shows the new open cards.
			if (activity.currentView != null && activity.currentView != this)
				activity.currentView.refresh();
		}
		// Other screens learn of the change with type 1, the same type that onRowChanged here
		// answers by rebuilding.
		activity.notifyRowChanged(this, 1, displayMode);
		// The rebuild refreshes the counts in the unit rows and, when filtering, drops rows that
		// lost their flag.
		rebuildRows();
	}

	@Override
	public void onRowChanged(int type, int subType) {
		if (type == 1)
			rebuildRows();
	}

	@Override
	protected void onViewClick(int id) {
		if (id == R.id.buttonCaption) {
			if (resultListener != null)
				resultListener.putValue(1L, this);
			activity.closeCalendar();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_vokabelliste;
	}
}
