/*
 * Clips both the optional fill and the ImageView's own drawing to a circle. The circle's path is
 * rebuilt in onSizeChanged to fit the padded content area and applied in onDraw. A fill color of 0
 * (fully transparent) means no fill, and setFillColor redraws only when the color actually
 * changes.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image cut to a circle, drawn over an optional circle of fill color.
 */
public class CircleImageView extends ImageView {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        // 0 marks "no fill", which onDraw checks before painting.
        fillPaint.setColor(0);
    }

    public void setFillColor(int color) {
        if (fillPaint.getColor() != color) {
            fillPaint.setColor(color);
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentWidth = w - getPaddingLeft() - getPaddingRight();
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        clipPath.reset();
        // The circle sits in the center of the content box, with a radius of half its shorter
        // side. For example, 100x80 with padding 10 gives content 80x60, center (50, 40) and
        // radius 30.
        clipPath.addCircle(getPaddingLeft() + contentWidth / 2f, getPaddingTop() + contentHeight / 2f,
                Math.min(contentWidth, contentHeight) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring limits the clip to this view's own drawing.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        if (fillPaint.getColor() != 0)
            canvas.drawPaint(fillPaint);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
