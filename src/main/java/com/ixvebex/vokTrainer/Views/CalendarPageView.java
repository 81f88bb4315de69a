/*
 * Shows a calendar screen whose date comes from a value passed to onRefresh, and remembers the
 * shown date when button1 is pressed. refresh disables the calendar and posts applyDate with a 5
 * ms delay. applyDate re-enables the calendar and sets selectedDate, or
 * TimeUtils.daysFromNowMillis(0) when selectedDate is 0. A non-null dateHandler marks an update as
 * pending, so several refresh calls before it runs post only one task. On button1 the date on
 * screen is copied into lastTime before the activity closes the calendar.
 */
package com.ixvebex.vokTrainer.Views;

import android.os.Handler;
import android.widget.CalendarView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;
import com.ixvebex.vokTrainer.download.TimeUtils;

public class CalendarPageView extends ScreenController {

	public CalendarPageView(MainActivity panel) {
		super(panel);
	}

	private CalendarView findCalendar() {
		if (rootView == null) {
			return null;
		}
		return rootView.findViewById(R.id.calendarView1);
	}

	private void storeShownDate() {
		CalendarView calendar = findCalendar();
		if (calendar != null) {
			lastTime = calendar.getDate();
		}
	}

	private void scheduleDateUpdate() {
		// A pending update already exists while dateHandler is set, so no second task is posted.
		if (dateHandler == null) {
			dateHandler = new Handler();
			dateHandler.postDelayed(applyDateRunnable, 5);
		}
	}

	private Handler dateHandler = null;

	private Runnable applyDateRunnable = new Runnable() {
		@Override
		public void run() {
			applyDate();
		}
	};

	private void applyDate() {
		// Clearing dateHandler here lets the next refresh schedule a fresh update.
		if (dateHandler != null) {
			dateHandler.removeCallbacks(applyDateRunnable);
			dateHandler = null;
			setChildEnabled(R.id.calendarView1, true);
			CalendarView calendar = findCalendar();
			if (calendar != null) {
				// Exceptions from setDate are swallowed, and the calendar keeps the date it
				// already showed.
				try {
					if (selectedDate != 0) {
						calendar.setDate(selectedDate);
					}
					else {
						calendar.setDate(TimeUtils.daysFromNowMillis(0));
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	public long selectedDate = 0;

	@Override
	protected void onViewClick(int status) {
		switch (status) {
		case (R.id.button1): {
			storeShownDate();
			activity.closeCalendar();
			break;
		}
		}
	}

	@Override
	public void onRefresh(Object refreshData) {
		// Only a long payload replaces selectedDate; any other refreshData keeps the previous
		// value.
		if (isInstanceOf(refreshData, long.class)) {
			selectedDate = (Long) refreshData;
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		setChildEnabled(R.id.calendarView1, false);
		scheduleDateUpdate();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_calendar;
	}

	@Override
	protected void onInit() {
		if (rootView != null) {
			listenClickById(R.id.button1);
		}
	}
}
