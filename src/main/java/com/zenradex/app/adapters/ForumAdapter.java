/*
 * Shows a forum discussion as one flat list of posts, where each post's depth sets its
 * indentation, and loads it from the web service in pages of ten. loadMore(reset) asks for the
 * next page (or for index 0 on reload) and uses isLoading to keep a second request from starting
 * while one is running. While a page is being appended, an extra footer row sits after the posts.
 * The response then replaces or extends the list and marks the end when a page comes back short.
 * Loading progress, clicks and votes go to the single Listener set by the host, which must be set
 * before the first load.
 */
package com.zenradex.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.views.CircleImageView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.ConversationItem;
import com.zenradex.core.web.GetDiscussionResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

public class ForumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types: ITEM_LOAD is the footer row, which exists only while isLoadingVisible is true
     * and always sits right after the last post.
     */
    private static final int ITEM_POST = 1;
    private static final int ITEM_LOAD = 2;

    /**
     * Page size sent as "count"; a page shorter than this means the server has no more posts.
     */
    private static final int LOAD_COUNT = 10;

    /**
     * Indentation in pixels for one depth level; a post at depth 2 gets an indent view 2 *
     * depthStep wide.
     */
    private int depthStep;
    protected int id;
    protected String scope;
    protected Context context;
    protected List<ConversationItem> discussion = new ArrayList<>();
    protected int userId;
    private Listener listener;
    /**
     * isLoading blocks overlapping requests, isLoadingVisible says whether the footer row is
     * counted, and isReachedEnd stops further appends until a reload.
     */
    private boolean isLoading = false;
    private boolean isLoadingVisible = false;
    private boolean isReachedEnd = false;

    public ForumAdapter(Context context, String scope, int id, int userId) {
        this.context = context;
        this.id = id;
        this.scope = scope;
        this.userId = userId;
        depthStep = context.getResources().getDimensionPixelSize(R.dimen.forum_post_depth);
    }

    public void reload() {
        loadMore(true);
    }

    public void loadMore() {
        loadMore(false);
    }

    /**
     * A reload may start even after the end was reached, but no request of either kind starts
     * while another is still pending.
     */
    private void loadMore(final boolean reset) {
        if(isLoading || (isReachedEnd && !reset))
            return;

        isLoading = true;

        // The footer is only added when appending to a list that already has posts, so the first
        // load and reloads rely on the host's own loading indicator instead.
        if(!reset && discussion.size() > 0) {
            isLoadingVisible = true;

            // The insert notification is posted rather than sent directly, so it runs after the
            // current call returns, for example after the scroll callback from which loadMore may
            // be called.
            Handler handler = ((Activity)context).getWindow().getDecorView().getHandler();

            handler.post(new Runnable() {
                public void run() {
                    // Position discussion.size() is the footer's slot, which matches
                    // getItemViewType.
                    notifyItemInserted(discussion.size());
                }
            });
        }

        listener.onStartedLoading();

        WebService webService = App.getInstance().getWebService();
        ParamMap params = ParamMap.create()
                .add(scope, id);
        // Paging is by offset: with 20 posts held, the request asks for index 20 and count 10,
        // while a reload always asks for index 0.
        int index = reset ? 0 : discussion.size();
        webService.request(GetDiscussionResult.class, "GetDiscussion", params.add("index", index).add("count", LOAD_COUNT),
                new Response.Listener<GetDiscussionResult>() {
                    @Override
                    public void onResponse(GetDiscussionResult response) {
                        // Cleared first, so the next loadMore can proceed whether this request
                        // succeeded or failed.
                        isLoading = false;
                        if(response.isSuccessful()) {
                            ArrayList<ConversationItem> newPosts = response.getPosts();
                            if(reset) {
                                // A reload swaps in the new list and clears the end flag, because
                                // the server may now have more posts than before.
                                discussion = newPosts;
                                isReachedEnd = false;
                                notifyDataSetChanged();
                            }
                            else {
                                // New posts go in where the footer was. With 20 posts and the
                                // footer at 20, ten posts fill 20 to 29, and the footer, now at
                                // 30, is removed there.
                                int insertIndex = discussion.size();
                                discussion.addAll(newPosts);
                                notifyItemRangeInserted(insertIndex, newPosts.size());
                                if(isLoadingVisible) {
                                    isLoadingVisible = false;
                                    notifyItemRemoved(discussion.size());
                                }
                            }

                            // With 7 posts returned against a page size of 10, isReachedEnd is set
                            // and later loadMore calls return at once until reload.
                            if(response.getPosts().size() < LOAD_COUNT)
                                isReachedEnd = true;
                        }
                        else if(isLoadingVisible) {
                            isLoadingVisible = false;
                            notifyItemRemoved(discussion.size());
                        }

                        listener.onFinishedLoading(response.isSuccessful());
                    }
                });
    }

    /**
     * Removes the post together with the run of posts directly after it that are deeper, which are
     * its replies. For depths [A0,B1,C2,D1,E0], removing B also removes C, stops at D, and reports
     * 2 rows removed from index 1.
     */
    public void remove(ConversationItem item) {
        int index = discussion.indexOf(item);
        if(index == -1) return;

        discussion.remove(index);
        int count = 1;
        int depth = item.getDepth();
        for(int i = index; i < discussion.size(); i++) {
            ConversationItem temp = discussion.get(i);
            if (temp.getDepth() <= depth)
                break;
            // After a removal the next post moves into slot i, so i is stepped back to look at
            // that same slot again.
            discussion.remove(i);
            i--;
            count++;
        }

        notifyItemRangeRemoved(index, count);
    }

    /**
     * The caller picks the position, such as the slot right after a parent for a reply or 0 for a
     * new post.
     */
    public void insert(int index, ConversationItem item) {
        discussion.add(index, item);
        notifyItemInserted(index);
    }

    public int indexOf(ConversationItem item) {
        return discussion.indexOf(item);
    }

    /**
     * Looks up the post's current position and refreshes that row, for callers that hold the post
     * object but not its index.
     */
    public void notifyItemChanged(ConversationItem item) {
        int index = discussion.indexOf(item);
        notifyItemChanged(index);
    }

    public boolean isLoadingVisible() {
        return isLoadingVisible;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if(viewType == ITEM_LOAD)
            holder = new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_list_footer, parent, false));
        else {
            View v = LayoutInflater.from(context).inflate(R.layout.forum_list_item, parent, false);
            holder = new ViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder has no data, so only post rows are bound.
        if(holder instanceof ForumAdapter.ViewHolder) {
            ForumAdapter.ViewHolder vh = (ForumAdapter.ViewHolder) holder;
            ConversationItem item = discussion.get(position);
            vh.bind(item);
        }
    }

    @Override
    public int getItemCount() {
        // The footer, when shown, adds one row to the post count.
        int count = isLoadingVisible? 1 : 0;
        if (discussion != null)
            count += discussion.size();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return (isLoadingVisible && position == discussion.size())? ITEM_LOAD : ITEM_POST;
    }

    /**
     * Click listeners are attached once and read the item field when clicked, so a recycled holder
     * always acts on the post it was last bound to.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView avatar;
        private TextView name;
        private TextView itemText;
        private Button replyButton;
        private TextView elapsedTime;
        private ImageButton itemMenu;
        private final TextView voteNumber;
        private final ImageButton voteDownButton;
        private final ImageButton voteUpButton;
        private View itemDepth;
        private ConversationItem item;
        /**
         * Read once when the holder is created; it decides which vote listener this holder keeps
         * for its lifetime.
         */
        private boolean signedIn;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.forum_item_avatar);
            name = (TextView)itemView.findViewById(R.id.forum_item_user_name);
            itemText = (TextView)itemView.findViewById(R.id.forum_item_message_text);
            replyButton = (Button)itemView.findViewById(R.id.forum_item_reply);
            elapsedTime = (TextView)itemView.findViewById(R.id.the_elapsed_time_of_message);
            itemMenu = (ImageButton) itemView.findViewById(R.id.btn_more);
            voteUpButton = (ImageButton) itemView.findViewById(R.id.vote_up);
            voteDownButton = (ImageButton) itemView.findViewById(R.id.vote_down);
            voteNumber = (TextView) itemView.findViewById(R.id.vote_number);
            itemDepth = itemView.findViewById(R.id.item_depth);
            signedIn = App.getInstance().getUserManager().isAuthenticated();

            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onReplyClick(item);
                }
            });

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAvatarClick(item);
                }
            });

            itemMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onMoreClick(itemMenu, item);
                }
            });

            View.OnClickListener voteListener;
            if (signedIn) {
                voteListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the direction already chosen clears the vote. With vote 1 and
                        // votes 5, tapping up gives vote 0 and votes 5 + 0 - 1 = 4, while tapping
                        // down gives vote -1 and votes 5 - 1 - 1 = 3.
                        boolean isUp = v.getId() == R.id.vote_up;
                        int vote = 0;
                        if (isUp && item.getVote() == 1 || !isUp && item.getVote() == -1) {
                            vote = 0;
                        } else if (isUp) {
                            vote = 1;
                        } else {
                            vote = -1;
                        }
                        // The total is corrected by the change in this user's vote and shown at
                        // once, before the listener sends the vote on.
                        item.setVotes(item.getVotes() + vote - item.getVote());
                        item.setVote(vote);
                        updateVotes();

                        listener.onVoteClick(item, vote);
                    }
                };
            } else {
                voteListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.showSignInPopup();
                    }
                };
            }

            voteUpButton.setOnClickListener(voteListener);
            voteDownButton.setOnClickListener(voteListener);
        }

        /**
         * Positive totals get a "+" prefix while zero and negative totals are shown as is, and the
         * up or down arrow is selected to match the user's own vote.
         */
        private void updateVotes() {
            int vote = item.getVote();
            int votes = item.getVotes();
            String votesText = Integer.toString(votes);
            if (votes > 0)
                votesText = "+" + votesText;
            voteNumber.setText(votesText);
            voteUpButton.setSelected(vote > 0);
            voteDownButton.setSelected(vote < 0);
        }

        public void bind(ConversationItem item) {
            this.item = item;
            name.setText(item.getName());
            itemText.setText(item.getText());
            elapsedTime.setText(item.getItemDate());
            updateVotes();
            // The indent view's width is changed in place, so requestLayout is needed for the new
            // width to take effect.
            itemDepth.getLayoutParams().width = item.getDepth() * depthStep;
            itemDepth.requestLayout();
            // The edit and delete menu appears only on posts written by the user this adapter was
            // created for.
            itemMenu.setVisibility(item.getUserId() == userId ? View.VISIBLE : View.GONE);

            // The placeholder is set first so a recycled row never keeps the previous user's
            // picture while the avatar loads or when this post has none.
            avatar.setImageResource(R.drawable.no_avatar);
            if(item.hasAvatar()) {
                final int loadUserId = item.getUserId();
                App.getInstance().getImageManager().getAvatar(item.getUserId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        // skip if the holder was rebound to another user meanwhile
                        if(ViewHolder.this.item.getUserId() == loadUserId)
                            avatar.setImageBitmap(result);
                    }
                });
            }
        }

    }

    /**
     * Footer row holder with nothing to bind; the layout itself shows the loading state.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Callbacks to the host: loading start and finish around each request, plus the row actions on
     * posts.
     */
    public interface Listener {
        void onStartedLoading();
        void onFinishedLoading(boolean success);
        void onAvatarClick(ConversationItem item);
        void onReplyClick(ConversationItem item);
        void onMoreClick(View view, ConversationItem item);
        void onVoteClick(ConversationItem item, int vote);
        void showSignInPopup();
    }
}
