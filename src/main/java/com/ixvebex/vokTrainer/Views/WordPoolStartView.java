package com.ixvebex.vokTrainer.Views;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.ScreenController;

/**
 * Wordpool sizes itself based on the available size of the screen in combination
 * with layout changes
 */
public class WordPoolStartView extends ScreenController {

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            MainActivity instance
	 */
	public WordPoolStartView(MainActivity activity) {
		// The activity is passed through to ScreenController, which keeps it in its activity field.
		super(activity);
	}

	/**
	 * Updates the caption height
	 */
	private void updateCaptionHeight() {
		// Sets the caption bar to the activity's caption height. Does nothing until the view
		// exists or if the layout has no relativeLayout2.
		if (rootView != null) {
			View caption = rootView.findViewById(R.id.relativeLayout2);
			if (caption != null) {
				caption.getLayoutParams().height = activity.getCaptionHeight();
				caption.requestLayout();
				caption.postInvalidate();
			}
		}
	}

	/**
	 * Loads the html start page into the web view
	 */
	private void loadPage() {
		// TrainingView is prepared before the start page loads.
		TrainingView.prepare(activity, this);
		if (webView != null) {
			try {
				// The web view stays hidden from here until loading reaches 100%, so a half-loaded
				// page is never shown.
				clearWebView();

				String html = getStartPage();
				ResultListener.logError("HTML::" + html);

				activity.setCurrentPage(html);
				String path = activity.getHtmlPath() + html;
				// If the file is missing, a message is shown and the web view stays invisible.
				if (!activity.fileExists(path)) { // check if file exists
					activity.showMessage(html + " nicht gefunden.");
				} else {
					String url = "file://" + path;
					webView.setWebChromeClient(new WebChromeClient() {
						@Override
						public void onProgressChanged(WebView view, int progress) {
							// on load finished
							if (progress == 100) {
								webView.setVisibility(View.VISIBLE);
							}
						}
					});
					webView.loadUrl(url);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Hides the web view and stops any running load
	 */
	private void clearWebView() {
		try {
			if (webView != null) {
				webView.setVisibility(View.INVISIBLE);
				webView.stopLoading();
				webView.removeAllViews();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public View getRootView() {
		if (rootView == null) {
			// The view is created lazily on first access. Callers get the card container, not the
			// whole layout.
			rootView = createView();
		}
		return rootView.findViewById(R.id.cardContainerA);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void showFormCaption() {
		setFormCaption(R.string.form_caption_tagestraining1);
	}

	protected String getStartPage() {
		return activity.getHtmlPage(-1);
	}

	WebView webView;

	@Override
	protected void onViewClick(int status) {
		switch (status) {
		case (R.id.cardContainerA): {
			// A click on the card opens the next screen, like a tap on the overlay.
			openNextScreen(true);
			break;
		}
		}
	}

	/* (non-Javadoc)
	 * @see ScreenController#onDataChanged(java.lang.Class, long)
	 */
	@Override
	public void onDataChanged(Class<?> dataClass, long dataId) {
		super.onDataChanged(dataClass, dataId);
		// Daily training is initialised only when another mode is active, so an ongoing daily
		// session is not restarted.
		if (activity.trainingMode != activity.dailyTrainingMode) {
			activity.initDailyTraining();
			resetTimer();
		}
	}

	protected Class nextScreen = TrainingView.class;

	protected void openNextScreen(boolean showSwitcher) {
		activity.showView(nextScreen, null, false);
	}

	@Override
	public boolean isLocked() {
		// This screen never locks itself; it always redirects to the training plan and reports
		// true.
		activity.showView(TrainingPlanView.class, null, false);
		return true;
	}

	boolean started = false;
	private boolean pendingLoad;

	@Override
	public void refresh() {
		super.refresh();
		// Both flags are set before loadPage, so a load triggered here is not treated as still
		// pending.
		started = true;
		pendingLoad = false;
		loadPage();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cview_wordpool_start;
	}

	@Override
	protected void onInit() {
		super.onInit();
		if (rootView != null) {
			webView = rootView.findViewById(R.id.webView1);
			if (webView != null) {
				webView.getSettings().setJavaScriptEnabled(true);
			}
			hideChild(R.id.wordpoolitemtexttrans);
			hideChild(R.id.cCustomLinePainter1);
			listenClickById(R.id.cardContainerA);
			// add the touch listener to the top view
			listenTouchById(R.id.webViewOverlay);

			// This runs before updateCaptionHeight, so the size listener is attached before the first
			// layout pass.
			setupScreenContainer();

			updateCaptionHeight();
		}
	}

	/**
	 * Attaches a size-change listener to the screen container and recomputes the
	 * card container size/position whenever the container is resized (tablets only).
	 */
	private void setupScreenContainer() {
		// Only tablets resize the card; on phones the card keeps the sizes from the layout XML.
		if (rootView != null && activity.isTablet()) {
			screenContainer = rootView.findViewById(R.id.screenContainer);
			if (screenContainer != null) {
				screenContainer.listener = new ContainerSizeCallback();
			}
		}
	}

	/**
	 * Called whenever the screen container changes size. Sizes the card to 90% of
	 * the container height, derives its width from that height, centers it in the
	 * container and applies the resulting layout to cardContainerA.
	 */
	private class ContainerSizeCallback extends ResultListener {
		@Override
		public void putValue(long dataId, Object width) {
			// card height at approx 90% of container height
			float total = 90.0f * (screenContainer.lastHeight / 100.0f);
			// Width follows height at a fixed ratio, e.g. lastHeight 1000 gives total 900, height
			// 900 and width 571.
			containerWidth = (int) (0.634981f * total);
			containerHeight = (int) total;
			// center the card
			marginLeft = screenContainer.lastWidth / 2 - containerWidth / 2;
			// Margins are clamped to 0 when the card is larger than the container, so it is never
			// pushed off the top or left edge.
			if (marginLeft < 0) {
				marginLeft = 0;
			}
			marginTop = screenContainer.lastHeight / 2 - containerHeight / 2;
			if (marginTop < 0) {
				marginTop = 0;
			}
			applyCardLayout();
		}
	}

	/**
	 * Applies the pending margins and size (marginLeft, marginTop, containerWidth,
	 * containerHeight) to the layout params of cardContainerA.
	 */
	private void applyCardLayout() {
		RelativeLayout cardContainer = rootView.findViewById(R.id.cardContainerA);
		if (cardContainer != null) {
			RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) cardContainer.getLayoutParams();
			lps.setMargins(marginLeft, marginTop, 0, 0);
			lps.width = containerWidth;
			lps.height = containerHeight;
			cardContainer.setLayoutParams(lps);
		}
	}

	int state2 = 0;

	@Override
	protected void onAnimationPhase(int phase) {

	}

	private CCustomViewContainer screenContainer;

	/**
	 * card layout computed from the container size
	 */

	private int marginLeft = 0;
	private int marginTop = 0;
	private int containerWidth = 0;
	private int containerHeight = 0;

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		boolean handled = false;
		// Events from the web view itself are ignored here. Returning false then leaves them to
		// normal handling.
		if ((webView != null) && (v != webView)) {
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				touchDown = true;
				touchStartX = e.getX();
				touchStartY = e.getY();
				touchMoved = false;
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// A tap is a down/up pair with no movement beyond the threshold. It opens the next
				// screen and is not passed to the web view.
				if (touchDown && !touchMoved) {
					openNextScreen(true);
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving 20 px or more on either axis from the start point cancels the tap.
				// touchMoved stays set until the next down event.
				touchDown = Math.abs(touchStartX - e.getX()) < 20 && Math.abs(touchStartY - e.getY()) < 20;
				if (!touchDown) {
					touchMoved = true;
				}
				break;
			}
			// Every event except a completed tap is forwarded, so the page still scrolls and
			// responds.
			handled = webView.dispatchTouchEvent(e);
		}
		return handled;
	}

	private boolean touchDown = false;
	private boolean touchMoved = false;
	private float touchStartX = 0.0f;
	private float touchStartY = 0.0f;

	@Override
	public void onRelease() {
		super.onRelease();
	}

	@Override
	public void resetTimer() {
		super.resetTimer();
		// After a reset, the caption goes back to the first daily-training caption.
		showFormCaption();
	}

	@Override
	public int getMenuId() {
		return 0;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

}
