/*
 * Lists the activity's extra trainings and lets the user pick, create or delete one. The adapter
 * holds only null placeholders sized by entryCount, and each row fetches its training from the
 * manager by position, so populateList must run again whenever the count changes. Picking a row or
 * creating a training selects it on the activity and reports 3 or 1 to resultListener before
 * opening the config screen. The per-row popup leads to a delete confirmation.
 * DeleteConfirmListener removes the current training, restores the earlier selection, rebuilds the
 * list and reports 2.
 */
package com.ixvebex.vokTrainer.Views;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.ScreenController;
import com.ixvebex.vokTrainer.download.TimeUtils;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.data.ExerciseManager;
import com.ixvebex.vokTrainer.data.ExtraTrainingElement;
import com.ixvebex.vokTrainer.data.FormatUtils;
import com.ixvebex.vokTrainer.data.IndexHolder;

import java.util.ArrayList;

public class ExtraTrainingManagerView extends ScreenController {
    ListView listView;
    /**
     * Holds only nulls; its size alone sets how many rows the list shows.
     */
    ArrayList<Object> items = null;

    /**
     * Selection from before a row's popup was opened, put back after a delete.
     */
    ExtraTrainingElement selectedTraining;

    public ExtraTrainingManagerView(MainActivity context)
    {
        super(context);
    }

    /**
     * Always sends the user to the home screen and reports the screen as locked.
     */
    @Override
    public boolean isLocked()
    {
        activity.showView(HomeScreen.class, null, false);
        return true;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.cview_extratrainingmanager;
    }

    @Override
    protected void onInit()
    {
        if(null == rootView) return;

        // Daten für Listener in View einfüllen
        listenItemClickById(R.id.listView1);

        this.listView = rootView.findViewById(R.id.listView1);
        if(null != this.listView)
        {
            // getTrainingManager() returns the activity's training manager, and its entry count sizes the
            // list.
            populateList(this.getTrainingManager().entryCount());
        }
    }

    public ExerciseManager getTrainingManager()
    {
        return activity.getExtraTrainingManager();
    }

    /**
     * A position without an entry does nothing. Otherwise the training is selected and the list
     * redrawn so the highlight moves.
     */
    @Override
    protected void onInnerItemClick(View sender, int itemIndex, long id)
    {
        ExtraTrainingElement element = this.getTrainingManager().getEntry(itemIndex);

        if(null != element)
        {
            activity.selectTraining(element);
            listView.invalidateViews();

            if(resultListener != null)
            {
                resultListener.putValue(3L, this);
            }

            activity.trackEvent("extratraining/extratraining_ID", "extratraining");
            activity.openView(this, ExtraTrainingConfigView.class, element);
            return;
        }
    }

    @Override
    public void resetTimer()
    {
        // Each reset rebuilds the list from the current entry count and recreates the create
        // button.
        super.resetTimer();

        activity.setNavigationEnabled(true);
        populateList(this.getTrainingManager().entryCount());

        createButtons();
    }

    @Override
    public void refresh()
    {
        super.refresh();
        updateLabels();
    }

    private void updateLabels()
    {
        setFormCaption(R.string.form_caption_extratraining_manager);
        setTextOf(R.id.textView1X, activity.getLocalizedString(R.string.form_extratraining_emptystate_caption));
        setTextOf(R.id.textView2X, activity.getLocalizedString(R.string.form_extratraining_emptystate_text));
    }

    /**
     * Builds a single square button. Its DisplayStyle tag marks it as the create button for
     * onClick.
     */
    private void createButtons()
    {
        if(null == rootView) return;

        final int buttonsCount = 1;

        ViewGroup panel = rootView.findViewById(R.id.buttonsView1);
        if(null == panel) return;

        int widthPx = getWidthPx();

        panel.removeAllViews();
        for(int ii = 0; ii < buttonsCount; ii ++)
        {
            View nextButtonView = inflateView(R.layout.cview_homescreen_button_icon);
            panel.addView(nextButtonView);
            View button = nextButtonView.findViewById(R.id.buttonFrame);
            if(button != null)
            {
                setSize(button, widthPx, widthPx);
                listenClick(button);
                setupButton(button, ii);
            }
        }
    }

