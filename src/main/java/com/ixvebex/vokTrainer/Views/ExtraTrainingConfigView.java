/*
 * Edits one extra training handed in through onRefresh: it copies the training's title, shuffle
 * flag, target date and card count into the form, and writes the user's edits straight back into
 * that training object. The two buttons built in createButtons are told apart by the groupIndex
 * stored in their DisplayStyle tag. Button 0 starts or continues the training. Button 1 opens the
 * card list, or restarts the training once it has started. When the activity shows a start notice,
 * pendingStart defers startTraining until onHide, and restartFlag decides whether the training is
 * reset first. On tablets it also takes over the card list's resultListener, so a saved selection
 * stores the training and recounts its cards here.
 */
package com.ixvebex.vokTrainer.Views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.ScreenController;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.data.ExtraTrainingElement;
import com.ixvebex.vokTrainer.data.FormatUtils;

public class ExtraTrainingConfigView extends ScreenController {
    /**
     * Training being edited. It stays null until onRefresh receives an ExtraTrainingElement, and
     * every edit listener drops its change while it is null.
     */
    private ExtraTrainingElement training = null;
    /**
     * Set by setupButton for index 0 and index 1. refreshViews relabels them only when both have
     * been created.
     */
    private View startButton;
    private View newButton;
    /**
     * Set when showNotice returns true. onHide clears it and then starts the training once.
     */
    private boolean pendingStart = false;
    /**
     * Read by startTraining, either directly or through onHide. It is true only when button 1 was
     * pressed on a training that had already started.
     */
    private boolean restartFlag = false;

    public ExtraTrainingConfigView(MainActivity context)
    {
        super(context);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.cview_extratrainingconfig;
    }

