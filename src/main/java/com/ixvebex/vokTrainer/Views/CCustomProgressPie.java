/*
 * Draws four colored segments plus a gray remainder, either as stroked arcs around a centered
 * square or as filled bands across the width; the pieMode attribute value "Rect" selects bands.
 * Each segment value is a fraction of the whole. currentValues is what gets drawn, while
 * targetValues holds the resting values. setPieValues stores new values and starts an animation: a
 * Handler runs advanceAnimation about every 16 ms over the non-negative half of a sine cycle,
 * swelling segments and then easing them back. The animation stops once the sine turns negative,
 * and the targets are restored. onSizeChanged rebuilds the arc bounds, but only when the size
 * really changes.
 */
package com.ixvebex.vokTrainer.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;

public class CCustomProgressPie extends View
{
    /**
     * The arrays and loops depend on this count, and drawPie draws exactly four segment paints,
     * one per index 0 to 3.
     */
    final static int segmentCount = 4;
    final Paint backgroundPaint = new Paint();
    final Paint segment1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint segment2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint segment3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint segment4Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint remainderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Rect bounds = new Rect(0,0,0,0);
    /**
     * Fractions drawn at this moment: each value times 360 gives arc degrees, or times the view
     * width gives band pixels.
     */
    float[] currentValues = new float[segmentCount];
    /**
     * Resting fractions that the animation returns to when it ends.
     */
    float[] targetValues = new float[segmentCount];
    private int viewWidth=0,viewHeight=0;
    private RectF arcBounds = new RectF();
    /**
     * Set by updateMode. drawPie takes them as arguments but positions everything from arcBounds
     * or the view size.
     */
    float centerX = 100f, centerY = 100f;
    public MainActivity activity=null;
    private String customMode=null;
    boolean circleMode = true;
    float strokeWidth = 10f;
    public boolean animating = false;
    /**
     * -1 animates every segment toward a quarter of the whole; 0 to 3 animates only that segment
     * toward a full circle; any other value leaves the segments alone until the reset at the end
     * of the cycle.
     */
    public int animatedSegment = -1;


