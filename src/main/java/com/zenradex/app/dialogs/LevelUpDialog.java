/*
 * Level-up dialog that animates a level progress bar from a starting level and XP by the XP
 * gained, with a continue button and a button that opens the user's profile. create packs the
 * three values into the arguments. onLayoutCreated reads them once the dialog is shown and starts
 * the animation.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenradex.app.R;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.views.LevelProgressBar;
import com.zenradex.core.util.BundleBuilder;

public class LevelUpDialog extends AppInputDialog {

    private static final String ARG_FROM_LEVEL = "fromLevel";
    private static final String ARG_FROM_XP = "fromXp";
    private static final String ARG_TO_XP = "toXp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.experience_popup_level_up_title);
        setPositiveButton(R.string.action_continue);
        setNegativeButton(R.string.action_open_profile);
    }

    @Override
    protected boolean onButtonClick(int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE)
            navigate(ProfileLauncher.forUser());

        return super.onButtonClick(which);
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_levelup;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        LevelProgressBar progressBar = (LevelProgressBar) dialog.findViewById(R.id.level_progress_bar);

        Bundle arguments = getArguments();
        int fromLevel = arguments.getInt(ARG_FROM_LEVEL);
        int fromXp = arguments.getInt(ARG_FROM_XP);
        int toXp = arguments.getInt(ARG_TO_XP);
        // The bar gets the amount gained, not the target. For example, fromXp 120 and toXp 200
        // animate 80 XP onward from fromLevel, using the progress manager's level array.
        progressBar.setValueAnimated(getApp().getProgressManager().getLevelArray(), fromLevel, fromXp, toXp - fromXp);
    }

    public static LevelUpDialog create(int fromLevel, int fromXp, int toXp) {
        LevelUpDialog levelUpDialog = new LevelUpDialog();
        levelUpDialog.setArguments(new BundleBuilder()
                .putInt(ARG_FROM_LEVEL, fromLevel)
                .putInt(ARG_FROM_XP, fromXp)
                .putInt(ARG_TO_XP, toXp)
                .toBundle());
        return levelUpDialog;
    }

}
