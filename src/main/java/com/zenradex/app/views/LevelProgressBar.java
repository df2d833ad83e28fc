/*
 * Draws the current level number at the left, the next level number at the right, and between them
 * a rounded bar filled by the progress inside the level. setValueAnimated stores the thresholds
 * and the starting level and XP. A ValueAnimator then steps XP from fromXp to fromXp + deltaXp,
 * and each step goes through setXp. setXp raises the level past every threshold reached and
 * redraws. The level only ever rises: a negative delta lowers XP but not the level, and the
 * progress then clamps at 0.
 */
package com.zenradex.app.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zenradex.app.R;

/**
 * XP progress inside the current level, between the level's number and the next one.
 * Level n starts at levels[n - 1] XP; the animation carries the bar over level thresholds.
 */
public class LevelProgressBar extends View {

    private static final long ANIMATION_DURATION = 1500;
    private static final long ANIMATION_DELAY = 300;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    /**
     * Both are 8dp converted to pixels in the constructor.
     */
    private final float barHeight;
    private final float labelGap;

    /**
     * Read as ascending thresholds; levels[level] is the XP at which the next level starts.
     */
    private int[] levels = new int[0];
    private int level = 1;
    private int xp;
    private ValueAnimator animator;

    public LevelProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        labelGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        int color = ContextCompat.getColor(context, R.color.app_primary_color);
        progressPaint.setColor(color);
        trackPaint.setColor(Color.argb(40, 0, 0, 0));
        textPaint.setColor(color);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    }

    public void setValueAnimated(int[] levels, int fromLevel, int fromXp, int deltaXp) {
        this.levels = levels != null ? levels : new int[0];
        // Keeping the level at least 1 makes levels[level - 1] a valid index in getLevelProgress
        // whenever levels is non-empty.
        this.level = Math.max(fromLevel, 1);
        // Called before the animation starts, so a fromXp that is already past thresholds moves
        // the level up at once.
        setXp(fromXp);

        // Cancels a running animation so that two animators don't both set xp.
        if (animator != null)
            animator.cancel();
        // For example, fromXp 80 and deltaXp 50 animate 80..130 over 1.5s after a 0.3s delay,
        // slowing toward the end.
        animator = ValueAnimator.ofInt(fromXp, fromXp + deltaXp);
        animator.setDuration(ANIMATION_DURATION);
        animator.setStartDelay(ANIMATION_DELAY);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setXp((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public int getLevel() {
        return level;
    }

    private void setXp(int xp) {
        this.xp = xp;
        // With levels {0, 100, 250}, level 1 and xp 130: levels[1] = 100 <= 130 gives level 2, and
        // levels[2] = 250 > 130 stops the loop. The level never goes past levels.length.
        while (level < levels.length && xp >= levels[level])
            level++;
        invalidate();
    }

    private float getLevelProgress() {
        if (levels.length == 0)
            return 0f;
        // At the last level the bar is full.
        if (level >= levels.length)
            return 1f;
        int levelStart = levels[level - 1];
        int levelEnd = levels[level];
        // Equal or falling thresholds count as full, which also avoids dividing by zero.
        if (levelEnd <= levelStart)
            return 1f;
        // For level 2 with thresholds 100 and 250 and xp 130: (130 - 100) / 150 = 0.2.
        return Math.max(0f, Math.min(1f, (xp - levelStart) / (float) (levelEnd - levelStart)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The height fits the taller of the bar and a text line, plus padding; the width takes
        // what the parent offers.
        int desiredHeight = (int) Math.ceil(Math.max(barHeight, metrics.descent - metrics.ascent))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String current = String.valueOf(level);
        // At the last level both labels show the same number.
        String next = String.valueOf(level < levels.length ? level + 1 : level);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // ascent is negative, so this baseline centers the text's glyph box on centerY.
        float textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;

        canvas.drawText(current, left, textY, textPaint);
        float nextWidth = textPaint.measureText(next);
        canvas.drawText(next, right - nextWidth, textY, textPaint);

        float barLeft = left + textPaint.measureText(current) + labelGap;
        float barRight = right - nextWidth - labelGap;
        // When the labels fill the width, only the labels are drawn.
        if (barRight <= barLeft)
            return;

        float radius = barHeight / 2f;
        barRect.set(barLeft, centerY - radius, barRight, centerY + radius);
        canvas.drawRoundRect(barRect, radius, radius, trackPaint);
        // Reuses barRect for the fill by moving its right edge; a 200px bar at progress 0.2 gets a
        // 40px fill.
        barRect.right = barLeft + (barRight - barLeft) * getLevelProgress();
        canvas.drawRoundRect(barRect, radius, radius, progressPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the animation so that it stops setting XP on a view that has left the window.
        if (animator != null)
            animator.cancel();
        super.onDetachedFromWindow();
    }
}
