/*
 * Shows the result of a finished training session. refresh tells the activity to finish the
 * training, and resetTimer updates the stats before refreshStats redraws the screen. Two square
 * buttons are offered, extra training and a repeat of hard cards, and their DisplayStyle tags
 * carry the index that onClick dispatches on. The repeat button is dimmed and disabled when no
 * hard cards exist, and four pies plus texts show the per-level values and their total.
 */
package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.download.ScreenController;

public class TrainingEvaluationView extends ScreenController {

	/**
	 * Set by styleButton for index 1 and read in refreshStats right after rebuildButtons creates
	 * the new buttons.
	 */
	View repeatButton = null;
	
	public TrainingEvaluationView(MainActivity activity) {
		super(activity);
    	
	}

	@Override
	public boolean isLocked() {
		
		// Sends the user to HomeScreen and reports true.
		activity.showView(HomeScreen.class, null, false);
		return true;
		
	}

	@Override
	public void refresh() {
		
		super.refresh();

		activity.finishTraining();
		
	}

	/**
	 * Removes the old buttons and inflates two new ones, each a square of getWidthPx() on both
	 * sides, wired for clicks and styled by index.
	 */
	private void rebuildButtons() {
		
		ViewGroup buttonsView = rootView.findViewById(R.id.buttonsView1);
		
		if (buttonsView==null) {
			return;
		}
		
		int buttons = 2;
		int size = getWidthPx();

		buttonsView.removeAllViews();
		
        for (int i=0;i<buttons;i++) {
	        	
		        View view = inflateView(R.layout.cview_homescreen_button_icon);
		        buttonsView.addView(view);
	
		        View button = view.findViewById(R.id.buttonFrame);
	
		        if (button != null) {
			        setSize(button, size, size);
			        listenClick(button);
			        styleButton(button, i);
		        }
        }

	}
	
	private void copyValues(float []dest, float[] source, int count) {
		
		for (int i=0;i<count;i++) {
			dest[i] = source[i];
		}
		
	}
	
	private void styleButton(View button, int index) {
		
		DisplayStyle style = new DisplayStyle();
		
		// Only indices 0 and 1 occur while rebuildButtons makes two buttons; the last branch only
		// sets a numbered label.
		if (index == 0) {
	        setImageRes(button, R.drawable.replay_blue400);
	        setText(button, activity.getLocalizedString(R.string.form_tagestraining_auswertung_button_tagesExtratraining));
	        
	        style.backgroundColor = 0xff24799f;
	        style.textColor = 0xff36abe0;
	        
	        setLowerColor(button, style.textColor);
	        setFrameColor(button, style.textColor);

	        // The tag's groupIndex is what onClick reads to pick the action.
	        style.groupIndex = index;
	        button.setTag(style);
	        
		} else if (index == 1) {
	        setImageRes(button, R.drawable.replay_hard_icn_grey400);
	        setText(button, activity.getLocalizedString(R.string.form_tagestraining_auswertung_button_schlechteNochmal));

	        style.backgroundColor = 0xff596b74;
	        style.textColor = 0xff819aa6;

	        setLowerColor(button, style.textColor);
	        setFrameColor(button, style.textColor);

	        style.groupIndex = index;
	        button.setTag(style);

	        repeatButton = button;
	        
		} else {
	        setText(button, "Button #"+String.valueOf(index+1));
		}
		
        listenTouch(button);
        
	}

