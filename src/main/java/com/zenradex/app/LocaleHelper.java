/*
 * Returns a context whose resources use the given language, leaving the base untouched when no
 * language is given or when the language part already matches the current locale. It also changes
 * the JVM-wide default Locale as a side effect. On API 17 and later it creates a separate
 * configuration context. On older versions it overwrites the base context's resources
 * configuration in place.
 */
package com.zenradex.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Gives a context whose resources are in the app's chosen language.
 */
public class LocaleHelper {

    public static Context getContextForLocale(Context base, String language) {
        if (language == null || language.isEmpty())
            return base;

        Locale locale = new Locale(language);
        Configuration current = base.getResources().getConfiguration();
        // From Android N the configuration holds a locale list; its first entry counts as the
        // current locale.
        Locale currentLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? current.getLocales().get(0) : current.locale;
        if (currentLocale != null && locale.getLanguage().equals(currentLocale.getLanguage()))
            return base;

        Locale.setDefault(locale);
        Configuration config = new Configuration(current);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            return base.createConfigurationContext(config);
        }

        config.locale = locale;
        base.getResources().updateConfiguration(config, base.getResources().getDisplayMetrics());
        return base;
    }
}
