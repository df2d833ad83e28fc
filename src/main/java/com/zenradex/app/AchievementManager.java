/*
 * Shows each newly unlocked achievement once as a custom toast, remembering the ids it has already
 * shown. showUnlocked filters the incoming list against a set of ids that is loaded lazily from
 * storage, saves the grown set, and then asks the image manager for each achievement's icon. The
 * toast is built only when that icon callback arrives. resetIgnored empties the set both in memory
 * and in storage, so every achievement can be shown again.
 */
package com.zenradex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.zenradex.core.ImageManager;
import com.zenradex.core.SoundService;
import com.zenradex.core.StorageService;
import com.zenradex.core.models.Achievement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AchievementManager {
    /**
     * Storage key for the persisted id set; showUnlocked writes it and resetIgnored removes it.
     */
    private static final String IGNORED_KEY = "ignored_achievements";

    private final ImageManager imageManager;
    private final StorageService storage;
    /**
     * Cached set of ids already shown. It is null until getIgnored first reads it, so code should
     * reach it through getIgnored.
     */
    private Set<Integer> ignored;

    public AchievementManager(ImageManager imageManager, StorageService storage, SoundService soundService) {
        this.imageManager = imageManager;
        this.storage = storage;
    }

    public void resetIgnored() {
        // Going through getIgnored makes sure the cached set is loaded and non-null. Clearing it
        // matters because removing only the stored key would leave the old ids in memory.
        getIgnored().clear();
        storage.remove(IGNORED_KEY);
    }

    public void showUnlocked(List<Achievement> achievements) {
        List<Achievement> shown = new ArrayList<>();
        Set<Integer> ignoredIds = getIgnored();
        for (Achievement achievement : achievements) {
            // Set.add returns false for an id that is already present, so an achievement is
            // skipped if it was shown before or appears twice in this list.
            if (ignoredIds.add(achievement.getId()))
                shown.add(achievement);
        }
        if (shown.isEmpty())
            return;
        // The ids are saved before any icon loads, so a toast that never appears still counts as
        // shown.
        storage.setObject(IGNORED_KEY, ignoredIds);
        for (final Achievement achievement : shown) {
            imageManager.getAchievement(achievement.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    showToast(achievement, bitmap);
                }
            });
        }
    }

    private Set<Integer> getIgnored() {
        if (ignored == null) {
            // An anonymous TypeToken carries the generic LinkedHashSet<Integer> type for
            // deserialisation; a missing key falls back to an empty set below.
            ignored = storage.getObject(IGNORED_KEY, new TypeToken<LinkedHashSet<Integer>>() {
            }.getType());
            if (ignored == null)
                ignored = new LinkedHashSet<>();
        }
        return ignored;
    }

    private void showToast(Achievement achievement, Bitmap icon) {
        Context context = imageManager.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled by screen density. For example, at density 2.0 the padding is 24
        // px, the icon is 96 px and the top offset is 128 px.
        int padding = (int) (12 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(230, 33, 33, 33));
        background.setCornerRadius(8 * density);
        layout.setBackground(background);

        // The icon callback may deliver null, in which case the toast shows text only.
        if (icon != null) {
            ImageView image = new ImageView(context);
            image.setImageBitmap(icon);
            int size = (int) (48 * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = padding;
            layout.addView(image, params);
        }

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(achievement.getTitle());
        texts.addView(title);
        // The description line is added only when there is text, so a title-only toast has no
        // empty second row.
        if (achievement.getDescription() != null) {
            TextView description = new TextView(context);
            description.setTextColor(Color.LTGRAY);
            description.setText(achievement.getDescription());
            texts.addView(description);
        }
        layout.addView(texts);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (64 * density));
        toast.show();
    }
}
