/*
 * Fills a rectangle from the left edge across a percentage of the view width, in one fixed color.
 * setProgress clamps its argument to 0..100 and posts a redraw.
 */
package com.ixvebex.vokTrainer.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CCustomProgressBar extends View {
    Paint fillPaint=new Paint();
    float progress=0;

    public CCustomProgressBar(Context context)
    {
        super(context);
        initPaint();

    }
    public CCustomProgressBar(Context context, AttributeSet attrs){
        super(context,attrs);
        initPaint();
        // A view inflated from XML starts at 76 percent until setProgress is called.
        setProgress(76);
    }
    private void initPaint()
    {
        fillPaint.setColor(0xff819aa6);
    }

    public void setProgress(float value)
    {
        if (value<0) value = 0;
        else if (value>100) value = 100;
        progress = value;
        this.postInvalidate();
    }
    @Override
    public void onDraw(Canvas canvas)
    {
        float w = getWidth();
        int h = getHeight();
        // Scales the width per percent: a 300-pixel view at progress 50 fills 150 pixels.
        w/=100.0f;
        w*=progress;
        canvas.drawRect(0,0,w,h,fillPaint);
        super.onDraw(canvas);
    }
}
