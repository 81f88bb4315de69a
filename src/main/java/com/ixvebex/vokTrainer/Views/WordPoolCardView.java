/*
 * Shows one training card as a local HTML page in a WebView with five rating buttons. resetTimer
 * loads the current card and updates the caption and progress, and refresh loads the page, which
 * stays hidden until loading reaches 100 percent. A rating goes through evaluate to the activity
 * and then showNextCard. That opens the evaluation screen once the index reaches the card count,
 * and WordPoolStartView otherwise. On tablets ContainerListener receives the container size and
 * centres a card sized from its height.
 */
package com.ixvebex.vokTrainer.Views;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.FormatUtils;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.ScreenController;

public class WordPoolCardView extends ScreenController {
		
	WebView webView;
	
	Bitmap background = null;
	
	int pendingIndex = 0;
	private boolean reloading = false;

	private CCustomViewContainer screenContainer;
	private int marginLeft = 0;
	private int marginTop = 0;
	private int cardWidth = 0;
	private int cardHeight = 0;
	
	public WordPoolCardView(MainActivity activity) {
		
		super(activity);

	}

	/**
	 * Creates the view tree on first use and hands out only its card container, not the whole
	 * layout.
	 */
	@Override
	public View getRootView() {
		if (rootView == null) {
			rootView = createView();
		}
		return rootView.findViewById(R.id.cardContainerB);
	}

