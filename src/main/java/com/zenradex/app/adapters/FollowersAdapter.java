/*
 * Lists user profiles in a RecyclerView with a follow button on each row and an optional loading
 * footer after the last profile. Each row shows the name, avatar, follower count, level and follow
 * state. A "follow" payload redraws only the stats and button, without reloading the avatar. Row
 * clicks, when enabled, and follow-button clicks go to the Listener, which must be set before the
 * user taps.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Profile;
import com.zenradex.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FollowersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the footer; every profile row uses 0.
     */
    private final static int ITEM_LOAD = -99;

    private ArrayList<Profile> users;
    private Listener listener;

    public interface Listener {
        void onItemClick(Profile profile);

        void onFollowClick(Profile profile);
    }

    private Context context;
    private boolean isLoadingVisible = false;
    /**
     * The row whose profile id equals this hides its follow button.
     */
    private int userId;
    /**
     * When false, rows neither react to clicks nor register as clickable; the follow button is
     * wired either way.
     */
    private boolean userClickable;

    public FollowersAdapter(Context context, int userId, boolean userClickable) {
        this.context = context;
        this.userId = userId;
        this.userClickable = userClickable;
        this.users = new ArrayList<>();

    }

    /**
     * Leaves the loading flag untouched, so a visible footer stays after clearing.
     */
    public void clear() {
        users.clear();
        notifyDataSetChanged();
    }

    public int getAdapterPosition(Profile item) {
        return users.indexOf(item);
    }

    /**
     * Appends after the current profiles; the notified range starts at the old size, which is
     * before the footer when it is shown.
     */
    public void addUsers(ArrayList<Profile> users) {
        int insertIndex = this.users.size();
        this.users.addAll(users);
        notifyItemRangeInserted(insertIndex, users.size());
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * reach the adapter.
     */
    public void setUsers(List<Profile> items) {
        users.clear();
        users.addAll(items);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView userName;
        private TextView userStats;
        public ImageView userAvatar;
        private AppCompatButton followButton;

        private Profile profile;

        public ViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            userStats = (TextView) itemView.findViewById(R.id.user_stats);
            userAvatar = (ImageView) itemView.findViewById(R.id.user_avatar);
            followButton = (AppCompatButton) itemView.findViewById(R.id.user_follow_button);

            if (userClickable)
                itemView.setOnClickListener(this);
            itemView.setClickable(userClickable);

            followButton.setOnClickListener(this);
        }

        public void bind(final Profile profile) {
            this.profile = profile;
            userName.setText(profile.getName());

            userAvatar.setImageResource(R.drawable.no_avatar);

            if (profile.hasAvatar()) {
                final int loadingId = profile.getId();
                // The id captured before the request is compared with the holder's current
                // profile, which drops avatars that arrive after a rebind and failed loads that
                // return null.
                App.getInstance().getImageManager().getAvatar(profile.getId(), profile.getAvatarUrl(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        if (loadingId != ViewHolder.this.profile.getId() || bitmap == null)
                            return;
                        userAvatar.setImageBitmap(bitmap);
                    }
                });
            }
            followButton.setVisibility(profile.getId() == userId ? View.GONE : View.VISIBLE);
            bindFollowers();
        }

        /**
         * Kept apart from bind so the "follow" payload can update this part alone.
         */
        public void bindFollowers() {
            userStats.setText(context.getString(R.string.profile_follow_details,
                    StringUtils.toShortNumberString(profile.getFollowers(), false),
                    profile.getLevel()));

            followButton.setText(profile.isFollowing() ? R.string.profile_following : R.string.profile_follow);
            // Following uses app_accent_color and not following uses app_primary_color_700,
            // applied as a tint over the button background.
            int btnColor = ContextCompat.getColor(context, profile.isFollowing() ? R.color.app_accent_color : R.color.app_primary_color_700);
            ViewCompat.setBackgroundTintList(followButton, ColorStateList.valueOf(btnColor));
        }

        @Override
        public void onClick(View v) {
            // Only the follow button is told apart by id; the row and any other view using this
            // listener open the profile.
            if (v.getId() != R.id.user_follow_button)
                listener.onItemClick(profile);
            else
                listener.onFollowClick(profile);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == ITEM_LOAD) {
            return new LoadingViewHolder(LayoutInflater.from(context).inflate(com.zenradex.app.R.layout.forum_list_footer, viewGroup, false));
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_follower_item, viewGroup, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder has nothing to bind.
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).bind(users.get(position));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Without the "follow" payload, or for the footer, super runs the full two-argument bind.
        if (holder instanceof FollowersAdapter.ViewHolder && payloads.contains("follow")) {
            ((FollowersAdapter.ViewHolder) holder).bindFollowers();
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return users.size() + (isLoadingVisible ? 1 : 0);
    }

    @Override
    public final int getItemViewType(int position) {
        // The footer sits at users.size(), one past the last profile.
        if (isLoadingVisible && position == users.size()) return ITEM_LOAD;
        return 0;
    }

    public void showLoading() {
        if (isLoadingVisible) return;
        isLoadingVisible = true;
        // The footer's position is users.size(), the index just past the last profile.
        notifyItemInserted(users.size());
    }

    public void hideLoading() {
        if (!isLoadingVisible) return;
        isLoadingVisible = false;
        notifyItemRemoved(users.size());
    }
}
