/*
 * Base class for one screen of MainActivity. Subclasses supply a layout id and override the empty
 * hooks. createView inflates the layout once, calls onInit, and shares the result through
 * rootView. Click, long-click, list and spinner events registered through the listen helpers come
 * back to this object and are passed on to hooks by view id. The child helpers look views up in
 * rootView and do nothing while it is null. Sizes are scaled from the shorter screen side against
 * a design height. Buttons registered with listenTouch get pressed and released colors from the
 * DisplayStyle stored in their tag. release drops the activity, inflater and view.
 */
package com.ixvebex.vokTrainer.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.DisplayStyle;

public class ScreenController implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    /**
     * Supplies screen size, tablet detection, layout id resolution and localized captions; release
     * sets it to null.
     */
    protected MainActivity activity;
    protected LayoutInflater inflater;
    protected boolean active = false;
    public ResultListener resultListener;
    /**
     * Set while an animation from startAnimation is running, and cleared when it ends or fails to
     * load.
     */
    protected boolean animating = false;
    public long lastTime = 0;

    protected void onInit() {

    }

    public void onRefresh(Object data) {

    }

    public void onHide() {
    }

    public void onPrepare() {

    }

    public int getMenuId() {
        return 0;
    }

    public boolean isFullscreen() {
        return false;
    }

    public void onCreateMenu() {
    }

    public boolean canLeave(boolean previous) {
        return true;
    }

    public void onDataReady(Object container) {

    }

    public void onDataChanged(Class<?> type, long id) {

    }

    public void onDestroy() {

    }

    protected void onInnerItemClick(View view, int position, long id) {

    }

    // Scale factor relative to the design height, based on the shorter screen side
    protected float screenScale() {
        float sx = activity.getScreenWidth();
        float sy = activity.getScreenHeight();

        if (sx > sy)
            return sy / designHeight;
        else
            return sx / designHeight;
    }

    /**
     * Unlike createView, this does not store the view in rootView. The id first goes through
     * activity.resolveLayoutId, and any failure returns null.
     */
    public View inflateView(int layoutId) {
        try {
            layoutId = activity.resolveLayoutId(layoutId);
            return inflater.inflate(layoutId, null, false);
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Phones use 250 * 1.4 = 350 design units and tablets 250; on a 1080-pixel short side a phone
     * gets about 350 * 1.41 ≈ 492 px.
     */
    protected int getHeightPx() {
        float factor;

        if (activity.isTablet())
            factor = 1.0f;
        else
            factor = phoneScale;

        return (int) scale(250.0f * factor);
    }

    /**
     * Same scaling as getHeightPx from 230 units: 322 on phones, 230 on tablets.
     */
    protected int getWidthPx() {
        float factor;

        if (activity.isTablet())
            factor = 1.0f;
        else
            factor = phoneScale;

        return (int) scale(230.0f * factor);
    }

    public void onEnabledChanged(boolean newEnabled) {

    }

    public void onActiveChanged(boolean newState) {

    }

    public boolean isSelectable() {
        return false;
    }

    public int getHeaderStyle() {
        return 0;
    }

    public boolean isScrollable() {
        return true;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public void onImageLoaded(Bitmap image) {

    }

    protected int getLayoutId() {
        return 0;
    }

    protected void onAnimationPhase(int phase) {

    }

    /**
     * Inflation, hiding the phone header on tablets, onInit and the timer reset happen only on the
     * first call. onInit runs after inflation so subclasses can find their children. Later calls
     * only refresh the caption.
     */
    public View createView() {
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), null, false);

            if (activity.isTablet())
                setChildVisibility(R.id.appHeaderPhone, View.GONE);

            onInit();
            resetTimer();
        }

        updateCaption();

        return rootView;
    }

    public void onRowChanged(int type, int subType) {
    }

    public boolean isLongClickHandled(int buttonId) {
        return false;
    }

    /**
     * Nothing happens if the view or its imageView1 child is missing.
     */
    public static void setImageRes(View view, int resId) {
        if (view == null)
            return;

        View imageView = view.findViewById(R.id.imageView1);

        if (imageView == null)
            return;

        ((ImageView) imageView).setImageResource(resId);
    }

    /**
     * Returns false if there is no root view, no view with that id, or an exception, such as the
     * id belonging to a view that is not a Button.
     */
    public boolean setButtonText(int buttonId, String text) {
        if (rootView == null)
            return false;

        try {
            Button btn = rootView.findViewById(buttonId);

            if (btn == null)
                return false;

            btn.setText(text);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void setText(View view, String text) {
        if (view == null)
            return;

        TextView textView = view.findViewById(R.id.textView1);

        if (textView != null)
            textView.setText(text);
    }

    /**
     * The shared buttonStatesView1 container and its update icon are shown or hidden together.
     */
    public static void setStateVisible(View view, boolean visible) {
        if (view == null)
            return;

        View stateView = view.findViewById(R.id.buttonStatesView1);

        if (stateView == null)
            return;

        if (!visible) {
            stateView.setVisibility(View.INVISIBLE);

            View iconView = stateView.findViewById(R.id.updateImageView1);

            if (iconView != null)
                iconView.setVisibility(View.INVISIBLE);
        } else {
            stateView.setVisibility(View.VISIBLE);

            View iconView = stateView.findViewById(R.id.updateImageView1);

            if (iconView != null)
                iconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same container as setStateVisible, so hiding the recover icon also hides the
     * container for the update icon.
     */
    public static void setRecoverVisible(View view, boolean visible) {
        if (view == null)
            return;

        View stateView = view.findViewById(R.id.buttonStatesView1);

        if (stateView == null)
            return;

        if (!visible) {
            stateView.setVisibility(View.INVISIBLE);

            View iconView = stateView.findViewById(R.id.recoverImageView1);

            if (iconView != null)
                iconView.setVisibility(View.INVISIBLE);
        } else {
            stateView.setVisibility(View.VISIBLE);

            View iconView = stateView.findViewById(R.id.recoverImageView1);

            if (iconView != null)
                iconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view must not be null. When it has no layout params yet, plain ViewGroup params are
     * created with the given size.
     */
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params == null)
            params = new ViewGroup.LayoutParams(width, height);
        else {
            params.width = width;
            params.height = height;
        }

        view.setLayoutParams(params);
    }

    public boolean acceptsClass(Class<?> type) {
        return false;
    }

    public boolean acceptsInstance(Class<?> type, Object instance) {
        return false;
    }

    /**
     * Class.isInstance returns false for a null instance.
     */
    public static boolean isInstanceOf(Object instance, Class<?> type) {
        return type.isInstance(instance);
    }

    // Ignores exceptions thrown while handling link touches
    public class SafeLinkMovement extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            try {
                return super.onTouchEvent(widget, buffer, event);
            } catch (Exception ignored) {

            }

            // A touch whose handling threw is reported as consumed.
            return true;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motion) {
        return true;
    }

    protected void onItemSelectedText(View view, int pos, String text) {

    }

    /**
     * Phase 1 is start, 2 is repeat and 3 is end; the end callback also clears animating.
     */
    private void listenAnimation(Animation anim) {
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                onAnimationPhase(3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                onAnimationPhase(2);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                onAnimationPhase(1);
            }
        });
    }

    public boolean showsCaption() {
        return true;
    }

    protected void listenClick(View view) {
        if (view == null)
            return;

        view.setOnClickListener(this);
    }

    protected void listenLongClick(View view) {
        if (view == null)
            return;

        view.setOnLongClickListener(this);
    }

    protected void listenSpinnerById(int id) {
        if (rootView == null)
            return;

        Spinner spn = rootView.findViewById(id);

        if (spn == null)
            return;

        spn.setOnItemSelectedListener(this);
    }

    // Switches the button colors while the view is pressed and back when released or left
    protected void listenTouch(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                DisplayStyle displayStyle;

                displayStyle = (DisplayStyle) view.getTag();

                // Views without a DisplayStyle tag get no color feedback.
                if (displayStyle == null)
                    return false;

                // The press colors use the style's backgroundColor and the release colors use its
                // textColor.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        pressing = true;
                        pressColors(view, displayStyle.backgroundColor);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_POINTER_UP:
                        pressing = false;
                        stopRepeat();
                        releaseColors(view, displayStyle.textColor);
                        break;

                    // Leaving the view's bounds releases it and clears pressing. Moving back
                    // inside re-applies the press colors only while pressing is still set, so a
                    // button dragged out stays released until the next down event.
                    case MotionEvent.ACTION_MOVE:
                        stopRepeat();

                        float x = event.getX();
                        float y = event.getY();

                        if ((x < 0.0f) || (y < 0.0f) || x > view.getWidth() || y > view.getHeight()) {
                            pressing = false;
                            releaseColors(view, displayStyle.textColor);
                        } else {
                            if (pressing)
                                pressColors(view, displayStyle.backgroundColor);
                        }

                }

                // Returning false leaves the view's own touch handling, and so its clicks, active.
                return false;
            }
        });
    }

    protected void listenItemClickById(int id) {
        if (rootView == null)
            return;

        final ListView list = rootView.findViewById(id);

        if (list == null)
            return;

        list.setOnItemClickListener(this);
    }

    protected void listenClickById(int id) {
        if (rootView == null)
            return;

        final View view = rootView.findViewById(id);

        if (view == null)
            return;

        view.setOnClickListener(this);
    }

    protected void listenTouchById(int id) {
        if (rootView == null)
            return;

        final View view = rootView.findViewById(id);

        if (view == null)
            return;

        view.setOnTouchListener(this);
    }

    /**
     * Buttons are built from three layers: btnLowerView, buttonFrame and btnUpperView; each setter
     * skips a missing layer.
     */
    public static void setLowerColor(View view, int color) {
        if (view == null)
            return;

        View lowerView = view.findViewById(R.id.btnLowerView);

        if (lowerView == null)
            return;

        lowerView.setBackgroundColor(color);
    }

    public static void setFrameColor(View view, int color) {
        if (view == null)
            return;

        View frameView = view.findViewById(R.id.buttonFrame);

        if (frameView == null)
            return;

        frameView.setBackgroundColor(color);
    }

    public static void setUpperColor(View view, int color) {
        if (view == null)
            return;

        View upperView = view.findViewById(R.id.btnUpperView);

        if (upperView == null)
            return;

        upperView.setBackgroundColor(color);
    }

    /**
     * The upper layer becomes fully transparent; only the lower layer and the frame take the
     * color. postInvalidate may be called from any thread.
     */
    public static void releaseColors(View view, int color) {
        setLowerColor(view, color);
        setFrameColor(view, color);
        setUpperColor(view, Color.TRANSPARENT);
        if (view != null)
            view.postInvalidate();
    }

    /**
     * All three layers take one color, while releaseColors leaves the upper layer transparent.
     */
    public static void pressColors(View view, int color) {
        setLowerColor(view, color);
        setFrameColor(view, color);
        setUpperColor(view, color);
        if (view != null)
            view.postInvalidate();
    }

    /**
     * Returns false if there is no root view, no view with that id, or an exception, such as the
     * id belonging to a non-TextView.
     */
    public boolean setTextOf(int viewId, String text) {
        if (rootView == null)
            return false;

        try {
            TextView tv = rootView.findViewById(viewId);

            if (tv == null)
                return false;

            tv.setText(text);
            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Tablets show the caption through the activity and phones in this layout's appFormCaption.
     * Either way it needs a root view first.
     */
    public void setFormCaption(int captionId) {
        if (rootView == null)
            return;

        if (activity.isTablet())
            activity.setFormCaption(getCaption(captionId));
        else
            setTextOf(R.id.appFormCaption, getCaption(captionId));
    }

    protected float scale(float value) {
        return screenScale() * value;
    }

    public static Class<?> classOf(Object object) {
        return object == null ? null : object.getClass();
    }

    /**
     * Returning false leaves the long click unconsumed, so a click can still follow it.
     */
    @Override
    public boolean onLongClick(View view) {
        return isLongClickHandled(view.getId());
    }

    /**
     * INVISIBLE keeps the child's space in the layout, unlike GONE.
     */
    public void setChildShown(int id, boolean visible) {
        if (rootView == null)
            return;

        View view = rootView.findViewById(id);

        if (view == null)
            return;

        if (visible)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.INVISIBLE);
    }

    /**
     * Buttons and spinners are also dimmed to 30% opacity while disabled, since setEnabled alone
     * may not change their look.
     */
    public void setChildEnabled(int id, boolean enabled) {
        if (rootView == null)
            return;

        View view = rootView.findViewById(id);

        if (view == null)
            return;

        view.setEnabled(enabled);

        if (isInstanceOf(view, Button.class) || isInstanceOf(view, Spinner.class)) {
            if (enabled)
                view.setAlpha(1.0f);
            else
                view.setAlpha(0.3f);
        }
    }

    public void setChildVisibility(int id, int visibility) {
        if (rootView == null)
            return;

        View view = rootView.findViewById(id);

        if (view == null)
            return;

        view.setVisibility(visibility);
    }

    public void showChild(int childId) {
        if (rootView == null)
            return;

        View view = rootView.findViewById(childId);

        if (view == null)
            return;

        view.setVisibility(View.VISIBLE);
    }

    public void hideChild(int childId) {
        setChildVisibility(childId, View.INVISIBLE);
    }

    /**
     * Returns null once release has cleared the activity.
     */
    public String getCaption(int id) {
        return activity == null ? null : activity.getLocalizedString(id);
    }

    public void onStop() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onDetach() {

    }

    @Override
    public void onClick(View view) {
        // Every view registered through listenClick or listenClickById ends up here and is told
        // apart by id in onViewClick.
        onViewClick(view.getId());
    }

    protected void onViewClick(int id) {

    }

    /**
     * The activity must not be null, because the inflater comes from its system service.
     */
    public ScreenController(MainActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Class<?> currentClass = null;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selections are ignored until the root view exists and while it is disabled.
        if ((rootView == null) || !rootView.isEnabled())
            return;

        // Passes the AdapterView itself, not the selected row view, along with the selected item's
        // toString().
        onItemSelectedText(parent, position, parent.getItemAtPosition(position).toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void onAfterLayout() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onInnerItemClick(view, position, id);
    }

    /**
     * Inflates on first access through createView.
     */
    public View getRootView() {
        if (rootView == null)
            rootView = createView();

        return rootView;
    }

    /**
     * Needs an existing root view. If loading the animation fails, phases 1 and 3 are still
     * reported, so subclasses carry on as if it had finished.
     */
    public void startAnimation(int id) {
        if (rootView == null)
            return;

        View root = getRootView();

        if (root == null)
            root = rootView;

        try {
            animating = true;

            Animation anim = AnimationUtils.loadAnimation(root.getContext(), id);

            listenAnimation(anim);
            root.startAnimation(anim);
        } catch (Exception ignored) {
            //animation loading failed, skip it
            animating = false;
            onAnimationPhase(1);
            onAnimationPhase(3);
        }
    }

    /**
     * Exceptions from onRelease are swallowed so the references are always cleared. Afterwards
     * createView and anything that uses the activity no longer work.
     */
    public void release() {
        try {
            onRelease();
        } catch (Exception ignored) {
        }

        rootView = null;
        activity = null;
        inflater = null;
    }

    public void onRelease() {

    }

    public View rootView;

    public void refresh() {
        updateCaption();
    }

    protected void onResumeCaption() {
        updateCaption();
    }

    /**
     * Tablets show the product caption through the activity. Phones write it into
     * appProductCaption, or blank that field when showsCaption returns false.
     */
    private void updateCaption() {
        if (rootView == null)
            return;

        String productCaption = activity.getProductCaption();

        if (activity.isTablet())
            activity.setProductCaption(productCaption);
        else if (showsCaption()) {
            setTextOf(R.id.appProductCaption, productCaption);
        } else {
            setTextOf(R.id.appProductCaption, "");
        }
    }

    public void resetTimer() {
        lastTime = 0;
    }

    public float designWidth = 1366.0f;
    /**
     * designHeight is the reference that screenScale divides by.
     */
    public float designHeight = 768.0f;
    /**
     * Phone sizes are multiplied by this in getHeightPx and getWidthPx.
     */
    private float phoneScale = 1.4f;

    public void onStart() {

    }

    private Handler handler;
    private View pressedView;

    /**
     * Does nothing unless a handler is set; otherwise it cancels a pending repeatTask and forgets
     * the pressed view.
     */
    private void stopRepeat() {
        if (handler != null) {
            pressedView = null;
            handler.removeCallbacks(repeatTask);
            handler = null;
        }
    }

    /**
     * Re-applies the press colors to pressedView; any exception stops the repeat.
     */
    private synchronized void repeatPress() {
        try {

            if (pressedView != null) {
                DisplayStyle displayStyle = (DisplayStyle) pressedView.getTag();
                if (displayStyle != null) {
                    pressColors(pressedView, displayStyle.backgroundColor);
                    pressedView.postInvalidate();
                }
            }
        } catch (Exception ex) {
            stopRepeat();
        }
    }

    /**
     * Each run presses once and then calls stopRepeat, so one posting gives a single re-press.
     */
    private Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            repeatPress();
            stopRepeat();
        }
    };

    /**
     * Shared by the touch listeners of every view passed to listenTouch.
     */
    boolean pressing = false;
}
