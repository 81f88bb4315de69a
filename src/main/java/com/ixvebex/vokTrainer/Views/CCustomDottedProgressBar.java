/*
 * Draws a horizontal row of dots centered in the view, painting the dot at activeIndex opaque
 * white and the others translucent white. setIndex and setRadius only change fields and post a
 * redraw, and onDraw recomputes the whole layout from those fields each time it runs.
 */
package com.ixvebex.vokTrainer.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CCustomDottedProgressBar extends View {
    Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius of each dot in pixels; setRadius stores half of the value it is given.
     */
    float dotRadius = 3F;
    int dotSpacing = 20;
    int dotCount = 5;

    /**
     * Index of the highlighted dot; a value outside 0 to dotCount-1 matches no dot, so every dot
     * is drawn inactive.
     */
    int activeIndex = 0;

    public CCustomDottedProgressBar(Context context) {
        super(context);
        initPaints(context);
    }

    public CCustomDottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public CCustomDottedProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    private void initPaints(Context context) {
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(0xffffffff);

        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setColor(0x44ffffff);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Total width of the dots plus the gaps between them. With the defaults this is 5*3*2 +
        // 4*20 = 110, so in a 200-pixel-wide view startX is 45 and the first center is at 48.
        float rowWidth = dotCount * dotRadius * 2f + (dotCount - 1) * (dotSpacing);
        float startX = (getWidth() - rowWidth) / 2f;
        float x = startX + dotRadius;
        // This is integer division, so an odd height puts the row half a pixel above the true
        // center.
        float y = getHeight() / 2;

        for (int i = 0; i < dotCount; i++) {
            if (i == activeIndex) {
                canvas.drawCircle(x, y, dotRadius, activePaint);
            } else {
                canvas.drawCircle(x, y, dotRadius, inactivePaint);
            }

            // Moves one diameter plus one gap, to the next dot's center.
            x += dotRadius * 2f + (dotSpacing);
        }
    }

    public void setIndex(int index) {
        activeIndex = index;
        this.postInvalidate();
    }

    public void setRadius(float radius) {
        // The argument is treated as a diameter, and the gap is set to four radii. For example,
        // setRadius(6) gives a radius of 3 and a spacing of 12.
        dotRadius = radius * 0.5f;
        dotSpacing = Math.round(4f * dotRadius);
        this.postInvalidate();
    }
}
