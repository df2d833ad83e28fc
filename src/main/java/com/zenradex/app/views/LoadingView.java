/*
 * Builds, in code, a padded vertical stack of an indeterminate spinner, a message and a retry
 * button centered in this frame, and shows the state chosen with setMode. Each setter that affects
 * what is shown stores its value and calls update(). update() works out the visibility of the
 * frame and of each child from the mode, the two text resources and whether a retry listener is
 * set. Dark mode only recolors the message and the spinner, and the original colors are kept so it
 * can be switched back off.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenradex.app.R;

/**
 * Shows the state of a load: mode 0 hidden, 1 loading (spinner and text), 2 failed (message and retry button).
 */
public class LoadingView extends FrameLayout {

    public static final int MODE_HIDDEN = 0;
    public static final int MODE_LOADING = 1;
    public static final int MODE_ERROR = 2;

    private final ProgressBar progressBar;
    private final TextView messageView;
    private final Button retryButton;
    /**
     * Colors are read right after the views are created, before setDarkModeEnabled can change
     * them, so turning dark mode off restores them.
     */
    private final int defaultTextColor;
    private final ColorStateList defaultProgressTint;

    private int mode = MODE_HIDDEN;
    /**
     * 0 means no text, so in loading mode the message is hidden and only the spinner shows.
     */
    private int loadingRes;
    private int errorRes = R.string.internet_connection_failed;
    private Runnable onRetryListener;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This is 16dp in pixels, for example 32px at density 2; the message gets half of it above
        // and below.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        content.addView(progressBar);
        // getIndeterminateTintList exists from LOLLIPOP on; on earlier versions this stays null
        // and setDarkModeEnabled never tints the spinner.
        defaultProgressTint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? progressBar.getIndeterminateTintList() : null;

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, padding / 2, 0, padding / 2);
        content.addView(messageView);
        defaultTextColor = messageView.getCurrentTextColor();

        retryButton = new Button(context);
        retryButton.setText(R.string.action_retry);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRetryListener != null)
                    onRetryListener.run();
            }
        });
        content.addView(retryButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Applies the initial mode, so a new view is GONE until setMode is called.
        update();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        update();
    }

    public void setLoadingRes(@StringRes int loadingRes) {
        this.loadingRes = loadingRes;
        update();
    }

    public void setErrorRes(@StringRes int errorRes) {
        this.errorRes = errorRes;
        update();
    }

    /**
     * Only the label changes; update() decides the button's visibility, so it is not called here.
     */
    public void setButtonRes(@StringRes int buttonRes) {
        retryButton.setText(buttonRes);
    }

    public void setOnRetryListener(Runnable onRetryListener) {
        this.onRetryListener = onRetryListener;
        update();
    }

    public void setDarkModeEnabled(boolean enabled) {
        messageView.setTextColor(enabled ? Color.WHITE : defaultTextColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            progressBar.setIndeterminateTintList(enabled ? ColorStateList.valueOf(Color.WHITE) : defaultProgressTint);
    }

    private void update() {
        // Any mode other than 0 shows the frame; a value outside the three constants shows the
        // error text with no spinner and no button, because the button also needs MODE_ERROR.
        setVisibility(mode == MODE_HIDDEN ? GONE : VISIBLE);

        boolean isLoading = mode == MODE_LOADING;
        int textRes = isLoading ? loadingRes : errorRes;
        progressBar.setVisibility(isLoading ? VISIBLE : GONE);
        // The retry button appears only in error mode and only once a listener is set, which is
        // why setOnRetryListener calls update().
        retryButton.setVisibility(mode == MODE_ERROR && onRetryListener != null ? VISIBLE : GONE);
        // A resource id of 0 is never valid, so it stands for no text, and the message view is
        // removed from the layout rather than left blank.
        messageView.setVisibility(textRes != 0 ? VISIBLE : GONE);
        if (textRes != 0)
            messageView.setText(textRes);
    }
}
