/*
 * Full-window overlay that dims everything except a circular hole around the current target, with
 * title, message and buttons placed beside it. Showcase passes each circle to setShowcase for an
 * animated change or to setShowcaseImmediate for a jump. drawWindow stores the circle and
 * invalidates the affected area, and draw cuts the circle out before dimming. onMeasure puts the
 * content on the side of the hole facing the screen's middle. Button clicks go to the Listener,
 * and clearShowcase fades the view out and resets the radius so the next setShowcase fades in.
 */
package com.zenradex.app.showcase;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenradex.app.R;

public class ShowcaseView extends FrameLayout implements View.OnClickListener {
    /**
     * centerX, centerY and radius hold the circle as last drawn, which changes during animations.
     */
    private float centerX;
    private float centerY;
    private float radius;
    /**
     * The circle requested by the last call; onMeasure places the content relative to it.
     */
    private float targetCenterX;
    private float targetCenterY;
    private float targetRadius;
    /**
     * True when the target lies in the lower half, so the content sits above the circle.
     */
    private boolean isAbove;
    /**
     * Rebuilt by drawWindow and used by draw to clip the hole out.
     */
    private Path path;
    private final Paint paintAntiAlias;
    private Button skipButton;
    private TextView titleText;
    private TextView messageText;
    private Button continueButton;
    private View content;
    private ShowcaseItem showcaseItem;
    private Listener listener;

    public interface Listener {
        public void onSkip();
        public void onContinue();
    }

