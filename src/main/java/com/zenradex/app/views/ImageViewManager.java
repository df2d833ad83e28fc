/*
 * showView adds a dark, clickable FrameLayout to the source view's root view and fades it in; the
 * frame holds a copy of the drawable. hideView removes that frame. The overlay field holds at most
 * one overlay at a time: showView closes any earlier overlay first, and hideView clears the field.
 * hideView returns true only when it removed an overlay that was attached to a window.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows an image full screen over the window of the image it was opened from;
 * a tap or the back key (hideView) closes it.
 */
public class ImageViewManager {

    private static final long FADE_DURATION = 200;

    private final Context context;
    private FrameLayout overlay;

    public ImageViewManager(Context context) {
        this.context = context;
    }

    public void showView(ImageView source, Drawable drawable) {
        // A null drawable shows nothing and leaves any current overlay in place.
        if (drawable == null)
            return;
        hideView();

        View root = source.getRootView();
        // The overlay can only be added to a ViewGroup root; otherwise nothing is shown, though
        // any earlier overlay has already been removed.
        if (!(root instanceof ViewGroup))
            return;

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // a copy, so the source's own drawable keeps its bounds
        Drawable.ConstantState state = drawable.getConstantState();
        // Without a ConstantState, the source's own drawable object is shared.
        image.setImageDrawable(state != null ? state.newDrawable(context.getResources()) : drawable);

        overlay = new FrameLayout(context);
        // Alpha 230 of 255 makes the black backdrop about 90% opaque.
        overlay.setBackgroundColor(Color.argb(230, 0, 0, 0));
        // Clickable so that touches don't reach the views below; any tap on the overlay closes it.
        overlay.setClickable(true);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView();
            }
        });
        overlay.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ((ViewGroup) root).addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay starts fully transparent and fades to opaque over FADE_DURATION
        // milliseconds.
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(FADE_DURATION).start();
    }

    public boolean hideView() {
        if (overlay == null)
            return false;

        // Attachment is read before removal, so an overlay whose root had already left the window
        // gives false.
        boolean wasShown = ViewCompat.isAttachedToWindow(overlay);
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null)
            parent.removeView(overlay);
        // The field is cleared even when there is no parent, so the next call returns false.
        overlay = null;
        return wasShown;
    }
}
