/*
 * Draws a text label centered over a standard progress bar. setText and setTextColor store the new
 * text or color and invalidate the view. onDraw then paints the bar first and the text on top,
 * black by default, at a size of 30.
 */
package com.cybero.colorflashlight.alert.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar  extends ProgressBar {
    private String        text      = "0/100";
    private Paint         textPaint = new Paint();

    public TextProgressBar(Context context) {
        super(context);

        textPaint.setColor(Color.BLACK);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.BLACK);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        textPaint.setColor(Color.BLACK);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect bounds = new Rect();
        textPaint.setTextSize(30);


        textPaint.getTextBounds(text, 0, text.length(), bounds);

        // Centers the text by subtracting the center of its bounds. For example, a width of 400
        // and a centerX of 40 give x = 160. The bounds are measured from the baseline, so centerY
        // is negative and y falls below the middle, which centers the glyphs vertically.
        int x = getWidth() / 2 - bounds.centerX();
        int y = getHeight() / 2 - bounds.centerY();
        canvas.drawText(text, x, y, textPaint);
    }

    public synchronized void setText(String text) {
        this.text = text;
        // Redraws with the new text.
        invalidate();
    }

    public void setTextColor(int color) {
        this.textPaint.setColor(color);
        invalidate();
    }
}