    private double clampUnit(double value) {
        if (value < 0) value = 0;
        else if (value > 1) value = 1;
        return(value);
    }
    private float dpToPx(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return(dpValue * scale);
    }
    private float lerp(float a, float b, float v) {return(a + (b - a) * v);}
    /**
     * Ticks per full sine cycle. The sine stays non-negative through about 60 ticks, which at a 16
     * ms delay is roughly one second.
     */
    private double period = 120;
    private Handler handler = new Handler();
    long animationDelay = 16;
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run()
        {
            // The runnable posts itself again only while advanceAnimation reports that the cycle
            // continues.
            if (advanceAnimation()) handler.postDelayed(this,animationDelay);
        }
    };
    float frameStep = (float)1/animationDelay;
    private void updateBounds(int w, int h)
    {
        // An equal size skips all the work, including the layout request below.
        if (w!=viewWidth || h!=viewHeight)
        {
            viewWidth=w;
            viewHeight=h;
            // The inset, in dp, is 2 plus half the stroke, because a stroked arc is centered on
            // its bounds. With strokeWidth 10 this gives 7 dp.
            float insetDp = 2f + strokeWidth*0.5f;
            // Fits a square of the shorter side, centered along the longer side: a 300x200 view
            // gives left 50 and right 250.
            if (viewWidth>viewHeight)
            {
                arcBounds.top = 0;
                arcBounds.bottom = viewHeight;

                arcBounds.left = (viewWidth-viewHeight)*0.5f;
                arcBounds.right = viewWidth-arcBounds.left;
            }
            else {

                arcBounds.left = 0;
                arcBounds.right = viewWidth;
                arcBounds.top = (viewHeight-viewWidth)*0.5f;
                arcBounds.bottom = viewHeight-arcBounds.top;
            }
            // Converted to pixels here; at density 2, 7 dp shrinks each side by 14 px.
            float insetPx = dpToPx(insetDp);
            arcBounds.left+=insetPx;
            arcBounds.top+=insetPx;
            arcBounds.bottom -= insetPx;
            arcBounds.right -= insetPx;
            setFocusable(false);
            // Recomputes the center from the new size and reapplies the paint style for the
            // current mode.
            updateMode();
            this.postInvalidate();
            this.requestLayout();

        }

    }
    public CCustomProgressPie(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
        // Runs after initView, so the style that setCustomMode applies overrides the stroke style
        // set up there.
        readAttributes(context, attrs);

    }
    public CCustomProgressPie(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
        readAttributes(context, attrs);

    }
    private void readAttributes(Context context, AttributeSet attrs)
    {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.CCustomProgressPie,0, 0);
        try
        {
            // If the attribute is absent, getString returns null, and updateMode treats null as
            // circle mode.
            setCustomMode(a.getString(R.styleable.CCustomProgressPie_pieMode));
        }
        finally
        {
            // Recycling in finally returns the TypedArray even if setCustomMode throws.
            a.recycle();
        }
    }
    private void drawPie(Canvas canvas, float centerX, float centerY)
    {
        canvas.save();
        float extent, start;

        // Arcs are chained from 90 degrees (the bottom), each starting where the previous one
        // ended; four values of 0.25 fill the ring exactly.
        if (circleMode) {
        extent = currentValues[0]*360f;
        canvas.drawArc(arcBounds, 90, extent, false, segment1Paint);
        start = 90+extent;
        extent = currentValues[1]*360f;
        canvas.drawArc(arcBounds, start, extent, false, segment2Paint);
        start = start+extent;
        extent = currentValues[2]*360f;
        canvas.drawArc(arcBounds, start, extent, false, segment3Paint);
        start = start+extent;
        extent = currentValues[3]*360f;
        canvas.drawArc(arcBounds, start, extent, false, segment4Paint);
        start = start + extent;
        // The remainder closes the ring up to 450 degrees. Values summing to 0.8 end at 378,
        // leaving 72 degrees gray; a sum of 1 or more draws no remainder.
        if (start < 360 + 90) {
            extent = 360 + 90 - start;
            canvas.drawArc(arcBounds, start, extent, false, remainderPaint);
        }
    } else {
            // Band mode chains full-height rectangles along x in the same way, each fraction
            // scaled by viewWidth.
            extent = currentValues[0]*viewWidth;
            canvas.drawRect(0,0,extent,viewHeight,segment1Paint);
        start = 0+extent;
        extent = currentValues[1]*viewWidth;
        canvas.drawRect(start,0,start+extent,viewHeight, segment2Paint);
        start = start+extent;
        extent = currentValues[2]*viewWidth;
        canvas.drawRect(start,0,start+extent,viewHeight, segment3Paint);
        start = start+extent;
        extent = currentValues[3]*viewWidth;
        canvas.drawRect(start,0,start+extent,viewHeight, segment4Paint);
        start = start + extent;
            // The remainder band fills from the last segment to the right edge.
            if (start < viewWidth) {
                canvas.drawRect(start,0,start+(viewWidth-start),viewHeight, remainderPaint);
            }

        }
        canvas.restore();
    }
    private void configureStrokePaint(Paint paint)
    {
        // The stroke width is given in dp and converted to pixels. BUTT caps end each arc exactly
        // at its angle, so neighboring segments meet without overlapping.
        paint.setStrokeWidth(dpToPx(strokeWidth));
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);
    }
    private void applyStyle(boolean circleMode)
    {
        // Circle mode needs stroked arcs to form a ring; band mode needs filled paints, otherwise
        // the rectangles would draw only as outlines.
        if (circleMode)
        {
            segment1Paint.setStyle(Paint.Style.STROKE);
            segment2Paint.setStyle(Paint.Style.STROKE);
            segment3Paint.setStyle(Paint.Style.STROKE);
            segment4Paint.setStyle(Paint.Style.STROKE);
            remainderPaint.setStyle(Paint.Style.STROKE);
        }
        else {
            segment1Paint.setStyle(Paint.Style.FILL);
            segment2Paint.setStyle(Paint.Style.FILL);
            segment3Paint.setStyle(Paint.Style.FILL);
            segment4Paint.setStyle(Paint.Style.FILL);
            remainderPaint.setStyle(Paint.Style.FILL);

        }
    }
    private void initView()
    {   for (int i=0; i<segmentCount; i++)
    {
        // Each segment starts at 0.2, so together they cover 80 percent and the remainder 20
        // percent.
        targetValues[i] = 0.2f;
        currentValues[i] = 0.2f;
    }

        setFocusable(true);
        backgroundPaint.setColor(Color.BLUE);
        backgroundPaint.setAlpha(63);
        segment1Paint.setColor(0xffff794d);
        configureStrokePaint(segment1Paint);
        segment2Paint.setColor(0xffff9a4d);
        configureStrokePaint(segment2Paint);
        segment3Paint.setColor(0xffffd54d);
        configureStrokePaint(segment3Paint);
        segment4Paint.setColor(0xff6ee098);
        configureStrokePaint(segment4Paint);
        remainderPaint.setColor(0xff819aa6);
        configureStrokePaint(remainderPaint);
        setTranslationX(0f);
        setTranslationY(0f);
        resetAnimation();

    }
    private void updateMode()
    {
        // Null and every string other than "Rect" both select circle mode.
        if (customMode==null)
        {
            circleMode = true;
            applyStyle(circleMode);
            setCircleCenter();
        }
        else if (customMode.equals("Rect"))
        {
            circleMode = false;
            applyStyle(circleMode);
            setRectMode();

        }
        else {
            circleMode = true;
            applyStyle(circleMode);
            setCircleCenter();
        }

    }
    private void setRectMode()
    {
        centerX = 0; centerY=0;

    }
    private void setCircleCenter()
    {
        // Integer division happens before the value is widened to float.
        centerX = viewWidth/2;
        centerY = viewHeight/2;
    }
    private double previousSin = 0;
    private double animTime = 0;
    private boolean advanceAnimation()
    {
        // One tick: animTime counts ticks, and sinFactor = sin(2π·animTime/period). While the sine
        // rises, the animated segments equal endValue·sinFactor. Once it falls, they are blended
        // from their target toward that value with weight sinFactor, so they come back to the
        // target as the sine nears 0. With animatedSegment -1, at tick 30 the sine is 1 and every
        // segment shows 0.25; by tick 60 each is back near its target.
        animTime+=1;
        boolean result = false;
        double sinFactor = Math.sin(Math.PI*2*animTime/period);
        if (sinFactor>=0) //valid value (>=0)
        {
            //true while the sine is falling
            boolean falling=(sinFactor<previousSin);
            // previousSin is compared before it is overwritten here. It keeps its value across
            // cycles, because resetAnimation rewinds only animTime.
            previousSin=sinFactor;
            double endValue=1.0;
            // When every segment animates, each peaks at 0.25, so together they fill the ring at
            // the top of the cycle.
            if (animatedSegment==-1) endValue = 0.25;
            // Keeps the value in 0..1; endValue times a non-negative sine already falls in that
            // range.
            double dynamicValue=clampUnit(endValue*sinFactor);
            if (falling)
            {
                if (animatedSegment==-1)
                {
                    for (int i=0; i<segmentCount; i++)
                    {
                        currentValues[i]=lerp(targetValues[i], (float)dynamicValue,(float)sinFactor);
                    }
                }
                else if (animatedSegment>=0 && animatedSegment<=3)
                {
                    currentValues[animatedSegment] = lerp(targetValues[animatedSegment],(float)dynamicValue,(float)sinFactor);
                }

            } else
            {
                if (animatedSegment==-1)
                {
                    for (int i=0; i<segmentCount; i++)
                    {
                        currentValues[i] = (float) dynamicValue;
                    }
                }
                else if (animatedSegment>=0 && animatedSegment<=3)
                {
                    currentValues[animatedSegment] = (float)dynamicValue;;
                }

            }


        }
        else //negative value
        {
            // Negative half of the cycle: every segment snaps back to its target before the
            // animation stops below.
            for (int i=0; i<segmentCount; i++)
            {
                currentValues[i]=targetValues[i];
            }
             //Segments are reset to their target values during the negative half cycle
        }
        // Reapplies mode, style and center on every tick, then schedules a redraw.
        updateMode();
        this.postInvalidate();

        // Removing pending callbacks and returning false together end the chain of ticks.
        if (sinFactor<0)
        {
            stopAnimation();
        }
        else
        {
            result = true;
        }
        return(result);

    }
    public void resetAnimation()
    {
        // Rewinds the tick counter so the next run starts at the beginning of the sine cycle.
        animTime=0.0;
    }
    /**
     * Copies up to four values into both arrays and redraws without animating. Extra entries are
     * ignored, a shorter array leaves the later segments unchanged, and null does nothing.
     */
    public void setValues(float values[])
    {
        if (values!=null)
        {
            int count = values.length;
            if (count>segmentCount) count = segmentCount;
            for (int i=0; i<count; i++)
            {
                targetValues[i] = values[i];
                currentValues[i] = values[i];
            }

            updateMode();
            this.postInvalidate();
        }
    }
    public void startAnimation()
    {
        // Clears any queued tick first, so repeated starts never run two chains of ticks at once.
        stopAnimation();
        handler.postDelayed(animationRunnable,animationDelay);
    }
    public void stopAnimation()
    {
        handler.removeCallbacks(animationRunnable);
    }
    public String getCustomMode() {
        return(customMode);
    }
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }
    @Override public void onDraw(Canvas canvas)
    {

        drawPie(canvas,centerX,centerY);
        super.onDraw(canvas);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w,h,oldw,oldh);
        updateBounds(w,h);

    }

    /**
     * Uses invalidate rather than postInvalidate, so it has to be called on the UI thread.
     */
    public void setCustomMode(String mode)
    {

        customMode = mode;
        updateMode();
        this.invalidate();
    }

    /**
     * Stores values the way setValues does, then runs the animation. If any value differs from its
     * target, the cycle is rewound and plays from the start; with identical values the counter is
     * kept, so the animation goes on from wherever the cycle stands.
     */
    public void setPieValues(float values[])
    {
        if (values!=null)
        {
            int count = values.length;
            int changedValues = 0;
            if (count>segmentCount) count = segmentCount;
            for (int i=0; i<count; i++)
            {
                // This is an exact float comparison; only values that differ bit for bit count as
                // changes.
                if (values[i]!=targetValues[i]) changedValues++;
                targetValues[i] = values[i];
                currentValues[i] = values[i];
            }

            updateMode();
            this.postInvalidate();
            if (changedValues>0)
            {
                resetAnimation();
            }
            startAnimation();
        }
    }

}
