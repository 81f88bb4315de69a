/*
 * Paints a solid bar in one of three shapes, chosen by two flags. customFillRect fills the whole
 * view, customFullWidth draws a strip along the full width, and otherwise a strip spans the middle
 * half of the width. When the view is inflated with an AttributeSet, color, thickness and flags
 * come from XML attributes; afterwards each setter changes one field and posts a redraw.
 */
package com.ixvebex.vokTrainer.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welvedex.mathetrainer.R;

public class CCustomLinePainter extends View
{
/**
 * Carries the bar color; highlightPaint is always white.
 */
Paint linePaint = new Paint();
Paint highlightPaint = new Paint();

/**
 * The plain-context constructor keeps these defaults: opaque black, 1 pixel thick, and both flags
 * false.
 */
int customLineColor = 0xff000000;
int customLineThickness = 1;
boolean customFullWidth, customFillRect;

public CCustomLinePainter(Context context)
{
super(context);
applyColors();

}
public CCustomLinePainter(Context context, AttributeSet attrs)
{
super(context, attrs);
readAttributes(context, attrs);
applyColors();
}
private void applyColors()
{
linePaint.setColor(customLineColor);
highlightPaint.setColor(Color.WHITE);
}
private void readAttributes(Context context, AttributeSet attrs)
{
TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CCustomLinePainter);
customLineColor = a.getInt(R.styleable.CCustomLinePainter_barColor, 0xff000000);
// Forces full opacity, whatever alpha the attribute value carried.
customLineColor |= 0xff000000;
// Thickness defaults to 5 when set from XML and is clamped to at least 1 there.
// setCustomLineThickness applies no such clamp.
customLineThickness = a.getInt(R.styleable.CCustomLinePainter_barThickness, 5);
if (customLineThickness < 1) customLineThickness = 1;
customFullWidth = a.getBoolean(R.styleable.CCustomLinePainter_fullWidth, false);
customFillRect = a.getBoolean(R.styleable.CCustomLinePainter_rectFill, false);
a.recycle();
}
public boolean getCustomFillRect() {
return(customFillRect);
}
public boolean getCustomFullWidth()
{
return(customFullWidth);
}
public int getCustomLineColor()
{
return(customLineColor);
}
public int getCustomLineThickness()
{
return(customLineThickness);
}
@Override public void onDraw(Canvas canvas)
{
int w = getWidth();
int h = getHeight();
if (customFillRect) {
canvas.drawRect(0,0,w,h,linePaint);
}
else if (customFullWidth)
{
// Thickness 2 is handled on its own: a one-pixel line in the bar color at the top edge, with a
// one-pixel white line under it, instead of a strip at the bottom.
if (customLineThickness==2) {
canvas.drawRect(0,1,w,2,highlightPaint);
canvas.drawRect(0,0,w,1,linePaint);
}
else {

// The strip sits on the bottom edge and grows upward by the thickness.
canvas.drawRect(0, h-customLineThickness, w, h, linePaint);
}
}
else
{
// Middle half of the width: for w = 200 the bar runs from x 50 to 150.
int fourth = w/4;
canvas.drawRect(fourth, h-customLineThickness, fourth+w/2, h, linePaint);
}
super.onDraw(canvas);
}
public void setCustomFillRect(boolean flag) {
customFillRect = flag;
this.postInvalidate();
}

public void setCustomFullWidth(boolean flag)
{
customFullWidth = flag;
this.postInvalidate();
}
public void setCustomLineColor(int color)
{
// Unlike readAttributes, this does not force the alpha bits, so the color is used exactly as
// passed.
customLineColor = color;
// applyColors copies the new color into linePaint; without this call the old paint color would
// still be drawn.
applyColors();
this.postInvalidate();
}
public void setCustomLineThickness(int thickness)
{
customLineThickness = thickness;
this.postInvalidate();
}
}