    @Override
    protected void onInit()
    {
        if(null == rootView) return;

        setFormCaption(R.string.form_caption_extratraining_config);

        // The list screen's own resultListener is replaced here, so its id 1 result reaches
        // SelectionSavedListener on this screen.
        if(activity.isTablet()==true)
        {
            ScreenController controller = activity.getScreen(ExtraTrainingConfigListView.class);
            if(null != controller)
            {
                controller.resultListener = new SelectionSavedListener();
            }
        }

        // Daten für Listener in View einfüllen
        listenClickById(R.id.button1);

        // Datum Listener
        listenClickById(R.id.extraTrainingDateString);

        listenSpinnerById(R.id.spinner3);

        // Buttons erzeugen
        createButtons();

        // Shuffle
        Switch sw = rootView.findViewById(R.id.switch2);
        if(null != sw)
        {
            // Writes straight into the training object. Nothing is stored here; storing happens
            // when the selection is saved.
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(null != training)
                    {
                        training.shuffle = isChecked;
                    }
                }
            });
        }

        // Name
        final EditText et = rootView.findViewById(R.id.titleEdit);
        if(null != et)
        {
            activity.applyTint(et.getBackground());

            // Every text change copies the whole field into titleNew. The setText call in
            // refreshViews also fires this watcher, which writes the same text back.
            et.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s)
                {
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    if(null != training)
                    {
                        training.titleNew = et.getText().toString();
                    }
                }
            });
        }
    }

    /**
     * Clears the panel, then inflates two icon buttons sized square to getWidthPx. Each one goes
     * to setupButton with its index, which is how startButton and newButton get set.
     */
    private void createButtons()
    {
        if(null == rootView) return;

        Switch sw = rootView.findViewById(R.id.switch2);
        if(null != sw)
        {
            activity.applyTint(sw.getThumbDrawable());
        }

        ViewGroup panel = rootView.findViewById(R.id.buttonsView1);
        if(null == panel) return;

        final int buttonsCount = 2;
        int widthPx = getWidthPx();

        // Removing the old children first keeps a repeated call from stacking a second pair of
        // buttons.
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

    @Override
    protected void onItemSelectedText(View sender, int itemId, String newValue)
    {
        if(null != sender)
        {
            sender.getId();
        }
    }

    /**
     * Only an ExtraTrainingElement is taken over, and it is also registered with the activity as
     * the edited training. Any other data leaves the current training and the views unchanged.
     */
    @Override
    public void onRefresh(Object data)
    {
        if(isInstanceOf(data, ExtraTrainingElement.class))
        {
            training = (ExtraTrainingElement)data;
            activity.setEditedTraining(training);

            refreshViews();
        }
    }

    @Override
    public boolean isLocked()
    {
        // Only when the manager screen is current does this redirect to it and report the screen
        // as locked.
        if(activity.currentView == activity.getScreen(ExtraTrainingManagerView.class))
        {
            activity.showView(ExtraTrainingManagerView.class, null, false);
            return true;
        }

        return false;
    }

    private void refreshViews()
    {
        // Does nothing until both the layout and a training exist, so calls made before onRefresh
        // are harmless.
        if((null != rootView) && (null != training))
        {
            ////////////////
            // 1. Button Caption
            //
            setTextOf(R.id.cCustomProgressText5, getCaption(R.string.form_label_selected_cards));

            ////////////////
            // Button Starten/Fortsetzen
            //
            if((null != startButton) && (null != newButton))
            {
                // The DisplayStyle tag comes from setupButton. Its colours are rewritten here and
                // then applied to the lower bar and the frame.
                DisplayStyle bstyle = (DisplayStyle)startButton.getTag();

                // An unstarted training shows Start, an add-cards second button and an editable
                // date. A started one shows Continue, a restart second button and a dimmed,
                // disabled date.
                if(training.started == false)
                {
                    setText(startButton, activity.getLocalizedString(R.string.form_extratrainingconfig_button_extratrainingStarten));
                    setImageRes(startButton, R.drawable.trainingstarten_icn400);

                    bstyle.backgroundColor = 0xFF24799F;
                    bstyle.textColor = 0xFF36ABE0;

                    setLowerColor(startButton, bstyle.textColor);
                    setFrameColor(startButton, bstyle.textColor);

                    // Button Neu starten
                    setText(newButton, activity.getLocalizedString(R.string.form_trainingsplan_label_deinLernwortschatzBearbeiten));
                    setImageRes(newButton, R.drawable.kartenhinzufuegen_icn400);
                    setDateEnabled(true);
                }
                else
                {
                    setImageRes(startButton, R.drawable.trainingfortsetzen_icn_blue400);

                    bstyle.backgroundColor = 0xFF24799F;
                    bstyle.textColor = 0xFF36ABE0;

                    setLowerColor(startButton, bstyle.textColor);
                    setFrameColor(startButton, bstyle.textColor);
                    setText(startButton, activity.getLocalizedString(R.string.form_extratrainingconfig_button_extratrainingFortsetzen));

                    // Button Neu starten
                    setText(newButton, activity.getLocalizedString(R.string.form_extratrainingconfig_button_extratrainingNeuStarten));
                    setImageRes(newButton, R.drawable.pruefungstrainingneustarten_icn400);
                    setDateEnabled(false);
                }
            }

            ////////////////
            // 2. Wiederholung
            //
            activity.setupSpinner(rootView, R.id.spinner3, -1, false);

            // targetDate is kept as the formatted string that showDate produced, not as
            // milliseconds.
            setTextOf(R.id.extraTrainingDateString, training.targetDate);

            ////////////////
            // 3. Name
            //
            EditText et = rootView.findViewById(R.id.titleEdit);
            if(null != et)
            {
                et.setText(training.titleNew);
            }

            Switch shuf = rootView.findViewById(R.id.switch2);
            if(null != shuf)
            {
                shuf.setChecked(training.shuffle);
                // The shuffle order can only change before the first start.
                shuf.setEnabled(!training.started);
            }

            updateStatus();

        }
    }

    /**
     * Start is enabled only with a non-null training, a non-empty selection and isIncomplete
     * returning false. The caption is then filled with the selection size; for example, 12
     * selected cards put "12" into the karten label.
     */
    private void updateStatus()
    {
        boolean startState = true;
        if(null != training)
        {
            if(training.selection.isEmpty())
            {
                startState = false;
            }
            else
            {
                startState = !training.isIncomplete();
            }
        }
        else
        {
            startState = false;
        }

        setStartEnabled(startState);

        // Anzahl Karten neu anzeigen
        int count = 0;

        if((null != training) && (null != training.selection))
        {
            count = training.selection.size();
        }

        setTextOf(R.id.textView02, FormatUtils.format(getCaption(R.string.form_extratrainingconfig_label_karten), String.valueOf(count)) );
    }

    @Override
    public void resetTimer()
    {
        // After the base reset, the form is reloaded from the training.
        super.resetTimer();

        refreshViews();
    }

    /**
     * A change from the card list stores the training, rebuilds its items with restartItems and
     * recounts them. A calendar change is shown only when its parameter is non-zero, so a zero
     * date is ignored.
     */
    @Override
    public void onDataChanged(Class<?> screenClass, long changeParam)
    {
        if(screenClass.equals(ExtraTrainingConfigListView.class))
        {
            if (null != training)
            {
                activity.storeTraining(training);
                training.restartItems();
                updateStatus();
            }
        }
        else if(screenClass.equals(CalendarPageView.class) && (changeParam != 0))
        {
            showDate(changeParam);
        }
    }

    /**
     * Formats the picked millis for the device and stores that string as targetDate. It then
     * recounts and reports id 4 to resultListener. If formatting throws, the exception is
     * swallowed and both the label and the training stay as they were.
     */
    private void showDate(long millis)
    {
        try
        {
            String dateString = FormatUtils.formatDate(millis, activity.getApplicationContext());

            setTextOf(R.id.extraTrainingDateString, dateString);
            if(null != training)
            {
                training.targetDate = dateString;
                updateStatus();
                notifyTrainingChanged();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * A disabled button is dimmed to 30% opacity. The call does nothing before createButtons has
     * run.
     */
    private void setStartEnabled(boolean state)
    {
        if(null != startButton)
        {
            startButton.setEnabled(state);
            if(state == true)
            {
                startButton.setAlpha(1.0f);
            }
            else
            {
                startButton.setAlpha(0.3f);
            }
        }
    }

    /**
     * rootView is not checked here. The only caller, refreshViews, has already checked it. Both
     * branches use the same text colour, so only the enabled state and the opacity change.
     */
    private void setDateEnabled(boolean state)
    {
        TextView tv = rootView.findViewById(R.id.extraTrainingDateString);
        if(null != tv)
        {
            tv.setEnabled(state);
            if(state == true)
            {
                tv.setAlpha(1.0f);
                tv.setTextColor(activity.getResources().getColor(R.color.default_font_dark_grey));
            }
            else
            {
                tv.setAlpha(0.3f);
                tv.setTextColor(activity.getResources().getColor(R.color.default_font_dark_grey));
            }
        }
    }

    /**
     * The groupIndex in the tag is what onClick uses to tell the buttons apart. Any index other
     * than 0 or 1 gets a placeholder label and no tag, so onClick ignores it.
     */
    private void setupButton(View button, int i)
    {
        DisplayStyle bstyle = new DisplayStyle();
        if(i == 0)
        {
            setImageRes(button, R.drawable.trainingstarten_icn400);
            setText(button, activity.getLocalizedString(R.string.form_extratrainingconfig_button_extratrainingStarten));
            bstyle.backgroundColor = 0xFF24799F;
            bstyle.textColor = 0xFF36ABE0;

            setLowerColor(button, bstyle.textColor);
            setFrameColor(button, bstyle.textColor);

            bstyle.groupIndex = i;
            button.setTag(bstyle);

            startButton = button;
        }
        else if(i == 1)
        {
            setImageRes(button, R.drawable.kartenhinzufuegen_icn400);
            setText(button, activity.getLocalizedString(R.string.form_extratrainingconfig_button_extratrainingNeuStarten));
            bstyle.backgroundColor = 0xFF596B74;
            bstyle.textColor = 0xFF819AA6;

            setLowerColor(button, bstyle.textColor);
            setFrameColor(button, bstyle.textColor);

            bstyle.groupIndex = i;
            button.setTag(bstyle);

            newButton = button;
        }
        else
        {
            setText(button, ("Button #" + String.valueOf(i + 1)));
        }

        listenTouch(button);
    }

    @Override
    public void onHide()
    {
        // A start deferred behind a notice runs here. The flag is cleared before startTraining so
        // it can fire only once.
        super.onHide();

        if(pendingStart)
        {
            pendingStart = false;
            startTraining();
        }
    }

    @Override
    public void onClick(View sender)
    {
        // The date label opens the calendar preset to the parsed target date, and the result comes
        // back through onDataChanged.
        if(sender.getId() == R.id.extraTrainingDateString)
        {
            ScreenController cal = activity.getScreen(CalendarPageView.class);
            if((null != cal) && (null != training))
            {
                long date = FormatUtils.parseDate(training.targetDate, activity.getApplicationContext());
                ((CalendarPageView)cal).selectedDate = date;
                activity.openView(this, CalendarPageView.class, date);
            }
            return;
        }

        // Only the tagged buttons reach this branch, and only while a training is loaded.
        if((null != sender.getTag()) && (null != training))
        {
            DisplayStyle bstyle = (DisplayStyle)sender.getTag();
            if(bstyle.groupIndex == 0)
            {
                // startTraining reads restartFlag, either now or later from onHide. Clearing it
                // here means continuing never resets progress.
                restartFlag = false;
                if(true == activity.showNotice(activity.getStartNotice(training)))
                {
                    pendingStart = true;
                }
                else
                {
                    startTraining();
                }
            }
            else if(bstyle.groupIndex == 1)
            {
                // On a started training, button 1 restarts it. Before the first start, it opens
                // the card list instead.
                if(training.started == true)
                {
                    // With this set, startTraining calls reset before beginning, so progress is
                    // discarded.
                    restartFlag = true;
                    if(true == activity.showNotice(activity.getStartNotice(training)))
                    {
                        pendingStart = true;
                    }
                    else
                    {
                        startTraining();
                    }
                }
                else
                {
                    activity.openView(this, ExtraTrainingConfigListView.class, null);
                }
           }
        }
    }

    @Override
    public void refresh()
    {
        super.refresh();
        refreshViews();
    }

    /**
     * Reports id 4 to whoever installed resultListener. TabletView's ReloadListener ignores the id
     * and reloads both panes.
     */
    private void notifyTrainingChanged()
    {
        if(resultListener != null)
        {
            resultListener.putValue(4L, this);
        }
    }

    /**
     * Swaps the edited object for activity.getCurrentTraining. If that training is not usable, its
     * items are refilled; it is reset when restartFlag is set. Then it is begun and marked started
     * before the repeat screen is shown.
     */
    private void startTraining()
    {
        training = activity.getCurrentTraining();

        // Trainingsmenge updaten
        if((null != training) && (false == training.isUsable()))
        {
            training.restartItems();
        }

        if(restartFlag == true)
        {
            training.reset();
        }

        activity.beginTraining(training);

        if(null != training)
        {
            training.started = true;
        }

        activity.trackEvent("extratraining/extratraining_starten", "extratraining");
        activity.showView(ExtraTrainingRepeatView.class, null, false);
    }

    /**
     * Acts only on id 1. It refreshes the form, then stores the training, rebuilds its items,
     * recounts and passes the change on as id 4.
     */
    private class SelectionSavedListener extends ResultListener
    {
        @Override
        public void putValue(long id, Object value)
        {

            if(id == 1L)
            {
                refreshViews();
                if(null != training)
                {
                    activity.storeTraining(training);
                    training.restartItems();
                    updateStatus();
                    ExtraTrainingConfigView.this.notifyTrainingChanged();
                }
            }
        }
    }
}
