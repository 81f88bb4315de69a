/*
 * Evaluates a finished extra training by showing the number of selected cards, a pie and four
 * single-value bars of the score, rounded score counts and a feedback sentence chosen from the
 * share of score slots 3 and 2. resetTimer drives the rebuild through showResults, which first
 * recreates the single replay button, while refresh only sets the static labels and the header.
 * The replay button carries a DisplayStyle tag with groupIndex 0, which onClick checks before it
 * resets the current element, starts it again and switches to ExtraTrainingRepeatView. isLocked
 * always redirects, so the screen reports itself as locked.
 */
package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.view.ViewGroup;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.data.ExerciseManager;
import com.ixvebex.vokTrainer.data.ExtraTrainingElement;
import com.ixvebex.vokTrainer.download.ScreenController;

/*
 * Auswertung
 */
public class ExtraTrainingResultView extends ScreenController {

    // members

    private String feedbackText = null;


    /*
     * Beschriftungen setzen
     */
    private void setLabels(){
        // Formularüberschrift
        setFormCaption(R.string.form_caption_extratraining_auswertung);

        // Labels
        setTextOf(R.id.textView01, getCaption(R.string.form_extratrainingauswertung_label_kartenGesamt));
        setTextOf(R.id.wordpoolitemtexttrans, getCaption(R.string.form_extratrainingauswertung_label_nachricht));

        // Texte
        setTextOf(R.id.cCustomProgressText_1, getCaption(R.string.form_extratrainingauswertung_scorebar_green));
        setTextOf(R.id.cCustomProgressText_2, getCaption(R.string.form_extratrainingauswertung_scorebar_yellow));
        setTextOf(R.id.cCustomProgressText_3, getCaption(R.string.form_extratrainingauswertung_scorebar_orange));
        setTextOf(R.id.cCustomProgressText_4, getCaption(R.string.form_extratrainingauswertung_scorebar_red));
    }


    /*
     * Auswertung anzeigen
     */
    private void showResults(){
        // Nothing is drawn before the layout is inflated, because the button panel and all value
        // views are looked up in rootView.
        if( rootView != null) {

            // The panel is cleared and refilled on every call, so repeated resetTimer calls never
            // stack extra buttons.
            createButtons();

            // Beschriftung des Start-Buttons
            setButtonText(R.id.startGame, activity.getStartGameText());


            ExtraTrainingElement element = activity.getExtraTrainingElement();
            int wordCount = 0;

            if( element != null){
                // A missing selection counts as zero cards.
                wordCount = element.selection == null ? 0 : element.selection.size();

                // Graphen
                float[] values         = new float[0x4];
                // graphValues stays all zero except for one slot while a bar is filled, so each
                // bar shows a single score value.
                float[] graphValues    = new float[0x4];

                for(int i = 0; i < 4; i++)
                    graphValues[i] = 0.0f;

                // The pie and the bars use the values filled with the flag true, and the numeric
                // labels further down use a second fill with false.
                activity.fillScoreValues( values, true);

                CCustomProgressPie progressView = rootView.findViewById(R.id.cCustomProgressPie1);
                if( progressView != null)
                    progressView.setPieValues( values);

                progressView = rootView.findViewById(R.id.cCustomProgressBar1);
                if( progressView != null){
                    // The slot is set, handed to the bar and zeroed again, because without the
                    // zeroing the next bar would also show this value. Bar 1 gets slot 3, bar 2
                    // slot 2, bar 3 slot 1 and bar 4 slot 0.
                    graphValues[3] = values[3];
                    progressView.setPieValues( graphValues);
                    graphValues[3] = 0.0f;
                }

                progressView = rootView.findViewById(R.id.cCustomProgressBar2);
                if( progressView != null){
                    graphValues[2] = values[2];
                    progressView.setPieValues( graphValues);
                    graphValues[2] = 0.0f;
                }

                progressView = rootView.findViewById(R.id.cCustomProgressBar3);
                if( progressView != null){
                    graphValues[1] = values[1];
                    progressView.setPieValues( graphValues);
                    graphValues[1] = 0.0f;
                }

                progressView = rootView.findViewById(R.id.cCustomProgressBar4);
                if( progressView != null){
                    graphValues[0] = values[0];
                    progressView.setPieValues( graphValues);
                    graphValues[0] = 0.0f;
                }

                setTextOf(R.id.textViewNumCards, String.valueOf(wordCount));


                activity.fillScoreValues( values, false );

                // Text fields 1 to 4 show slots 3 to 0 rounded, in the same reversed order as bars
                // 1 to 4.
                setTextOf(R.id.cCustomProgressText1, String.valueOf(Math.round(values[3])));
                setTextOf(R.id.cCustomProgressText2, String.valueOf(Math.round(values[2])));
                setTextOf(R.id.cCustomProgressText3, String.valueOf(Math.round(values[1])));
                setTextOf(R.id.cCustomProgressText4, String.valueOf(Math.round(values[0])));

                // feedbackText setzen
                float totalSum = 0.f;
                for( int i=0; i<4; i++)
                    totalSum += values[i];

                // The feedback is only recomputed when the sum exceeds 0.01. Otherwise
                // feedbackText keeps what an earlier call set, which is null on the first call.
                if( !(totalSum <= 0.01f) ){

                    feedbackText = null;

                    // This is the share of slots 3 and 2 in the total, rounded to a whole percent.
                    // For example, values {2, 3, 5, 10} give a total of 20 and round(15 * 100 /
                    // 20) = 75, which picks the 60 to 79 text.
                    int ratio = Math.round((values[3] + values[2]) * 100.f / totalSum);

                    // The branches test ascending upper bounds, so the first match gives the band.
                    // A ratio above 100 matches none and leaves feedbackText null from the reset
                    // above.
                    if( ratio < 10 )
                        feedbackText = getCaption(R.string.form_extratrainingauswertung_feedback_0_9);
                    else if( ratio < 30 )
                        feedbackText = getCaption(R.string.form_extratrainingauswertung_feedback_10_29);
                    else if( ratio < 40 )
                        feedbackText = getCaption(R.string.form_extratrainingauswertung_feedback_30_39);
                    else if( ratio < 50 )
                        feedbackText = getCaption(R.string.form_extratrainingauswertung_feedback_40_49);
                    else if( ratio < 60 )
                        feedbackText = getCaption(R.string.form_extratrainingauswertung_feedback_50_59);
                    else if( ratio < 80 )
                        feedbackText = getCaption(R.string.form_extratrainingauswertung_feedback_60_79);
                    else if( ratio < 90 )
                        feedbackText = getCaption(R.string.form_extratrainingauswertung_feedback_80_89);
                    else if( ratio < 100 )
                        feedbackText = getCaption(R.string.form_extratrainingauswertung_feedback_90_99);
                    else if( ratio == 100 )
                        feedbackText = getCaption(R.string.form_extratrainingauswertung_feedback_100);

                }
                setTextOf(R.id.textViewFeedback, feedbackText);
            }
        }
    }



