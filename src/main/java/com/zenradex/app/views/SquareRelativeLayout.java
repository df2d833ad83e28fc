package com.zenradex.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose height follows its width at a set aspect ratio (width / height, square by default).
 * With a maximum height, a box that would be taller shrinks to that height and keeps the ratio.
 */
public class SquareRelativeLayout extends RelativeLayout {

    private float aspectRatio = 1f;
    private int maximumHeight;

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        // Zero, negative, infinite and NaN ratios are all rejected, so the division in onMeasure
        // stays finite. An unchanged value skips the relayout.
        if (aspectRatio > 0 && !Float.isInfinite(aspectRatio) && aspectRatio != this.aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public void setMaximumHeight(int maximumHeight) {
        // A value of 0 or less means there is no maximum.
        if (maximumHeight != this.maximumHeight) {
            this.maximumHeight = maximumHeight;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // For example, width 1080 at ratio 16/9 gives a height of 608. With a maximum of 500, the
        // height becomes 500 and the width round(500 * 16/9) = 889.
        int height = Math.round(width / aspectRatio);
        if (maximumHeight > 0 && height > maximumHeight) {
            height = maximumHeight;
            width = Math.round(height * aspectRatio);
        }
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
