/*
 * Shows a paged, sortable list of lesson comments for one quiz and lets the user post, reply,
 * edit, delete and vote, keeping the list in step with the web service. onCreate reads the quiz id
 * and comment type from the arguments. onCreateView wires the views and starts the first loadMore,
 * and later pages are requested as the list scrolls near its end. Page loads share isLoading,
 * hasReachedEnd and loadingId; reset bumps loadingId so that replies to older requests are
 * ignored. Posts, edits and deletes change the adapter first and undo the change when the request
 * fails. Keyboard visibility is inferred from view height in onGlobalLayout, which is registered
 * in onResume and removed in onPause.
 */
package com.zenradex.app.fragments.discussion;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.android.volley.Response;
import com.zenradex.app.LessonManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.LessonCommentAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LessonFragmentBase;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.LessonComment;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.LessonCommentResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import java.util.Date;

/**
 * Serves as its own listener for adapter row events, for clicks on the fab and the post button,
 * and for global layout changes used to track the on-screen keyboard.
 */
public class LessonCommentFragment extends AppFragment
        implements LessonCommentAdapter.Listener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Values passed through ARG_TYPE. Only TYPE_QUIZ is loaded as is; every other type is loaded
     * as TYPE_TEXT_OR_VIDEO.
     */
    public final static int TYPE_TEXT_OR_VIDEO = 0;
    public final static int TYPE_TEXT = 1;
    public final static int TYPE_VIDEO = 2;
    public final static int TYPE_QUIZ = 3;

    public final static String ARG_QUIZ_ID = "quiz_id";
    public final static String ARG_TYPE = "comment_type";

    /**
     * Page size for both top-level and reply requests. A page shorter than this marks the end of
     * that list.
     */
    protected static final int LOAD_COUNT = 20;

    /**
     * Compared with lastOrdering. ORDER_POPULAR changes where a new top-level post is inserted in
     * createPost; any other value inserts it at the top.
     */
    public static final int ORDER_RECENT = 1;
    public static final int ORDER_POPULAR = 2;

    private LessonComment post;
    /**
     * Comment being replied to while the input is open, or null for a top-level post. createPost
     * passes it through adapter.getParent to find where the reply goes.
     */
    private LessonComment currentPostParent;
    private FloatingActionButton fab;

    private TextInputLayout postTextLayout;
    private EditText postText;
    private Button postBtn;
    private View postContainer;
    private View noCommentsView;
    protected RecyclerView recyclerView;
    protected LoadingView loadingView;

    private Snackbar currentSnackbar;

    private boolean isInputVisible;
    private boolean isLoading;
    private boolean hasReachedEnd;

    /**
     * Height seen on the last onGlobalLayout call, so the keyboard check runs only when the height
     * changes. It starts at 0.
     */
    private int lastViewHeight;
    /**
     * Set once the keyboard has been seen open and cleared by hideInput. Closing the keyboard
     * hides the input only after the keyboard was actually shown.
     */
    private boolean wasKeyboardShown;
    private LessonCommentAdapter adapter;
    /**
     * Incremented by every loadMore and every reset. Each page response compares the id it
     * captured with this field and is dropped if they differ.
     */
    private int loadingId = 1;
    private int quizId;
    /**
     * commentType is sent when creating a comment. commentLoadType is used for loading and for
     * invalidating the cached count.
     */
    private int commentType;

    private int commentLoadType;

    /**
     * Ordering values from a resource array, indexed by spinner position. lastOrdering holds the
     * one used in requests and starts at 0.
     */
    private int[] orderings;
    private int lastOrdering;

    /**
     * Wall-clock time in milliseconds before which scroll-triggered loads are skipped. A value of
     * 0 means no delay.
     */
    private long delayLoadingUntilMillis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments, which forQuiz supplies. A missing key reads as 0, which is
        // TYPE_TEXT_OR_VIDEO.
        quizId = getArguments().getInt(ARG_QUIZ_ID);
        commentType = getArguments().getInt(ARG_TYPE);
        // For example, TYPE_TEXT (1) loads with type 0, while createPost still sends 1 for new
        // comments.
        commentLoadType = commentType == TYPE_QUIZ ? commentType : TYPE_TEXT_OR_VIDEO;

        // The adapter is created once per fragment instance. A recreated view reattaches the same
        // adapter and the items it already holds.
        adapter = new LessonCommentAdapter(getContext(), getApp().getUserManager().getId());
        adapter.setListener(this);

        orderings = getResources().getIntArray(R.array.comment_filters);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_comments, container, false);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        postContainer = view.findViewById(R.id.post_container);
        postTextLayout = (TextInputLayout) view.findViewById(R.id.input_layout_post);
        postText = (EditText) view.findViewById(R.id.input_post);
        postBtn = (Button) view.findViewById(R.id.post_button);
        // Validation runs when the field loses focus, so the error appears without pressing the
        // post button.
        postText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    validateInput(postText.getText().toString());
            }
        });

        fab.setOnClickListener(this);
        postBtn.setOnClickListener(this);

        noCommentsView = view.findViewById(R.id.no_comments);

        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls can trigger a load.
                if (dy <= 0)
                    return;

                // An expired deadline is cleared to 0 so this check passes on later scrolls.
                if (delayLoadingUntilMillis != 0
                        && delayLoadingUntilMillis > System.currentTimeMillis())
                    return;
                else
                    delayLoadingUntilMillis = 0;

                // Loads when five or fewer items remain past the last visible one. For example,
                // with 40 items and position 35 visible, 40 <= 40 triggers loadMore.
                if (layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + 5)
                    loadMore();
            }
        });

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        // Retry from the error state simply repeats loadMore, which restarts from the adapter's
        // current load index.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadMore();
            }
        });
        Spinner filterSpinner = (Spinner) view.findViewById(R.id.filter_spinner);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.comment_filter_titles, R.layout.view_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        filterSpinner.setAdapter(spinnerAdapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the spinner position to its ordering value. A reload happens only when that
                // value differs from the current one. When the first reported value differs from
                // the starting 0, reset bumps loadingId, and the page requested at the end of
                // onCreateView is discarded on arrival.
                int current = orderings[position];
                if (current != lastOrdering) {
                    lastOrdering = current;
                    reload();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The first load. If the adapter already holds items from an earlier view, loading
        // continues from its load index.
        loadMore();

        return view;
    }

    /**
     * Clears all state and requests the first page again, using the current lastOrdering.
     */
    protected void reload() {
        reset();
        loadMore();
    }

    /**
     * Requests the next page from the adapter's load index. Only one page request runs at a time,
     * and the list can grow only until a short page sets hasReachedEnd.
     */
    protected void loadMore() {
        if (isLoading)
            return;
        // Once the end is reached, any loading indicators are hidden and no request is made.
        if (hasReachedEnd) {
            hideAllLoadings(true);
            return;
        }

        isLoading = true;

        // Captured by the response listener to tell whether a reset or a newer load has happened
        // since this request.
        final int localLoadingId = ++loadingId;

        // The server offset for this page. When it is above 0, a loading row is shown inside the
        // list; when it is 0, the full-screen loading view is shown.
        final int loadedCount = adapter.getLoadIndex();
        if (loadedCount > 0)
            adapter.showLoading();
        else
            loadingView.setMode(LoadingView.MODE_LOADING);

        syncNoComments();

        loadItems(loadedCount, new Response.Listener<LessonCommentResult>() {
            @Override
            public void onResponse(LessonCommentResult response) {
                // A stale response leaves every field alone, including isLoading, which reset
                // already cleared.
                if (localLoadingId != loadingId) return;

                isLoading = false;
                if (response.isSuccessful()) {
                    adapter.addAll(response.getComments());
                    // A full page of 20 means more may exist. A page of 7 sets hasReachedEnd, so
                    // later calls stop early.
                    hasReachedEnd = response.getComments().size() < LOAD_COUNT;
                    loadSuccess(loadedCount, response.getComments().size());
                } else {
                    // On failure with items already shown, only a snackbar appears. With an empty
                    // list, hideAllLoadings switches the loading view to its error state, which
                    // offers retry.
                    if (adapter.getItemCount() > 0)
                        showNoConnectionSnack();
                }
                hideAllLoadings(response.isSuccessful());
                if (response.isSuccessful())
                    syncNoComments();
            }
        });
    }

    /**
     * The error state is shown only when the request failed and the list is empty. Otherwise the
     * existing items stay visible with the indicators hidden.
     */
    private void hideAllLoadings(boolean isSuccessful) {
        adapter.hideLoading();
        // 0 hides the loading view, 2 shows the error state
        loadingView.setMode(isSuccessful || adapter.getItemCount() > 0
                ? LoadingView.MODE_HIDDEN : LoadingView.MODE_ERROR);
    }

    /**
     * Drops the cached comment count, clears the paging flags, bumps loadingId so in-flight page
     * responses are ignored, and empties the adapter. Reply and post requests do not check
     * loadingId.
     */
    protected void reset() {
        invalidateCommentCount();
        hasReachedEnd = false;
        isLoading = false;
        loadingView.setMode(LoadingView.MODE_HIDDEN);
        adapter.hideLoading();
        loadingId++;
        adapter.reset();
        post = null;
    }


    /**
     * Shows at most one no-connection snackbar at a time. No snackbar is made once the fragment
     * has no view.
     */
    private void showNoConnectionSnack() {
        if (currentSnackbar != null && currentSnackbar.isShownOrQueued()) return;

        View view = getView();
        if (view == null) return;

        currentSnackbar = Snackbar.make(view, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT);
        currentSnackbar.show();
    }

    /**
     * Returns true when the user is not signed in and the login prompt was shown. Callers then
     * stop. Choosing the positive button opens the login screen.
     */
    private boolean showSignInDialog() {
        UserManager userManager = getApp().getUserManager();
        if (userManager.isAuthenticated())
            return false;
        MessageDialog.create(getContext(),
                R.string.quiz_login_hint_title,
                R.string.lesson_comment_not_signed_in,
                R.string.action_login,
                R.string.action_not_now, new MessageDialog.Listener() {
            @Override
            public void onResult(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    navigate(LoginFragment.createBackStackAware());
                }
            }
        }).show(getChildFragmentManager());

        return true;
    }

    /**
     * Text that is null, empty or only whitespace is rejected. Clearing the error also disables
     * it, so the layout no longer holds space for an error line.
     */
    private boolean validateInput(String text) {
        String error = null;

        if (StringUtils.isNullOrWhitespace(text)) {
            error = getString(R.string.lesson_comment_input_error);
        }

        postTextLayout.setError(error);
        if (error == null)
            postTextLayout.setErrorEnabled(false);
        return error == null;
    }

    /**
     * Fetches one page of top-level comments starting at index, filtered by commentLoadType and
     * sorted by lastOrdering. The result goes to listener.
     */
    protected void loadItems(int index, Response.Listener<LessonCommentResult> listener) {
        getApp().getWebService()
                .request(LessonCommentResult.class,
                        "Discussion/GetLessonComments",
                        ParamMap.create()
                        .add("quizId", quizId)
                        .add("type", commentLoadType)
                        .add("index", index)
                        .add("count", LOAD_COUNT)
                        .add("orderBy", lastOrdering),
                        listener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                if (showSignInDialog())
                    return;
                // The fab opens the input for a new top-level comment, but only for a signed-in
                // user.
                showInput(null);
                break;
            case R.id.post_button:
                createPost();
                break;
        }
    }

    @Override
    public void onReplyClick(LessonComment comment) {
        if (showSignInDialog())
            return;

        // Opens the input in reply mode for this comment, after the same sign-in check as the fab.
        showInput(comment);
    }

    @Override
    public void onUserClick(LessonComment comment) {
        navigate(ProfileLauncher.forUser(comment));
    }

    /**
     * The edit is shown immediately. If the server rejects it, the old message is restored and the
     * row is refreshed.
     */
    @Override
    public void onSaveApply(final LessonComment item, final String newMessage) {
        final String originalMessage = item.getMessage();
        item.setMessage(newMessage);
        item.setInEditMode(false);
        adapter.notifyChanged(item);

        getApp().getWebService().request(LessonCommentResult.class,
                "Discussion/EditLessonComment",
                ParamMap.create()
                        .add("id", item.getId())
                        .add("message", item.getMessage()),
                new Response.Listener<LessonCommentResult>() {
                    @Override
                    public void onResponse(LessonCommentResult response) {
                        // Skips any view work when the response arrives after the fragment is
                        // gone.
                        if (!isAlive()) return;

                        if (!response.isSuccessful()) {
                            item.setMessage(originalMessage);
                            adapter.notifyChanged(item);
                            showNoConnectionSnack();
                        }
                    }
                });
        // The keyboard is hidden right away rather than after the response.
        getApp().hideSoftKeyboard();
    }

    @Override
    public void onSaveCancel(LessonComment item) {
        getApp().hideSoftKeyboard();
        item.setInEditMode(false);
        adapter.notifyChanged(item);
    }

    @Override
    public void onMoreClick(View view, final LessonComment item) {
        // Per-comment menu with edit and delete. Both are handled locally through onEditClick and
        // onDeleteClick.
        final PopupMenu menu = new PopupMenu(getContext(), view);
        menu.getMenuInflater().inflate(R.menu.forum_post, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
        menu.show();
    }

    /**
     * After confirmation, the comment is removed from the list before the request is sent. On
     * failure it is put back in its old place and scrolled into view.
     */
    private void onDeleteClick(final LessonComment item) {
        MessageDialog.create(getContext(),
                R.string.lesson_comment_delete_title,
                R.string.lesson_comment_delete_message,
                R.string.action_delete,
                R.string.action_cancel, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The cached count and the empty view are updated now, not after the
                            // server answers.
                            adapter.remove(item);
                            invalidateCommentCount();
                            syncNoComments();
                            getApp().getWebService()
                                    .request(ServiceResult.class,
                                            "Discussion/DeleteLessonComment",
                                            ParamMap.create()
                                            .add("id", item.getId()),
                                            new Response.Listener<ServiceResult>() {
                                                @Override
                                                public void onResponse(ServiceResult response) {
                                                    if (!isAlive()) return;

                                                    if (!response.isSuccessful()) {
                                                        // Resets the reply loader and clears the loaded
                                                        // replies before reinserting the comment, so its
                                                        // replies can be fetched again through
                                                        // onLoadRepliesClick.
                                                        LessonComment.Loader loader = item.getLoader();
                                                        loader.setReachedEnd(false);
                                                        loader.setLoading(false);
                                                        item.getLoadedReplies().clear();
                                                        // A parent distinct from the item means it was a
                                                        // reply and goes back under that parent. Otherwise
                                                        // it returns at the top of the list.
                                                        LessonComment parent = adapter.getParent(item);
                                                        if (parent != null && parent != item)
                                                            adapter.insertReply(parent, item);
                                                        else
                                                            adapter.insertTop(item);
                                                        recyclerView.scrollToPosition(adapter.indexOf(item));
                                                        syncNoComments();
                                                        showNoConnectionSnack();
                                                    }
                                                }
                                            });
                        }
                    }
                })
                .show(getChildFragmentManager());
    }

    /**
     * Switches the row into edit mode. onSaveApply or onSaveCancel switches it back.
     */
    private void onEditClick(LessonComment item) {
        item.setInEditMode(true);
        adapter.notifyItemChanged(adapter.indexOf(item));
    }

    /**
     * The vote is sent without changing any local state here; a failure shows only a snackbar. A
     * user who is not signed in gets a login prompt instead.
     */
    @Override
    public void onVoteClick(LessonComment item, int voteResult) {
        final UserManager userManager = getApp().getUserManager();

        if (userManager.isAuthenticated()) {
            getApp().getWebService().request(ServiceResult.class,
                    "Discussion/VoteLessonComment",
                    ParamMap.create()
                            .add("id", item.getId())
                            .add("vote", voteResult),
                    new Response.Listener<ServiceResult>() {
                        @Override
                        public void onResponse(ServiceResult response) {
                            if (!response.isSuccessful()) {
                                showNoConnectionSnack();
                            }
                        }
                    });
        } else {
            MessageDialog.create(getContext(),
                    R.string.forum_login_hint_title,
                    R.string.forum_not_signed_in_to_vote,
                    R.string.action_login, R.string.action_cancel,
                    new MessageDialog.Listener() {
                        @Override
                        public void onResult(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Navigation is posted to the list 10 ms later rather than run
                                // directly inside the dialog callback.
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        navigate(LoginFragment.createBackStackAware());
                                    }
                                }, 10);
                            }
                        }
                    }).show(getChildFragmentManager());
        }
    }

    @Override
    public void onLoadRepliesClick(final LessonComment comment) {
        final LessonComment.Loader loader = comment.getLoader();
        loader.setLoading(true);
        recyclerView.smoothScrollToPosition(adapter.indexOf(loader));
        adapter.notifyChanged(loader);

        getApp().getWebService().request(LessonCommentResult.class,
                "Discussion/GetLessonComments",
                ParamMap.create()
                        .add("quizId", quizId)
                        .add("type", commentLoadType)
                        .add("parentId", comment.getId())
                        .add("index", comment.getReplyLoadIndex())
                        .add("count", LOAD_COUNT)
                        .add("orderBy", lastOrdering),
                new Response.Listener<LessonCommentResult>() {
                    @Override
                    public void onResponse(LessonCommentResult response) {
                        // The loading flag is cleared before the isAlive check, so the loader
                        // never stays stuck in the loading state.
                        loader.setLoading(false);

                        if (!isAlive())
                            return;

                        if (response.isSuccessful()) {
                            // A short reply page, such as 3 of 20, marks the loader as finished.
                            loader.setReachedEnd(response.getComments().size() < LOAD_COUNT);
                            adapter.addAll(response.getComments());
                        } else {
                            showNoConnectionSnack();
                        }
                        adapter.notifyChanged(loader);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // requestInputResize here is paired with releaseInputResize in onPause.
        getApp().getActivity().requestInputResize();

        View view = getView();
        // The layout listener drives keyboard detection only while the fragment is resumed. On
        // older APIs it is removed through the older, differently named method.
        if (view != null)
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getActivity().releaseInputResize();

        View view = getView();
        if (view != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            else
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    /**
     * Builds the fragment with the arguments that onCreate reads. Creating it any other way leaves
     * getArguments empty.
     */
    public static LessonCommentFragment forQuiz(int quizId, int type) {
        LessonCommentFragment fragment = new LessonCommentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_QUIZ_ID, quizId);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Validates the text, closes the input and inserts a local comment right away. It then sends
     * the comment and either copies the server id onto it or removes it on failure.
     */
    private void createPost() {
        String message = postText.getText().toString();
        if (!validateInput(message))
            return;

        // Resolves where the reply goes before hideInput clears reply mode. When target is null,
        // the comment is treated as top-level.
        final LessonComment target = adapter.getParent(currentPostParent);
        hideInput();

        final UserManager userManager = getApp().getUserManager();
        final LessonComment comment = new LessonComment();
        comment.setMessage(message);
        comment.setDate(new Date());
        comment.setUserId(userManager.getId());
        comment.setUserName(userManager.getName());
        comment.setHasAvatar(userManager.hasAvatar());
        Integer parentId = null;

        // Blocks scroll-triggered page loads for one second while the inserted comment shifts the
        // list and the scroll animation runs.
        delayLoading(1000);

        if (target != null) {
            comment.setParentId(target.getId());
            parentId = target.getId();
            comment.setForceDown(true);
            adapter.insertReply(target, comment);
        } else {
            // With the popular ordering, the adapter first tries to place the comment at its
            // target. If that fails, the comment is forced to the bottom. Other orderings put it
            // at the top.
            if (lastOrdering == ORDER_POPULAR) {
                if (!adapter.tryInsertToTarget(comment)) {
                    comment.setForceDown(true);
                    adapter.insertBottom(comment);
                }
            } else {
                adapter.insertTop(comment);
            }
        }
        syncNoComments();
        // The position is taken now, and the scroll waits 300 ms. A comment the adapter did not
        // place (-1) is not scrolled to.
        final int position = adapter.indexOf(comment);
        if (position != -1)
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(position);
                }
            }, 300);

        // parentId stays null for a top-level post, so the request carries no parent. The type
        // sent is commentType, not commentLoadType.
        invalidateCommentCount();
        getApp().getWebService()
                .request(LessonCommentResult.class,
                        "Discussion/CreateLessonComment",
                        ParamMap.create()
                                .add("quizId", quizId)
                                .add("type", commentType)
                                .add("parentId", parentId)
                                .add("message", message),
                        new Response.Listener<LessonCommentResult>() {
                            @Override
                            public void onResponse(LessonCommentResult response) {
                                // Until this response arrives, the local comment has no server id.
                                // Edits, deletes or votes before then send whatever id it holds.
                                if (response.isSuccessful()) {
                                    comment.setId(response.getComment().getId());
                                } else {
                                    showNoConnectionSnack();
                                    adapter.remove(comment);
                                    syncNoComments();
                                }
                            }
                        });
    }

    /**
     * Sets the deadline that the scroll listener checks before loading more.
     */
    private void delayLoading(int millis) {
        delayLoadingUntilMillis = System.currentTimeMillis() + millis;
    }

    /**
     * If the parent fragment is still growing the comments area, showInput retries every 100 ms
     * until requestExpansion returns false, and only then shows the input.
     */
    private void showInput(final LessonComment parent) {
        delayLoading(300);
        if (requestExpansion()) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showInput(parent);
                }
            }, 100);
            return;
        }

        // Switching from one reply target to another first clears reply mode on the previous one.
        if (isInputVisible)
            cancelParentReply();

        currentPostParent = parent;
        if (parent == null) {
            postTextLayout.setHint(getString(R.string.lesson_comment_input_hint));
            postBtn.setText(R.string.lesson_comment_input_button);
        } else {
            postTextLayout.setHint(getString(R.string.lesson_comment_reply_input_hint));
            postBtn.setText(R.string.lesson_comment_reply_input_button);
            // A reply to a comment that is itself a reply starts with that user's name filled in,
            // with the cursor at the end.
            if (parent.getParentId() != 0) {
                postText.setText(getString(R.string.lesson_comment_reply_name_format, parent.getUserName()));
                postText.setSelection(postText.length());
            }
            parent.setReplyMode(true);
            adapter.notifyChanged(parent);

            final int position = adapter.indexOf(parent);
            // After 100 ms, the comment being answered is scrolled to the top of the list so it
            // stays visible above the keyboard.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }, 100);
        }

        postTextLayout.setError(null);
        postTextLayout.setErrorEnabled(false);
        postContainer.setVisibility(View.VISIBLE);
        getApp().showSoftKeyboard(postText);
        fab.hide();

        if (isInputVisible)
            return;
        isInputVisible = true;
    }

    /**
     * Does nothing if the input is already closed. Otherwise it clears the text, hides the input,
     * restores the fab, resets keyboard tracking and ends reply mode.
     */
    private void hideInput() {
        if (!isInputVisible)
            return;
        isInputVisible = false;

        wasKeyboardShown = false;

        getApp().hideSoftKeyboard();

        postText.setText("");
        postContainer.setVisibility(View.GONE);
        fab.show();

        cancelParentReply();

    }

    private void cancelParentReply() {
        if (currentPostParent != null) {
            currentPostParent.setReplyMode(false);
            adapter.notifyChanged(currentPostParent);
        }
    }

    /**
     * Returns true only when the parent is a LessonFragmentBase whose maximizeComments reports a
     * change. This makes showInput wait and try again.
     */
    private boolean requestExpansion() {
        if (getParentFragment() instanceof LessonFragmentBase)
            return ((LessonFragmentBase)getParentFragment()).maximizeComments();
        else
            return false;
    }

    /**
     * The parent's handling comes first. Then an open input is closed instead of leaving the
     * screen.
     */
    @Override
    public boolean onBackPressed() {
        if (super.onBackPressed())
            return true;
        if (isInputVisible) {
            hideInput();
            return true;
        }
        return false;
    }

    /**
     * Treats a drop below three quarters of the root height as the keyboard opening. For example,
     * a view height of 900 against a root of 1920 gives 0.47, so the keyboard counts as shown and
     * the fab is hidden. Later, a height of 1700 gives 0.885, and because the keyboard was seen,
     * the open input is closed.
     */
    @Override
    public void onGlobalLayout() {
        View view = getView();
        if (view == null) return;

        int viewHeight = view.getHeight();
        if (lastViewHeight == viewHeight)
            return;

        lastViewHeight = viewHeight;

        float ratio = (float)viewHeight * 1.0f / (float)getView().getRootView().getHeight();

        // the keyboard is assumed open when the view shrinks below 3/4 of the root height
        boolean isKeyboardShown = ratio < 0.75f;

        wasKeyboardShown |= isKeyboardShown;

        if (!isKeyboardShown && isInputVisible && wasKeyboardShown) {
            hideInput();
        } else if (isKeyboardShown) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after every successful page with its start index and size. Here it does nothing.
     */
    protected void loadSuccess(int loadIndex, int size) {

    }

    /**
     * Shows the empty-list view only when the loading view's mode is 0 and the adapter holds no
     * items.
     */
    private void syncNoComments() {
        boolean noComments = loadingView.getMode() == 0
                && adapter.getItemCount() == 0;
        noCommentsView.setVisibility(noComments ? View.VISIBLE : View.GONE);
    }

    /**
     * Drops the cached count for this quiz and load type. It is called whenever the list is reset
     * or a comment is added or removed.
     */
    private void invalidateCommentCount() {
        LessonManager.invalidateCommentCount(quizId, commentLoadType);
    }

}