	private void refreshStats() {
		
		if (rootView==null) {
			return;
		}
		
		rebuildButtons();
		
		if (repeatButton != null) {
			
			// With zero hard cards the repeat button is disabled and faded to 30 percent opacity.
			boolean hasHardCards = activity.getHardCardCount()!=0;
			repeatButton.setEnabled(hasHardCards);
			
			if (hasHardCards) {
				repeatButton.setAlpha(1.0f);
			}
			else {
				repeatButton.setAlpha(0.3f);
			}
		}
		
		float[] levels = new float[4];
		float[] tempValues = new float[4];

		// The true levels feed the pies, each keeping one of the four values with the rest zeroed.
		// The false call later refills the same array for the number texts, so it must come after
		// all four pies.
		activity.getTrainingLevels(levels, true, null);
		
		CCustomProgressPie pie = rootView.findViewById(R.id.cCustomProgressPie1);
		
		if (pie != null) {

			copyValues(tempValues, levels, 4);
			tempValues[3] = 0;
			tempValues[2] = 0;
			tempValues[1] = 0;
					
			pie.setPieValues(tempValues);
			
		}

		pie = rootView.findViewById(R.id.cCustomProgressPie2);
		
		if (pie != null) {

			copyValues(tempValues, levels, 4);
			tempValues[3] = 0;
			tempValues[2] = 0;
			tempValues[0] = 0;
					
			pie.setPieValues(tempValues);
			
		}

		pie = rootView.findViewById(R.id.cCustomProgressPie3);
		
		if (pie != null) {

			copyValues(tempValues, levels, 4);
			tempValues[3] = 0;
			tempValues[1] = 0;
			tempValues[0] = 0;

			pie.setPieValues(tempValues);
			
		}

		pie = rootView.findViewById(R.id.cCustomProgressPie4);
		
		if (pie != null) {

			copyValues(tempValues, levels, 4);
			tempValues[2] = 0;
			tempValues[1] = 0;
			tempValues[0] = 0;

			pie.setPieValues(tempValues);
			
		}
		
		activity.getTrainingLevels(levels, false, null);

		TextView tv1 = rootView.findViewById(R.id.cCustomProgressText1);
		if (tv1 != null) {
			tv1.setText(String.valueOf((int)levels[0]));
		}

		TextView tv2 = rootView.findViewById(R.id.cCustomProgressText2);
		if (tv2 != null) {
			tv2.setText(String.valueOf((int)levels[1]));
		}

		TextView tv3 = rootView.findViewById(R.id.cCustomProgressText3);
		if (tv3 != null) {
			tv3.setText(String.valueOf((int)levels[2]));
		}

		TextView tv4 = rootView.findViewById(R.id.cCustomProgressText4);
		if (tv4 != null) {
			tv4.setText(String.valueOf((int)levels[3]));
		}
		
		// total over all four levels
		for (int i=1;i<4;i++) {
			levels[0] += levels[i];
		}		
        
	    // levels[0] now holds the sum; for example, 5, 3, 2 and 1 give 11. Summing only after the
	    // four texts keeps the first text at its own value.
	    TextView tv = rootView.findViewById(R.id.textView2);
        if (tv != null) {
        	tv.setText(String.valueOf((int)levels[0]));
        }
        
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_tagestraingauswertung;
	}

	@Override
	protected void onInit() {
		super.onInit();
		
		setFormCaption(R.string.form_caption_tagestraining_auswertung);
		
	}
	
	@Override
	public void onClick(View v) {
		
		// Views without a tag are ignored, and any tag is cast to DisplayStyle.
		if (v.getTag() != null) {
			DisplayStyle style = (DisplayStyle)v.getTag();
	        	if (style.groupIndex == 0) {
	          	
	        		activity.trackPage("tagestraining/auswertung/alle_karten", "tagestraining");
	        		
	        		// The extra training screen opens only when the activity reports that it
	        		// prepared one.
	        		if (activity.prepareExtraTraining()) {
	        			activity.showView(ExtraTrainingRepeatView.class, null, false);
	        		}
	        	} else if (style.groupIndex == 1) {

	        		activity.trackPage("tagestraining/auswertung/schwere_karten", "tagestraining");

	        		// Marks the next session as hard cards only, then starts it from
	        		// WordPoolStartView.
	        		activity.setHardCardsOnly(true);
	        		activity.showView(WordPoolStartView.class, null, false);
	        	}
        }
        
    }

	@Override
	public void resetTimer() {
		
		// Stats are updated first so refreshStats reads current values.
		activity.updateTrainingStats();
		
		refreshStats();
		
	}

}