    /*
     * Buttons anlegen
     */
    private void createButtons( ){

        if( rootView != null){

            ViewGroup buttonPanel = rootView.findViewById(R.id.buttonsView1);
            if( buttonPanel != null){

                // The button frame is made square, using the width returned by getWidthPx for both
                // sides.
                int size = getWidthPx();

                buttonPanel.removeAllViews( );

                // The loop runs once and creates the single button with index 0.
                for( int i = 0; i < 1; i++ ){

                    // View aufblasen
                    View button = inflateView( R.layout.cview_homescreen_button_icon);
                    buttonPanel.addView( button );

                    // View mit Daten versorgen
                    View buttonFrame = button.findViewById( R.id.buttonFrame);
                    if( buttonFrame != null){

                        ScreenController.setSize( buttonFrame, size, size );

                        listenClick( buttonFrame );
                        // listenClick routes taps on the frame to onClick, where the tag set by
                        // bindButton is checked.
                        bindButton( buttonFrame, i );
                    }
                }
            }
        }
    }



    private void bindButton( View button, int buttonIndex){
        // Only index 0 gets a style and a tag; any other index would only be registered for touch.
        DisplayStyle buttonStyle = new DisplayStyle();

        if( buttonIndex == 0){

            setImageRes( button, R.drawable.replay_blue400);
            setText( button, activity.getLocalizedString(R.string.form_extratrainingauswertung_button_extratrainingWiederholen));

            // Opaque ARGB values. Only textColor is applied to the view, as bottom and frame colour;
            // backgroundColor is only kept in the tag.
            buttonStyle.backgroundColor = 0xFF24799F;
            buttonStyle.textColor = 0xFF36ABE0;

            setLowerColor( button, buttonStyle.textColor );// bottom Color
            setFrameColor( button, buttonStyle.textColor );// Stroke Color

            // onClick recognises the replay button by groupIndex 0 in this tag.
            buttonStyle.groupIndex = buttonIndex;
            button.setTag( buttonStyle );
        }

        listenTouch( button );
    }



    // ScreenController overrides

    @Override
    public void onActiveChanged(boolean isActive){

        super.onActiveChanged( isActive );
    }



    public ExtraTrainingResultView(MainActivity mainActivity) {
        super(mainActivity);
    }



    /**
     * Always redirects and reports the screen as locked. The target is TrainingPlanView for the
     * daily extra training (origin SPECIAL_INDEX), otherwise ExtraTrainingManagerView.
     */
    @Override
    public boolean isLocked() {
        if (activity.getTrainingOrigin() == ExerciseManager.SPECIAL_INDEX) {

            activity.showView(TrainingPlanView.class, null, false);
        } else {
            activity.showView(ExtraTrainingManagerView.class, null, false);
        }
        return true;
    }



    @Override
    public void refresh() {
        // Only the static labels and the header are updated here; the values come from showResults
        // through resetTimer.
        super.refresh();

        setLabels();
        activity.updateHeader();
    }



    @Override
    protected int getLayoutId() {
        return R.layout.cview_extratrainingauswertung;
    }



    @Override
    protected void onInit() {
        super.onInit();

        // The repeat and start views also get click handling, but onClick acts only on views whose
        // DisplayStyle tag has groupIndex 0.
        if( rootView != null){
            // Button "Extra-Training wiederholen" (Replay-Button)
            listenClickById(R.id.repeatExtratraining);

            // Start-Button
            listenClickById(R.id.startGame);
        }
    }



    @Override
    public void onClick( View button ) {
        // Views without a tag, or with a different groupIndex, do nothing here.
        if( button.getTag() != null && ((DisplayStyle)button.getTag() ).groupIndex == 0 ){

            ExtraTrainingElement element = activity.getExtraTrainingElement();
            if( element != null){
                // The element is reset, restarted and the repeat screen shown, in that order. When
                // there is no current element, the tap is ignored.
                activity.trackEvent("extratraining/auswertung/wiederholen","extratraining");

                element.reset();
                activity.startExtraTraining(element);
                activity.showView(ExtraTrainingRepeatView.class, null, false);
            }
        }
    }



    @Override
    public void resetTimer(){
        // Buttons, graphs and feedback are rebuilt each time the timer is reset.
        showResults();
    }



}	// end-class ExtraTrainingResultView