    public ShowcaseView(Context context) {
        super(context);
        // The layout inflates into this FrameLayout, which stays hidden until the first showcase.
        inflate(context, R.layout.view_showcase, this);
        setVisibility(GONE);
        skipButton = (Button) findViewById(R.id.tutorial_skip_button);
        content = findViewById(R.id.tutorial_content);
        titleText = (TextView) content.findViewById(R.id.tutorial_title);
        messageText = (TextView) content.findViewById(R.id.tutorial_message);
        continueButton = (Button) content.findViewById(R.id.tutorial_done_button);
        continueButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        setBackgroundColor(Color.TRANSPARENT);

        paintAntiAlias = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintAntiAlias.setStyle(Paint.Style.STROKE);
        // Draws a ring in the same color as the dimming, outlining the hole.
        paintAntiAlias.setColor(0x99000000);
        paintAntiAlias.setStrokeWidth(2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not handled by a child are consumed, so nothing under the overlay gets them, not
        // even inside the hole.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // While the radius is 0, as after clearShowcase, the whole window is dimmed.
        if (radius > Float.MIN_NORMAL) {
            canvas.drawCircle(centerX, centerY, radius, paintAntiAlias);
            // The clip is set before super.draw, so children are also hidden where they overlap
            // the hole.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
        }
        canvas.drawColor(0x99000000);
        super.draw(canvas);
    }

    /**
     * Fades alpha from 1 to 0 over 300 ms before running endAction.
     */
    public void clearShowcase(final Runnable endAction) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(300);
        anim.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
            @Override public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A radius of 0 makes the next setShowcase take its fade-in path.
                setVisibility(View.GONE);
                showcaseItem = null;
                radius = 0f;
                if (endAction != null) {
                    endAction.run();
                }
            }
        });
        anim.start();
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Looks up the platform's navigation_bar_height dimension by name. When it exists (id
        // above 0), its pixel size is added to the bottom inset after the superclass has handled
        // the insets.
        boolean boolResult = super.fitSystemWindows(insets);
        Resources resources = getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            insets.bottom += resources.getDimensionPixelSize(id);
        }
        return boolResult;

    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Moves the hole and the text at once, without animation; Showcase uses it after a size
     * change.
     */
    public void setShowcaseImmediate(ShowcaseItem item, int centerX, int centerY, float radius) {
        showcaseItem = item;
        this.targetCenterX = centerX;
        this.targetCenterY = centerY;
        this.targetRadius = radius;

        updateContent();
        setVisibility(VISIBLE);
        drawWindow(this.targetCenterX, this.targetCenterY, this.targetRadius);
    }

    public void setShowcase(ShowcaseItem item, final float x, final float y, final float radius) {
        showcaseItem = item;
        targetCenterX = x;
        targetCenterY = y;
        targetRadius = radius;

        // A radius of 0 means nothing is shown yet, so the hole is placed directly and the whole
        // view fades in over 300 ms.
        if (this.radius == 0f) {
            updateContent();
            setVisibility(VISIBLE);
            drawWindow(this.targetCenterX, this.targetCenterY, this.targetRadius);

            ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(300);
            anim.start();
            return;
        }
        // Distance from the circle as currently drawn to the target.
        final float offsetX = targetCenterX - centerX;
        final float offsetY = targetCenterY - centerY;
        final float offsetRadius = targetRadius - this.radius;
        final float animationShift = getResources().getDimension(R.dimen.showcase_animation_shift);

        // One animated value drives three phases over one second. From 1.5 to 1 the old content
        // fades out; from 1.5 to 0.5 the circle moves; below 0.5 the new content fades and slides
        // in.
        ValueAnimator anim = ValueAnimator.ofFloat(1.5f, 0f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            boolean contentUpdated;
            boolean zeroReached;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                // p runs from 1 down to 0, so the circle goes from the old circle to the target;
                // at f 1.0, p is 0.5 and the circle is halfway. Below 0.5, the target is drawn
                // once and not redrawn.
                if (f >= 0.5f || !zeroReached) {
                    // if animation has reached zero once it should not go back
                    float p = 0f;
                    if (f >= 0.5f) p = f - 0.5f;
                    zeroReached = p == 0f;
                    drawWindow(x - p * offsetX, y - p * offsetY, radius - p * offsetRadius);
                }

                // Content alpha is (f - 1) * 2, going from 1 at f 1.5 down to 0 at f 1.
                if (f >= 1f) {
                    content.setAlpha((f - 1f) * 2f);
                } else if (f < 0.5f) {
                    // The text is swapped once, while the content is invisible.
                    if (!contentUpdated) {
                        updateContent();
                        contentUpdated = true;
                    }
                    // t runs from 1 to 0. The content starts offset by the shift dimension, upward
                    // when above and downward otherwise, and settles at 0 with alpha rising to 1.
                    float t = f * 2;
                    float shift = animationShift * t * (isAbove ? -1 : 1);
                    titleText.setTranslationY(shift);
                    messageText.setTranslationY(shift);
                    continueButton.setTranslationY(shift);
                    content.setAlpha(1 - t);
                }
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(1000);
        anim.start();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void updateContent() {
        titleText.setText(showcaseItem.getTitle(getContext()));
        messageText.setText(showcaseItem.getMessage(getContext()));
        continueButton.setClickable(true);
        skipButton.setClickable(true);
    }

    private void drawWindow(float x2, float y2, float radius2) {
        // Invalidates the box around the old and new centers, padded by the larger radius, so the
        // old hole gets repainted. For example, from (100,100) r40 to (200,150) r30 the area is
        // left 60, top 60, right 240, bottom 190.
        int redrawRadius = (int) Math.max(radius2, radius);
        float left = Math.min(x2, centerX);
        int top = (int) (Math.min(y2, centerY) - redrawRadius);
        int right = (int) (Math.max(x2, centerX) + redrawRadius);
        int bottom = (int) (Math.max(y2, centerY) + redrawRadius);
        centerX = x2;
        centerY = y2;
        radius = radius2;
        // A new Path is built on every call because draw clips with the current one.
        path = new Path();
        path.addCircle(centerX, centerY, radius, Path.Direction.CW);
        invalidate((int) (left - redrawRadius), top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        FrameLayout.LayoutParams layoutParams = (LayoutParams) content.getLayoutParams();
        // The content is aligned to the start when the target's center is in the left half,
        // otherwise to the end.
        layoutParams.gravity = targetCenterX < getMeasuredWidth() / 2 ? Gravity.START : Gravity.END;
        // For example, with a height of 1000, target y 700, radius 50 and content 200 tall, the
        // content goes above the circle at y 450. In the upper half, its top sits at the circle's
        // bottom.
        isAbove = targetCenterY > getMeasuredHeight() / 2;
        if (isAbove)
            content.setY((int) (targetCenterY - targetRadius) - content.getMeasuredHeight());
        else
            content.setY((int) (targetCenterY + targetRadius));
    }

    @Override
    public void onClick(View v) {
        // The listener runs first, then the pressed button disables itself; updateContent enables
        // both buttons again when the next item's text is set.
        switch(v.getId()) {
            case R.id.tutorial_done_button:
                if (listener != null) {
                    listener.onContinue();
                }
                // When onContinue starts the animated move, updateContent runs later, once the
                // animation drops below 0.5.
                continueButton.setClickable(false);
                break;

            case R.id.tutorial_skip_button:
                if (listener != null) {
                    listener.onSkip();
                }
                skipButton.setClickable(false);
                break;
        }
    }

    /**
     * Returns the height of the display not counted as usable, e.g. a real height of 1920 against
     * a usable 1794 gives 126. Below API 17, or when both are equal, it returns 0.
     */
    private static int getSoftButtonsBarSizePort(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealMetrics is only available with API 17 and +
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            // The same metrics object is reused, so the usable height must be read before this
            // call overwrites it.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // When attached with margin params, the bottom margin is increased by that height. The
        // context must be an Activity for the cast to work.
        if (getLayoutParams() instanceof MarginLayoutParams) {
            int navBarSize = getSoftButtonsBarSizePort((Activity)getContext());
            if(navBarSize != 0) {
                ((MarginLayoutParams)getLayoutParams()).bottomMargin += navBarSize;
            }
        }
    }

    /**
     * Showcase shows it only for sequences with more than one item.
     */
    public void showSkip(boolean show) {
        skipButton.setVisibility(show ? VISIBLE : GONE);
    }
}
