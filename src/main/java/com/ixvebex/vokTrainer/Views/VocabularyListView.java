package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;

import java.util.ArrayList;

/**
 * Units and their pages of the open vocabulary set; pages are toggled in and out of a selection.
 */
public class VocabularyListView extends ScreenController {
	protected int displayMode = 1;
	protected boolean editMode = true;

	public VocabularyListView(MainActivity panel) {
		super(panel);
	}

	// TODO([training]) pages and edit mode; for now one row per unit toggles the displayMode flag
	// of all its pages, and the buttonCaption button closes the list.
	@Override
	protected void onInit() {
		if (rootView == null)
			return;
		listenItemClickById(R.id.listView1);
		hideChild(R.id.noTrainingsAvailable);
		Button done = new Button(activity);
		done.setId(R.id.buttonCaption);
		listenClick(done);
		((ViewGroup) rootView.findViewById(R.id.buttonsView1)).addView(done);
	}

	@Override
	public void resetTimer() {
		super.resetTimer();
		ListView list = rootView == null ? null : (ListView) rootView.findViewById(R.id.listView1);
		if (list == null)
			return;
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < activity.getUnitCount(); i++)
			rows.add((activity.hasUnitFlag(i, displayMode) ? "\u2713 " : "") + activity.getUnitName(i));
		list.setAdapter(new ArrayAdapter<String>(activity, R.layout.cview_wortschatz_vokabelliste_listitem, rows));
	}

	@Override
	protected void onInnerItemClick(View view, int position, long id) {
		activity.updateFlags(position, -1, displayMode);
		resetTimer();
	}

	@Override
	protected void onStatus(int id) {
		if (id == R.id.buttonCaption) {
			if (state != null)
				state.putValue(1L, this);
			activity.closeCalendar();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_extratrainingmanager;
	}
}
