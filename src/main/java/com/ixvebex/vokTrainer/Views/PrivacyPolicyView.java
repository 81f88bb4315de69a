/*
 * Displays the privacy-policy screen. onInit sets the caption and fills twelve text views with
 * HTML string resources rendered by Html.fromHtml, adding a link movement method so links in the
 * text react to taps. The DatenschutzAnAus switch mirrors activity.privacyEnabled: resetTimer
 * copies the stored value into the switch, and onRelease writes the switch state back.
 */
package com.ixvebex.vokTrainer.Views;

import android.text.Html;
import android.widget.Switch;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;

public class PrivacyPolicyView extends ScreenController {

	public PrivacyPolicyView(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_datenschutz;
	}

	/**
	 * The deprecation is suppressed because Html.fromHtml(String) without flags is deprecated on
	 * newer API levels. A null field is skipped, so callers may pass a lookup result directly.
	 */
	@SuppressWarnings("deprecation")
	private void setHtmlText(TextView field, int resId) {
		if (field != null) {
			field.setText(Html.fromHtml(getCaption(resId)));
			field.setMovementMethod(new ScreenController.SafeLinkMovement());
		}
	}

	@Override
	protected void onInit() {
		super.onInit();
		setFormCaption(R.string.form_caption_Datenschutz);
		if (rootView != null) {
			// All fields share one try block, so an exception stops the remaining fields from
			// being filled, while those already set keep their text.
			try {
				// bind text fields
				TextView field = rootView.findViewById(R.id.textView1);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text0_android);
				}
				field = rootView.findViewById(R.id.textView2);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text1_android);
				}
				field = rootView.findViewById(R.id.textView3);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text2_android);
				}
				field = rootView.findViewById(R.id.textView4);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text3_android);
				}
				field = rootView.findViewById(R.id.textView8);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text7_android);
				}
				field = rootView.findViewById(R.id.textView9);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text8_android);
				}
				field = rootView.findViewById(R.id.textView10);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text9_android);
				}
				field = rootView.findViewById(R.id.textView11);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text10_android);
				}
				field = rootView.findViewById(R.id.textView12);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text11_android);
				}
				field = rootView.findViewById(R.id.textView13);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text12_android);
				}
				field = rootView.findViewById(R.id.textView14);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text13_android);
				}
				field = rootView.findViewById(R.id.textView15);
				if (field != null) {
					setHtmlText(field, R.string.form_datenschutz_text14_android);
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onRelease() {
		super.onRelease();
		if (rootView != null) {
			Switch s = rootView.findViewById(R.id.DatenschutzAnAus);
			if (s != null) {
				// The user's choice is stored on the activity, and resetTimer reads it from there
				// to restore the switch next time.
				activity.privacyEnabled = s.isChecked();
			}
		}
	}

	@Override
	public void resetTimer() {
		super.resetTimer();
		// The caption is set here as well as in onInit, so it is restored whenever the timer is
		// reset.
		setFormCaption(R.string.form_caption_Datenschutz);
		if (rootView != null) {
			Switch s = rootView.findViewById(R.id.DatenschutzAnAus);
			if (s != null) {
				s.setChecked(activity.privacyEnabled);
			}
		}
	}
}
