/*
 * Its constructor accepts a context and settings but keeps neither and does nothing.
 */
package com.zenradex.core;

import android.content.Context;

public class SoundService {

    public SoundService(Context context, SettingsManager settings) {
    }
}
