/*
 * Shows the app's current notification items in a translucent dialog list and turns a tap on an
 * item or a user into navigation to the matching screen. onCreate builds the adapter once from the
 * notification manager's items and registers this dialog as its listener. onCreateView then
 * attaches that same adapter to a vertical RecyclerView with dividers. Each navigation path
 * dismisses the dialog before navigating, and a tap on the root view closes it with state loss
 * allowed.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.FeedAdapter;
import com.zenradex.app.adapters.NotificationAdapter;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.core.models.NotificationItem;
import com.zenradex.core.models.User;

public class NotificationsDialog extends AppDialog implements DialogInterface.OnClickListener, View.OnClickListener, NotificationAdapter.Listener {

    private RecyclerView recyclerView;
    private NotificationAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is filled in onCreate, which runs once per fragment instance, so a recreated
        // view reuses the same list instead of adding the items again.
        adapter = new NotificationAdapter(getContext());
        adapter.addItems(getApp().getNotificationManager().getItems());
        adapter.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_notifications, container, false);
        // A tap that reaches the root view rather than a list row closes the dialog through
        // onClick(View).
        view.setOnClickListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.AppTranslucentDialogTheme);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onClick(View v) {
        // dismissAllowingStateLoss also works after the host has saved its state, where plain
        // dismiss would throw IllegalStateException.
        dismissAllowingStateLoss();
    }

    @Override
    public void onUserClick(User user) {
        dismiss();
        navigate(ProfileLauncher.forUser(user));
    }

    @Override
    public void onItemClick(NotificationItem item) {
        // The item type picks the destination; a type not listed below only closes the dialog.
        dismiss();
        switch (item.getType()) {
            case FeedAdapter.TYPE_ACHIEVEMENT_UNLOCKED:
                navigate(ProfileLauncher.forUser());
                break;

            case FeedAdapter.TYPE_UPVOTE:
                // An upvote points at either code or a post; code is checked first, so an item
                // carrying both opens the code.
                if (item.getCode() != null) {
                    navigate(CodeManager.createFragment(item.getCode().getId(), item.getCode().getLanguage()));
                } else if (item.getPost() != null) {
                    int parentId = item.getPost().getParentId();
                    // A parent id of 0 marks the post itself as the thread root; for example, an
                    // answer with id 57 and parent 12 opens thread 12, and a question with id 12
                    // and parent 0 also opens thread 12.
                    if (parentId == 0) // it's question
                        parentId = item.getPost().getId();
                    navigate(DiscussionThreadFragment.create(parentId));
                }
                break;
            case FeedAdapter.TYPE_POSTED_QUESTION:
                // A new question passes the post object itself, while a new answer below opens its
                // thread by the parent id.
                navigate(DiscussionThreadFragment.create(item.getPost(), true));
                break;
            case FeedAdapter.TYPE_POSTED_ANSWER:
                navigate(DiscussionThreadFragment.create(item.getPost().getParentId()));
                break;
            // Both challenge types fall through to the same result screen, keyed by the contest
            // id.
            case FeedAdapter.TYPE_STARTED_CHALLENGE:
            case FeedAdapter.TYPE_COMPLETED_CHALLENGE:
                navigate(ResultFragment.forNotifications(item.getContest().getId()));
                break;
        }
    }
}
