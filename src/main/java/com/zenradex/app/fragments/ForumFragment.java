/*
 * Hosts the forum for either a lesson or a challenge, taking the id from its arguments, and lets a
 * ForumAdapter do the loading and show the posts. It connects swipe-to-refresh, loading near the
 * end of the list, the add button and the per-post menu to the adapter, and the adapter's
 * callbacks drive the full-screen loading view and the "no posts" text. Writing and editing happen
 * in a WritePostFragment kept in currentEditor, and its result is applied in onResume when the
 * user returns. Deleting removes the post from the list at once and puts it back if the server
 * reports failure.
 */
package com.zenradex.app.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.ForumAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.ConversationItem;
import com.zenradex.core.models.Lesson;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

public class ForumFragment extends AppFragment implements ForumAdapter.Listener {

    /**
     * Each constant is both the argument key and the request parameter name that goes with the id,
     * both in the adapter's requests and in removeDiscussion.
     */
    private static final String SCOPE_CHALLENGE = "challengeId";
    private static final String SCOPE_LESSON = "lessonId";

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TextView noPostsTextView;
    private WritePostFragment currentEditor = null;
    private ConversationItem currentEdit = null;
    private LoadingView loadingView;
    private Handler handler;

    private int id;
    private String scope;
    private ForumAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        int userId = getApp().getUserManager().getId();
        // The lesson key is tried first; without it the challenge key is used, and the id stays -1
        // if neither is present.
        id = args.getInt(SCOPE_LESSON, -1);
        if (id != -1) {
            scope = SCOPE_LESSON;
            Lesson lesson = getApp().getCourseManager().getLessonById(id);
            // Only a lesson supplies a screen name; a challenge forum keeps whatever name was
            // there.
            setName(lesson.getName());
        } else {
            scope = SCOPE_CHALLENGE;
            id = args.getInt(SCOPE_CHALLENGE, -1);
        }