    private void setupButton(View button, int i)
    {
        DisplayStyle bstyle = new DisplayStyle();
        if(i == 0)
        {
            setImageRes(button, R.drawable.pruefungstraininganlegen_icn400);
            setText(button, activity.getLocalizedString(R.string.form_extratrainingmanager_button_neuesExtratraining));
            bstyle.backgroundColor = 0xFF24799F;
            bstyle.textColor = 0xFF36ABE0;

            setLowerColor(button, bstyle.textColor);
            setFrameColor(button, bstyle.textColor);

            bstyle.groupIndex = i;
            button.setTag(bstyle);
        }

        listenTouch(button);
    }

    /**
     * The empty-state block is visible only while the manager has zero entries.
     */
    private void updateEmptyState()
    {
        setChildShown(R.id.noTrainingsAvailable, (getTrainingManager().entryCount()==0));
    }

    /**
     * A null training, or a null or empty title, falls back to the default name caption.
     */
    private String trainingName(ExtraTrainingElement training)
    {
        if((null == training) || (null==training.titleNew) || (training.titleNew.isEmpty()))
        {
            return getCaption(R.string.form_training_create_defaultname);
        }
        else
        {
            return training.titleNew;
        }
    }

    /**
     * Remembers the current selection, then selects the row's training. The delete confirmation
     * acts on activity.getCurrentTraining, so this selection is what gets removed.
     */
    private void showPopupMenu(View sender, IndexHolder indexHolder)
    {
        ExtraTrainingElement element = getTrainingManager().getEntry(indexHolder.index);
        if(null != element)
        {
            // Bisherige Auswahl merken, um sie nach dem Löschen wiederherzustellen
            selectedTraining = getTrainingManager().getEntry(activity.getSelectedTrainingIndex());
            activity.selectTraining(element);

            PopupMenu menu = new PopupMenu(activity, sender);
            menu.getMenuInflater().inflate(R.menu.popup_menu_extratraining, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // The listener ignores which item was chosen; any item opens the delete
                    // confirmation.
                    activity.showConfirmation(getCaption(R.string.form_extratrainingconfig_message_text_extratrainingLoeschen), new DeleteConfirmListener());
                    return true;
                }
            });
            menu.show();
        }
    }

    /**
     * For a count of 3 the list becomes [null, null, null], giving three rows whose contents
     * getView reads from the manager by position.
     */
    private void populateList(int count)
    {
        if((null != listView) && (null != rootView))
        {
            // Populate
            this.items = new ArrayList<Object>();

            for(int ii = 0; ii < count; ii ++)
            {
                items.add(null);
            }

            final TrainingListAdapter adapter = new TrainingListAdapter(rootView.getContext(), R.layout.cview_extratrainingmanager_listitem, items);
            listView.setAdapter(adapter);
            updateEmptyState();

            // Scrolls to the selected training. Any exception from setSelection is swallowed,
            // leaving the scroll position unchanged.
            try
            {
                if(null != listView)
                {
                    if(this.getTrainingManager().entryCount() > 0)
                    {
                        listView.setSelection(activity.getSelectedTrainingIndex());
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    @Override
    public void onClick(View sender)
    {
        super.onClick(sender);

        // A DisplayStyle tag means the create button. Any other tag is taken to be the IndexHolder
        // of a row's popup icon.
        if(sender.getTag() != null)
        {
            if(sender.getTag() instanceof DisplayStyle)
            {
                createTraining(null);
            }
            else
            {
                showPopupMenu(sender, (IndexHolder)sender.getTag());
            }
        }
    }



    /**
     * Acts only when the confirmation reports id 0.
     */
    private class DeleteConfirmListener extends ResultListener
    {
        @Override
        public void putLabel(long id, String value)
        {
            if(id == 0)
            {
                ExtraTrainingElement training = activity.getCurrentTraining();
                if(null != training)
                {
                    getTrainingManager().remove(training);

                    // Puts back the training that was selected before showPopupMenu changed the
                    // selection.
                    activity.selectTraining(selectedTraining);

                    populateList(getTrainingManager().entryCount());

                    if(resultListener != null)
                    {
                        resultListener.putValue(2L, this);
                    }
                }
            }
        }
    }

    private class TrainingListAdapter extends ArrayAdapter<Object>
    {
        public TrainingListAdapter(Context context, int textViewResourceId,  ArrayList<Object> items)
        {
            super(context, textViewResourceId, items);
        }

        /**
         * Shared by all rows; every getView call reassigns it before use.
         */
        ItemHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            // A new row binds its holder and attaches the popup click listener once. Recycled rows
            // keep that listener and only get a new IndexHolder.
            if (v == null)
            {
                v = inflater.inflate(R.layout.cview_extratrainingmanager_listitem, null);
                holder = new ItemHolder();

                holder.highlighted = false;

                holder.nameView = v.findViewById(R.id.textView1);
                holder.dueView = v.findViewById(R.id.textView2);
                holder.countView = v.findViewById(R.id.textView3);

                v.setTag(holder);

                ImageView popupMenu = v.findViewById(R.id.imageViewPopup);
                if(null != popupMenu)
                {
                    popupMenu.setTag(new IndexHolder(position));
                    listenClick(popupMenu);
                }



            }
            else
            {
                holder = (ItemHolder)v.getTag();

                // Wiederverwendete Zeilen auf die aktuelle Position umstellen
                ImageView popupMenu = v.findViewById(R.id.imageViewPopup);
                if(null != popupMenu)
                {
                    // Without this, a recycled row's popup would act on the position the row had
                    // before.
                    popupMenu.setTag(new IndexHolder(position));
                }
            }

            final ExtraTrainingElement training = getTrainingManager().getEntry(position);
            if(training != null)
            {
                // The background changes only when the highlighted state flips, which
                // holder.highlighted tracks per row.
                if(position == activity.getSelectedTrainingIndex())
                {
                   if(!holder.highlighted)
                   {
                       holder.highlighted = true;
                       v.setBackgroundResource(R.drawable.listitem_light_blue);
                   }
                }
                else
                {
                   if(holder.highlighted)
                   {
                       holder.highlighted = false;
                       v.setBackgroundResource(0);
                   }
                }

                if(holder.nameView != null)
                {
                    String daterow = FormatUtils.format(getCaption(R.string.form_extratrainingmanager_label_faelligam), trainingName(training), training.targetDate);
                    TextView nameView = holder.nameView;
                    nameView.setText(daterow);

                    long targetMillis = FormatUtils.parseDate(training.targetDate, activity.getApplicationContext());

                    // A target date before today takes the overdue colour first. Otherwise a
                    // started training takes a second colour, and the rest use the default font
                    // colour.
                    if(TimeUtils.isBefore(targetMillis, TimeUtils.daysFromNowMillis(0)))
                    {
                        nameView.setTextColor(0xFFFF614D);
                    }
                    else if(training.started == true)
                    {
                        nameView.setTextColor(0xFF6EE098);
                    }
                    else
                    {
                        nameView.setTextColor(activity.getResources().getColor(R.color.default_font_color));
                    }
                }

                if(holder.dueView != null)
                {
                    // Shows the selection size against the activity's total card count.
                    String dueRow = FormatUtils.format(getCaption(R.string.form_extratrainingmanager_label_karten), training.selection.size(), activity.getTotalCardCount());
                    holder.dueView.setText(dueRow);
                }

                if(holder.countView != null)
                {
                    // Open cards are the entries left in itemList.
                    int openCount = training.itemList.size();

                    String countRow = FormatUtils.format(getCaption(R.string.form_extratrainingmanager_label_offeneKarten), openCount);
                    holder.countView.setText(countRow);
                }
            }

            return v;
        }

        private class ItemHolder
        {
            boolean highlighted;
            TextView nameView, dueView, countView;
        }
    }

    /**
     * Creates an entry due one day from now, inserts it at index 0, selects it and saves all
     * trainings. It then reports 1 and opens the config screen from the given opener, or from this
     * screen when opener is null.
     */
    public void createTraining(ScreenController opener)
    {
        activity.trackEvent("extratraining/extratraining_anlegen", "extratraining");
        ExtraTrainingElement instance = getTrainingManager().createEntry();
        instance.targetDate = FormatUtils.formatDate(TimeUtils.daysFromNowMillis(1), activity.getApplicationContext());
        activity.insertTraining(instance, 0);

        activity.selectTraining(instance);
        activity.saveTrainings();

        if(null == opener)
        {
            opener = this;
        }

        if(resultListener != null)
        {
            resultListener.putValue(1L, this);
        }
        activity.openView(opener, ExtraTrainingConfigView.class, instance);
    }
}
