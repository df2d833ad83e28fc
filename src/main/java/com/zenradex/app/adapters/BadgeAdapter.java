/*
 * Shows achievements as badges under a header row, either as compact icons or as full rows with
 * title, description and points. Adapter position 0 is the header, so each achievement sits one
 * position after its list index, and item ids, view types, lookups and binding all apply that
 * offset. Header switch clicks and badge clicks go to a Listener, which decides whether to change
 * the layout through setDetailedView. scheduleGlow marks one position to highlight briefly the
 * next time it is bound.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.views.CircleImageView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Achievement;

import java.util.ArrayList;
import java.util.List;

public class BadgeAdapter extends RecyclerView.Adapter<BadgeAdapter.ViewHolder> {
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ICON = 2;
    private static final int TYPE_FULL = 3;

    private Context context;
    private String pointFormat;
    private List<Achievement> achievements = new ArrayList<>();
    /**
     * Adapter position, header included, to highlight on its next bind; -1 means none.
     */
    private int glowPosition = -1;
    private boolean detailedView;

    private Listener listener;

    /**
     * Only records the position; the glow appears when that row is next bound, so the caller has
     * to cause a rebind.
     */
    public void scheduleGlow(int position) {
        glowPosition = position;
    }

    public BadgeAdapter(Context context) {
        this.context = context;
        this.pointFormat = context.getString(R.string.achievement_points);
        // Stable ids are the achievement ids, with 0 for the header.
        setHasStableIds(true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unused")
    public void setAchievements(List<Achievement> achievements) {
        this.achievements = achievements;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        if (viewType == TYPE_HEADER) {
            layout = R.layout.view_bagdes_header;
        } else if (viewType == TYPE_ICON) {
            layout = R.layout.view_badge_icon;
        } else {
            layout = R.layout.view_badge;
        }
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The header gets null; an achievement row at position p shows list index p - 1.
        holder.bind(position == 0 ? null : achievements.get(position - 1));
    }

    @Override
    public int getItemCount() {
        return achievements.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? 0 : achievements.get(position - 1).getId();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return TYPE_HEADER;
        // Every non-header row shares one type, chosen by the current detailedView flag.
        return detailedView ? TYPE_FULL : TYPE_ICON;
    }

    public boolean isDetailedView() {
        return detailedView;
    }

    /**
     * Only stores the flag and does not notify; rows change layout once the adapter is refreshed.
     */
    public void setDetailedView(boolean detailedView) {
        this.detailedView = detailedView;
    }

    /**
     * Adds one for the header; an achievement not in the list gives -1 + 1 = 0, which is the
     * header's position.
     */
    public int getItemPosition(Achievement achievement) {
        return achievements.indexOf(achievement) + 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView name;
        private TextView desc;
        private TextView points;
        private Achievement achievement;
        private CircleImageView icon;
        private ImageButton switchView;

        public ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.achievement_title);
            desc = (TextView) view.findViewById(R.id.achievement_desc);
            points = (TextView) view.findViewById(R.id.achievement_points);
            icon = (CircleImageView) view.findViewById(R.id.achievement_icon);
            // A holder whose layout has switch_view acts as the header: the button gets the click
            // handler and bind only updates its icon.
            switchView = (ImageButton) view.findViewById(R.id.switch_view);
            if (switchView != null) {
                switchView.setOnClickListener(this);
            }
            // The whole item becomes clickable only for compact icon rows; detailedView is read
            // when the holder is created.
            if (!detailedView && switchView == null) {
                view.setOnClickListener(this);
            }
        }

        public void bind(final Achievement achievement) {
            // The header returns here before touching the achievement, which is null for it.
            if (switchView != null) {
                switchView.setImageResource(detailedView ? R.drawable.view_icon_grid : R.drawable.view_icon_list);
                return;
            }
            this.achievement = achievement;
            icon.setImageResource(android.R.color.transparent);
            App.getInstance().getImageManager().getAchievement(achievement.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (bitmap != null && ViewHolder.this.achievement == achievement)
                        icon.setImageBitmap(bitmap);
                }
            });
            // Fills with the achievement's color whether or not it is unlocked.
            icon.setFillColor(Color.parseColor(achievement.getColor()));
            // Only the full layout has the text views; compact icons skip them.
            if (name != null) {
                name.setText(achievement.getTitle());
                desc.setText(achievement.getDescription());
                points.setText(String.format(pointFormat, achievement.getPoints()));
            }

            // Example: after scheduleGlow(3), the row at position 3 is selected on its next bind,
            // deselected 1500 ms later, and the mark is reset so it glows only once.
            if (getAdapterPosition() == glowPosition) {
                itemView.setSelected(true);
                itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        itemView.setSelected(false);
                    }
                }, 1500);

                glowPosition = -1;
            }
        }

        @Override
        public void onClick(View view) {
            // The switch button reports the opposite of the current flag and leaves the change to
            // the listener; other clicks pass the bound achievement, and both need a listener to
            // be set.
            if (view.getId() != R.id.switch_view) {
                listener.onItemClick(achievement);
            } else {
                listener.onSwitchViewClick(!detailedView);
            }
        }
    }

    public interface Listener {
        void onItemClick(Achievement achievement);
        void onSwitchViewClick(boolean detailed);
    }

}
