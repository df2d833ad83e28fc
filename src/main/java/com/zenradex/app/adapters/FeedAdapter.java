/*
 * Feeds a RecyclerView with activity feed items, choosing a view holder for each item type and
 * binding the user title, date, avatar, votes and type-specific content. onCreateViewHolder
 * inflates one shared row and, for most types, a type layout into its feed_container; bind then
 * fills it. Avatars and icons load asynchronously through ImageManager, and each callback
 * re-checks the holder's current item before drawing. Clicks on rows, avatars, names and vote
 * buttons all go to the single Listener, which must be set before the user taps. An optional
 * loading footer sits one past the last item and is counted by getItemCount but never stored in
 * the list.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.app.views.LevelProgressBar;
import com.zenradex.app.views.TextViewFixTouchConsume;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.FeedItem;
import com.zenradex.core.models.User;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

    /**
     * View type codes compared against FeedItem.getType(), which getItemViewType returns
     * unchanged; TYPE_LOAD marks only the loading footer, and types with no case in
     * onCreateViewHolder, such as TYPE_JOINED or TYPE_UPVOTE, get the plain header-only holder.
     */
    public static final int TYPE_LOAD = -1;
    public static final int TYPE_FOLLOWING = 5;
    public static final int TYPE_JOINED = 1;
    public static final int TYPE_UPVOTE = 6;
    public static final int TYPE_ACHIEVEMENT_UNLOCKED = 2;
    public static final int TYPE_LEVELED_UP = 3;
    public static final int TYPE_COURSE_STARTED = 101;
    public static final int TYPE_MODULE_COMPLETED = 102;
    public static final int TYPE_COURSE_COMPLETED = 103;
    public static final int TYPE_STARTED_CHALLENGE = 401;
    public static final int TYPE_COMPLETED_CHALLENGE = 402;
    public static final int TYPE_POSTED_QUESTION = 201;
    public static final int TYPE_POSTED_ANSWER = 202;
    public static final int TYPE_POSTED_COMMENT = 203;
    public static final int TYPE_POSTED_COMMENT_REPLY = 204;
    public static final int TYPE_UPVOTE_POST = 205;
    public static final int TYPE_UPVOTE_COMMENT = 206;
    public static final int TYPE_POSTED_CODE = 301;
    public static final int TYPE_UPVOTE_CODE = 302;

    /**
     * Receives every click the holders forward; the voteState given to onVoteClick is the
     * requested new vote: 1, -1, or 0 to clear it.
     */
    public interface Listener {
        void onItemClick(FeedItem item);

        void onUserClick(FeedItem item, User user);

        void onVoteClick(FeedItem item, int voteState);
    }

    /**
     * setItems swaps in the caller's list object, so later addItems and reset act on that same
     * list.
     */
    private List<FeedItem> items;
    private Listener listener;
    private Context context;
    private ImageManager imageManager;

    /**
     * True while the footer row is shown at position items.size().
     */
    private boolean isLoadingVisible = false;

    public FeedAdapter(Context context, ImageManager imageManager) {
        this.context = context;
        this.imageManager = imageManager;
        this.items = new ArrayList<>();
        // Stable ids come from getItemId, so each FeedItem id should be unique in the list for
        // RecyclerView to match rows across changes.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // The footer position equals items.size() and has no FeedItem, so it gets -1.
        if (position < items.size()) {
            return items.get(position).getId();
        }
        return -1;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clears items and drops the footer in one full refresh; unlike setItems, this also hides
     * loading.
     */
    public void reset() {
        isLoadingVisible = false;
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Base holder for the shared row; each header view may be absent from a layout, so it is
     * null-checked before use, and the holder routes its own clicks to the Listener.
     */
    public abstract class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView avatarView;
        private TextView titleView;
        private TextView dateView;
        private TextView voteNumber;
        private View voteDownButton;
        private View voteUpButton;

        protected FeedItem item;

        public ViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.feed_avatar);
            titleView = (TextView) itemView.findViewById(R.id.feed_title);
            if (titleView != null)
                titleView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
            dateView = (TextView) itemView.findViewById(R.id.feed_date);
            itemView.setOnClickListener(this);

            if (avatarView != null)
                avatarView.setOnClickListener(this);

            voteNumber = (TextView) itemView.findViewById(R.id.vote_number);
            voteUpButton = itemView.findViewById(R.id.vote_up);
            voteDownButton = itemView.findViewById(R.id.vote_down);
            if (voteUpButton != null)
                voteUpButton.setOnClickListener(this);
            if (voteDownButton != null)
                voteDownButton.setOnClickListener(this);

            // enableVotes is called from this constructor, before the subclass's own fields are
            // assigned, so overrides must return a constant and not read holder state.
            if (!enableVotes()) {
                View votesContainer = itemView.findViewById(R.id.votes_parent);
                if (votesContainer != null) {
                    votesContainer.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Sets item first so click handlers and async callbacks see the current item, then fills
         * the title, date, avatar and votes.
         */
        public void bind(FeedItem item) {
            this.item = item;
            if (titleView != null) {
                String userName = item.getUser().getName();
                // Example: user name "Ann" and title "started a course" give "Ann started a
                // course", with the link span on characters 0 to 3 only.
                SpannableString str = new SpannableString(userName + " " + item.getTitle());
                str.setSpan(new UserLinkSpan(item), 0, userName.length(), 0);
                titleView.setText(str);
            }
            if (dateView != null) {
                dateView.setText(DateTimeUtils.getDateString(item.getDate()));
            }

            if (avatarView != null) {
                // Resets to the placeholder before loading, so a recycled holder does not keep the
                // previous user's picture while the request is pending or when the new user has no
                // avatar.
                avatarView.setImageResource(R.drawable.no_avatar);
                if (item.getUser().hasAvatar()) {
                    final int requestUserId = item.getUser().getId();
                    imageManager.getAvatar(item.getUser().getId(), item.getUser().getAvatarUrl(), new ImageManager.Listener() {
                        @Override
                        public void onResult(Bitmap bitmap) {
                            // The holder may have been rebound to another item before the bitmap
                            // arrives; comparing the current item's user id with the requested one
                            // drops stale results.
                            if (bitmap != null && ViewHolder.this.item.getUser().getId() == requestUserId)
                                avatarView.setImageBitmap(bitmap);
                        }
                    });
                }
            }

            updateVotes();

        }

        /**
         * Redraws only the count and the two button states from item, which lets the "vote"
         * payload refresh a row without a full bind. Example: votes 5 shows "+5", 0 shows "0", -2
         * shows "-2"; vote 1 selects only the up button.
         */
        public void updateVotes() {
            if (voteNumber == null) return;

            int vote = item.getVote();
            int votes = item.getVotes();

            String voteStr = Integer.toString(votes);
            if (votes > 0)
                voteStr = "+" + voteStr;
            voteNumber.setText(voteStr);

            if (voteUpButton != null)
                voteUpButton.setSelected(vote > 0);
            if (voteDownButton != null)
                voteDownButton.setSelected(vote < 0);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.vote_up:
                case R.id.vote_down:
                    boolean voteUp = v.getId() == R.id.vote_up;
                    // Pressing the already active vote again clears it
                    int voteState = 0;
                    if (voteUp) {
                        // Example: with current vote 1, pressing up leaves voteState 0 and clears
                        // the vote, while pressing down gives -1.
                        if (item.getVote() != 1)
                            voteState = 1;
                    } else {
                        if (item.getVote() != -1)
                            voteState = -1;
                    }
                    // Only reports the requested state; nothing here changes item, so the row
                    // shows the new vote only after item is updated and the row is rebound or
                    // notified with the "vote" payload.
                    listener.onVoteClick(item, voteState);
                    break;
                case R.id.feed_avatar:
                    listener.onUserClick(item, item.getUser());
                    break;
                // Any other view using this listener, including the row itself, counts as an item
                // click.
                default:
                    listener.onItemClick(item);
            }
        }

        /**
         * Votes are hidden by default; PostViewHolder and CodeViewHolder turn them on.
         */
        protected boolean enableVotes() {
            return false;
        }

    }

    /**
     * Footer holder: bind and onClick do nothing, so the footer shows its layout as inflated and
     * ignores the row click that the base constructor wires up.
     */
    private class LoadingViewHolder extends FeedAdapter.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(FeedItem item) {

        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Shows the course name and icon for course-started and course-completed items.
     */
    private class CourseViewHolder extends FeedAdapter.ViewHolder {

        private TextView name;
        private ImageView icon;

        public CourseViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.feed_course_icon);
            name = (TextView) itemView.findViewById(R.id.feed_course_title);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);

            name.setText(this.item.getCourse().getName());
            // The course id captured here is compared in the callback, so an icon that arrives
            // after the holder shows another course is discarded.
            final int loadingId = this.item.getCourse().getId();
            imageManager.getCourseIcon(this.item.getCourse().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (loadingId != CourseViewHolder.this.item.getCourse().getId()) return;
                    if (bitmap != null)
                        icon.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Shows the achievement title, description and icon, with the icon background set from the
     * achievement's color.
     */
    private class AchievementViewHolder extends FeedAdapter.ViewHolder {
        private ImageView icon;
        private TextView name;
        private TextView description;

        public AchievementViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.feed_achievement_icon);
            name = (TextView) itemView.findViewById(R.id.feed_achievement_title);
            description = (TextView) itemView.findViewById(R.id.feed_achievement_description);
        }

        @Override
        public void bind(final FeedItem item) {
            super.bind(item);

            name.setText(item.getAchievement().getTitle());
            description.setText(item.getAchievement().getDescription());

            imageManager.getAchievement(item.getAchievement().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    // Compares the item reference, not an id, so a result is dropped once this
                    // holder is bound to any other FeedItem object, even one for the same
                    // achievement.
                    if (AchievementViewHolder.this.item == item)
                        icon.setImageBitmap(bitmap);
                }
            });
            // Color.parseColor throws IllegalArgumentException when the color string cannot be
            // parsed, which would abort this bind.
            int color = Color.parseColor(item.getAchievement().getColor());
            icon.setBackgroundColor(color);
        }
    }

    /**
     * Level-up items use only the shared header; onCreateViewHolder inflates no type layout for
     * them.
     */
    private class LevelViewHolder extends FeedAdapter.ViewHolder {
        private LevelProgressBar levelProgressBar;

        public LevelViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
        }

        /**
         * Every click on this row, including the avatar, opens the item's user instead of the
         * item.
         */
        @Override
        public void onClick(View v) {
            listener.onUserClick(item, item.getUser());
        }
    }

    private class PostViewHolder extends FeedAdapter.ViewHolder {
        private TextView postText;

        public PostViewHolder(View itemView) {
            super(itemView);
            postText = (TextView) itemView.findViewById(R.id.feed_post);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            String text = "";
            // Questions show their title, answers their message, and comments and replies the
            // comment message; any other type leaves the text empty.
            switch (item.getType()) {
                case TYPE_POSTED_QUESTION:
                    text = item.getPost().getTitle();
                    break;
                case TYPE_POSTED_ANSWER:
                    text = item.getPost().getMessage();
                    break;
                case TYPE_POSTED_COMMENT:
                case TYPE_POSTED_COMMENT_REPLY:
                    text = item.getComment().getMessage();
                    break;
            }
            postText.setText(text);
        }

        @Override
        protected boolean enableVotes() {
            return true;
        }
    }

    private class CodeViewHolder extends FeedAdapter.ViewHolder {
        private TextView codeLanguage;
        private TextView codeText;

        public CodeViewHolder(View itemView) {
            super(itemView);
            codeLanguage = (TextView) itemView.findViewById(R.id.feed_code_language);
            codeText = (TextView) itemView.findViewById(R.id.feed_code);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);

            // Code items show the language label above the full source text.
            codeLanguage.setText(item.getCode().getLanguage());

            codeText.setText(item.getCode().getSourceCode());
        }

        @Override
        protected boolean enableVotes() {
            return true;
        }
    }

    private class ContestViewHolder extends FeedAdapter.ViewHolder {
        private TextView playerName;
        private TextView playerLevel;
        private ImageView playerAvatar;
        private TextView opponentName;
        private TextView opponentLevel;
        private ImageView opponentAvatar;
        private TextView status;

        public ContestViewHolder(View itemView) {
            super(itemView);
            playerAvatar = (ImageView) itemView.findViewById(R.id.feed_player_avatar);
            playerName = (TextView) itemView.findViewById(R.id.feed_player_name);
            playerLevel = (TextView) itemView.findViewById(R.id.feed_player_level);
            opponentAvatar = (ImageView) itemView.findViewById(R.id.feed_opponent_avatar);
            opponentName = (TextView) itemView.findViewById(R.id.feed_opponent_name);
            opponentLevel = (TextView) itemView.findViewById(R.id.feed_opponent_level);
            status = (TextView) itemView.findViewById(R.id.feed_challenge_status);

            // Avatars and names get this holder as their listener so onClick can tell the player
            // from the opponent by view id.
            playerAvatar.setOnClickListener(this);
            opponentAvatar.setOnClickListener(this);
            playerName.setOnClickListener(this);
            opponentName.setOnClickListener(this);

        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            final Contest contest = item.getContest();
            playerName.setText(contest.getPlayer().getName());
            playerLevel.setText(context.getString(R.string.profile_level_format, contest.getPlayer().getLevel()));

            opponentName.setText(contest.getOpponent().getName());
            opponentLevel.setText(context.getString(R.string.profile_level_format, contest.getOpponent().getLevel()));

            playerAvatar.setImageResource(R.drawable.no_avatar);
            opponentAvatar.setImageResource(R.drawable.no_avatar);

            if (contest.getPlayer().hasAvatar()) {
                imageManager.getAvatar(contest.getPlayer().getId(), contest.getPlayer().getAvatarUrl(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        // Checks the contest object by identity so that a late avatar is not drawn
                        // on a holder now showing another contest.
                        if (bitmap != null && ContestViewHolder.this.item.getContest() == contest)
                            playerAvatar.setImageBitmap(bitmap);
                    }
                });
            }
            if (contest.getOpponent().hasAvatar()) {
                imageManager.getAvatar(contest.getOpponent().getId(), contest.getOpponent().getAvatarUrl(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        if (bitmap != null && ContestViewHolder.this.item.getContest() == contest)
                            opponentAvatar.setImageBitmap(bitmap);
                    }
                });
            }

            // Completed challenges show the score as "player : opponent", for example "3 : 1";
            // started ones show a versus label.
            if (item.getType() == TYPE_COMPLETED_CHALLENGE) {
                String stats = contest.getPlayer().getScore() + " : " + contest.getOpponent().getScore();
                status.setText(stats);
            } else {
                status.setText(R.string.challenge_versus_text_small_letters);
            }

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.feed_player_avatar:
                case R.id.feed_player_name:
                    listener.onUserClick(item, item.getContest().getPlayer());
                    break;
                case R.id.feed_opponent_avatar:
                case R.id.feed_opponent_name:
                    listener.onUserClick(item, item.getContest().getOpponent());
                    break;
                // Row clicks and the base feed_avatar fall through to the shared handler.
                default:
                    super.onClick(v);
                    break;
            }

        }
    }

    /**
     * The footer uses the forum list footer layout; every other type starts from view_feed_item,
     * and the switch inflates a type layout into feed_container before creating the holder,
     * because the holder constructors look up their views in that content.
     */
    @Override
    public FeedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOAD) {
            return new FeedAdapter.LoadingViewHolder(LayoutInflater.from(context).inflate(com.zenradex.app.R.layout.forum_list_footer, parent, false));
        }
        FeedAdapter.ViewHolder holder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View row = layoutInflater.inflate(R.layout.view_feed_item, parent, false);
        FrameLayout container = (FrameLayout) row.findViewById(R.id.feed_container);

        switch (viewType) {
            case TYPE_LEVELED_UP:
                holder = new LevelViewHolder(row);
                break;
            case TYPE_COURSE_COMPLETED:
            case TYPE_COURSE_STARTED:
                layoutInflater.inflate(R.layout.view_feed_course, container, true);
                holder = new CourseViewHolder(row);
                break;
            case TYPE_ACHIEVEMENT_UNLOCKED:
                layoutInflater.inflate(R.layout.view_feed_achievement, container, true);
                holder = new AchievementViewHolder(row);
                break;
            case TYPE_POSTED_CODE:
                layoutInflater.inflate(R.layout.view_feed_code, container, true);
                holder = new CodeViewHolder(row);
                break;
            case TYPE_POSTED_ANSWER:
            case TYPE_POSTED_QUESTION:
            case TYPE_POSTED_COMMENT:
            case TYPE_POSTED_COMMENT_REPLY:
                layoutInflater.inflate(R.layout.view_feed_post, container, true);
                holder = new PostViewHolder(row);
                break;
            case TYPE_COMPLETED_CHALLENGE:
            case TYPE_STARTED_CHALLENGE:
                layoutInflater.inflate(R.layout.view_feed_challenge, container, true);
                holder = new ContestViewHolder(row);
                break;
            default:
                // ViewHolder is abstract, so unmatched types use an empty anonymous subclass that
                // shows only the shared header.
                holder = new ViewHolder(row) {
                };
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The footer row has no item to bind.
        if (isLoadingVisible && position == items.size()) return;
        holder.bind(items.get(position));
        Log.i("rw", "bind");
    }

    @Override
    public void onBindViewHolder(FeedAdapter.ViewHolder holder, int position, List<Object> payloads) {
        Log.i("rw", "bind-tokem");
        // A "vote" payload refreshes only the vote views; any other or empty payload goes through
        // super, which performs the full two-argument bind.
        if (payloads.contains("vote"))
            holder.updateVotes();
        else
            super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check must come first, because items.get(items.size()) would throw.
        if (isLoadingVisible && position == items.size()) return TYPE_LOAD;
        return items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        // The extra one is the loading footer.
        return items.size() + (isLoadingVisible ? 1 : 0);
    }

    /**
     * Counts only feed items, without the footer.
     */
    public int getCount() {
        return items.size();
    }

    public FeedItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Uses List.indexOf, so matching is by equals and -1 means absent; because the footer is last,
     * the index is also the adapter position.
     */
    public int adapterIndexOf(FeedItem item) {
        return items.indexOf(item);
    }

    /**
     * Keeps the given list itself and leaves the footer flag as it is.
     */
    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> items) {
        addItems(this.items.size(), items);
    }

    /**
     * insertIndex must be between 0 and the current size, or addAll throws; items added at the end
     * land before the footer, because the footer always sits at items.size().
     */
    public void addItems(int insertIndex, List<FeedItem> items) {
        this.items.addAll(insertIndex, items);
        notifyItemRangeInserted(insertIndex, items.size());
    }

    public void showLoading() {
        // The guard stops repeated calls from notifying a second footer insert.
        if (isLoadingVisible) return;
        isLoadingVisible = true;
        // The footer's position is items.size(), the index just past the last item.
        notifyItemInserted(items.size());
    }

    public void hideLoading() {
        if (!isLoadingVisible) return;
        isLoadingVisible = false;
        // Removal is reported at items.size(), where the footer sat.
        notifyItemRemoved(items.size());
    }

    /**
     * Makes the user name in the title clickable; the span keeps its own item reference, so a tap
     * reports the item it was built for.
     */
    private class UserLinkSpan extends ClickableSpan {
        private FeedItem item;

        public UserLinkSpan(FeedItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View widget) {
            listener.onUserClick(item, item.getUser());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Drawn bold and without an underline so the name reads as part of the sentence.
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
        }
    }


}
