/*
 * Checks where TextProgressBar draws its text. The bar is laid out at 300 by 60 and its drawText
 * call is caught with a Canvas subclass.
 */
package com.cybero.colorflashlight.alert.Utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextProgressBarTest {

    @Test
    public void drawsItsTextCentredOverTheBar() {
        TextProgressBar bar = new TextProgressBar(RuntimeEnvironment.getApplication());
        bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 300, 60);
        bar.setText("7/10");

        final float[] drawn = new float[2];
        final String[] text = new String[1];
        // The subclass keeps only the last drawText call; the bitmap gives the canvas a real 300
        // by 60 surface.
        bar.draw(new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text[0] = s;
                drawn[0] = x;
                drawn[1] = y;
            }
        });

        // Rebuilds the expected position with a Paint of text size 30: x = 150 − bounds.centerX()
        // and y = 30 − bounds.centerY(), the view's centre minus the centre of the text bounds.
        // The asserts hold only if the bar measures its text at that same size.
        Paint paint = new Paint();
        paint.setTextSize(30);
        Rect bounds = new Rect();
        paint.getTextBounds("7/10", 0, 4, bounds);
        assertEquals("7/10", text[0]);
        assertEquals(150 - bounds.centerX(), drawn[0], 0);
        assertEquals(30 - bounds.centerY(), drawn[1], 0);
    }
}
