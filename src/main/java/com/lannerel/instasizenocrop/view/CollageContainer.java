package com.lannerel.instasizenocrop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CollageContainer extends RelativeLayout {

    public CollageContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Measures with the width spec for both dimensions to keep the container square
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored, so a parent's height limit cannot make the container shorter
        // than it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
