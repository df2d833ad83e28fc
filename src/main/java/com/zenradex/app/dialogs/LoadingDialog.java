/*
 * A non-cancelable loading dialog with three modes: a bare spinner, a bar filled to progress of
 * max with a matching text, or an indeterminate bar with a loading text. mode, max and progress
 * may be set before the dialog exists. updateViews pushes them into the views when the dialog is
 * created and on each later setter call, and does nothing while no views are bound. Only spinner
 * mode keeps its natural width; the other modes are fitted to the screen by AppDialog.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenradex.app.R;

public class LoadingDialog extends AppDialog {

    public static final int MODE_SPINNER = 1;
    public static final int MODE_PROGRESS = 2;
    public static final int MODE_INDETERMINATE = 3;

    private int mode = MODE_SPINNER;
    private int max = 100;
    private int progress;

    private View spinner;
    private View progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;

    public LoadingDialog() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getContext(), R.style.AppDialogTheme);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        spinner = dialog.findViewById(R.id.loading_spinner);
        progressLayout = dialog.findViewById(R.id.loading_progress_layout);
        progressBar = (ProgressBar) dialog.findViewById(R.id.loading_progress);
        progressText = (TextView) dialog.findViewById(R.id.loading_progress_text);
        updateViews(dialog);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are released along with the view hierarchy. The null spinner then makes
        // updateViews do nothing until a new dialog is created.
        spinner = null;
        progressLayout = null;
        progressBar = null;
        progressText = null;
    }

    /** 1: spinner only, 2: progress bar of setMax/setProgress, 3: indeterminate bar with a loading text. */
    public void setMode(int mode) {
        this.mode = mode;
        updateViews(getDialog());
    }

    public void setMax(int max) {
        this.max = max;
        updateViews(getDialog());
    }

    public void setProgress(int progress) {
        this.progress = progress;
        updateViews(getDialog());
    }

    @Override
    protected boolean fitHorizontal() {
        return mode != MODE_SPINNER;
    }

    private void updateViews(Dialog dialog) {
        if (spinner == null || dialog == null)
            return;
        // Any mode other than 2 or 3 counts as the spinner. Example: setMode(2) and then
        // setProgress(40), with max at 100, shows the bar at 40 and a text formatted from 40 and
        // 100.
        boolean isSpinner = mode != MODE_PROGRESS && mode != MODE_INDETERMINATE;
        spinner.setVisibility(isSpinner ? View.VISIBLE : View.GONE);
        progressLayout.setVisibility(isSpinner ? View.GONE : View.VISIBLE);

        // The bar is updated even while hidden, so a later change of mode shows current values.
        progressBar.setIndeterminate(mode == MODE_INDETERMINATE);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        if (mode == MODE_INDETERMINATE)
            progressText.setText(R.string.loading);
        else
            progressText.setText(getString(R.string.loading_dialog_progress, progress, max));
    }
}
