/*
 * Shows one discussion thread as a list: the question sits at position 0, its replies follow, and
 * one extra blank row at the end is sized to match the reply input. The question is fetched first
 * with Discussion/GetPost, unless it was passed in through create(Post, boolean); the replies are
 * then paged through the base class via loadItems. A bottom sheet holding the reply box slides up
 * as the list nears its end. It can also be opened from the floating button, or forced open when
 * the keyboard appears. Replying, editing, deleting, voting and following each send a web request,
 * and some of these update the list first and undo the change if the request fails.
 */
package com.zenradex.app.fragments.discussion;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.DiscussionAdapter;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.DiscussionPostResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.SearchDiscussionResult;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

/**
 * Serves as the adapter's listener, watches global layout to size the trailing row and to detect
 * the keyboard, and hides the keyboard when a watched field loses focus.
 */
public class DiscussionThreadFragment extends DiscussionFragmentBase implements DiscussionAdapter.Listener, ViewTreeObserver.OnGlobalLayoutListener, View.OnFocusChangeListener {

    /**
     * Argument key for the thread id; create(int) sets it and onCreate reads it, so the fragment
     * must be built through a create method.
     */
    public static final String ARG_POST_ID = "post_id";

    private DiscussionAdapter adapter;

    /**
     * Id of the question, sent to every thread endpoint.
     */
    private int postId;
    /**
     * Set while a GetPost request is in flight, so repeated loadMore calls don't start a second
     * one.
     */
    private boolean isLoadingPost;
    /**
     * Null until GetPost succeeds, unless create(Post, boolean) supplied it; invalidate() clears
     * it so the next load fetches it again.
     */
    private Post post;
    /**
     * Read once in onCreateView and not refreshed afterwards; the floating button's click handler
     * checks the user manager directly instead.
     */
    private boolean isAuthenticated;
    /**
     * Chooses between the two DiscussionFragment factories when a tag is clicked.
     */
    private boolean isBackstackAware;

    private View invalidThread;
    private FloatingActionButton floatingActionButton;

    private View bottomSheet;
    /**
     * Natural height of the sheet, measured without constraints in onCreateView; it is also the
     * translation that hides the sheet completely.
     */
    private int bottomSheetHeight;
    /**
     * How far the sheet sits below its resting place while it tracks the list end, clamped to
     * 0..bottomSheetHeight; closing the sheet animates back to this value.
     */
    private int bottomSheetTranslation;
    /**
     * True while the sheet is pinned fully open at translation 0, whatever the scroll position.
     */
    private boolean isBottomSheetOpen;
    /**
     * True while any part of the tracking sheet is on screen; only changes of this flag swap the
     * floating button in or out.
     */
    private boolean isBottomSheetInView;
    /**
     * Marks that the sheet was opened because the keyboard appeared, so that only those openings
     * close themselves when the keyboard goes away.
     */
    boolean isBottomSheetForceOpen;
    /**
     * Height given to the trailing row for guests, who see the floating button and no sheet.
     */
    private int fabShift;

    private Button postBtn;
    private EditText postText;
    private TextInputLayout postTextLayout;

    /**
     * Question editor opened from onEditClick; onResume copies its result back onto the shown
     * question.
     */
    private DiscussionPostFragment currentEditor;
    /**
     * Minimum height of the trailing blank row, so the last reply can scroll clear of whatever
     * overlays the list bottom.
     */
    private int currentInputHeight;

