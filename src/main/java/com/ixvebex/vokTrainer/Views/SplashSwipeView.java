package com.ixvebex.vokTrainer.Views;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;

/**
 * Splash pages flipped by horizontal swipes that start on either starter button; a tap on a
 * starter button opens ProductStarterView instead.
 */
public class SplashSwipeView extends DottedPagerView {
    View starterButtonOne, starterButtonTwo;
    private float touchStartX;

    @Override
    protected int getLayoutId() {
        return R.layout.cview_splash_base;
    }

    @Override
    protected void onInit(){
        if (rootView != null) {
            listenClickById(R.id.buttonGotoProductStarter1);
            listenClickById(R.id.buttonGotoProductStarter2);

            // The starter buttons get this touch listener as well as the click listener, so a
            // swipe over them flips pages while a tap still ends in onViewClick.
            starterButtonOne = rootView.findViewById(R.id.buttonGotoProductStarter1);
            if (starterButtonOne != null)
                starterButtonOne.setOnTouchListener(this);

            starterButtonTwo = rootView.findViewById(R.id.buttonGotoProductStarter2);
            if (starterButtonTwo != null)
                starterButtonTwo.setOnTouchListener(this);

            // Every touch event on the close button opens TrainingPlanView, not only a completed
            // click.
            View closeButton = rootView.findViewById(R.id.imageCloseButt);
            if (closeButton != null)
                closeButton.setOnTouchListener(this);
        }
    }

    /**
     * Flips to the previous or next page of the flipper.
     *
     * @param previous true to show the previous page, false for the next one
     * @return false when there is no flipper
     */
    @Override
    public boolean canLeave(boolean previous) {
        boolean success = false;

        ViewFlipper flipper = rootView.findViewById(R.id.viewFlipper1);
        if (flipper != null) {
            if (previous)
                flipper.showPrevious();
            else
                flipper.showNext();

            // The flipper wraps past either end, so the page index is read back from it rather
            // than counted here.
            setCurrentPage(flipper.getDisplayedChild());

            success = true;
        }

        return success;
    }

    public SplashSwipeView(MainActivity activity) {
        super(activity);
        // Starts on the first page; DottedPagerView.onInit pushes it to the dot indicator.
        currentPage=0;
    }

    @Override
    protected void onViewClick(int id){
        super.onViewClick(id);

        if ((id == R.id.buttonGotoProductStarter1) || (id==R.id.buttonGotoProductStarter2)) {
            activity.showView(ProductStarterView.class, null, false);
        } else if (id == R.id.imageCloseButt) {
            activity.showView(TrainingPlanView.class, null, true);
        }

    }



    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean success = false;

        if (rootView != null) {
            if ((view == starterButtonOne) || (view == starterButtonTwo)) {
                int dir = detectSwipe(event);
                // Nonzero only on ACTION_UP after a move of more than 40 px, so each gesture flips
                // at most once.
                if (dir != 0) {
                    view.setClickable(false);
                    view.setEnabled(false);
                    view.postInvalidate();
                    view.setEnabled(true);
                    view.setClickable(true);
                    view.postInvalidate();
                    // Left-to-right (1) shows the previous page, right-to-left (2) the next.
                    success = canLeave((dir == 1) ? true : false);
                }
            } else
                activity.showView(TrainingPlanView.class, null, true);

        }

        // True only for a handled swipe, which consumes the up event so no click follows; false
        // lets taps reach the click handler.
        return success;
    }

    // 0 - no swipe, 1 - left to right, 2 - right to left
    private int detectSwipe(MotionEvent event) {
        int direction = 0;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();

                break;

            // Only the x axis counts. Down at 100 and up at 150 gives 1, up at 50 gives 2, up at
            // 130 gives 0.
            case MotionEvent.ACTION_UP:

                float currentX = event.getX();

                // Left to Right swipe
                if (touchStartX < currentX - 40)
                    direction = 1;

                // Right to left swipe
                if (touchStartX > currentX + 40)
                    direction = 2;

        }

        return direction;
    }

}
