/*
 * Promo screen that opens a separate app found by its package name, passing it the current course
 * id so it loads that course, or sends the user to its store page. When the view is created, the
 * button label is set to open or install depending on whether a launch intent exists. Clicking the
 * button or the image checks again: it launches with the action extras, or falls back to
 * startStoreInstall. That method records the same action and a timestamp in XAppReceiver's extras
 * before opening the store listing. In inline mode, set by createBackstackAware, the menu is
 * disabled.
 */
package com.zenradex.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenradex.app.R;
import com.zenradex.app.xapp.XAppReceiver;
import com.zenradex.core.util.BundleBuilder;

public class SlayFragment extends AppFragment implements View.OnClickListener {

    private boolean inlineMode;
    Button button;

    /**
     * Sets both the field and the argument; onCreate reads the argument, so inline mode also
     * survives recreation by the system.
     */
    public static SlayFragment createBackstackAware() {
        SlayFragment frag = new SlayFragment();
        frag.inlineMode = true;
        frag.setArguments(new BundleBuilder()
        .putBoolean("inline-mode", true)
        .toBundle());
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.showcase_store_learn_title);
        if (getArguments() != null) {
            // A missing key reads as false.
            inlineMode = getArguments().getBoolean("inline-mode");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slay, container ,false);
        button = (Button) view.findViewById(R.id.get_one_app_button);
        button.setOnClickListener(this);
        // The image shares the button's click handler.
        view.findViewById(R.id.image).setOnClickListener(this);

        // The label is decided once per view creation; onClick checks again, so a label made stale
        // by an install still launches correctly.
        if (getActivity().getPackageManager().getLaunchIntentForPackage("com.zenradex") != null) {
            button.setText(R.string.action_open);
        } else {
            button.setText(R.string.action_install);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        Intent launch = getActivity().getPackageManager().getLaunchIntentForPackage("com.zenradex");
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK with CLEAR_TASK starts the other app in a fresh task, clearing any
            // activities already in that task.
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launch.putExtra("action", "LoadCourse");
            // The course id is passed as a string extra, next to the LoadCourse action.
            launch.putExtra("actionId", Integer.toString(getApp().getCourseManager().getCourseId()));

            try {
                getApp().getActivity().startActivity(launch);
            } catch (Exception ex) {
                // Any failure to start the launch intent falls back to the store page.
                startStoreInstall();
            }

        } else {
            startStoreInstall();
        }
    }

    private void startStoreInstall() {
        // Stores the same action and course id as the launch extras, plus the current time in
        // milliseconds.
        XAppReceiver.getExtras().putLong("action_timestamp", System.currentTimeMillis());
        XAppReceiver.getExtras().putString("action", "LoadCourse");
        XAppReceiver.getExtras().putString("actionId", Integer.toString(getApp().getCourseManager().getCourseId()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.zenradex"));
        getApp().getActivity().startStoreActivity(intent);
    }

    @Override
    public boolean isMenuEnabled() {
        // Menu is disabled only in inline mode.
        return !inlineMode;
    }

    @Override
    public int getMenuId() {
        // Uses the same menu id as SimilarFragment.
        return R.id.navigation_action_similar;
    }
}
