/*
 * Reuses the vocabulary list screen as the card picker for an extra training: the constructor sets
 * a fixed display mode with editing off, and initialisation retitles the form and its button.
 */
package com.ixvebex.vokTrainer.Views;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;

public class ExtraTrainingConfigListView extends VocabularyListView
{
    public ExtraTrainingConfigListView(MainActivity context)
    {
        super(context);

        displayMode = 2;
        editMode = false;
    }

    @Override
    protected void onInit()
    {
        super.onInit();

        if(null == rootView) return;

        setFormCaption(R.string.form_caption_extratraining_configlist);
        setTextOf(R.id.buttonCaption, activity.getString(R.string.form_extratrainingwortschatz_button_speichern_und_zurueck));
    }
}
