/*
 * A RelativeLayout that takes the full size its parent allows and places every child by its
 * measured size, centred. The RelativeLayout positioning rules are ignored. Horizontal centring
 * uses the whole width, while vertical centring stays inside the top and bottom padding.
 */
package com.lannerel.instasizenocrop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class AspectRatioLayout extends RelativeLayout {
    public AspectRatioLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int index = 0;
        while (true) {
            if (index < getChildCount()) {
                View child = getChildAt(index);
                int childLeft = (getWidth() - child.getMeasuredWidth()) / 2;
                // The horizontal centre ignores padding, but the vertical one stays inside it:
                // height 500, paddingTop 20, paddingBottom 0 and a child 100 tall give childTop =
                // 20 + (480 - 100) / 2 = 210.
                int childTop = getPaddingTop() + (((getHeight() - getPaddingTop()) - getPaddingBottom()) - child.getMeasuredHeight()) / 2;
                child.layout(childLeft, childTop, child.getMeasuredWidth() + childLeft, child.getMeasuredHeight() + childTop);
                index++;
            } else {
                return;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so each child has the measured size that onLayout centres.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An UNSPECIFIED spec, whose size is usually 0, reports 1073741823, the
        // largest value the 30 size bits of a MeasureSpec can hold.
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 1073741823 : MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? 1073741823 : MeasureSpec.getSize(heightMeasureSpec));
    }
}
