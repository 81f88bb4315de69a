/*
 * A RelativeLayout that tells a listener about size changes. onSizeChanged records a new width or
 * height and raises pendingCallback. The next onDraw clears the flag and calls
 * listener.putValue(0, this), so the callback comes only after a draw at the new size.
 */
package com.ixvebex.vokTrainer.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixvebex.vokTrainer.download.ResultListener;

public class CCustomViewContainer extends RelativeLayout
{
/**
 * Set by a size change and consumed by the next draw.
 */
public boolean pendingCallback;
public ResultListener listener;
public int lastWidth=0, lastHeight = 0;

public CCustomViewContainer(Context context)
{
super(context);
}
public CCustomViewContainer(Context context, AttributeSet attrs)
{
super(context,attrs);

}
public CCustomViewContainer(Context context, AttributeSet attrs, int defStyle)
{
super(context,attrs,defStyle);
}


@Override
protected void onDraw(Canvas canvas)
{
super.onDraw(canvas);
if (pendingCallback)
{
// The flag is cleared before the call, so one size change gives one callback even if the listener
// causes another draw.
pendingCallback = false;
if (listener != null) listener.putValue(0, this);
}
}
@Override
protected void onSizeChanged(int w, int h, int oldw, int oldh)
{
super.onSizeChanged(w,h,oldw,oldh);
// Compares against the last size recorded here rather than oldw/oldh, so a repeat of the same size
// raises no callback.
if (w!=lastWidth || h!=lastHeight)
{
lastWidth=w;
lastHeight = h;
pendingCallback = true;
}
}

}
