/*
 * Shows a vertical list of achievements, each row with a title, description, formatted points and
 * an icon whose round background is tinted by lock state. setAchievements replaces the data and
 * redraws every row, while setSelected finds a row by achievement id and redraws only the
 * previously and newly selected rows. Each bind blanks the icon, asks the app's image manager for
 * the bitmap asynchronously and marks the row selected and activated when it matches
 * selectedPosition.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementAdapter extends RecyclerView.Adapter<AchievementAdapter.ViewHolder> {
    private Context context;
    /**
     * Loaded once in the constructor and filled with the achievement's point count in apply.
     */
    private String pointFormat;
    private List<Achievement> achievements = new ArrayList<>();
    /**
     * Adapter position of the highlighted row, or -1 when nothing is selected.
     */
    private int selectedPosition = -1;

    public AchievementAdapter(Context context) {
        this.context = context;
        this.pointFormat = context.getString(R.string.achievement_points);
    }

    @SuppressWarnings("unused")
    public void setAchievements(List<Achievement> achievements) {
        // Keeps the given list itself rather than a copy, so later changes to it only appear after
        // another notify.
        this.achievements = achievements;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_achievement, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.apply(achievements.get(position), position);
    }

    @Override
    public int getItemCount() {
        return achievements.size();
    }

    @SuppressWarnings("unused")
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Looks up the first achievement with this id; an unknown id leaves pos at -1 and so clears
     * the selection. Example: with row 2 selected and the id found at index 5, rows 2 and 5 are
     * redrawn and nothing else.
     */
    public void setSelected(int id) {
        int pos = -1;
        for (int i = 0; i < achievements.size(); i++) {
            if (achievements.get(i).getId() == id) {
                pos = i;
                break;
            }
        }
        // Selecting the row that is already selected, or clearing an empty selection, causes no
        // redraw.
        if (pos == selectedPosition) return;
        int old = selectedPosition;
        selectedPosition = pos;
        if (old != -1)
            notifyItemChanged(old);
        if (selectedPosition != -1)
            notifyItemChanged(selectedPosition);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView desc;
        private TextView points;
        private ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.achievement_title);
            desc = (TextView) itemView.findViewById(R.id.achievement_desc);
            points = (TextView) itemView.findViewById(R.id.achievement_points);
            icon = (ImageView) itemView.findViewById(R.id.achievement_icon);

        }

        /**
         * position is captured so that a bitmap arriving after the holder has been rebound to
         * another row is ignored.
         */
        public void apply(Achievement achievement, final int position) {
            // Blanks the icon first so a recycled row does not show the previous achievement's
            // image while the new one loads.
            icon.setImageResource(android.R.color.transparent);
            App.getInstance().getImageManager().getAchievement(achievement.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (bitmap != null && getAdapterPosition() == position)
                        icon.setImageBitmap(bitmap);
                }
            });
            // Unlocked achievements use their own color string, which must be a form
            // Color.parseColor accepts; locked ones share a resource color.
            int color = achievement.isUnlocked()
                    ? Color.parseColor(achievement.getColor())
                    : context.getResources().getColor(R.color.achievement_locked_background);
            // Tints the existing background drawable in place; a background of any other type
            // keeps its color.
            Drawable drawable = icon.getBackground();
            if (drawable instanceof GradientDrawable)
                ((GradientDrawable) drawable).setColor(color);
            else if (drawable instanceof ShapeDrawable)
                ((ShapeDrawable) drawable).getPaint().setColor(color);

            name.setText(achievement.getTitle());
            desc.setText(achievement.getDescription());
            points.setText(String.format(pointFormat, achievement.getPoints()));
            // Both branches are needed because a recycled view keeps the state set for the row it
            // showed before.
            if (position == selectedPosition) {
                itemView.setSelected(true);
                itemView.setActivated(true);
            } else {
                itemView.setSelected(false);
                itemView.setActivated(false);
            }
        }
    }
}
