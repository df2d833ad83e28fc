/*
 * Lists the current course's modules through a ModuleAdapter and, each time the view is built,
 * shows an indefinite snackbar that points to a separate app. The adapter lives from onCreate to
 * onDestroy and reaches the base class through getAdapter; the snackbar lives with the view. Its
 * action opens that app with a load-course request if it is installed, or its store listing
 * otherwise, after saving the same request in XAppReceiver's extras.
 */
package com.zenradex.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.app.adapters.ModuleAdapter;
import com.zenradex.app.xapp.XAppReceiver;
import com.zenradex.core.CourseManager;

public class ModulesFragment extends ModulesFragmentBase {
    private ModuleAdapter adapter;
    Snackbar snack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CourseManager manager = getApp().getCourseManager();
        // Built once per fragment from the course loaded at creation, using its id and module
        // list.
        adapter = new ModuleAdapter(getContext(), manager.getCourse().getId(), manager.getCourse().getModules());
        adapter.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released with the fragment; getAdapter returns null afterwards.
        adapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modules, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The snackbar never times out on its own, so it is dismissed along with the view.
        if (snack != null)
            snack.dismiss();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollToCurrentModule();
        try {
            // overlay text alternates by user id parity
            int text = R.string.deprecation_lessons_overlay_a;
            // Odd ids get text b and even ids text a: id 7 gives b, id 8 gives a.
            if (getApp().getUserManager().getId() % 2 != 0)
                text = R.string.deprecation_lessons_overlay_b;

            snack = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        } catch (Exception ex) {
            return;
        }
        TextView textView = (TextView) snack.getView().findViewById(R.id.snackbar_text);
        // Allows up to four lines of overlay text; if the lookup returns null the default limit
        // stays.
        if (textView != null)
            textView.setMaxLines(4);

        String installText = getString(R.string.action_install);

        String openText;

        // The label is chosen once here: the open text when the other app has a launch intent,
        // otherwise the install text.
        Intent appStart = getActivity().getPackageManager().getLaunchIntentForPackage("com.zenradex");
        if (appStart != null)
            openText = getString(R.string.action_open);
        else
            openText = installText;

        snack.setAction(openText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launch intent is fetched again on click, since the app may have been
                // installed or removed while the snackbar was up.
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.zenradex");
                if (intent == null) {
                    // Before sending the user to the store, the load-course request and its time
                    // are kept in XAppReceiver's extras, because the store intent cannot carry
                    // them to the app.
                    XAppReceiver.getExtras().putLong("action_timestamp", System.currentTimeMillis());
                    XAppReceiver.getExtras().putString("action", "LoadCourse");
                    XAppReceiver.getExtras().putString("actionId", Integer.toString(getApp().getCourseManager().getCourseId()));

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.zenradex"));
                } else {
                    // Starts the app in a fresh, cleared task with the course id as a LoadCourse
                    // action.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("action", "LoadCourse");
                    intent.putExtra("actionId", Integer.toString(getApp().getCourseManager().getCourseId()));
                }
                getApp().getActivity().startStoreActivity(intent);
            }
        });
        snack.show();
    }

    @Override
    protected ModuleAdapter getAdapter() {
        return adapter;
    }

    @Override
    public int getMenuId() {
        // Marks the home entry of the navigation menu for this page.
        return R.id.navigation_action_home;
    }

    @Override
    public boolean isEntryPoint() {
        return true;
    }

    @Override
    public boolean isMenuEnabled() {
        return true;
    }
}
