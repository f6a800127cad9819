package com.sonyericsson.android.servicemenu.servicetests;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * This view does nothing but painting rainbow like changing color.
 * 
 */
public class RainbowView extends View {
    
    /**
     * Table index drawn at x = 0; it advances 5 per draw and wraps at the view width.
     */
    private int startPosition = 0;
    private int[] colors = null;
    
    public RainbowView(final Context context) {
        super(context);
    }
    
    public RainbowView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public RainbowView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Built lazily, because the width is only known after layout, and again when the width
        // changes.
        if (colors == null || colors.length != width) {
            setupColors();
            startPosition = 0;
        }
        
        Paint paint = new Paint();
        int tempPosition = startPosition;
        // One 1-pixel vertical line per table entry, reading from startPosition and wrapping to 0
        // at the width.
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[tempPosition]);
            canvas.drawLine(i, 0, i, height, paint);
            tempPosition ++;
            if (tempPosition >= width) {
                tempPosition = 0;
            }
        }
        // The shift shows on the next draw; this view does not request redraws itself.
        startPosition += 5;
        if (startPosition >= width) {
            startPosition = 0;
        }
    }
    
    /**
     * Fills one opaque color per column, cycling red, yellow, green, cyan, blue, magenta and back
     * toward red by raising or lowering one channel at a time. The step uses integer division:
     * width 480 gives linewidth 80 and step 3, so each segment has 85 entries and the sixth is cut
     * short at column 480. It is at least 1, so views 1536 or more wide still get every colour.
     */
    private void setupColors() {
        int width = getWidth();
        colors = new int[width];
        final int max = 255;
        final int min = 0;
        int greenAmount = 0;
        int redAmount = max;
        int blueAmount = 0;
        int pos = 0;
        int linewidth = width / 6;
        int step = Math.max(1, max / linewidth);
        for (greenAmount = 0; greenAmount < max && pos < width; greenAmount = 
                Math.min(greenAmount + step, max)) {
            colors[pos++] = Color.argb(max, redAmount, greenAmount, blueAmount);
        }
        
        for (redAmount = max; redAmount > min && pos < width; redAmount = 
                Math.max(redAmount - step, min)) {
            colors[pos++] = Color.argb(max, redAmount, greenAmount, blueAmount);
        }
        
        for (blueAmount = min; blueAmount < max && pos < width; blueAmount = 
                Math.min(blueAmount + step, max)) {
            colors[pos++] = Color.argb(max, redAmount, greenAmount, blueAmount);
        }

        for (greenAmount = max; greenAmount > min && pos < width; greenAmount = 
                Math.max(greenAmount - step, min)) {
            colors[pos++] = Color.argb(max, redAmount, greenAmount, blueAmount);
        }

        for (redAmount = min; redAmount < max && pos < width; redAmount = 
                Math.min(redAmount + step, max)) {
            colors[pos++] = Color.argb(max, redAmount, greenAmount, blueAmount);
        }
        
        for (blueAmount = max; blueAmount > min && pos < width; blueAmount = 
                Math.max(blueAmount - step, min)) {
            colors[pos++] = Color.argb(max, redAmount, greenAmount, blueAmount);
        }
        // Pads any columns left after the sixth segment with its last color.
        while (pos < width) {
            colors[pos++] = Color.argb(max, redAmount, greenAmount, blueAmount);
        }
    }
}