    /**
     * Keyboard-driven opening and closing of the sheet waits until this is set in loadSuccess.
     */
    private boolean answersLoaded;
    /**
     * Last seen root height of the fragment, so onGlobalLayout reacts only when that height
     * changes.
     */
    int lastViewHeight;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_discussion);
        // getArguments() is dereferenced directly, so a fragment built without a create method
        // fails here.
        postId = getArguments().getInt(ARG_POST_ID);
        isBackstackAware = getArguments().getBoolean("backstack_aware", false);

        // Wraps the adapter with one extra row at the end; view types are 0 for the question, 1
        // for a reply, 2 for a reply being edited and 3 for the blank row.
        adapter = new DiscussionAdapter(getContext(), getApp().getUserManager().getId(), false) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // super.getItemCount() is the count without the extra row, so that index is the
                // blank row: with 5 items, positions 0 to 4 are posts and position 5 is the row.
                if (position == super.getItemCount()) {
                    holder.itemView.setMinimumHeight(currentInputHeight);
                    return;
                }
                super.onBindViewHolder(holder, position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == 3) // hidden by input
                    return new RecyclerView.ViewHolder(new View(DiscussionThreadFragment.this.getContext())) {};
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            protected int getViewType(int position) {
                if (position == super.getItemCount())
                    return 3;
                if (position == 0)
                    return 0;
                // Reads the outer adapter field, which is assigned by the time the RecyclerView
                // asks for view types.
                return adapter.get(position).isInEditMode() ? 2 : 1;
            }

            @Override
            public int getItemCount() {
                // Adds the blank row to the count that the RecyclerView sees.
                return super.getItemCount() + 1;
            }

            @Override
            protected int getPostLayoutRes(int viewType) {
                if (viewType == 0)
                    return R.layout.view_discussion_question;
                if (viewType == 2)
                    return R.layout.view_discussion_answer_edit;
                return R.layout.view_discussion_answer;
            }

            @Override
            protected int getTagLayoutRes() {
                return R.layout.view_discussion_tag;
            }
        };
        fabShift = getResources().getDimensionPixelSize(R.dimen.fab_placeholder_height);
        adapter.setListener(this);
        // A question passed in through create(Post, boolean) is shown right away, and loadMore
        // then goes straight to fetching replies.
        if (post != null)
            adapter.insert(0, post);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discussion_thread, container, false);

        // Cached here for the sheet and follow logic; a login that happens later is not picked up
        // by those paths.
        isAuthenticated = getApp().getUserManager().isAuthenticated();

        invalidThread = view.findViewById(R.id.invalid_thread_message);

        floatingActionButton = view.findViewById(R.id.fab);

        bottomSheet = view.findViewById(R.id.bottom_sheet);
        // Measuring with UNSPECIFIED gives the sheet's natural height before any layout pass, so
        // it can start fully hidden below its place.
        bottomSheet.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bottomSheetHeight = bottomSheet.getMeasuredHeight();
        bottomSheet.setTranslationY(bottomSheetHeight);
        // Removed again in onDestroyView, so the view tree does not keep calling a fragment whose
        // views are gone.
        bottomSheet.getViewTreeObserver().addOnGlobalLayoutListener(this);

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the user manager on each click rather than the cached isAuthenticated
                // flag.
                if (getApp().getUserManager().isAuthenticated()) {
                    toggleBottomSheet(true, false);
                } else {
                    showSignInToPostDialog();
                }
            }
        });


        postTextLayout = view.findViewById(R.id.input_layout_post);
        postText = view.findViewById(R.id.input_post);
        postBtn = view.findViewById(R.id.write_page_post_btn);

        postText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs the fragment-wide focus handler, which hides the keyboard on blur, then
                // shows or clears the blank-input error.
                DiscussionThreadFragment.this.onFocusChange(v, hasFocus);
                if (!hasFocus) {
                    final String input = postText.getText().toString();
                    validateInput(input);
                }
            }
        });

        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String input = postText.getText().toString();
                // Blank or whitespace-only text sets the error on the layout and sends nothing.
                if (!validateInput(input))
                    return;

                final LoadingDialog loading = new LoadingDialog();
                loading.show(getChildFragmentManager());

                getApp().getWebService()
                        .request(DiscussionPostResult.class,
                                "Discussion/CreateReply",
                                ParamMap.create()
                                        .add("postId", postId)
                                        .add("message", input),
                                new Response.Listener<DiscussionPostResult>() {
                                    @Override
                                    public void onResponse(DiscussionPostResult result) {
                                        // Skipped once the fragment is no longer alive; the
                                        // loading dialog is then left alone as well.
                                        if (!isAlive())
                                            return;

                                        loading.dismiss();
                                        if (result.isSuccessful()) {
                                            // Clears the forced flag before closing, so the
                                            // keyboard hiding afterwards does not trigger a second
                                            // close in onGlobalLayout.
                                            isBottomSheetForceOpen = false;
                                            isBottomSheetOpen = false;
                                            updateBottomSheetTranslation();

                                            // Walks past the replies that have votes and inserts
                                            // the new reply before the first one with zero votes.
                                            // For example, with votes of question, 5, 2, 0 the
                                            // loop stops at position 3. If every reply has votes,
                                            // it stops at getRealCount() and the reply goes in
                                            // just before the blank row.
                                            int position = 1;
                                            while (position < adapter.getRealCount() && adapter.get(position).getVotes() != 0)
                                                position++;

                                            // The question is marked as followed locally, with a
                                            // payload bind, without asking the server.
                                            adapter.get(0).setFollowing(true);
                                            adapter.notifyItemChanged(0, "payload_following");

                                            // The returned post gets the current user's name and
                                            // avatar flag before it is shown.
                                            result.getPost().setUserName(getApp().getUserManager().getName());
                                            result.getPost().setHasAvatar(getApp().getUserManager().hasAvatar());
                                            adapter.insert(position, result.getPost());

                                            getApp().getProgressManager().checkAchievements();
                                            recyclerView.smoothScrollToPosition(position);

                                            postText.setText("");
                                            postTextLayout.setError(null);
                                        } else {
                                            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                                        }
                                    }
                                });
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // removeOnGlobalLayoutListener exists only from API 16; older devices use the earlier
        // method name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            bottomSheet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else
            bottomSheet.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    /**
     * Returns true for non-blank input and clears the field error; otherwise it sets the error and
     * returns false.
     */
    private boolean validateInput(String input) {
        @StringRes int validationError = StringUtils.isNullOrWhitespace(input) ? R.string.discussion_answer_error : 0;
        postTextLayout.setError(validationError != 0 ? getString(validationError) : null);
        return validationError == 0;
    }

    @Override
    protected DiscussionAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void loadItems(int begin, Response.Listener<SearchDiscussionResult> listener) {
        // Adapter position 0 holds the question, so the server index is one less: begin 1 asks for
        // reply index 0.
        getApp().getWebService().request(SearchDiscussionResult.class,
                "Discussion/GetReplies",
                ParamMap.create()
                        .add("postid", postId)
                        .add("index", begin - 1)
                        .add("count", LOAD_COUNT),
                listener);
    }

    @Override
    protected boolean shouldLoad() {
        // Loads only while the adapter holds at most one real entry, such as the question alone.
        return getAdapter().getRealCount() <= 1;
    }

    @Override
    protected void loadMore(final boolean swipe) {
        // Hidden on every attempt; it shows again only if GetPost reports fault 256.
        invalidThread.setVisibility(View.GONE);

        if (post == null) {
            if (!isLoadingPost) {
                isLoadingPost = true;

                // A swipe refresh has its own spinner, so the full loading view is used only for
                // other loads.
                if (!swipe)
                    loadingView.setMode(LoadingView.MODE_LOADING);

                // The reply sheet and floating button stay hidden until the question has loaded.
                bottomSheet.setVisibility(View.GONE);
                floatingActionButton.setVisibility(View.GONE);

                getApp().getWebService().request(
                        DiscussionPostResult.class,
                        "Discussion/GetPost",
                        ParamMap.create().add("id", postId),
                        new Response.Listener<DiscussionPostResult>() {
                            @Override
                            public void onResponse(DiscussionPostResult result) {
                                // Cleared before the isAlive check, so the flag is not left set
                                // when the fragment has gone.
                                isLoadingPost = false;
                                if (!isAlive())
                                    return;
                                if (result.isSuccessful()) {
                                    bottomSheet.setVisibility(View.VISIBLE);
                                    floatingActionButton.setVisibility(View.VISIBLE);
                                    loadingView.setMode(LoadingView.MODE_HIDDEN);
                                    post = result.getPost();
                                    adapter.insert(0, post);

                                    // Now that post is set, this call falls through to the base
                                    // loadMore to fetch replies; loadSuccess(0, 1) then reports
                                    // the question as one item at position 0.
                                    loadMore(swipe);
                                    loadSuccess(0, 1);
                                } else {
                                    int errorMode;
                                    // fault 256: the thread doesn't exist
                                    if (result.getError().hasFault(256)) {
                                        errorMode = LoadingView.MODE_HIDDEN;
                                        invalidThread.setVisibility(View.VISIBLE);
                                    } else {
                                        errorMode = LoadingView.MODE_ERROR;
                                    }
                                    loadingView.setMode(errorMode);
                                    // The swipe spinner is stopped only on failure here; on
                                    // success the follow-up reply load goes on.
                                    if (swipe) swipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        });
            }
        } else {
            super.loadMore(false);
        }
    }

    @Override
    protected void loadSuccess(int begin, int count) {
        super.loadSuccess(begin, count);

        // Marks answers as loaded when the adapter's real count is above 2 or the question reports
        // zero answers.
        if (getAdapter().getRealCount() > 2 || (post != null && post.getAnswers() == 0))
            answersLoaded = true;

        // Skips updating the sheet for the question-only report when replies are still to come.
        if (begin == 0 && post != null && post.getAnswers() > 0)
            return;

        // Posted so that the scroll range is measured after the new rows have been laid out.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updateBottomSheetTranslation();
            }
        });
    }

    public static DiscussionThreadFragment create(int postId) {
        DiscussionThreadFragment fragment = new DiscussionThreadFragment();
        // Only the id travels in the arguments; the question is fetched when the fragment loads.
        fragment.setArguments(new BundleBuilder().putInt(ARG_POST_ID, postId).toBundle());
        return fragment;
    }

    public static DiscussionThreadFragment create(Post post, boolean backstackAware) {
        DiscussionThreadFragment fragment = create(post.getId());
        // Set directly on the new instance, so onCreate inserts it without a GetPost request.
        fragment.post = post;
        fragment.getArguments().putBoolean("backstack_aware", backstackAware);
        return fragment;
    }

    @Override
    public void onUserClick(Post post) {
        navigate(ProfileLauncher.forUser(post));
    }

    @Override
    protected void onScroll(RecyclerView view, int dx, int dy) {
        super.onScroll(view, dx, dy);

        // Once replies are present, scrolling moves the sheet along with the end of the list.
        if (getAdapter().getRealCount() > 1) {
            updateBottomSheetTranslation();
        }
    }

    @Override
    public void onMoreClick(View anchor, final Post post) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.forum_post, popupMenu.getMenu());
        // Returns true for any menu item, including ones that match neither case.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_edit:
                        onEditClick(post);
                        break;
                    case R.id.action_delete:
                        onDeleteClick(post);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void onDeleteClick(final Post post) {
        // A parent id of 0 marks the question. Deleting it removes the whole thread, so on success
        // the previous fragment is invalidated and the user is sent back.
        if (post.getParentId() == 0) {
            MessageDialog.create(getContext(),
                    R.string.forum_delete_prompt_title,
                    R.string.forum_delete_prompt_text,
                    R.string.action_delete,
                    R.string.action_cancel,
                    new MessageDialog.Listener() {
                        @Override
                        public void onResult(int which) {
                            if (which != DialogInterface.BUTTON_POSITIVE)
                                return;

                            final LoadingDialog loading = new LoadingDialog();
                            loading.show(getChildFragmentManager());

                            getApp().getWebService().request(
                                    ServiceResult.class,
                                    "Discussion/DeletePost",
                                    ParamMap.create().add("id", post.getId()),
                                    new Response.Listener<ServiceResult>() {
                                        @Override
                                        public void onResponse(ServiceResult serviceResult) {
                                            if (!isAlive())
                                                return;

                                            loading.dismiss();
                                            if (serviceResult.isSuccessful()) {
                                                getApp().getActivity().invalidatePreviousFragment();
                                                navigateBack();
                                            } else if (serviceResult.getError() == ServiceError.NO_CONNECTION) {
                                                MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                                            } else {
                                                MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                                            }
                                        }
                                    });
                        }
                    }).show(getChildFragmentManager());
        } else {
            MessageDialog.create(getContext(),
                    R.string.forum_delete_prompt_title,
                    R.string.forum_delete_prompt_text,
                    R.string.action_delete,
                    R.string.action_cancel,
                    new MessageDialog.Listener() {
                        @Override
                        public void onResult(int which) {
                            if (which != DialogInterface.BUTTON_POSITIVE)
                                return;

                            // A reply is removed from the list before the request is sent, and its
                            // index is kept so that a failed delete can put it back in the same
                            // place.
                            final int index = getAdapter().indexOf(post);
                            getAdapter().remove(post);

                            getApp().getWebService().request(
                                    ServiceResult.class,
                                    "Discussion/DeletePost",
                                    ParamMap.create().add("id", post.getId()),
                                    new Response.Listener<ServiceResult>() {
                                        @Override
                                        public void onResponse(ServiceResult serviceResult) {
                                            if (!isAlive())
                                                return;

                                            if (!serviceResult.isSuccessful()) {
                                                getAdapter().insert(index, post);
                                            }
                                        }
                                    });
                        }
                    }).show(getChildFragmentManager());
        }
    }

    private void onEditClick(Post post) {
        // The question opens a full editor fragment, whose result onResume reads back. A reply
        // switches to inline edit mode (view type 2) and the sheet is hidden so it does not cover
        // the editor.
        if (post.getParentId() == 0) {
            currentEditor = DiscussionPostFragment.edit(post);
            navigate(currentEditor);
        } else {
            bottomSheet.setVisibility(View.GONE);
            post.setInEditMode(true);
            getAdapter().notifyItemChanged(getAdapter().indexOf(post));
        }
    }

    @Override
    public void onSaveApply(final Post post) {
        // Only the id and message are sent; the post already holds the edited text.
        getApp().getWebService().request(
                DiscussionPostResult.class,
                "Discussion/EditPost",
                ParamMap.create()
                        .add("id", post.getId())
                        .add("message", post.getMessage()),
                new Response.Listener<DiscussionPostResult>() {
                    @Override
                    public void onResponse(DiscussionPostResult result) {
                        if (!isAlive())
                            return;

                        // The index is checked because the post may have left the list while the
                        // request was in flight.
                        int index = adapter.indexOf(post);
                        if (index != -1) {
                            // A failed save keeps the reply in edit mode and hides the sheet
                            // again, so the user can retry.
                            post.setInEditMode(!result.isSuccessful());
                            adapter.notifyItemChanged(index);
                        }
                        if (!result.isSuccessful()) {
                            bottomSheet.setVisibility(View.GONE);
                            showNoConnectionSnack();
                        }
                    }
                });

        // The keyboard is hidden and the sheet restored at once, without waiting for the response.
        getApp().hideSoftKeyboard();
        bottomSheet.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveCancel(Post post) {
        getApp().hideSoftKeyboard();
        bottomSheet.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVoteClick(Post post, int vote) {
        // The list is not changed here, so a failed vote only shows a snackbar.
        if (getApp().getUserManager().isAuthenticated()) {
            getApp().getWebService().request(
                    ServiceResult.class,
                    "Discussion/VotePost",
                    ParamMap.create()
                            .add("id", post.getId())
                            .add("vote", vote),
                    new Response.Listener<ServiceResult>() {
                        @Override
                        public void onResponse(ServiceResult result) {
                            if (!isAlive())
                                return;

                            if (!result.isSuccessful()) {
                                showNoConnectionSnack();
                            }
                        }
                    });
        } else {
            showLoginDialog(R.string.forum_not_signed_in_to_vote);
        }
    }

    private void showLoginDialog(@StringRes int messageRes) {
        MessageDialog.create(getContext(),
                R.string.forum_login_hint_title,
                messageRes,
                R.string.action_login,
                R.string.action_cancel,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE)
                            return;

                        // Navigation is posted with a short delay, so it runs after the dialog
                        // callback has returned.
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                navigate(LoginFragment.createBackStackAware());
                            }
                        }, 10);
                    }
                }).show(getChildFragmentManager());
    }

    @Override
    public void onTagClick(String tag) {
        // Reuses the backstack-aware flag from create(Post, boolean) for the tag search screen.
        if (isBackstackAware) {
            navigate(DiscussionFragment.createBackstackAwareWithQuery(tag));
        } else {
            navigate(DiscussionFragment.withQuery(tag));
        }
    }

    @Override
    public void onFollowClick(final Post post) {
        // Uses the flag cached in onCreateView, not the live login state.
        if (!isAuthenticated) {
            showLoginDialog(R.string.discussion_login_to_follow_message);
            return;
        }

        // The follow state is flipped locally first and position 0 is rebound with a payload, so
        // the shown question is the post being followed.
        post.setFollowing(!post.isFollowing());
        adapter.notifyItemChanged(0, "payload_following");

        WebService webService = getApp().getWebService();
        // The endpoint is chosen from the state after the flip: a post now marked as followed
        // calls FollowPost.
        String url = post.isFollowing() ? "Discussion/FollowPost" : "Discussion/UnfollowPost";

        webService.request(DiscussionPostResult.class, url, ParamMap.create().add("id", post.getId()), new Response.Listener<DiscussionPostResult>() {
            @Override
            public void onResponse(DiscussionPostResult result) {
                if (!isAlive())
                    return;

                if (result.isSuccessful()) {
                    if (post.isFollowing()) {
                        Snackbar.make(getView(), R.string.discussion_following_toast, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    // Flips the state back and rebinds position 0 when the server rejects the
                    // change.
                    post.setFollowing(!post.isFollowing());
                    adapter.notifyItemChanged(0, "payload_following");
                    showNoConnectionSnack();
                }
            }
        });
    }

    @Override
    public void onClick(Post post) {

    }

    @Override
    public void invalidate() {
        super.invalidate();
        // With post cleared, the next loadMore fetches the question again.
        post = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with releaseInputResize in onPause.
        getApp().getActivity().requestInputResize();

        // Copies the title, message and tags from the question editor back onto the shown
        // question, then drops the editor reference so this runs once per visit.
        if (currentEditor != null && post != null) {
            Post editedPost = currentEditor.getItem();
            if (editedPost != null) {
                post.setTitle(editedPost.getTitle());
                post.setMessage(editedPost.getMessage());
                post.setTags(editedPost.getTags());
            }
        }
        currentEditor = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getActivity().releaseInputResize();
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the open sheet only when closing would leave it mostly hidden. With a height
        // of 200, a tracking offset of 150 closes it, while an offset of 50 passes back on to the
        // base class.
        if (isBottomSheetOpen && bottomSheetTranslation > bottomSheetHeight / 2) {
            toggleBottomSheet(false, false);
            return true;
        }

        return super.onBackPressed();
    }

    private void updateBottomSheetTranslation() {
        // Guests get no sheet, so the translation is never computed for them.
        if (!isAuthenticated)
            return;

        int scrollOffset = recyclerView.computeVerticalScrollOffset();
        // The gap between the visible bottom and the end of the content. For example, a range of
        // 2000, a height of 1500 and an offset of 400 give 100, so with a 200-pixel sheet half of
        // it shows.
        int realTranslation = recyclerView.computeVerticalScrollRange() - recyclerView.getHeight() - scrollOffset;

        bottomSheetTranslation = realTranslation;
        if (bottomSheetTranslation < 0)
            bottomSheetTranslation = 0;
        if (bottomSheetTranslation > bottomSheetHeight)
            bottomSheetTranslation = bottomSheetHeight;

        // While the sheet is open, the value is still recorded for the next close, but the sheet
        // is not moved.
        if (isBottomSheetOpen)
            return;

        bottomSheet.setTranslationY(bottomSheetTranslation);

        // The floating button comes back only when the sheet becomes fully hidden, and goes away
        // as soon as part of the sheet shows.
        if (isBottomSheetInView && bottomSheetTranslation == bottomSheetHeight) {
            isBottomSheetInView = false;
            floatingActionButton.show();
        }

        if (!isBottomSheetInView && bottomSheetTranslation < bottomSheetHeight) {
            isBottomSheetInView = true;
            floatingActionButton.hide();
        }
    }

    private void toggleBottomSheet(boolean open, boolean fast) {
        // Calling with the current state does nothing, so the button is not shown or hidden twice.
        if (isBottomSheetOpen == open)
            return;

        isBottomSheetOpen = open;
        if (isBottomSheetOpen) {
            floatingActionButton.hide();
        } else {
            floatingActionButton.show();
        }

        // Fast mode jumps straight to the target, which keyboard-driven opening uses; otherwise
        // the sheet animates for 300 ms.
        if (fast) {
            bottomSheet.setTranslationY(open ? 0 : bottomSheetTranslation);
        } else {
            ViewCompat.animate(bottomSheet)
                    .translationY(open ? 0 : bottomSheetTranslation)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Guests get the floating button's placeholder height and signed-in users get the sheet
        // height; the last adapter position is the blank row that gets rebound.
        int inputHeight = !isAuthenticated ? fabShift : bottomSheet.getHeight();
        if (inputHeight != currentInputHeight) {
            currentInputHeight = inputHeight;
            adapter.notifyItemChanged(adapter.getItemCount() - 1);
        }

        View view = getView();
        if (view != null) {
            int height = view.getHeight();
            // Layout passes that don't change the fragment height are ignored.
            if (lastViewHeight == height)
                return;
            lastViewHeight = height;
            // The keyboard counts as shown when the fragment fills under 75% of the root: 1200 out
            // of 1920 is 0.625, so it is shown.
            float percent = 1f * height / getView().getRootView().getHeight();
            boolean isKeyboardShown = percent < .75f;

            // Opens the sheet at once when the keyboard appears and remembers that the keyboard
            // caused it.
            if (isKeyboardShown && !isBottomSheetOpen && answersLoaded) {
                isBottomSheetForceOpen = true;
                toggleBottomSheet(true, true);
                Log.i("onGlobalLayout", "open");
            }
            // Closes the sheet only when this method forced it open, so a sheet opened from the
            // floating button stays open.
            if (!isKeyboardShown && isBottomSheetForceOpen && answersLoaded) {
                isBottomSheetForceOpen = false;
                toggleBottomSheet(false, false);
                Log.i("onGlobalLayout", "close");
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Hiding the keyboard is posted to the view, so it runs after the current focus change
            // has finished.
            v.post(new Runnable() {
                @Override
                public void run() {
                    getApp().hideSoftKeyboard();
                }
            });
        }
    }

    @Override
    public String getEntryName() {
        return "discussion_thread";
    }
}
