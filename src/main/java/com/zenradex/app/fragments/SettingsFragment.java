/*
 * Settings screen with switches for sound, location and push, a language picker, and an image
 * cache section that appears only when the layout provides it. Switch changes are written to
 * SettingsManager in onCheckedChanged. Turning location on first requests the runtime permission
 * and stores only the outcome. Choosing a language saves its code, resets the course, changes the
 * resources' locale and restarts into ProfileActivity. UpdateImageCacheTask downloads every course
 * image on a background thread. It records the course version under CACHE_VERSION in storage, and
 * updateCacheInfo compares that value with the current course version to show the cache status.
 */
package com.zenradex.app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenradex.app.AppActivity;
import com.zenradex.app.ProfileActivity;
import com.zenradex.app.R;
import com.zenradex.app.adapters.LanguageSpinnerAdapter;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.parsers.ImageExtractor;
import com.zenradex.core.ImageManager;
import com.zenradex.core.SettingsManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends AppFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Three parallel arrays indexed alike: display names, the codes stored in settings, and icons.
     * A language must be added to all three at the same position.
     */
    private String[] languages = {"English", "Русский", "Español" };
    private String[] languagesAbbreviation = {"en", "ru", "es"};
    Integer[] languageIcons = {R.drawable.en, R.drawable.ru, R.drawable.es};
    private SwitchCompat soundSwitcher;
    private SwitchCompat locationSwitcher;
    private SwitchCompat pushSwitcher;
    private TextView currentLanguage;
    private SettingsManager settingsManager;
    private TextView cacheStatus;
    private Button updateCacheButton;
    private View selectLanguageButton;

    /**
     * Storage key whose value is the course version the images were cached for. It holds 0 after a
     * run with failures and is absent (read as -1) if no run has finished.
     */
    private static final String CACHE_VERSION = "ImageCacheVersion";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_settings);
        // Fetched once here and used by view setup and every listener.
        settingsManager = getApp().getSettings();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentLanguage = (TextView)view.findViewById(R.id.current_language);
        currentLanguage.setText(settingsManager.getLanguage());
        // The stored code is mapped to its index in the abbreviations and shown by display name,
        // replacing the raw code set just above.
        currentLanguage.setText(languages[indexOfLanguageString(languagesAbbreviation, settingsManager.getLanguage())]);

        soundSwitcher = (SwitchCompat) view.findViewById(R.id.settings_sound);
        locationSwitcher = (SwitchCompat) view.findViewById(R.id.settings_location);
        pushSwitcher = (SwitchCompat) view.findViewById(R.id.settings_push);
        selectLanguageButton = view.findViewById(R.id.language_layout);

        // Listeners are attached before the stored values are applied, so a switch whose stored
        // value differs from its layout default fires onCheckedChanged here. For location, this
        // runs the permission prompt again.
        soundSwitcher.setOnCheckedChangeListener(this);
        locationSwitcher.setOnCheckedChangeListener(this);
        pushSwitcher.setOnCheckedChangeListener(this);
        // The language row is hidden entirely when localization is off, but its click listener is
        // still attached.
        selectLanguageButton.setVisibility(getApp().isLocalizationEnabled() ? View.VISIBLE : View.GONE);

        soundSwitcher.setChecked(settingsManager.isSoundEnabled());
        locationSwitcher.setChecked(settingsManager.isLocationEnabled());
        pushSwitcher.setChecked(settingsManager.isPushEnabled());

        cacheStatus = (TextView) view.findViewById(R.id.settings_cache_status);
        updateCacheButton = (Button) view.findViewById(R.id.settings_cache_button);

        // The cache views are optional in the layout, so both setup steps are guarded by null
        // checks.
        if (updateCacheButton != null) {
            updateCacheButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new task is created per click because an AsyncTask instance can be
                    // executed only once.
                    new UpdateImageCacheTask().execute();
                }
            });
        }

        selectLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.settings_languages_text);

                // The current language is preselected in the single-choice list.
                int selectedIndex = indexOfLanguageString(languagesAbbreviation, settingsManager.getLanguage());
                builder.setSingleChoiceItems(new LanguageSpinnerAdapter(getActivity(), R.layout.language_item, languages, languageIcons), selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The adapter lists languages in array order, so the clicked position
                        // indexes the matching code.
                        String languageAbbreviation = languagesAbbreviation[i];
                        settingsManager.setLanguage(languageAbbreviation);
                        setLocale(languageAbbreviation);
                    }
                });
                builder.show();
            }
        });

        if (cacheStatus != null) {
            updateCacheInfo();
        }
    }

    private void setCacheStatus(boolean isCached){
        // Success stores the current course version; any failure stores 0. Example: course version
        // 5 with 2 failed images stores 0, and updateCacheInfo then finds 0 ≠ 5 and 0 ≠ -1 and
        // shows outdated with an update button.
        int cachedVersion = isCached ? getApp().getCourseManager().getCourse().getVersion() : 0;
        getApp().getStorage().setInt(CACHE_VERSION, cachedVersion);
        // The task can finish after the view is gone, so the status is only redrawn while the
        // fragment is alive.
        if (isAlive())
            updateCacheInfo();
    }

    /**
     * Three states: stored version equal to the course version means ready, with the button
     * hidden. -1 (never cached) means none, with a download button. Any other value means
     * outdated, with an update button. Both unready states use the error colour.
     */
    private void updateCacheInfo() {
        int courseVersion = getApp().getCourseManager().getCourse().getVersion();
        int imagesVersion = getApp().getStorage().getInt(CACHE_VERSION, -1);

        int color;
        if(imagesVersion == courseVersion) {
            cacheStatus.setText(R.string.settings_cache_status_ready);
            color = R.color.app_primary_color;
            updateCacheButton.setVisibility(View.GONE);
        } else {
            if(imagesVersion == -1){
                cacheStatus.setText(R.string.settings_cache_status_none);
                updateCacheButton.setText(R.string.settings_cache_download);

            } else {
                cacheStatus.setText(R.string.settings_cache_status_outdated);
                updateCacheButton.setText(R.string.settings_cache_update);
            }
            updateCacheButton.setVisibility(View.VISIBLE);
            color = R.color.wrong_text;
        }
        cacheStatus.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean checked) {
        // One listener serves all three switches and tells them apart by reference.
        if (compoundButton == soundSwitcher) {
            settingsManager.setIsSoundEnabled(checked);
        }
        else if (compoundButton == locationSwitcher) {
            if (checked) {
                // Turning location on does not save true at once; the callback stores the
                // permission result and resets the switch to match it.
                getApp().getActivity().promptLocationPermissions(new AppActivity.PermissionRequestCallback() {
                    @Override
                    public void onResponse(boolean success, boolean canShowRationale) {
                        settingsManager.setIsLocationEnabled(success);
                        locationSwitcher.setChecked(success);
                        if (!success) {
                            // The permission reply can arrive after the fragment is detached; then
                            // no snackbar is built.
                            if (getActivity() == null) {
                                return;
                            }

                            final Snackbar snackbar = Snackbar.make(getView(), R.string.location_permission_rationale, Snackbar.LENGTH_LONG);
                            // When the system will no longer show a rationale, the text changes to
                            // the denied message and an action opens this app's system settings
                            // page.
                            if (!canShowRationale) {
                                snackbar.setText(R.string.location_permission_denied);
                                snackbar.setAction(R.string.permission_open_settings, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        Intent intent = new Intent();
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A package URI for this app's name selects its details
                                        // page; NEW_TASK lets the settings screen start as its own
                                        // task.
                                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                });

                            }
                            snackbar.show();
                        }
                    }
                });
            } else {
                // Turning location off needs no permission and is saved directly.
                settingsManager.setIsLocationEnabled(false);
            }
        }
        else if (compoundButton == pushSwitcher) {
            settingsManager.setIsPushEnabled(checked);
        }
    }

    public void setLocale(String lang) {
        // Resets the course, sets the new locale on the resources' configuration, updates the
        // app's context locale, then finishes the current activity and starts ProfileActivity so
        // the screens are rebuilt in the new language.
        getApp().resetCourse();
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        getApp().updateContextLocale();
        getApp().getActivity().finish();
        Intent refresh = new Intent(getContext(), ProfileActivity.class);
        startActivity(refresh);
    }

    /**
     * Returns the position of an exact equals match, or -1 when the code is not listed.
     */
    public int indexOfLanguageString(String[] abbreviations, String abbreviation) {
        List<String> list = Arrays.asList(abbreviations);
        return list.indexOf(abbreviation);
    }

    /**
     * Progress uses two kinds of update: an empty publishProgress means the total is known, and a
     * single value is the count cached so far. Only successes advance the bar, so with failures it
     * stops short. Example: 10 images with 2 failures ends at 8 of 10.
     */
    private class UpdateImageCacheTask extends AsyncTask<Void, Integer, Void>{
        private int totalImages;
        private int cachedImages;
        private int failedImages;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.setMode(LoadingDialog.MODE_INDETERMINATE);
            loadingDialog.show(getChildFragmentManager());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingDialog.dismiss();
            // Any failed image marks the whole cache as not ready.
            setCacheStatus(failedImages == 0);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // first update switches the dialog to a progress bar sized to the image count
            if(values.length == 0){
                loadingDialog.setMode(LoadingDialog.MODE_PROGRESS);
                loadingDialog.setMax(totalImages);
            } else loadingDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ImageExtractor imageExtractor = new ImageExtractor();
            List<Integer> images = imageExtractor.extractImages(getApp().getCourseManager().getCourse());
            // totalImages is set before the first publishProgress because onProgressUpdate reads
            // it to size the bar.
            totalImages = images.size();
            publishProgress();
            ImageManager imageManager = getApp().getImageManager();
            for(Integer imageId : images){
                try {
                    imageManager.cacheFile(imageId);
                    cachedImages++;
                } catch (Exception e){
                    // Any exception for one image is counted and the loop goes on with the next.
                    failedImages++;
                }
                publishProgress(cachedImages);
            }
            return null;
        }
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_settings;
    }

    @Override
    public boolean isMenuEnabled() {
        return true;
    }
}
