/*
 * Shows the start screen for repeating an extra training, reusing WordPoolStartView with its own
 * caption and ExtraTrainingView as the next screen. When a data change leaves a different pool
 * current, the extra training is rebuilt and the timer reset, and isLocked always redirects away
 * and reports the screen as locked.
 */
package com.ixvebex.vokTrainer.Views;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.ExerciseManager;

/*
 * Wiederholung Extra-Training
 */

public class ExtraTrainingRepeatView extends WordPoolStartView {

    public ExtraTrainingRepeatView( MainActivity mainActivity) {
        super(mainActivity);

        nextScreen = ExtraTrainingView.class;
    }



    /*
     * Formularüberschrift setzen
     */
    @Override
    public void showFormCaption() {

        // Formularüberschrift
        setFormCaption(R.string.form_caption_extratraining1);
    }



    // ScreenController overrides

    @Override
    public void onDataChanged(Class<?> targetType, long id ){

        super.onDataChanged(targetType, id);

        // The check compares references, so only a different pool object triggers the rebuild.
        if( activity.currentPool != activity.previousPool ){

            activity.updateExtraTraining();

            resetTimer();
        }
    }




    @Override
    public boolean isLocked() {
        if (activity.getTrainingOrigin() == ExerciseManager.SPECIAL_INDEX) {

            activity.showView(TrainingPlanView.class, null, false);
        } else {
            activity.showView(ExtraTrainingManagerView.class, null, false);
        }
        return true;
    }

}	// class ExtraTrainingRepeatView
