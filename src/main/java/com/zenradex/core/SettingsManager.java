/*
 * Reads and writes app settings through StorageService, each with a default that applies when
 * nothing is stored. Language values pass through toSupportedLanguage, so anything outside
 * LANGUAGES is read and saved as the default. getLocale reads the same language key from the
 * default preferences without needing an instance. When localization is disabled, the constructor
 * deletes the stored language, so getLocale also returns the default.
 */
package com.zenradex.core;

import android.content.Context;

public class SettingsManager {
    static final String SERVICE_URL_KEY = "service_url";
    static final String DEFAULT_SERVICE_URL = "http://127.0.0.1:8631/";

    private static final String LANGUAGE_KEY = "language";
    private static final String COURSE_LANGUAGE_KEY = "course_language";
    private static final String SOUND_KEY = "sound_enabled";
    private static final String PUSH_KEY = "push_enabled";
    private static final String LOCATION_KEY = "location_enabled";
    private static final String LOCATION_SET_KEY = "location_set";
    private static final String CODE_EDITOR_THEME_KEY = "code_editor_theme";

    private static final String DEFAULT_LANGUAGE = "en";
    private static final String[] LANGUAGES = {"en", "ru", "es"};

    private final StorageService storage;
    /**
     * When false, getLanguage returns the default whatever is stored.
     */
    private final boolean isLocalizationEnabled;

    public SettingsManager(Context context, StorageService storage, boolean isLocalizationEnabled) {
        this.storage = storage;
        this.isLocalizationEnabled = isLocalizationEnabled;
        if (!isLocalizationEnabled)
            storage.remove(LANGUAGE_KEY);
    }

    public static String getLocale(Context context) {
        return toSupportedLanguage(StorageService.getPreferences(context).getString(LANGUAGE_KEY, null));
    }

    /**
     * Exact, case-sensitive match against LANGUAGES: null, "de" or "EN" all become "en".
     */
    private static String toSupportedLanguage(String language) {
        if (language != null) {
            for (String supported : LANGUAGES) {
                if (supported.equals(language))
                    return language;
            }
        }
        return DEFAULT_LANGUAGE;
    }

    public String getLanguage() {
        if (!isLocalizationEnabled)
            return DEFAULT_LANGUAGE;
        return toSupportedLanguage(storage.getString(LANGUAGE_KEY, null));
    }

    public void setLanguage(String language) {
        storage.setString(LANGUAGE_KEY, toSupportedLanguage(language));
    }

    /**
     * Records the current language as the course language on every call, so only the first call
     * after a change returns true; the very first call, with nothing recorded yet, returns false.
     */
    public boolean shouldResetCourse() {
        String language = getLanguage();
        String courseLanguage = storage.getString(COURSE_LANGUAGE_KEY, null);
        storage.setString(COURSE_LANGUAGE_KEY, language);
        return courseLanguage != null && !courseLanguage.equals(language);
    }

    public boolean isSoundEnabled() {
        return storage.getBoolean(SOUND_KEY, true);
    }

    public void setIsSoundEnabled(boolean isSoundEnabled) {
        storage.setBoolean(SOUND_KEY, isSoundEnabled);
    }

    public boolean isPushEnabled() {
        return storage.getBoolean(PUSH_KEY, true);
    }

    public void setIsPushEnabled(boolean isPushEnabled) {
        storage.setBoolean(PUSH_KEY, isPushEnabled);
    }

    public boolean isLocationEnabled() {
        return storage.getBoolean(LOCATION_KEY, true);
    }

    public void setIsLocationEnabled(boolean isLocationEnabled) {
        storage.setBoolean(LOCATION_KEY, isLocationEnabled);
        // Records that a choice was made, so isLocationSet stays false until this is first called,
        // whatever isLocationEnabled reports by default.
        storage.setBoolean(LOCATION_SET_KEY, true);
    }

    public boolean isLocationSet() {
        return storage.getBoolean(LOCATION_SET_KEY, false);
    }

    // 0: a single editor, 1: editor and server-run output, 2: html, css and js editors with a local web output
    public int getCodeEditorMode(String language) {
        // Null and unlisted languages get mode 1; nothing here returns mode 0.
        if (language == null)
            return 1;
        switch (language) {
            case "web":
            case "html":
            case "css":
            case "js":
                return 2;
            default:
                return 1;
        }
    }

    // 1: light, 2: dark
    public int getCodeEditorTheme() {
        return storage.getInt(CODE_EDITOR_THEME_KEY, 1);
    }

    public void setCodeEditorTheme(int theme) {
        storage.setInt(CODE_EDITOR_THEME_KEY, theme);
    }

    public String getServiceUrl() {
        return storage.getString(SERVICE_URL_KEY, DEFAULT_SERVICE_URL);
    }

    public void setServiceUrl(String serviceUrl) {
        // null deletes the key, so getServiceUrl falls back to the default; any other value gets a
        // trailing slash appended if it lacks one.
        if (serviceUrl == null)
            storage.remove(SERVICE_URL_KEY);
        else
            storage.setString(SERVICE_URL_KEY, serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/");
    }
}
