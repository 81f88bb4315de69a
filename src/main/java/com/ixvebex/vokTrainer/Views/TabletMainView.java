/*
 * Hosts the extra-training manager and config screens side by side on the tablet layout. At init,
 * each panel's view goes into the left or right container. Show requests for either class are
 * accepted and become an in-place refresh of the matching panel instead of a screen switch.
 * Data-change and timer-reset calls are forwarded to each panel that was found.
 */
package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.widget.RelativeLayout;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;

public class TabletMainView extends ScreenController {

	ScreenController managerPanel;
	ScreenController configPanel;
	RelativeLayout leftContainer;
	RelativeLayout rightContainer;

	public TabletMainView(MainActivity activity) {
		super(activity);
	}

	/**
	 * Runs the panel's lifecycle calls in a fixed order: createView, onRelease, resetTimer,
	 * onDataReady, refresh and onRefresh. refreshData goes to both data steps.
	 */
	private void refreshPanel(ScreenController panel, Object refreshData) {
		panel.createView();
		panel.onRelease();
		panel.resetTimer();
		panel.onDataReady(refreshData);
		panel.refresh();
		panel.onRefresh(refreshData);
	}

	@Override
	protected void onViewClick(int state) {
	}

	/* (non-Javadoc)
	 * @see ScreenController#onDataChanged(java.lang.Class, long)
	 */
	@Override
	public void onDataChanged(Class<?> dataClass, long dataId) {
		if (managerPanel != null) {
			managerPanel.onDataChanged(dataClass, dataId);
		}
		if (configPanel != null) {
			configPanel.onDataChanged(dataClass, dataId);
		}
	}

	@Override
	public boolean acceptsClass(Class<?> classRef) {
		return classRef.equals(ExtraTrainingManagerView.class) || classRef.equals(ExtraTrainingConfigView.class);
	}

	@Override
	public boolean acceptsInstance(Class<?> cls, Object refreshData) {
		// The result is true for every class, even one that matches neither branch, in which case
		// no panel is refreshed.
		boolean wasClaimed = true;
		if (cls.equals(ExtraTrainingManagerView.class)) {
			refreshPanel(managerPanel, refreshData);
		}
		else if (cls.equals(ExtraTrainingConfigView.class)) {
			refreshPanel(configPanel, refreshData);
		}
		return wasClaimed;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_tablet;
	}

	@Override
	protected void onInit() {
		super.onInit();
		if (rootView != null) {
			leftContainer = rootView.findViewById(R.id.viewMainSceneLeft);
			rightContainer = rootView.findViewById(R.id.viewMainSceneRight);
			// The panels come from the activity's screen lookup; a null result leaves that side
			// empty, and the forwarding methods skip it.
			managerPanel = activity.getScreen(ExtraTrainingManagerView.class);
			if (managerPanel != null) {
				View managerRoot = managerPanel.createView();
				leftContainer.addView(managerRoot);
			}
			configPanel = activity.getScreen(ExtraTrainingConfigView.class);
			if (configPanel != null) {
				View configRoot = configPanel.createView();
				rightContainer.addView(configRoot);
			}
		}
	}

	@Override
	public void resetTimer() {
		super.resetTimer();
		if (managerPanel != null) {
			managerPanel.resetTimer();
		}
		if (configPanel != null) {
			configPanel.resetTimer();
		}
	}
}
