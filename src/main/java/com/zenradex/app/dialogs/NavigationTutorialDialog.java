/*
 * Full-screen tutorial overlay that slides a navigation menu in from the left and fades in its
 * content. The user can close it with the done button, back, a cancel or a rightward swipe on the
 * menu. isOpen and isClosing gate close so it runs only after the entrance has finished, and once.
 * isSwiped changes the menu's exit from a slide to a fade. It also makes the end of the content
 * fade run openDrawerListener, which only create supplies.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenradex.app.R;

public class NavigationTutorialDialog extends AppDialog {

    /**
     * The menu width from its layout params. It is the hidden x offset, and half of it is the
     * swipe threshold.
     */
    int navWidth;
    /**
     * Raw x where the current touch started, or -1 when no touch is active.
     */
    int dragX = -1;

    /**
     * Becomes true only when the content fade-in ends, and false again when the close animation
     * finishes.
     */
    boolean isOpen;
    boolean isClosing;
    boolean isSwiped;

    View navigationMenu;
    View background;
    View content;

    Runnable openDrawerListener;


    /**
     * The dialog is not cancelable. Back still reaches close through the overridden onBackPressed.
     */
    public NavigationTutorialDialog() {
        setCancelable(false);
    }

    public static NavigationTutorialDialog create(Runnable openDrawerListener) {
        NavigationTutorialDialog dialog = new NavigationTutorialDialog();
        dialog.openDrawerListener = openDrawerListener;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.view_navigation_tutorial, container, false);
        background = root.findViewById(R.id.tutorial_background);
        navigationMenu = root.findViewById(R.id.tutorial_navigation_menu);
        content = root.findViewById(R.id.tutorial_content);
        final Button doneButton = (Button) root.findViewById(R.id.tutorial_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        navigationMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dragX = (int)event.getRawX();
                        break;

                    case MotionEvent.ACTION_UP:
                        dragX = -1;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // A drag more than half the menu width to the right counts as a swipe, for
                        // example over 150 px for a 300 px menu. It is ignored before the entrance
                        // ends and while closing.
                        if (dragX != -1 && event.getRawX() - dragX > navWidth / 2) {
                            if (isOpen && !isClosing) {
                                isSwiped = true;
                                // The swipe goes through the done button, so it takes the same
                                // close path.
                                doneButton.performClick();
                            }
                        }
                        break;

                }

                // Touches are consumed until closing begins, and after that they pass through.
                return !isClosing;
            }
        });

        // Start state: transparent background and content, with the menu shifted fully off the
        // left edge. The entrance begins after 700 ms.
        navWidth = navigationMenu.getLayoutParams().width;
        background.setAlpha(0f);
        navigationMenu.setX(-navWidth);
        content.setAlpha(0f);
        show(700);

        return root;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        close();
    }

    private void close() {
        // A close is ignored while still opening or already closing, so repeated triggers run the
        // exit only once.
        if (isClosing || !isOpen) {
            return;
        }

        isClosing = true;
        // The content fades first, from 0 to 300 ms. The background and menu animate out from 300
        // to 600 ms, and dismiss runs when the menu animation ends.
        ViewCompat.animate(background).alpha(0f).setStartDelay(300).setDuration(300).start();

        // After a swipe, the menu fades in place instead of sliding back.
        if (isSwiped) {
            ViewCompat.animate(navigationMenu)
                    .alpha(0f)
                    .setStartDelay(300)
                    .setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            isClosing = false;
                            isOpen = false;
                            dismiss();
                        }
                    })
                    .start();
        } else {
            ViewCompat.animate(navigationMenu)
                    .x(-navWidth)
                    .setStartDelay(300)
                    .setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            isClosing = false;
                            isOpen = false;
                            dismiss();
                        }
                    })
                    .start();
        }
        ViewCompat.animate(content)
                .alpha(0f)
                .setStartDelay(0)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // This runs at about 300 ms, before dismissal. It drops the menu's
                        // elevation and, after a swipe, calls the listener while the overlay is
                        // still fading.
                        ViewCompat.setElevation(navigationMenu, 0);
                        if (isSwiped && openDrawerListener != null) {
                            openDrawerListener.run();
                        }
                    }
                }).start();
    }

    /**
     * The background fades in and the menu slides to x 0 during the 300 ms after startDelay. The
     * content fades in over the next 300 ms, and only then is isOpen set, for example from 1000 to
     * 1300 ms with a 700 ms delay.
     */
    private void show(int startDelay) {
        ViewCompat.animate(background)
                .alpha(1f)
                .setStartDelay(startDelay)
                .setDuration(300)
                .start();

        ViewCompat.animate(content)
                .alpha(1f)
                .setStartDelay(startDelay + 300)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        isOpen = true;
                    }
                })
                .start();

        ViewCompat.animate(navigationMenu)
                .x(0)
                .setStartDelay(startDelay)
                .setDuration(300)
                .start();
    }

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        // A plain Dialog with a translucent theme, whose back press runs the close animation
        // instead of dismissing at once.
        return new Dialog(getActivity(), R.style.AppTranslucentDialogTheme) {
            @Override
            public void onBackPressed() {
                close();
            }
        };
    }

    @Override
    protected boolean fitHorizontal() {
        return false;
    }

}
