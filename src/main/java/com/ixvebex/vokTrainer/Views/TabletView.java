/*
 * Shows the extra training manager and config screens side by side in a left and a right panel.
 * The constructor takes both from the activity, sets their currentClass to TabletView and gives
 * both one shared ReloadListener. Any result either of them reports rebuilds the manager list and
 * re-syncs the config panel. acceptsClass claims both screens, and acceptsInstance refreshes the
 * matching pane in place. The right panel is hidden while no training is selected or none exist.
 */
package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.widget.RelativeLayout;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.ScreenController;
import com.ixvebex.vokTrainer.data.ExerciseManager;
import com.ixvebex.vokTrainer.data.ExtraTrainingElement;

public class TabletView extends ScreenController
{
    RelativeLayout leftPanel;
    RelativeLayout rightPanel;
    ScreenController managerView, configView;

    public TabletView(MainActivity activity)
    {
        super(activity);

        // One listener shared by both panes, so a result from either one reloads the whole tablet
        // layout.
        ReloadListener listener = new TabletView.ReloadListener();

        this.managerView = activity.getScreen(ExtraTrainingManagerView.class);
        if(null != managerView)
        {
            managerView.currentClass = TabletView.class;
            managerView.resultListener = listener;
        }

        configView = activity.getScreen(ExtraTrainingConfigView.class);
        if(null != configView)
        {
            configView.currentClass = TabletView.class;
            configView.resultListener = listener;
        }
    }

    @Override
    public boolean isLocked()
    {
        activity.showView(HomeScreen.class, null, false);
        return true;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.view_tablet;
    }

    @Override
    protected void onInit()
    {
        super.onInit();

        if(null == rootView) return;

        leftPanel = rootView.findViewById(R.id.viewMainSceneLeft);
        rightPanel = rootView.findViewById(R.id.viewMainSceneRight);

        // Each pane's view is created and added on every init of this screen.
        if(null != managerView)
        {
            View managerRoot = managerView.createView();
            leftPanel.addView(managerRoot);
        }
        if(null != configView)
        {
            View configRoot = configView.createView();
            rightPanel.addView(configRoot);
        }
    }

    @Override
    public void resetTimer()
    {
        super.resetTimer();

        // With nothing selected (index below 0), the first entry is selected when it exists, so
        // the config pane has a training to show.
        if(activity.getSelectedTrainingIndex() < 0)
        {
            ExerciseManager mgr = activity.getExtraTrainingManager();
            if(null != mgr)
            {
                ExtraTrainingElement training = mgr.getEntry(0);
                if(null != training)
                {
                    this.activity.selectTraining(training);
                }
            }
        }

        if(null != managerView)
        {
            managerView.resetTimer();
        }
        if(null != configView)
        {
            configView.resetTimer();
        }
    }

    /**
     * The order matters. The pane keeps its view, and onRefresh comes last so its parameters fill
     * the views.
     */
    private void refreshView(ScreenController controller, Object parameters)
    {
        controller.resetTimer();
        controller.onDataReady(parameters);
        controller.refresh();
        controller.onRefresh(parameters);
    }

    @Override
    public boolean acceptsClass(Class<?> viewClass)
    {
        if(viewClass.equals(ExtraTrainingManagerView.class))
        {
            return true;
        }
        if(viewClass.equals(ExtraTrainingConfigView.class))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onDataChanged(Class<?> dataClass, long dataId)
    {
        if(null != managerView)
        {
            managerView.onDataChanged(dataClass, dataId);
        }

        if (null != configView)
        {
            configView.onDataChanged(dataClass, dataId);
        }
    }

    /**
     * Always reports acceptance. A class other than the two panes refreshes nothing.
     */
    @Override
    public boolean acceptsInstance(Class<?> viewClass, Object parameters)
    {
        if(viewClass.equals(ExtraTrainingManagerView.class))
        {
            refreshView(managerView, parameters);
        }
        else if(viewClass.equals(ExtraTrainingConfigView.class))
        {
            refreshView(configView, parameters);
        }
        return true;
    }

    @Override
    public void refresh()
    {
        super.refresh();

        updateConfigPanel();

        setFormCaption(R.string.form_caption_extratraining_config);

        if(null != managerView)
        {
            managerView.refresh();
        }
        if (null != configView)
        {
            configView.refresh();
        }
    }

    /**
     * The right panel is visible only with a non-negative selected index and at least one entry,
     * and only then is the current training pushed into it. Exceptions are printed, and the panel
     * keeps its previous visibility.
     */
    private void updateConfigPanel()
    {
        try
        {
            if(activity.getSelectedTrainingIndex() < 0)
            {
                rightPanel.setVisibility(View.INVISIBLE);
            }
            else if (activity.getExtraTrainingManager().entryCount() == 0)
            {
                rightPanel.setVisibility(View.INVISIBLE);
            }
            else
            {
                rightPanel.setVisibility(View.VISIBLE);
                if(null != configView)
                {
                    configView.onRefresh(activity.getCurrentTraining());
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The id and the value are ignored, so results 1 to 4 all trigger the same reload of the list
     * and the config panel.
     */
    private class ReloadListener extends ResultListener
    {
        @Override
        public void putValue(long id, Object value)
        {
            if(managerView != null)
            {
                managerView.resetTimer();
            }

            updateConfigPanel();
        }
    }
}
