/*
 * RecyclerView adapter that lists discussion posts and adds at most one trailing footer row,
 * either a loading indicator or an end placeholder. Subclasses supply post layouts, tag layouts
 * and view types. The inner ViewHolder fills each post row and sends clicks to a Listener. In
 * overview mode the whole row is clickable; otherwise voting, following and tag clicks are wired
 * up. A vote changes the displayed count at once when userId is positive. The Listener must be set
 * before any click arrives, since every handler calls it directly.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.parsers.PostParser;
import com.zenradex.app.views.CircleImageView;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Payload for notifyItemChanged that asks a post row to refresh only its following star.
     */
    public static final String PAYLOAD_FOLLOWING = "payload_following";

    /**
     * Reserved view types for footer rows; getViewType in subclasses must not return 99 or 98, or
     * a post row would be inflated as a footer.
     */
    protected static final int ITEM_LOAD = 99;
    protected static final int ITEM_END = 98;

    private Listener listener;
    /**
     * showLoading clears reachedEnd and setReachedEnd(true) hides loading, so these methods never
     * leave both flags set, and at most one footer row exists.
     */
    private boolean isLoadingVisible = false;
    private boolean reachedEnd = false;

    /**
     * Compared with each post's owner to show the item menu; only a positive value lets a vote
     * update the displayed count at once.
     */
    protected int userId;
    protected List<Post> discussion = new ArrayList<>();

    protected Context context;
    /**
     * Chooses between whole-row clicks with plain reply counts, and vote, follow and tag clicks
     * with plural reply text.
     */
    private boolean overviewMode;

    public DiscussionAdapter(Context context, int userId, boolean overviewMode) {
        this.context = context;
        this.userId = userId;
        this.overviewMode = overviewMode;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @LayoutRes
    protected abstract int getPostLayoutRes(int viewType);

    @LayoutRes
    protected abstract int getTagLayoutRes();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both footer kinds use LoadingViewHolder, which holds no data and is never bound.
        if (viewType == ITEM_LOAD)
            return new LoadingViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.forum_list_footer, parent, false));
        else if (viewType == ITEM_END) {
            return new LoadingViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.view_fab_placeholder, parent, false));
        } else {
            View view = LayoutInflater.from(context).inflate(getPostLayoutRes(viewType), parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders are skipped, so the footer position, which equals discussion.size(),
        // never reaches discussion.get.
        if (holder instanceof ViewHolder)
            ((ViewHolder)holder).bind(discussion.get(position), position);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // The base implementation falls through to the two-argument bind, so the row is fully
        // rebound and then the star is refreshed again from the post.
        super.onBindViewHolder(holder, position, payloads);
        if (payloads.contains(PAYLOAD_FOLLOWING)) {
            // The cast assumes this payload is only ever sent for post rows.
            ViewHolder viewHolder = (ViewHolder)holder;
            viewHolder.updateFollowingStar(viewHolder.post.isFollowing());
        }
    }

    @Override
    public int getItemCount() {
        // For example, 10 posts with loading visible give 11 items; with neither flag set they
        // give 10.
        int count = isLoadingVisible || reachedEnd ? 1 : 0;
        if (discussion == null)
            return count;

        return discussion.size() + count;
    }

    public int getRealCount() {
        return discussion.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // The footer always sits at the index just past the last post.
        if (isLoadingVisible && position == discussion.size())
            return ITEM_LOAD;
        if (reachedEnd && position == discussion.size())
            return ITEM_END;

        return getViewType(position);
    }

    protected abstract int getViewType(int position);

    /**
     * Insertion is reported at the old size, e.g. 5 posts plus 3 new ones notify positions 5 to 7;
     * an existing footer shifts down past them.
     */
    public void addAll(List<Post> discussionList) {
        int position = discussion.size();
        discussion.addAll(discussionList);
        notifyItemRangeInserted(position, discussionList.size());
    }

    public void showLoading() {
        if (isLoadingVisible)
            return;
        // Removes any end row first, so the loading row can be inserted at the same index.
        setReachedEnd(false);
        isLoadingVisible = true;
        notifyItemInserted(discussion.size());
    }

    public void hideLoading() {
        if (!isLoadingVisible)
            return;
        isLoadingVisible = false;
        notifyItemRemoved(discussion.size());
    }

    /**
     * Passing the current value does nothing, so a repeated call never sends a duplicate insert or
     * remove notification.
     */
    public void setReachedEnd(boolean reached) {
        if (reachedEnd == reached)
            return;
        reachedEnd = reached;
        // The loading row is removed before the end row is inserted at the same position, keeping
        // a single footer.
        if (reachedEnd) {
            hideLoading();
            notifyItemInserted(discussion.size());
        } else
            notifyItemRemoved(discussion.size());
    }

    /**
     * A full refresh is used because both the list and the footer disappear at once.
     */
    public void reset() {
        discussion.clear();
        isLoadingVisible = false;
        reachedEnd = false;
        notifyDataSetChanged();
    }

    public void remove(Post post) {
        // Lookup relies on Post.equals; a post not in the list is ignored.
        int position = discussion.indexOf(post);
        if (position == -1)
            return;
        discussion.remove(position);
        notifyItemRangeRemoved(position, 1);
    }

    public Post get(int position) {
        return discussion.get(position);
    }

    /**
     * Position must be in 0..size, or List.add throws.
     */
    public void insert(int position, Post post) {
        discussion.add(position, post);
        notifyItemInserted(position);
    }

    public int indexOf(Post post) {
        return discussion.indexOf(post);
    }

    /**
     * Views are looked up once; any of them may be null because post layouts differ by view type,
     * which is why most uses are null-checked. The user, date and vote views are used without
     * checks.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private int position;
        private Post post;
        private TextView postTitle;
        private TextView postMessage;
        private TextView date;
        private TextView user;
        private TextView replies;
        private final ImageButton voteUpButton;
        private final ImageButton voteDownButton;
        private final TextView voteNumber;
        private ImageButton itemMenu;
        private Button cancelButton;
        private Button saveButton;
        private CircleImageView avatar;
        private ViewGroup tagContainer;
        private ViewGroup userContainer;
        private LoadingView loadingView;
        private ImageView followingStar;

        public ViewHolder(View itemView) {
            super(itemView);

            avatar = (CircleImageView) itemView.findViewById(R.id.post_avatar);
            user = (TextView) itemView.findViewById(R.id.post_user);
            date = (TextView) itemView.findViewById(R.id.post_date);
            replies = (TextView) itemView.findViewById(R.id.post_replies);
            postTitle = (TextView) itemView.findViewById(R.id.post_title);
            postMessage = (TextView) itemView.findViewById(R.id.post_message);
            cancelButton = (Button) itemView.findViewById(R.id.edit_cancel_button);
            saveButton = (Button) itemView.findViewById(R.id.edit_save_button);
            itemMenu = (ImageButton) itemView.findViewById(R.id.btn_more);
            voteUpButton = (ImageButton) itemView.findViewById(R.id.vote_up);
            voteDownButton = (ImageButton) itemView.findViewById(R.id.vote_down);
            voteNumber = (TextView) itemView.findViewById(R.id.vote_number);
            tagContainer = (ViewGroup) itemView.findViewById(R.id.post_tags);
            userContainer = (ViewGroup) itemView.findViewById(R.id.post_user_container);
            loadingView = (LoadingView) itemView.findViewById(R.id.loading_view);
            followingStar = (ImageView) itemView.findViewById(R.id.post_following_star);

            // Click handlers read the holder's post field, which bind replaces, so a recycled
            // holder always acts on the post it currently shows.
            if (itemMenu != null) {
                itemMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMoreClick(itemMenu, post);
                    }
                });
            }

            if (userContainer != null) {
                userContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onUserClick(post);
                    }
                });
            }

            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving edit mode and rebinding this row switches it back to its display
                        // state before the listener is told.
                        post.setInEditMode(false);
                        notifyItemChanged(getAdapterPosition());
                        listener.onSaveCancel(post);
                        App.getInstance().hideSoftKeyboard();
                    }
                });
            }

            if (saveButton != null) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows a spinner and copies the typed text into the post; the next bind
                        // hides the spinner again.
                        loadingView.setMode(LoadingView.MODE_LOADING);
                        post.setMessage(postMessage.getText().toString());
                        listener.onSaveApply(post);
                        App.getInstance().hideSoftKeyboard();
                    }
                });
            }

            // Read-only message text gets link clicking; an editable message keeps its default
            // cursor handling.
            if (postMessage != null && !(postMessage instanceof EditText)) {
                postMessage.setMovementMethod(LinkMovementMethod.getInstance());
            }

            if (overviewMode) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(post);
                    }
                });
            } else {
                View.OnClickListener onVoteClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the already active arrow clears the vote. E.g. vote 1, total 5:
                        // tapping up gives 0 and total 5+0-1=4; tapping down gives -1 and total
                        // 5-1-1=3.
                        boolean upVote = v.getId() == R.id.vote_up;
                        int postVote = (upVote ? 1 : -1);
                        if (upVote && post.getVote() == 1 || !upVote && post.getVote() == -1) {
                            postVote = 0;
                        }
                        if (userId > 0) {
                            post.setVotes(post.getVotes() + postVote - post.getVote());
                            post.setVote(postVote);
                            updateVotes();
                        }
                        // The listener always receives the new vote (-1, 0 or 1), even when the
                        // count was not changed locally.
                        listener.onVoteClick(post, postVote);
                    }
                };
                voteUpButton.setOnClickListener(onVoteClickListener);
                voteDownButton.setOnClickListener(onVoteClickListener);

                if (followingStar != null) {
                    followingStar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onFollowClick(post);
                        }
                    });
                }
            }

        }

        /**
         * Positive totals get a plus sign: 3 shows "+3", 0 shows "0", -2 shows "-2". The arrow
         * matching the user's own vote is drawn selected.
         */
        private void updateVotes() {
            int vote = post.getVote();
            int votes = post.getVotes();
            String votesText = Integer.toString(votes);
            if (votes > 0)
                votesText = "+" + votesText;
            voteNumber.setText(votesText);
            if (voteUpButton != null) {
                voteUpButton.setSelected(vote > 0);
            }
            if (voteDownButton != null) {
                voteDownButton.setSelected(vote < 0);
            }
        }

        /**
         * Every view is reset from the post, because a recycled holder still shows the values of
         * its previous post.
         */
        public void bind(final Post post, int position) {
            this.post = post;
            this.position = position;

            if (postTitle != null)
                postTitle.setText(post.getTitle());

            if (postMessage != null) {
                if (post.getMessage() != null)
                    postMessage.setText(PostParser.parse(context, post.getMessage()));
                else
                    postMessage.setText("");
            }

            user.setText(post.getUserName());

            if (replies != null) {
                // Overview rows show the bare number; detail rows use a plural string resource
                // chosen by the same count.
                if (overviewMode)
                    replies.setText(Integer.toString(post.getAnswers()));
                else
                    replies.setText(context.getResources()
                            .getQuantityString(R.plurals.discussion_replies_format, post.getAnswers(), post.getAnswers()));
            }

            date.setText(DateTimeUtils.getDateString(post.getDate()));
            updateVotes();

            // mode 0: idle
            if (loadingView != null)
                loadingView.setMode(LoadingView.MODE_HIDDEN);

            if (tagContainer != null) {
                // Tag views from the previous post are cleared before new ones are inflated; tag
                // clicks are wired only outside overview mode.
                tagContainer.removeAllViews();
                for (final String tag : post.getTags()) {
                    View tagView = LayoutInflater.from(context).inflate(getTagLayoutRes(), tagContainer, false);
                    TextView tagName = (TextView) tagView.findViewById(R.id.name);
                    tagName.setText(tag);
                    tagContainer.addView(tagView);
                    if (!overviewMode) {
                        tagView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onTagClick(tag);
                            }
                        });
                    }
                }
            }

            // The item menu is shown only on posts owned by userId.
            if (itemMenu != null)
                itemMenu.setVisibility(post.getUserId() != userId ? View.GONE : View.VISIBLE);

            if (avatar != null) {
                // The placeholder is set first, so no earlier avatar stays visible while the new
                // one loads or when the post has none.
                avatar.setImageResource(R.drawable.no_avatar);

                if (post.hasAvatar()) {
                    // The requested user id is captured so a late result can be compared with the
                    // post bound when it arrives.
                    final int loadUserId = post.getUserId();
                    App.getInstance().getImageManager().getAvatar(post.getUserId(), post.getAvatarUrl(),
                            new ImageManager.Listener() {
                                @Override
                                public void onResult(Bitmap bitmap) {
                                    // If the holder has been rebound to another user's post
                                    // meanwhile, the bitmap is discarded.
                                    if (ViewHolder.this.post.getUserId() == loadUserId)
                                        avatar.setImageBitmap(bitmap);
                                }
                            });
                }
            }

            if (followingStar != null)
                updateFollowingStar(this.post.isFollowing());
        }

        /**
         * The star is drawn through the background drawable, picking the following or follow
         * image.
         */
        private void updateFollowingStar(boolean following) {
            followingStar.setBackgroundResource(following ?
                    R.drawable.discussion_following : R.drawable.discussion_follow);
        }

    }

    /**
     * Holder for footer rows; it only wraps the inflated view.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View view) {
            super(view);
        }

    }

    /**
     * Callbacks for row actions; onVoteClick gets the resulting vote, and onSaveApply gets the
     * post with its message already replaced by the edited text.
     */
    public interface Listener {
        void onTagClick(String tag);
        void onVoteClick(Post post, int vote);
        void onUserClick(Post post);
        void onSaveCancel(Post post);
        void onSaveApply(Post post);
        void onMoreClick(View anchor, Post post);
        void onClick(Post post);
        void onFollowClick(Post post);

    }

}