	@Override
	protected int getLayoutId() {

		return R.layout.cview_wordpool;

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void showFormCaption() {
		
		setFormCaption(R.string.form_caption_tagestraining2);

	}

	/**
	 * The index is read after nextTrainingCard, and an index at or past the count opens
	 * TrainingEvaluationView instead of the next card.
	 */
	protected void showNextCard() {
		
		activity.nextTrainingCard();

		if (activity.getTrainingIndex() >= activity.getTrainingCount()) {
			
			activity.showView(TrainingEvaluationView.class, null, false);
			
		}
		else {
			
			activity.showView(WordPoolStartView.class, null, false);

		}
		
	}
	
	protected void updateCaption() {

		// Nothing happens before the view exists, and errors while setting the caption are
		// swallowed.
		if (rootView != null) {
			try {
				showFormCaption();				
			} catch (Exception e) {
			}
		}
		
	}

	@Override
	public boolean isLocked() {
		
		// Goes back to TrainingPlanView and reports true.
		activity.showView(TrainingPlanView.class, null, false);
		return true;
		
	}
	
	@Override
	public void release() {

		super.release();

	}

	@Override
	public void onViewClick(int id) {
	 
		switch (id) {
		case R.id.panel_eval_butt1:
			evaluate(1);
			break;
		case R.id.panel_eval_butt2:
			evaluate(2);
			break;
		case R.id.panel_eval_butt3:
			evaluate(3);
			break;
		case R.id.panel_eval_butt4:
			evaluate(4);
			break;
		case R.id.panel_eval_butt5:
			evaluate(5);
			break;
		}

	}

	@Override
	public void onDataChanged(Class<?> clazz, long key) {
		super.onDataChanged(clazz, key);
		
		// When the requested set differs from the loaded one, the training is reloaded and
		// resetTimer loads the card again.
		if (activity.requestedSet != activity.currentSet) {
			
			activity.reloadTraining();
			
			resetTimer();
			
		}
				
	}

	@Override
	public void refresh() {

		super.refresh();
		
		loadPage();

	}

	private void clearWebView() {
		
		// Hides the WebView, drops its child views and stops any load, ignoring errors.
		try {
			if (webView != null) {
				webView.setVisibility(View.INVISIBLE);
				webView.removeAllViews();
				webView.stopLoading();
			}
		} catch (Exception e) {
		}
		
	}
	
	@Override
	protected void onAnimationPhase(int phase) {
		super.onAnimationPhase(phase);
		
		// Phase 3 ends the reload and calls the onPageReady hook.
		if (phase == 3) {
			reloading = false;
			onPageReady();						
		}
	}
	
	protected void onPageReady() {
		
	}
	
	/**
	 * Loads the current card's HTML file from the content path. clearWebView hides the page, and
	 * the chrome client shows it again at progress 100. A missing file shows a message and leaves
	 * the view hidden, and other errors are swallowed.
	 */
	private void loadPage() {

		if (webView != null) {

			try {

				clearWebView();

				String html = activity.getHtmlFile(-1);

				ResultListener.logError("HTML::"+html);

				activity.setCurrentPage(html);

				String path = activity.getContentPath()+html; 

				if (activity.fileExists(path) == false) {
					activity.showMessage(html+" nicht gefunden.");
					return;
				}

				String url = "file://"+path;

				webView.setWebChromeClient(new WebChromeClient() {

					public void onProgressChanged(WebView view, int progress) {
						if (progress == 100) {
							webView.setVisibility(View.VISIBLE);
						}
					}

				});	        

				webView.loadUrl(url);

			} catch (Exception e) {
			}

		}

	}

	/**
	 * Rating 1 sends the card back through repeatCard. Ratings 2 to 5 are stored and tag 3 with
	 * the card id is broadcast, which StatisticsView uses to mark its pie dirty. Both paths then
	 * move on through showNextCard.
	 */
	protected void evaluate(int rating) {
		
		if (rating > 1) {
			
			activity.rateCard(rating);
			
			int id = activity.getCurrentCardId();
			
			activity.notifyRowChanged(this, 3, id);
		}
		else {
			activity.repeatCard();
		}
		
		showNextCard();
	}

	@Override
	public void onRelease() {

		clearWebView();

		super.onRelease();
	}

	@Override
	public void resetTimer() {

		String cardKey = activity.getCardKey(-1);
		
		activity.loadCard(cardKey);
		
		updateCaption();
		
		updateProgress(activity, this);
		
	}
	
	/**
	 * Being static with a screen argument, it can fill any ScreenController's progress views, and
	 * it does nothing without a screen or its root view. The index is clamped to at least 0 and
	 * shown one-based: index 4 of 10 reads "5 of 10" and fills 50 percent, and a count of 0 gives
	 * 0 percent.
	 */
	public static void updateProgress(MainActivity activity, ScreenController screen) {
		
		if (screen == null) {
			return;
		}
		
		if (screen.rootView == null) {
			return;
		}
		
		int[] progress = new int[2];
		progress[0] = activity.getTrainingIndex();
		progress[0] = progress[0]<0 ? 0 : progress[0]; 
		progress[1] = activity.getTrainingCount();
		
		screen.setTextOf(R.id.progressTextView1, FormatUtils.format(screen.getCaption(R.string.form_tagestraining_n_von_m), String.valueOf(progress[0]+1), String.valueOf(progress[1])));

		float value = progress[0]+1.0f;
		float len = progress[1]-0f;

		 float percent = len<=0 ? 0 : (value*100.0f)/len;
		 
		 CCustomProgressBar progressBar = (CCustomProgressBar) screen.rootView.findViewById(R.id.cCustomProgressBarCards);
		 
		 if (progressBar != null) {
			 progressBar.setProgress(percent);
		 }

	}
	
	/**
	 * Only tablets install ContainerListener, so only there is the card sized from the container.
	 */
	private void setupScreenContainer() {
		
		if (rootView == null) {
			return;
		}
		
        if (activity.isTablet()) {
		        	
		        	screenContainer = rootView.findViewById(R.id.screenContainer);
		        	
		        	if (screenContainer != null) {
		        		screenContainer.listener = new ContainerListener();
		        	}
		        	
        }
		        	
	}
	
	/**
	 * The cast requires the container's parent to use RelativeLayout params. Applies the margins
	 * and size computed in ContainerListener, then sizes the rating buttons to a fifth of the card
	 * width.
	 */
	private void applyCardLayout() {
		
		RelativeLayout rl = rootView.findViewById(R.id.cardContainerB);
		
		if (rl != null) {
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl.getLayoutParams();

			lp.setMargins(marginLeft, marginTop, 0, 0);
			lp.width = cardWidth;
			lp.height = cardHeight;
			
			rl.setLayoutParams(lp);
			
			setEvalButtonsHeight(cardWidth/5);
			
		}		

	}
	
	@Override
	protected void onInit() {
		super.onInit();
		
		if (rootView != null) {
			
			webView = rootView.findViewById(R.id.webView1);
			if (webView != null) {
				webView.getSettings().setJavaScriptEnabled(true);
			}
			
			listenClickById(R.id.panel_eval_butt1);
			listenClickById(R.id.panel_eval_butt2);
			listenClickById(R.id.panel_eval_butt3);
			listenClickById(R.id.panel_eval_butt4);
			listenClickById(R.id.panel_eval_butt5);
			
			setupScreenContainer();

			// Starting height for the rating buttons; on tablets applyCardLayout replaces it once
			// the container size is known.
			setEvalButtonsHeight(activity.getEvalButtonsHeight());
			
		}
				
	}
	
	@Override
	public int getHeaderStyle() {
		return activity.isHighResolution() ? 2 : 0;
	}

	@Override
	public boolean isScrollable() {
		return false;
	}
	
	/**
	 * requestLayout makes the new height take effect, and postInvalidate queues a redraw that may
	 * also be requested off the UI thread.
	 */
	private void setEvalButtonsHeight(int len) {

		if (rootView == null) {
			return;
		}
		
		View v = rootView.findViewById(R.id.evalButtonsContainer);
		
		if (v != null) {
			
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			
			lp.height = len;
			
			v.requestLayout();
			v.postInvalidate();
			
		}
		
	}

	/**
	 * Called with the container's lastWidth and lastHeight already set; id and value are not used.
	 */
	private class ContainerListener extends ResultListener {

		@Override
		public void putValue(long id, Object value) {
			
			// card takes 90 percent of the container height (in whole percent steps)
			float yFac = screenContainer.lastHeight/100;

			float alen = 90*yFac; 
			
			// Example: a container 1600 wide and 1000 high gives a card 900 high and 571 wide,
			// since 900 × 0.634981 is truncated to 571.
			cardWidth = (int)(alen*0.634981f);
			cardHeight = (int)alen;

			// Centres the card: 1600/2 − 571/2 = 800 − 285 = 515 on the left, and 500 − 450 = 50
			// on top. A card larger than the container gets a margin of 0 instead of a negative
			// one.
			marginLeft = (int)((float)(screenContainer.lastWidth/2)-(float)(cardWidth/2));
	        marginLeft = marginLeft<0 ? 0 : marginLeft;
				        
	        marginTop = (int)((float)(screenContainer.lastHeight/2)-(float)(cardHeight/2));
	        marginTop = marginTop<0 ? 0 : marginTop;

	        // With the example sizes the rating buttons become 571/5 = 114 pixels high.
	        applyCardLayout();

	        
		}
		
	}
	
}
