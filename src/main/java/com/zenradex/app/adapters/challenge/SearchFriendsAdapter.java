/*
 * Shows users in a RecyclerView, one row per user, with name, level, an optional alternate name
 * and an avatar. setUsers replaces the whole list and redraws every row. Tapping a row passes that
 * row's user to OnFeedItemClickListener. Avatars load asynchronously through ImageManager and are
 * applied only while the row still holds the same user.
 */
package com.zenradex.app.adapters.challenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.User;

import java.util.ArrayList;

public class SearchFriendsAdapter extends RecyclerView.Adapter<SearchFriendsAdapter.ViewHolder> {
    private ArrayList<User> mDataset;
    private Context context;
    private OnFeedItemClickListener onFeedItemClickListener;


    public SearchFriendsAdapter(Context context) {
        this.context = context;
        mDataset = new ArrayList<>();
    }

    /**
     * The given list is kept by reference, not copied.
     */
    public SearchFriendsAdapter(Context context, ArrayList<User> dataset) {
        this.context = context;
        mDataset = dataset;
    }

    /**
     * Replaces the list reference and redraws every row through notifyDataSetChanged.
     */
    public void setUsers(ArrayList<User> all) {
        mDataset = all;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_facebook_friends_list, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.bind(mDataset.get(position));
    }

    public interface OnFeedItemClickListener {
        void onItemClick(User user);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void setOnFeedItemClickListener(OnFeedItemClickListener onFeedItemClickListener) {
        this.onFeedItemClickListener = onFeedItemClickListener;
    }

    /**
     * One user row. It keeps the last bound user so that the click handler, set once in the
     * constructor, reports the current user.
     */
    public  class ViewHolder extends RecyclerView.ViewHolder {
        public TextView facebookFriendName;
        private TextView facebookFriendLevel;
        private TextView alternativeName;
        public ViewGroup view;
        public ImageView friendAvatar;
        private User user;

        public ViewHolder(View v) {
            super(v);
            view = (ViewGroup) v.findViewById(R.id.facebook_friends_view_layout);
            facebookFriendName = (TextView) v.findViewById(R.id.facebook_friend_name);
            facebookFriendLevel = (TextView) v.findViewById(R.id.facebook_friend_level);
            alternativeName = (TextView) v.findViewById(R.id.facebook_friens_alternative_name);
            friendAvatar = (ImageView) v.findViewById(R.id.friend_avatar);
            // A listener has to be set with setOnFeedItemClickListener before rows are tapped,
            // because it is called here without a null check.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFeedItemClickListener.onItemClick(user);
                }
            });
        }

        public void bind(final User user) {
            this.user = user;
            facebookFriendName.setText(user.getName());
            // The user's level is passed as the format argument to challenge_players_level; for
            // example, level 5 fills that string's placeholder with 5.
            String level = String.format(context.getResources().getString(R.string.challenge_players_level), user.getLevel());
            facebookFriendLevel.setText(level);

            // Placeholder first, so a recycled row never shows the previous user's avatar while
            // the new one loads.
            friendAvatar.setImageResource(R.drawable.no_avatar);
            if (user.hasAvatar()) {
                App.getInstance().getImageManager().getAvatar(user.getId(),
                        user.getAvatarUrl(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        // Compares object identity, not ids, so a bitmap arriving after the row is
                        // rebound to a different User object is dropped.
                        if (ViewHolder.this.user == user)
                            friendAvatar.setImageBitmap(bitmap);
                    }
                });
            } else {
                friendAvatar.setImageResource(R.drawable.no_avatar);
            }

            // The alternate name line is hidden whenever the user has none.
            if (user.getAlternateName() != null) {
                alternativeName.setVisibility(View.VISIBLE);
                alternativeName.setText(user.getAlternateName());
            } else alternativeName.setVisibility(View.GONE);
        }
    }
}
