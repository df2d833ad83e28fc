package com.zenradex.core;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundService {
    private final Context context;
    private final SettingsManager settings;

    public SoundService(Context context, SettingsManager settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.settings = settings;
    }

    // plays res/raw/<name> when sound is enabled; a sound the build does not ship is skipped
    public void playSound(String name) {
        if (!settings.isSoundEnabled())
            return;
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resId == 0)
            return;
        try {
            MediaPlayer player = MediaPlayer.create(context, resId);
            if (player == null)
                return;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (RuntimeException ignored) {
        }
    }
}
