/*
 * An ImageView forced square to its measured width. It paints a solid border colour, then an
 * optional tiled bitmap pattern, then the image itself. Setting a colour removes any pattern, and
 * setting a pattern keeps the colour underneath it.
 */
package com.lannerel.instasizenocrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BackgroundView extends ImageView {
    /**
     * Defaults to black until setBordersColor is called.
     */
    private int bordersColor = Color.BLACK;
    private Paint patternPaint;
    private boolean hasPattern = false;

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The drawRGB fill is opaque and ignores the colour's alpha. Any image is drawn last, over
        // the fill and the pattern.

        //Draw background
        canvas.drawRGB(Color.red(bordersColor), Color.green(bordersColor), Color.blue(bordersColor));

        //Draw pattern
        if (hasPattern) {
            canvas.drawPaint(patternPaint);
        }

        super.onDraw(canvas);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        // Height is replaced by the width, whatever the height spec allowed.
        setMeasuredDimension(measuredWidth, measuredWidth);
    }

    public void setBordersColor(int color)
    {
        this.bordersColor = color;
        // A new colour drops any pattern, so the plain colour shows on the next draw.
        if(hasPattern)
        {
            hasPattern = false;
            patternPaint = null;
        }

        invalidate();
    }

    public void setPattern(Bitmap bitmap)
    {
        hasPattern = true;

        patternPaint = new Paint();
        // Equivalent to width / 1000, so tiles shrink with the view: a 500 px wide view draws them
        // at half size. Before layout getWidth() is 0, 1000f / 0 is infinity, and the scale
        // becomes 0.
        float scale = 1f / (1000f / getWidth());

        // REPEAT on both axes tiles the bitmap across the whole canvas drawn by drawPaint.
        Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        shader.setLocalMatrix(matrix);
        patternPaint.setShader(shader);
        patternPaint.setFilterBitmap(true);
        patternPaint.setAntiAlias(true);

        invalidate();
    }

    public int getBordersColor() {
        return bordersColor;
    }
}
