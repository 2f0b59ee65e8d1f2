/*
 * Draws a guide grid over a crop rectangle: three vertical and three horizontal lines at quarter
 * steps across cropRect. In each direction, the middle line turns into a thicker green line when
 * its flag is set. Every other line is translucent white followed by a faint black shadow line one
 * pixel further on. The paints are rebuilt on each call, with stroke widths converted from dp.
 */
package app.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public abstract class GridOverlay {
    
    public static void drawGrid(Context ctx, Canvas canvas, RectF cropRect, 
            boolean showVGrid, boolean showHGrid) {
        
        Paint whitePaint = new Paint();
        Paint shadowPaint = new Paint();
        Paint greenPaint = new Paint();
        
        // Widths are given in dp and converted through DisplayUtils.dpToPx: 1 for white, 2 for the
        // highlight, 0.5 for the shadow.
        float strokeWhite = DisplayUtils.dpToPx(ctx, 1.0f);
        float strokeGreen = DisplayUtils.dpToPx(ctx, 2.0f);
        float strokeShadow = DisplayUtils.dpToPx(ctx, 0.5f);
        
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setColor(Color.argb(140, 255, 255, 255));
        whitePaint.setStrokeWidth(strokeWhite);
        
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setColor(Color.argb(210, 62, 195, 3));
        greenPaint.setStrokeWidth(strokeGreen);
        
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(Color.argb(80, 0, 0, 0));
        shadowPaint.setStrokeWidth(strokeShadow);
        
        // Quarter steps put lines at 1/4, 1/2 and 3/4: for a 400-wide rect at left 0, x is 100,
        // 200 and 300, and index 1 is the center at 200.
        float wStep = cropRect.width() / 4;
        float hStep = cropRect.height() / 4;
        
        // Vertical lines; the middle one is highlighted when showVGrid is set
        float xCoord = cropRect.left + wStep;
        for (int x = 0; x < 3; ++x) {
            if (showVGrid && x == 1) {
                canvas.drawLine(xCoord, cropRect.top, xCoord, cropRect.bottom, greenPaint);
            } else {
                canvas.drawLine(xCoord, cropRect.top, xCoord, cropRect.bottom, whitePaint);
                // The shadow is offset by one pixel, not one dp, to the right of the white line.
                canvas.drawLine(xCoord + 1, cropRect.top, xCoord + 1, cropRect.bottom, shadowPaint);
            }
            xCoord += wStep;
        }
        
        // Horizontal lines; the middle one is highlighted when showHGrid is set
        float yCoord = cropRect.top + hStep;
        for (int y = 0; y < 3; ++y) {
            if (showHGrid && y == 1) {
                canvas.drawLine(cropRect.left, yCoord, cropRect.right, yCoord, greenPaint);
            } else {
                canvas.drawLine(cropRect.left, yCoord, cropRect.right, yCoord, whitePaint);
                // As with the vertical lines, the shadow sits one pixel below the white line.
                canvas.drawLine(cropRect.left, yCoord + 1, cropRect.right, yCoord + 1, shadowPaint);    
            }
            yCoord += hStep;
        }   
    }
}
