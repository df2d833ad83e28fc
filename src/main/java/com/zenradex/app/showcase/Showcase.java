/*
 * Runs a step-by-step tutorial overlay on an activity. startSequence waits for the sequence's
 * start delay, then shows its items one at a time in a single ShowcaseView added to the window's
 * decor view. For each item, the target view's window position becomes a circle center and radius,
 * capped by a dimension resource. Continue moves to the next item, while skip or running out of
 * items closes the overlay. Closing records a named sequence in StorageService so isDismissed
 * blocks it later. A global layout listener recomputes the circle, without animation, when the
 * overlay's size changes.
 */
package com.zenradex.app.showcase;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zenradex.app.R;
import com.zenradex.core.StorageService;
import com.zenradex.core.util.StringUtils;

public class Showcase implements ShowcaseView.Listener {

    /**
     * Dismissal keys are this prefix plus the sequence name; dismiss, both isDismissed overloads
     * and close all use it.
     */
    private static final String STORAGE_PREFIX = "showcase_";

    private ShowcaseView showcaseView;
    private ShowcaseItem item;
    private ShowcaseSequence sequence;
    private boolean isOpen;
    private Activity activity;
    private LayoutUpdateListener layoutUpdateListener;
    private StorageService storageService;
    /**
     * Index of the item on screen. It starts at -1 so the first showNextItem call moves it to 0.
     */
    private int sequenceIndex;

    public Showcase(Activity activity, StorageService storageService) {
        this.activity = activity;
        this.storageService = storageService;
        layoutUpdateListener = new LayoutUpdateListener();
    }

    public void startSequence(final ShowcaseSequence sequence) {
        // Empty or dismissed sequences are ignored and the current state stays untouched.
        if (sequence.size() > 0 && !isDismissed(sequence)) {
            this.sequence = sequence;
            this.sequenceIndex = -1;
            // The Handler posts to the calling thread's looper, so startSequence must run on a
            // thread that has one, normally the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // cancel may clear the sequence during the delay; in that case nothing is
                    // shown.
                    if (Showcase.this.sequence == null) return;
                    showNextItem();
                }
            }, sequence.getStartDelay());
        }
    }

    private void showItem(ShowcaseItem item) {
        this.isOpen = true;
        initView();
        this.item = item;

        // The skip button only appears for sequences with more than one item.
        showcaseView.showSkip(sequence.size() > 1);
        calculateAndShow(item, true);
    }

    private void calculateAndShow(ShowcaseItem item, boolean shouldAnimate) {
        View view = item.resolveView(activity.getWindow().getDecorView());
        // A target that cannot be found skips its item; if no item follows, the overlay closes.
        // close works here because showItem has already set isOpen.
        if(view == null) {
            if (!showNextItem())
                close();
            return;
        }

        int[] showcaseLocation = new int[2];
        view.getLocationInWindow(showcaseLocation);
        int width = view.getWidth();
        int height = view.getHeight();

        float maxRadius = activity.getResources().getDimension(R.dimen.showcase_max_radius);
        int centerX = showcaseLocation[0] + width / 2;
        int centerY = showcaseLocation[1] + height / 2;
        // The radius is half the larger side times the scale, e.g. a 200x80 view with scale 1.2
        // gives 120.
        float targetRadius = Math.max(width, height) * item.getRadiusScale() / 2;
        // A capped circle keeps the start of a large target. For example, with maxRadius 60 and
        // scale 1 the diameter is 120; a 200-wide view then has centerX moved back by 40, so the
        // circle spans its first 120 pixels.
        if (targetRadius > maxRadius) {
            targetRadius = maxRadius;
            int diameter = (int) (maxRadius * 2 / item.getRadiusScale());
            if (width > diameter) {
                centerX -= (width - diameter) / 2;
            }
            if (height > diameter) {
                centerY -= (height - diameter) / 2;
            }
        }

        if (shouldAnimate) {
            showcaseView.setShowcase(item, centerX, centerY, targetRadius);
        } else {
            showcaseView.setShowcaseImmediate(item, centerX, centerY, targetRadius);
        }
    }

    /**
     * The index still advances when it runs past the end. False means there is no sequence or no
     * item left.
     */
    private boolean showNextItem() {
        sequenceIndex++;
        if (sequence != null && sequenceIndex < sequence.size()) {
            showItem(sequence.get(sequenceIndex));
            return true;
        }
        return false;
    }

    public void dismiss(String name) {
        storageService.setBoolean(STORAGE_PREFIX + name, true);
    }

    /**
     * Below API 18, every sequence counts as dismissed, so showcases never start there.
     */
    public boolean isDismissed(ShowcaseSequence sequence) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return true;
        // Sequences without a name are never treated as dismissed.
        if (StringUtils.isNullOrWhitespace(sequence.getName())) return false;
        return isDismissed(sequence.getName());
    }

    public boolean isDismissed(String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return true;
        return storageService.getBoolean(STORAGE_PREFIX + name, false);
    }

    /**
     * One overlay is reused for all items of a sequence; close removes it and sets the field to
     * null, so a later showItem builds a new one.
     */
    private void initView() {
        if (showcaseView != null) return;
        showcaseView = new ShowcaseView(activity);
        // The same listener instance is attached to every overlay created, so its stored size and
        // initial flag carry over between overlays.
        showcaseView.getViewTreeObserver().addOnGlobalLayoutListener(layoutUpdateListener);
        showcaseView.setListener(this);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView);
    }

    @Override
    public void onSkip() {
        close();
    }

    @Override
    public void onContinue() {
        if (!showNextItem()) {
            close();
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Calls while closed are ignored. The view is detached only in the end action of the fade-out.
     */
    public void close() {
        if (!isOpen) return;
        // Only named sequences are remembered as dismissed.
        if (sequence != null && !StringUtils.isNullOrWhitespace(sequence.getName())) {
            storageService.setBoolean(STORAGE_PREFIX + sequence.getName(), true);
        }

        // isOpen is cleared before the fade, so the layout listener stops repositioning the circle
        // while the overlay fades.
        isOpen = false;
        showcaseView.clearShowcase(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    showcaseView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutUpdateListener);
                } else {
                    showcaseView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutUpdateListener);
                }
                ((ViewGroup) activity.getWindow().getDecorView()).removeView(showcaseView);
                showcaseView = null;
            }
        });
    }

    /**
     * Because sequence is cleared before close, cancelling does not record the sequence as
     * dismissed, and any pending start runnable does nothing.
     */
    public void cancel() {
        this.sequence = null;
        this.item = null;
        close();
    }

    /**
     * Recomputes the circle whenever the overlay's own size changes while an item is shown.
     */
    private class LayoutUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        int lastWidth, lastHeight;
        /**
         * initial is true only until the first size change seen over this Showcase's lifetime.
         */
        boolean initial = true;

        @Override
        public void onGlobalLayout() {
            if (!isOpen || item == null) return;
            int width = showcaseView.getWidth();
            int height = showcaseView.getHeight();
            if (width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;
                // The first size change is only recorded, since showItem has already placed the
                // circle.
                if (initial) {
                    initial = false;
                    return;
                }
                // Later changes, such as a new window size, jump straight to the new position
                // without animating.
                calculateAndShow(item, false);
            }
        }
    }
}
