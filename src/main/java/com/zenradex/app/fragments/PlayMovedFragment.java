/*
 * Shows a screen whose single button either opens the app found by a package launch-intent lookup
 * or, when no such launch intent exists, its store details page. The button label switches to an
 * "open" text when the app is found at view creation. The click re-checks, so the state at click
 * time decides the target.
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
import android.widget.TextView;

import com.zenradex.app.R;

public class PlayMovedFragment extends AppFragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_moved, container, false);

        TextView title = (TextView) view.findViewById(R.id.no_codes_title);
        Button button = (Button) view.findViewById(R.id.no_codes_button);
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.zenradex");
        if (intent != null) {
            button.setText(R.string.deprecation_leaderboard_open);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up again rather than reusing the earlier result, since the app may be
                // installed or removed while the screen is open.
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.zenradex");
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.zenradex"));
                }
                getApp().getActivity().startStoreActivity(intent);
            }
        });
        return view;
    }

}
