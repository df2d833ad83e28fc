/*
 * Feeds a grid of achievement icons, showing unlocked achievements first and the most recently
 * unlocked at the top, optionally capped to a maximum count. setAchievements copies, sorts and
 * trims the incoming list and then notifies; getView reuses cell views through a holder kept in
 * the view tag. Each holder loads its bitmap asynchronously and tints the icon background by lock
 * state. Clicks on a cell are passed with the bound achievement to an optional ItemClickListener.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Achievement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AchievementGridAdapter extends BaseAdapter {
    protected Context context;
    protected List<Achievement> achievements = new ArrayList<>();
    /**
     * Zero, the default, means no cap.
     */
    private int maxItems;

    public AchievementGridAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only stores the cap and redraws; the list is trimmed to it on the next setAchievements call,
     * so set the cap before the data.
     */
    public void setMaxItems(int count) {
        if (maxItems != count) {
            maxItems = count;
            notifyDataSetChanged();
        }
    }

    public void setAchievements(List<Achievement> achievements) {
        // The cap is fixed before sorting; with maxItems 0 every item is kept.
        int max = maxItems == 0 ? achievements.size() : maxItems;
        // Copies so that sorting does not reorder the caller's list.
        this.achievements = new ArrayList<>(achievements);
        // Orders by unlock date, latest first; an item with a date comes before one without, and
        // among undated items unlocked ones come first. Example: items with a later date, an
        // earlier date, no date but unlocked, and no date and locked end in exactly that order
        // whatever the input order. Collections.sort is stable, so equal items keep their input
        // order.
        Collections.sort(this.achievements, new Comparator<Achievement>() {
            @Override
            public int compare(Achievement lhs, Achievement rhs) {
                Date lAchDate = lhs.getUnlockDate();
                Date rAchDate = rhs.getUnlockDate();

                if (lAchDate != null && rAchDate != null) {
                    return rAchDate.compareTo(lAchDate);
                } else if (lAchDate != null) {
                    return -1;
                } else if (rAchDate != null) {
                    return 1;
                } else {
                    if (lhs.isUnlocked() && !rhs.isUnlocked()) {
                        return -1;
                    } else if (!lhs.isUnlocked() && rhs.isUnlocked()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
        // subList gives a view of the sorted copy, so with a cap of 3 and 10 items only the first
        // three, the most recent, remain.
        if (this.achievements.size() > max)
            this.achievements = this.achievements.subList(0, max);
        notifyDataSetChanged();
    }

    protected ItemClickListener listener;

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return achievements.size();
    }

    @Override
    public Object getItem(int position) {
        return achievements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new cell is inflated only when there is no view to reuse; its holder is stored as the
        // tag so later calls fetch it instead of searching the views again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_achievement_icon, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bind(achievements.get(position));
        return convertView;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected Achievement achievement;
        protected ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.achievement_icon);

            itemView.setOnClickListener(this);
        }

        public void bind(final Achievement achievement) {
            // Stored first because both the image callback and onClick read it.
            this.achievement = achievement;

            icon.setImageResource(android.R.color.transparent);
            App.getInstance().getImageManager().getAchievement(achievement.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    // Compares by reference, so a bitmap for an achievement the holder no longer
                    // shows, after the cell was reused, is dropped.
                    if (bitmap != null && ViewHolder.this.achievement == achievement)
                        icon.setImageBitmap(bitmap);
                }
            });
            // Same tint rule as the list rows: the achievement's own color when unlocked, the
            // shared locked color otherwise.
            int color = achievement.isUnlocked()
                    ? Color.parseColor(achievement.getColor())
                    : context.getResources().getColor(R.color.achievement_locked_background);
            Drawable drawable = icon.getBackground();
            if (drawable instanceof GradientDrawable)
                ((GradientDrawable) drawable).setColor(color);
            else if (drawable instanceof ShapeDrawable)
                ((ShapeDrawable) drawable).getPaint().setColor(color);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, clicks are ignored.
            if (listener != null)
                listener.onClick(achievement);
        }
    }

    public interface ItemClickListener {
        @SuppressWarnings("unused")
        void onClick(Achievement achievement);
    }
}
