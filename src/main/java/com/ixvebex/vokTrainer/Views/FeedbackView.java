/*
 * Shows the feedback screen. onInit sets the caption and fills four text views with HTML-formatted
 * caption strings, giving the second and fourth a SafeLinkMovement, and resetTimer sets the
 * caption again.
 */
package com.ixvebex.vokTrainer.Views;

import android.text.Html;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;

/*
 * Feedback
 */
public class FeedbackView extends ScreenController {

    public FeedbackView(MainActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.cview_feedback;
    }

    @Override
    protected void onInit() {
        super.onInit();

        // The caption is set before the rootView check, so it is applied even when the layout did
        // not inflate.
        setFormCaption(R.string.form_caption_feedback);

        if( rootView != null ) {
            // An exception in any step ends the filling and leaves the later text views with their
            // layout text. The exception is swallowed, so the screen still opens.
            try{
                TextView textView = rootView.findViewById(R.id.textView1);
                if( textView != null ) {
                    // Html.fromHtml turns the tags in the caption string into styled text, and a
                    // missing view is simply skipped.
                    String text = getCaption(R.string.form_feedback_text0_android);
                    textView.setText( Html.fromHtml( text ) );
                }

                textView = rootView.findViewById(R.id.textView2);
                if( textView != null) {
                    String text = getCaption(R.string.form_feedback_text1_android);
                    textView.setText( Html.fromHtml( text ));
                    textView.setMovementMethod(new SafeLinkMovement());
                }

                textView = rootView.findViewById(R.id.textView3);
                if( textView != null) {
                    String text = getCaption(R.string.form_feedback_text2_android);
                    textView.setText( Html.fromHtml( text ) );
                }

                textView = rootView.findViewById(R.id.textView4);
                if( textView != null ) {
                    String text = getCaption(R.string.form_feedback_text3_android);
                    textView.setText( Html.fromHtml( text ) );
                    textView.setMovementMethod(new SafeLinkMovement());
                }
            }
            catch( Exception e) {
            }
        }

    }

    @Override
    public void resetTimer(){
        // The caption is set again after the base reset, which keeps this screen's title.
        super.resetTimer();

        // Formularüberschrift
        setFormCaption(R.string.form_caption_feedback);
    }

}	// class FeedbackView
