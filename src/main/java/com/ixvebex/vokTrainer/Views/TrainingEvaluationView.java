package com.ixvebex.vokTrainer.Views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.download.ScreenController;

/**
 * Shown after a daily training: level pies, counts, and buttons for extra training and for
 * repeating hard cards.
 */
public class TrainingEvaluationView extends ScreenController {

	View repeatButton = null;
	
	public TrainingEvaluationView(MainActivity activity) {
		super(activity);
    	
	}

	@Override
	public boolean isLocked() {
		
		activity.showView(HomeScreen.class, null, false);
		return true;
		
	}

	@Override
	public void refresh() {
		
		super.refresh();

		activity.finishTraining();
		
	}

	private void rebuildButtons() {
		
		ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.buttonsView1);
		
		if (vg==null) {
			return;
		}
		
		// This must match the cases in styleButton. Indices past 1 get only a generic label and no
		// tag, so onClick ignores them.
		int buttons = 2;
		int len = getWidthPx();

		vg.removeAllViews();
		
        for (int i=0;i<buttons;i++) {
	        	
		        View v1 = inflateView(R.layout.cview_homescreen_button_icon);
		        vg.addView(v1);
	
		        View v2 = v1.findViewById(R.id.buttonFrame);
	
		        if (v2 != null) {
			        setSize(v2, len, len);
			        listenClick(v2);
			        styleButton(v2, i);
		        }
        }

	}
	
	private void copyValues(float []dest, float[] source, int count) {
		
		for (int i=0;i<count;i++) {
			dest[i] = source[i];
		}
		
	}
	
	private void styleButton(View v1, int grp) {
		
		DisplayStyle ds = new DisplayStyle();
		
		if (grp == 0) {
	        setImageRes(v1, R.drawable.replay_blue400);
	        setText(v1, activity.getLocalizedString(R.string.form_tagestraining_auswertung_button_tagesExtratraining));
	        
	        ds.backgroundColor = 0xff24799f;
	        ds.textColor = 0xff36abe0;
	        
	        setLowerColor(v1, ds.textColor);
	        setFrameColor(v1, ds.textColor);

	        ds.groupIndex = grp;
	        // onClick reads groupIndex from this tag to pick the action.
	        v1.setTag(ds);
	        
		} else if (grp == 1) {
	        setImageRes(v1, R.drawable.replay_hard_icn_grey400);
	        setText(v1, activity.getLocalizedString(R.string.form_tagestraining_auswertung_button_schlechteNochmal));

	        ds.backgroundColor = 0xff596b74;
	        ds.textColor = 0xff819aa6;

	        setLowerColor(v1, ds.textColor);
	        setFrameColor(v1, ds.textColor);

	        ds.groupIndex = grp;
	        v1.setTag(ds);

	        repeatButton = v1;
	        
		} else {
	        setText(v1, "Button #"+String.valueOf(grp+1));
		}
		
        listenTouch(v1);
        
	}

	private void refreshStats() {
		
		if (rootView==null) {
			return;
		}
		
		// This recreates the buttons and reassigns repeatButton, so it must run before
		// repeatButton is enabled below.
		rebuildButtons();
		
		if (repeatButton != null) {
			
			// With no hard cards, the repeat button is disabled and dimmed to 30 percent.
			boolean b = activity.getHardCardCount()!=0;
			repeatButton.setEnabled(b);
			
			if (b) {
				repeatButton.setAlpha(1.0f);
			}
			else {
				repeatButton.setAlpha(0.3f);
			}
		}
		
		float[] levels = new float[4];
		float[] tempValues = new float[4];

		// The true call supplies the pie values. The false call below overwrites levels with the
		// label numbers, so the pies must be filled first.
		activity.getTrainingLevels(levels, true, null);
		
		CCustomProgressPie cpp = (CCustomProgressPie)rootView.findViewById(R.id.cCustomProgressPie1);
		
		if (cpp != null) {

			// Pie n keeps only index n-1 and zeroes the other three levels.
			copyValues(tempValues, levels, 4);
			tempValues[3] = 0;
			tempValues[2] = 0;
			tempValues[1] = 0;
					
			cpp.setPieValues(tempValues);
			
		}

		cpp = (CCustomProgressPie)rootView.findViewById(R.id.cCustomProgressPie2);
		
		if (cpp != null) {

			copyValues(tempValues, levels, 4);
			tempValues[3] = 0;
			tempValues[2] = 0;
			tempValues[0] = 0;
					
			cpp.setPieValues(tempValues);
			
		}

		cpp = (CCustomProgressPie)rootView.findViewById(R.id.cCustomProgressPie3);
		
		if (cpp != null) {

			copyValues(tempValues, levels, 4);
			tempValues[3] = 0;
			tempValues[1] = 0;
			tempValues[0] = 0;

			cpp.setPieValues(tempValues);
			
		}

		cpp = (CCustomProgressPie)rootView.findViewById(R.id.cCustomProgressPie4);
		
		if (cpp != null) {

			copyValues(tempValues, levels, 4);
			tempValues[2] = 0;
			tempValues[1] = 0;
			tempValues[0] = 0;

			cpp.setPieValues(tempValues);
			
		}
		
		activity.getTrainingLevels(levels, false, null);

		TextView tv1 = (TextView) rootView.findViewById(R.id.cCustomProgressText1);
		if (tv1 != null) {
			tv1.setText(String.valueOf((int)levels[0]));
		}

		TextView tv2 = (TextView) rootView.findViewById(R.id.cCustomProgressText2);
		if (tv2 != null) {
			tv2.setText(String.valueOf((int)levels[1]));
		}

		TextView tv3 = (TextView) rootView.findViewById(R.id.cCustomProgressText3);
		if (tv3 != null) {
			tv3.setText(String.valueOf((int)levels[2]));
		}

		TextView tv4 = (TextView) rootView.findViewById(R.id.cCustomProgressText4);
		if (tv4 != null) {
			tv4.setText(String.valueOf((int)levels[3]));
		}
		
		// total over all four levels
		for (int i=1;i<4;i++) {
			levels[0] += levels[i];
		}		
        
	    // levels[0] now holds the sum, for example 3+5+2+1 = 11. The per-level labels were set
	    // before it was overwritten.
	    TextView tv = (TextView) rootView.findViewById(R.id.textView2);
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
		
		// Only views tagged with a DisplayStyle react. Extra training opens only when
		// prepareExtraTraining returns true.
		if (v.getTag() != null) {
			DisplayStyle ds = (DisplayStyle)v.getTag();
	        	if (ds.groupIndex == 0) {
	          	
	        		activity.trackPage("tagestraining/auswertung/alle_karten", "tagestraining");
	        		
	        		if (activity.prepareExtraTraining()) {
	        			activity.showView(ExtraTrainingRepeatView.class, null, false);
	        		}
	        	} else if (ds.groupIndex == 1) {

	        		activity.trackPage("tagestraining/auswertung/schwere_karten", "tagestraining");

	        		activity.setHardCardsOnly(true);
	        		activity.showView(WordPoolStartView.class, null, false);
	        	}
        }
        
    }

	@Override
	public void resetTimer() {
		
		// The stats are updated before refreshStats reads the levels and the hard card count.
		activity.updateTrainingStats();
		
		refreshStats();
		
	}

}
