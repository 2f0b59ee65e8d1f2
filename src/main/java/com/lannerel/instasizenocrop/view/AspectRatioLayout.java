package com.lannerel.instasizenocrop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class AspectRatioLayout extends RelativeLayout {
    public AspectRatioLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Centres each child horizontally across the full width and vertically within the height
     * between top and bottom padding. RelativeLayout rules and left/right padding are ignored.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int index = 0;
        while (true) {
            if (index < getChildCount()) {
                View childAt = getChildAt(index);
                int width = (getWidth() - childAt.getMeasuredWidth()) / 2;
                int childTop = getPaddingTop() + (((getHeight() - getPaddingTop()) - getPaddingBottom()) - childAt.getMeasuredHeight()) / 2;
                childAt.layout(width, childTop, childAt.getMeasuredWidth() + width, childAt.getMeasuredHeight() + childTop);
                index++;
            } else {
                return;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Mode 0 is UNSPECIFIED, whose size is usually 0. The view then reports 1073741823, the
        // largest value the 30 size bits of a MeasureSpec can hold.
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == 0 ? 1073741823 : MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getMode(heightMeasureSpec) == 0 ? 1073741823 : MeasureSpec.getSize(heightMeasureSpec));
    }
}
