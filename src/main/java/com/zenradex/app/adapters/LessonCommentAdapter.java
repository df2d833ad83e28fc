/*
 * Feeds a RecyclerView with a lesson's discussion: top-level comments, their loaded replies and a
 * per-comment reply Loader, all held in one flat items list in display order, plus a footer row
 * after it. The discussion list holds only top-level comments, and each top-level comment keeps
 * its own loaded-reply list. The mutators update that model list and items together, then send the
 * matching notify call so adapter positions stay in step. Pages arrive through addAll and single
 * comments through the insert methods. View holders turn taps into Listener calls, and they also
 * change comments directly (votes, loader insertion). The footer shows a loading row, or an empty
 * spacer of FAB-placeholder height when idle.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.parsers.PostParser;
import com.zenradex.app.views.CircleImageView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.LessonComment;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LessonCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the user actions from the rows; the adapter calls it without a null check, so it
     * must be set before rows can be clicked.
     */
    public interface Listener {
        void onMoreClick(View anchor, LessonComment comment);

        void onSaveApply(LessonComment comment, String message);

        void onSaveCancel(LessonComment comment);

        void onLoadRepliesClick(LessonComment comment);

        void onReplyClick(LessonComment comment);

        void onUserClick(LessonComment comment);

        void onVoteClick(LessonComment comment, int vote);
    }

    /**
     * View types: the two footer types are returned only for the position just past items, and the
     * other three by what the item at a position is.
     */
    protected static final int ITEM_FAB_PLACEHOLDER = 98;
    protected static final int ITEM_LOAD = 99;
    protected static final int ITEM_COMMENT = 1;
    protected static final int ITEM_REPLY_LOADER = 2;
    protected static final int ITEM_COMMENT_EDIT = 3;

    protected int userId;
    protected Context context;
    /**
     * Top-level comments only, in display order; replies live in each comment's loaded-reply list.
     */
    protected List<LessonComment> discussion = new ArrayList<>();

    /**
     * Flat display rows: LessonComment objects (top-level and replies) and LessonComment.Loader
     * rows, each parent followed by its replies and then its loader.
     */
    private List<Object> items = new ArrayList<>();

    /**
     * Once the footer row is added it stays until reset; isLoadingVisible only decides which of
     * the two footer types it renders.
     */
    private boolean isFooterAdded = false;
    private boolean isLoadingVisible = false;

    private Listener listener;

    private int commentElevation;
    private int replyElevation;
    private int replyShift;
    private int fabPlaceholderHeight;

    /**
     * Reads pixel sizes once up front; userId is compared with comment authors to show the menu,
     * and a value above zero enables local vote updates.
     */
    public LessonCommentAdapter(Context context, int userId) {
        this.context = context;
        this.userId = userId;
        Resources r = context.getResources();
        replyShift = r.getDimensionPixelSize(R.dimen.lesson_comment_reply_shift);
        commentElevation = r.getDimensionPixelSize(R.dimen.lesson_comment_elevation);
        replyElevation = r.getDimensionPixelSize(R.dimen.lesson_comment_reply_elevation);
        fabPlaceholderHeight = r.getDimensionPixelSize(R.dimen.fab_placeholder_height);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Unknown types fall through to the plain comment row via the shared default label.
        switch (viewType) {
            case ITEM_COMMENT:
            default:
                return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_lesson_comment, parent, false));

            case ITEM_COMMENT_EDIT:
                return new EditViewHolder(LayoutInflater.from(context).inflate(R.layout.view_lesson_comment_edit, parent, false));

            case ITEM_REPLY_LOADER:
                return new LoaderViewHolder(LayoutInflater.from(context).inflate(R.layout.view_lesson_comment_loader, parent, false));

            case ITEM_LOAD:
                return new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_list_footer, parent, false));

            // Empty spacer at least fabPlaceholderHeight tall; it reuses the bind-free
            // LoadingViewHolder because nothing is shown in it.
            case ITEM_FAB_PLACEHOLDER:
                View view = new View(context);
                view.setMinimumHeight(fabPlaceholderHeight);
                return new LoadingViewHolder(view);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders match neither branch and are left unbound.
        if (holder instanceof ViewHolderBase) {
            ViewHolderBase viewHolder = (ViewHolderBase) holder;
            viewHolder.bind((LessonComment) items.get(position));
        } else if (holder instanceof LoaderViewHolder) {
            LoaderViewHolder viewHolder = (LoaderViewHolder) holder;
            viewHolder.bind((LessonComment.Loader) items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer once it is added; it sits at index items.size().
        return items.size() + (isFooterAdded ? 1 : 0);
    }

    @Override
    public final int getItemViewType(int position) {
        // The footer index is checked first, so items.get never runs past the end.
        if (position == items.size()) {
            return isLoadingVisible ? ITEM_LOAD : ITEM_FAB_PLACEHOLDER;
        } else if (items.get(position) instanceof  LessonComment.Loader) {
            return ITEM_REPLY_LOADER;
        } else if (((LessonComment) items.get(position)).isInEditMode()) {
            return ITEM_COMMENT_EDIT;
        } else {
            return ITEM_COMMENT;
        }
    }

    /**
     * Merges one page of comments, all taken to share the first comment's parent id. Top-level
     * pages go into discussion after the existing threads, and reply pages go into that parent's
     * loaded replies just before its loader. Force-down comments stay at the end of their group,
     * but any repeated in this page are dropped and re-added with the page. Example: top-level
     * items A, B, F1, F2 with F1 and F2 force-down and a page F1, C. The scan sets insertIndex 4,
     * queues F1 at 2 and counts F2, so insertIndex becomes 4 - 1 - 1 = 2 and items end as A, B,
     * F1, C, F2.
     */
    public void addAll(final List<LessonComment> comments) {
        if (comments.size() == 0) {
            return;
        }

        int parentId = comments.get(0).getParentId();
        List<LessonComment> targetList = null;
        int startIndex = 0;
        // A reply page starts scanning right after its parent row; startIndex -1 marks a parent
        // that is not in discussion.
        if (parentId != 0) {
            startIndex = -1;
            for (LessonComment parent : this.discussion) {
                if (parent.getId() == parentId) {
                    targetList = parent.getLoadedReplies();
                    startIndex = items.indexOf(parent) + 1;
                    break;
                }
            }
        } else {
            targetList = this.discussion;
        }

        // Without a known parent the page has no place, so it is logged and dropped.
        if (targetList == null || startIndex == -1) {
            Log.wtf("LessonComments", "no parent comment is found for replies... skipping");
            return;
        }

        int insertIndex = startIndex;
        int forceDownCount = 0;
        boolean alreadyReceived;
        {
            // Force-down comments that arrive again in this page are replaced by the loaded copies
            List<Integer> removeIndexes = new ArrayList<>();
            for (int i = startIndex; i < items.size(); i++) {
                // For replies, the parent's group ends at its loader or at the first row with
                // another parent; for top-level pages, replies and loaders are stepped over.
                if (!(items.get(i) instanceof LessonComment)) {
                    if (parentId != 0) {
                        break;
                    }
                    continue;
                }

                LessonComment current = (LessonComment) items.get(i);
                if (current.getParentId() != parentId) {
                    if (parentId != 0) {
                        break;
                    }
                    continue;
                }
                // Tracks the row just past the last comment of this group seen so far.
                insertIndex = i + 1;
                if (!current.isForceDown()) {
                    continue;
                }

                // A force-down row that is also in the page is queued for removal; otherwise it
                // counts toward the tail that the page must be inserted ahead of.
                alreadyReceived = false;
                for (LessonComment comment : comments) {
                    if (comment.getId() == current.getId()) {
                        alreadyReceived = true;
                        removeIndexes.add(i);
                        break;
                    }
                }
                if (!alreadyReceived) {
                    forceDownCount++;
                }
            }
            // A reply page keeps its scan-based index, and a top-level page with a force-down tail
            // must land before that tail, so only the tail-free top-level case jumps to the end.
            if (parentId == 0 && forceDownCount == 0) {
                insertIndex = items.size(); // below the last comment's replies and loader too
            }
            // Steps back over the kept force-down rows, treating them as the final forceDownCount
            // rows of the group.
            insertIndex -= forceDownCount;
            // Removes from the highest index down so the queued indexes stay valid; each removed
            // row lies before insertIndex, so each removal shifts the insert point by one.
            for (int i = removeIndexes.size() - 1; i >= 0; i--) {
                int index = removeIndexes.get(i);
                LessonComment comment = (LessonComment) items.get(index);
                targetList.remove(comment);
                items.remove(index);
                notifyItemRemoved(index);
                insertIndex--;
            }
        }

        // The model list gets the page at the matching place, ahead of its kept force-down tail.
        targetList.addAll(targetList.size() - forceDownCount, comments);
        items.addAll(insertIndex, comments);
        notifyItemRangeInserted(insertIndex, comments.size());

        addFooter();
    }

    /**
     * Inserts the footer row at most once; the notify uses items.size(), which is its position.
     */
    private void addFooter() {
        if (!isFooterAdded) {
            isFooterAdded = true;
            notifyItemInserted(items.size());
        }
    }

    /**
     * Turns the footer into the loading row: inserts it if absent, otherwise rebinds it so
     * getItemViewType reports the new type.
     */
    public void showLoading() {
        if (isLoadingVisible) {
            return;
        }
        isLoadingVisible = true;
        if (!isFooterAdded) {
            addFooter();
        } else {
            notifyItemChanged(items.size());
        }
    }

    /**
     * Switches the footer back to the spacer; the row itself is kept.
     */
    public void hideLoading() {
        if (!isLoadingVisible) {
            return;
        }
        isLoadingVisible = false;
        notifyItemChanged(items.size());
    }

    /**
     * Also drops the footer, so the next addAll or showLoading inserts it again.
     */
    public void reset() {
        items.clear();
        discussion.clear();
        isLoadingVisible = false;
        isFooterAdded = false;
        notifyDataSetChanged();
    }

    /**
     * Removes a comment row and the rows that belong to it, and ignores comments not in items. A
     * top-level comment takes its rows up to the next top-level comment with it. For example, with
     * items A, r1, r2, loader, B, removing A finds B at 4, deletes indexes 3 down to 1 and then A,
     * and notifies a range of 4 from 0. A reply also lowers its parent's reply count. When that
     * count reaches zero and the next row is the loader, the loader is removed as well.
     */
    public void remove(LessonComment comment) {
        int itemIndex = items.indexOf(comment);
        if (itemIndex == -1) {
            return;
        }

        int removeCount = 1;
        int discussionIndex = discussion.indexOf(comment);
        if (discussionIndex != -1) {
            discussion.remove(discussionIndex);
            int nextIndex = 0;
            // When the removed comment was the last top-level one, its trailing rows run to the
            // end of items; if it is already the last row, nextIndex stays 0 and only it is
            // removed.
            if (discussionIndex < discussion.size()) {
                LessonComment nextComment = discussion.get(discussionIndex);
                nextIndex = items.indexOf(nextComment);
            } else if (itemIndex < items.size() - 1) {
                nextIndex = items.size();
            }
            if (nextIndex > itemIndex + 1) {
                removeCount = nextIndex - itemIndex;
                for (int i = nextIndex - 1; i > itemIndex; i--) {
                    items.remove(i); // this should also remove loader if needed
                }
            }
        } else if (itemIndex > 0 && itemIndex < items.size() - 1) {
            if (items.get(itemIndex - 1) instanceof LessonComment) {
                LessonComment parent = getParent(comment);
                if (parent != null && parent.getId() == comment.getParentId()) {
                    parent.setReplies(parent.getReplies() - 1);
                    parent.getLoadedReplies().remove(comment);
                    if (items.get(itemIndex + 1) instanceof LessonComment.Loader && parent.getReplies() == 0) {
                        removeCount = 2;
                        items.remove(itemIndex + 1);
                    }
                }
            }
        }

        // The comment itself is removed last, so the higher indexes removed above were still valid
        // when used.
        items.remove(itemIndex);
        notifyItemRangeRemoved(itemIndex, removeCount);
    }

    /**
     * Indexes discussion, not the display rows.
     */
    public LessonComment get(int index) {
        return discussion.get(index);
    }

    /**
     * Places a new top-level comment directly above the first non-force-down comment with exactly
     * the same vote count, in both lists; when no such comment exists it returns false and changes
     * nothing.
     */
    public boolean tryInsertToTarget(LessonComment comment) {
        int votes = comment.getVotes();
        int position = 0;
        for (LessonComment discussionComment : discussion) {
            if (discussionComment.getVotes() == votes && !discussionComment.isForceDown()) {
                position = discussion.indexOf(discussionComment);
                int itemPosition = items.indexOf(discussionComment);
                discussion.add(position, comment);
                items.add(itemPosition, comment);
                notifyItemInserted(itemPosition);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a top-level comment at the head of both lists.
     */
    public void insertTop(LessonComment comment) {
        discussion.add(0, comment);
        items.add(0, comment);
        notifyItemInserted(0);
    }

    /**
     * Resolves a reply to its top-level comment in discussion; a top-level comment is its own
     * parent, and null is returned for null input or an unknown parent.
     */
    public LessonComment getParent(LessonComment reply) {
        if (reply == null) {
            return null;
        }

        if (reply.getParentId() == 0) {
            return reply;
        }

        for (LessonComment parent : discussion) {
            if (parent.getId() == reply.getParentId()) {
                return parent;
            }
        }

        return null;
    }

    /**
     * Adds a reply to the thread of target, or of target's parent when target is itself a reply,
     * after that thread's loaded replies and before its loader. Does nothing if the top-level
     * comment has no row.
     */
    public void insertReply(LessonComment target, LessonComment comment) {
        int parentIndex;
        int loaderIndex;
        if (target.getParentId() != 0) {
            parentIndex = -1;
            for (LessonComment parent : discussion) {
                if (parent.getId() == target.getParentId()) {
                    target = parent;
                    parentIndex = items.indexOf(parent);
                    break;
                }
            }
        } else {
            parentIndex = items.indexOf(target);
        }

        if (parentIndex == -1) {
            return;
        }

        // A comment that had no replies has nothing more to page through, so its loader is marked
        // as at its end and its row shows neither button nor progress.
        if (target.getReplies() == 0) {
            target.getLoader().setReachedEnd(true);
        }
        target.setReplies(target.getReplies() + 1);

        // A newly inserted loader sits at parentIndex + 1, so the reply taking that index pushes
        // it down; an existing loader's index is looked up instead.
        if (initializeLoader(target)) {
            loaderIndex = parentIndex + 1;
        } else {
            loaderIndex = items.indexOf(target.getLoader());
        }
        target.getLoadedReplies().add(comment);
        items.add(loaderIndex, comment);
        notifyItemInserted(loaderIndex);
    }

    /**
     * Appends to the end of items, which keeps the footer after it.
     */
    public void insertBottom(LessonComment comment) {
        discussion.add(comment);
        items.add(comment);
        notifyItemInserted(items.size() - 1);
    }

    public int indexOf(Object obj) {
        return items.indexOf(obj);
    }

    public void notifyChanged(Object obj) {
        int index = items.indexOf(obj);
        if (index == -1) {
            return;
        }

        notifyItemChanged(index);
    }

    /**
     * Counts only top-level comments that are not force-down; for example, discussion A, B, F with
     * F force-down gives 2.
     */
    public int getLoadIndex() {
        int index = 0;
        for (LessonComment comment : discussion) {
            if (!comment.isForceDown()) {
                index++;
            }
        }

        return index;
    }

    /**
     * Puts the comment's loader row right after the comment and returns true if it is not shown
     * yet. Returns false when the loader is already in items, which callers use to tell a first
     * expansion from a repeat.
     */
    private boolean initializeLoader(LessonComment comment) {
        LessonComment.Loader loader = comment.getLoader();
        if (!items.contains(loader)) {
            int loaderIndex = indexOf(comment) + 1;
            items.add(loaderIndex, loader);
            notifyItemInserted(loaderIndex);
            return true;
        }

        return false;
    }

    public abstract class ViewHolderBase extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected CircleImageView avatar;
        protected TextView user;
        protected TextView postMessage;

        protected LessonComment post;

        public ViewHolderBase(View view) {
            super(view);

            avatar = view.findViewById(R.id.post_avatar);
            user = view.findViewById(R.id.post_user);
            postMessage = view.findViewById(R.id.post_message);
        }

        /**
         * Sets every shown field because holders are recycled between comments: the default avatar
         * is set before any download, and margins and elevation are rewritten each time.
         */
        public void bind(LessonComment post) {
            this.post = post;
            user.setText(post.getUserName());
            avatar.setImageResource(R.drawable.no_avatar);
            if (post.hasAvatar()) {
                final int loadUserId = post.getUserId();
                // The callback may arrive after this holder was rebound, so the bitmap is applied
                // only if the bound comment still has the same author.
                App.getInstance().getImageManager().getAvatar(post.getUserId(), post.getAvatarUrl(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap bmp) {
                        if (ViewHolderBase.this.post.getUserId() == loadUserId) {
                            avatar.setImageBitmap(bmp);
                        }
                    }
                });
            }
            // Changes the row's existing layout params: replies are shifted right and get their
            // own elevation.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            if (this.post.getParentId() == 0) {
                params.leftMargin = 0;
                ViewCompat.setElevation(itemView, commentElevation);
            } else {
                params.leftMargin = replyShift;
                ViewCompat.setElevation(itemView, replyElevation);
            }
            // Comments in reply or edit mode are raised to twice their base elevation.
            if (this.post.inReplyMode() || this.post.isInEditMode()) {
                ViewCompat.setElevation(itemView, ViewCompat.getElevation(itemView) * 2);
            }
        }

    }

    public class EditViewHolder extends ViewHolderBase {

        private Button saveButton;
        private Button cancelButton;

        public EditViewHolder(View view) {
            super(view);

            saveButton = view.findViewById(R.id.save_button);
            cancelButton = view.findViewById(R.id.cancel_button);

            saveButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }

        @Override
        public void bind(LessonComment comment) {
            super.bind(comment);
            postMessage.setText(comment.getMessage());
        }

        /**
         * Sends the text in the message view at tap time, so the user's edits reach onSaveApply.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_button:
                    listener.onSaveCancel(post);
                    break;

                case R.id.save_button:
                    listener.onSaveApply(post, postMessage.getText().toString());
                    break;
            }
        }
    }

    public class ViewHolder extends ViewHolderBase {

        private TextView date;
        private ImageButton itemMenu;

        private final ImageButton voteUpButton;
        private final ImageButton voteDownButton;
        private final TextView voteNumber;

        private Button replyButton;
        private Button showRepliesButton;

        public ViewHolder(View view) {
            super(view);

            replyButton = view.findViewById(R.id.reply_button);
            showRepliesButton = view.findViewById(R.id.show_replies_button);
            date = view.findViewById(R.id.post_date);
            itemMenu = view.findViewById(R.id.menu_button);
            voteUpButton = view.findViewById(R.id.vote_up);
            voteDownButton = view.findViewById(R.id.vote_down);
            voteNumber = view.findViewById(R.id.vote_number);

            itemMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMoreClick(itemMenu, post);
                }
            });

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onUserClick(post);
                }
            });

            postMessage.setMovementMethod(LinkMovementMethod.getInstance());

            showRepliesButton.setOnClickListener(this);
            replyButton.setOnClickListener(this);
            itemMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMoreClick(itemMenu, post);
                }
            });
            voteUpButton.setOnClickListener(this);
            voteDownButton.setOnClickListener(this);
        }

        /**
         * Shows the total with a plus sign when positive (3 as +3, 0 as 0, -2 as -2) and selects
         * the arrow that matches the user's own vote.
         */
        private void updateVotes() {
            int vote = post.getVote();
            int numVotes = post.getVotes();
            String voteText = Integer.toString(numVotes);
            if (numVotes > 0) {
                voteText = "+" + voteText;
            }
            voteNumber.setText(voteText);

            if (voteUpButton != null) voteUpButton.setSelected(vote > 0);
            if (voteDownButton != null) voteDownButton.setSelected(vote < 0);
        }

        @Override
        public void bind(LessonComment comment) {
            super.bind(comment);

            postMessage.setText(PostParser.parse(context, comment.getMessage()));
            date.setText(DateTimeUtils.getDateString(comment.getDate()));

            updateVotes();
            // The menu is shown only on comments whose author id equals userId.
            itemMenu.setVisibility(comment.getUserId() == userId ? View.VISIBLE : View.GONE);

            int numReplies = post.getReplies();

            // Replies have no show-replies button; on top-level comments it is active only while
            // replies exist and none are loaded.
            showRepliesButton.setVisibility(post.getParentId() == 0 ? View.VISIBLE : View.GONE);
            showRepliesButton.setText(context.getResources().getQuantityString(R.plurals.quiz_comment_replies_format, numReplies, numReplies));
            toggleLoadRepliesButton(numReplies > 0 && post.getLoadedReplies().size() == 0);
        }

        private void toggleLoadRepliesButton(boolean enabled) {
            showRepliesButton.setClickable(enabled);
            showRepliesButton.setTextColor(ContextCompat.getColor(context, enabled ? R.color.black_87 : R.color.black_54));
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.show_replies_button:
                    // Only the first tap inserts the loader and requests replies; later taps find
                    // the loader present and do nothing.
                    if (initializeLoader(post)) {
                        listener.onLoadRepliesClick(post);
                        toggleLoadRepliesButton(false);
                    }
                    break;

                case R.id.vote_down:
                case R.id.vote_up: {
                    boolean up = v.getId() == R.id.vote_up;
                    int vote = up ? 1 : -1;
                    // Tapping the arrow that matches the current vote clears the vote to 0.
                    if (up && post.getVote() == 1 || !up && post.getVote() == -1) {
                        vote = 0;
                    }
                    // The total changes by the difference between the new and old vote: 5 votes
                    // with own vote +1 and a tap on down gives vote -1 and 5 + (-1) - 1 = 3. With
                    // userId 0 or below the view is left as is, but the listener is still told.
                    if (userId > 0) {
                        post.setVotes(post.getVotes() + vote - post.getVote());
                        post.setVote(vote);
                        updateVotes();
                    }

                    listener.onVoteClick(post, vote);
                }
                break;

                case R.id.reply_button:
                    listener.onReplyClick(post);
                    break;
            }
        }

    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row for a thread's Loader, showing a load button or a progress layout depending on its
     * state.
     */
    public class LoaderViewHolder extends RecyclerView.ViewHolder {

        private Button loadButton;
        private View loadingLayout;

        private LessonComment.Loader loader;

        public LoaderViewHolder(View itemView) {
            super(itemView);

            loadButton = itemView.findViewById(R.id.load_button);
            loadingLayout = itemView.findViewById(R.id.load_layout);

            loadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checks the bound loader's state at tap time, since it may have changed
                    // after binding.
                    if (!loader.hasReachedEnd() && !loader.isLoading()) {
                        listener.onLoadRepliesClick(loader.getComment());
                    }
                }
            });
        }

        public void bind(LessonComment.Loader loader) {
            this.loader = loader;
            // The button shows when more can be loaded and nothing is loading, the progress layout
            // only while loading and not at the end, and neither once the end is reached.
            loadButton.setVisibility(!loader.hasReachedEnd() && !loader.isLoading() ? View.VISIBLE : View.GONE);
            loadingLayout.setVisibility(loader.hasReachedEnd() || !loader.isLoading() ? View.GONE : View.VISIBLE);
        }
    }
}