        handler = new Handler();
        adapter = new ForumAdapter(getContext(), scope, id, userId);
        adapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forum, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.forum_refresh_layout);
        noPostsTextView = (TextView) rootView.findViewById(R.id.write_post_empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.forum_list);
        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        swipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color_700,
                R.color.app_primary_color,
                R.color.app_accent_color,
                R.color.app_accent_color_700);

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                adapter.reload();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPost(null);
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Starts the next page when the last visible row is within 5 of the end: with 20 rows and
        // row 15 visible, 20 <= 20 triggers it. Repeated calls are harmless because the adapter
        // ignores them while loading or after the end.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                if (totalItemCount <= lastVisibleItem + 5) {
                    adapter.loadMore();
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.reload();
            }
        });

        // First page, loaded with an empty list, so onStartedLoading shows the full-screen loading
        // view rather than a footer.
        adapter.loadMore();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // currentEditor is set just before navigating to the editor, so a non-null value here
        // means the user is coming back from writing or editing a post.
        if (currentEditor != null) {
            final ConversationItem item = currentEditor.getItem();
            if(item != null) {
                final int mode = currentEditor.getMode();
                final int index = currentEditor.getIndex();
                if (mode == WritePostFragment.MODE_EDIT) {
                    // In edit mode the new text is copied into the post object the list already
                    // holds, so refreshing that row is enough.
                    currentEdit.setText(item.getText());
                    adapter.notifyItemChanged(currentEdit);
                }
                else
                    loadingView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.insert(index, item);
                            if (mode == WritePostFragment.MODE_NEW)
                                recyclerView.smoothScrollToPosition(0);
                            syncNoPosts(true);
                        }
                    }, 500);
            }
            // Cleared so that later resumes do not apply the same result again.
            currentEditor = null;
        }
    }

    public void removeDiscussion(final ConversationItem item) {
        // The position is read before removal so that, if the server rejects the delete, the post
        // can go back into the same slot.
        final int deleteIndex = adapter.indexOf(item);
        adapter.remove(item);
        syncNoPosts(true);

        App.getInstance().getWebService().request(ServiceResult.class, "RemoveDiscussionPost",
                ParamMap.create().add(scope, id).add("postId", item.getId()),
                new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        // Skipped once the fragment is gone, since the views and adapter would no
                        // longer be on screen.
                        if(isAlive() && !response.isSuccessful()) {
                            adapter.insert(deleteIndex, item);
                            syncNoPosts(true);
                        }
                    }
                });
    }

    @Override
    public void onAvatarClick(ConversationItem item) {
        navigate(ProfileLauncher.forUser(item));
    }

    @Override
    public void onReplyClick(ConversationItem item){
        addPost(item);
    }

    @Override
    public void onMoreClick(View view, final ConversationItem item) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.forum_post, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_edit:
                        onEditClick(item);
                        break;
                    case R.id.action_delete:
                        onDeleteClick(item);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();

    }

    public void onEditClick(ConversationItem item) {
        // Remembered so onResume can copy the edited text back into the post shown in the list.
        currentEdit = item;
        currentEditor = WritePostFragment.editPost(item);
        navigate(currentEditor);
    }

    public void onDeleteClick(final ConversationItem feedItem) {
        // The post is removed only after the user confirms with the positive button.
        MessageDialog.create(getContext(), R.string.forum_delete_prompt_title, R.string.forum_delete_prompt_text,
                R.string.action_delete, R.string.action_cancel, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == Dialog.BUTTON_POSITIVE) {
                            removeDiscussion(feedItem);
                        }
                    }
                })
                .show(getChildFragmentManager());
    }

    @Override
    public void onStartedLoading() {
        // The full-screen loader is shown only when neither the footer row nor the swipe spinner
        // is already showing progress, which means the first load or a retry.
        if(!adapter.isLoadingVisible() && !swipeRefreshLayout.isRefreshing()) {
            loadingView.setMode(LoadingView.MODE_LOADING);
            noPostsTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFinishedLoading(boolean success) {
        // After a failed load the error view appears only when there is nothing to show; if posts
        // are already listed, they stay visible.
        swipeRefreshLayout.setRefreshing(false);
        syncNoPosts(success);

        if(success)
            loadingView.setMode(LoadingView.MODE_HIDDEN);
        else if(adapter.getItemCount() == 0)
            loadingView.setMode(LoadingView.MODE_ERROR);
        else
            loadingView.setMode(LoadingView.MODE_HIDDEN);
    }

    @Override
    public void onVoteClick(ConversationItem item, int vote) {
        // The adapter has already updated the count on screen, so the server's answer is not used
        // here.
        getApp().getWebService().request(ServiceResult.class, "VoteDiscussionPost",
                ParamMap.create().add("postId", item.getId()).add("vote", vote),
                new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                    }
                });
    }

    @Override
    public void showSignInPopup() {
        MessageDialog.create(getContext(), R.string.forum_login_hint_title, R.string.forum_not_signed_in_to_vote,
                R.string.action_login, R.string.action_cancel, new MessageDialog.Listener() {
            @Override
            public void onResult(int result) {
                if (result == Dialog.BUTTON_POSITIVE) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigate(LoginFragment.createBackStackAware());
                        }
                    }, 10);
                }
            }
        }).show(getChildFragmentManager());
    }

    /**
     * "No posts" shows only after a successful load that left zero rows, so a failed load shows
     * the error view instead.
     */
    private void syncNoPosts(boolean success) {
        noPostsTextView.setVisibility(success && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void addPost(final ConversationItem item) {
        // Anyone not signed in gets a login prompt instead of the editor.
        if(!getApp().getUserManager().isAuthenticated()) {
            MessageDialog.create(getContext(), R.string.quiz_login_hint_title, R.string.forum_not_signed_in,
                    R.string.action_login, R.string.action_not_now, new MessageDialog.Listener() {
                        @Override
                        public void onResult(int result) {
                            if (result == Dialog.BUTTON_POSITIVE) {
                                navigate(new LoginFragment());
                            }
                        }
                    }).show(getChildFragmentManager());
            return;
        }
        // A new post goes at index 0, and a reply goes right after its parent, so a parent at 3
        // gives index 4, which onResume uses for the insert.
        int index = 0;
        if(item != null)
            index = adapter.indexOf(item) + 1;
        currentEditor = WritePostFragment.replyTo(scope, id, index, item);
        navigate(currentEditor);
    }

    /**
     * The argument key chosen here is what onCreate uses to pick the scope.
     */
    public static ForumFragment forLesson(int lessonId) {
        ForumFragment forumFragment = new ForumFragment();
        forumFragment.setArguments(new BundleBuilder()
                .putInt(SCOPE_LESSON, lessonId)
                .toBundle());

        return forumFragment;
    }

    public static ForumFragment forChallenge(int challengeId) {
        ForumFragment forumFragment = new ForumFragment();
        forumFragment.setArguments(new BundleBuilder()
                .putInt(SCOPE_CHALLENGE, challengeId)
                .toBundle());

        return forumFragment;
    }
}
