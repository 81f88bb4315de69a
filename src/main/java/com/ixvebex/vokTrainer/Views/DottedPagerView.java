/*
 * Base for paged screens: it draws a dot indicator for the current page and reacts to the close
 * image. onInit registers the close click and applies currentPage. setCurrentPage stores the page
 * and, once rootView exists, moves the indicator and sizes its dots to a fiftieth of the screen
 * size. resetTimer calls setCurrentPage again after the base reset. A close click either exits the
 * app or shows nextScreen.
 */
package com.ixvebex.vokTrainer.Views;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;

/**
 * Paged screen with a dot indicator and a close button; subclasses choose the close target through
 * nextScreen, closeAnimated and exitOnClose.
 */
public class DottedPagerView extends ScreenController {

    protected int currentPage=0;
    protected Class nextScreen=TrainingPlanView.class;
    protected boolean closeAnimated=true;
    protected boolean exitOnClose=false;

    public DottedPagerView(MainActivity activity_) {
        super(activity_);
    }

    @Override
    public boolean isLoading() { return true; }


    @Override
    protected void onInit(){

        super.onInit();

        listenClickById(R.id.imageCloseButt);
        setCurrentPage(currentPage);
    }

    protected void setCurrentPage(int page){

        // The page is stored even when rootView is still null, so a later onInit or resetTimer can
        // apply it.
        currentPage=page;

        if (rootView!=null){
            CCustomDottedProgressBar progressBar = rootView.findViewById(R.id.cCustomDotsProgressBar1);
            if (progressBar!=null){
                progressBar.setIndex(currentPage);
                progressBar.setRadius(activity.getScreenSize() / 50);
            }
        }
    }

    @Override
    protected void onViewClick(int id){

        if (id==R.id.imageCloseButt){
            if (exitOnClose)
                activity.exitApp();
            else
                activity.showView(nextScreen, null, closeAnimated);
        }
    }

    @Override
    public void resetTimer(){
        super.resetTimer();
        setCurrentPage(currentPage);
    }

}
