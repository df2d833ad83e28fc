/*
 * Keeps the signed-in user's profile in memory and in storage, and sends the account requests
 * (login, registration, token login, email and profile changes, logout) through the web service.
 * Successful authentication replies go through authenticated, whether they come from these
 * requests or from the web service's own authentication listener. That method either refreshes the
 * held profile or signs a new user in. A session counter is bumped on each sign-in and logout, so
 * callbacks of requests sent earlier drop their results. State listeners hear login, logout and
 * user changes, and profile listeners hear profile refreshes.
 */
package com.zenradex.core;

import com.android.volley.Response;
import com.zenradex.core.models.Profile;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProfileResult;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

public class UserManager {
    /**
     * Storage keys for the saved profile, the id of the last user who signed in (compared in
     * signIn to detect a different user), and the flag read by isXAppAvailable.
     */
    private static final String PROFILE_KEY = "user_profile";
    private static final String LAST_USER_KEY = "last_user_id";
    private static final String XAPP_AVAILABLE_KEY = "xapp_available";

    /**
     * State codes passed to Listener.onStateChanged; when the signed-in user differs from the last
     * stored one, listeners get STATE_USER_CHANGED before STATE_LOGGED_IN.
     */
    public static final int STATE_LOGGED_OUT = 0;
    public static final int STATE_LOGGED_IN = 1;
    public static final int STATE_USER_CHANGED = 3;

    private final WebService webService;
    private final StorageService storage;
    private final List<Listener> listeners = new ArrayList<>();
    private final List<ProfileListener> profileListeners = new ArrayList<>();
    /**
     * Null while no one is signed in; isAuthenticated and every getter below key off this field.
     */
    private Profile profile;
    /**
     * Incremented by signIn and logout; request callbacks capture it when sending and ignore a
     * successful result if it has changed since, so a late reply meant for the previous user
     * cannot overwrite the new profile.
     */
    private int session;

    public UserManager(WebService webService, StorageService storage) {
        this.webService = webService;
        this.storage = storage;
        // A restored profile is kept only if its id is positive; one with id 0 or below counts as
        // signed out.
        profile = storage.getObject(PROFILE_KEY, Profile.class);
        if (profile != null && profile.getId() <= 0)
            profile = null;
        // Authentication results the web service delivers by itself are handled exactly like login
        // replies.
        webService.setAuthenticationListener(new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                authenticated(result);
            }
        });
    }

    /**
     * Adding a listener that is already present does nothing, so it is notified once and one
     * removeListener call removes it.
     */
    public void addListener(Listener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addListener(ProfileListener listener) {
        if (!profileListeners.contains(listener))
            profileListeners.add(listener);
    }

    public void removeListener(ProfileListener listener) {
        profileListeners.remove(listener);
    }

    public boolean isAuthenticated() {
        return profile != null;
    }

    /**
     * Returns 0 when signed out; valid ids are positive, so comparisons against this never match a
     * real user in that state.
     */
    public int getId() {
        return profile != null ? profile.getId() : 0;
    }

    public String getName() {
        return profile != null ? profile.getName() : null;
    }

    public String getEmail() {
        return profile != null ? profile.getEmail() : null;
    }

    public boolean hasAvatar() {
        return profile != null && profile.hasAvatar();
    }

    public String getAvatarUrl() {
        return profile != null ? profile.getAvatarUrl() : null;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Only reported while signed out; with a user signed in this is false whatever is stored.
     */
    public boolean isXAppAvailable() {
        return !isAuthenticated() && storage.getBoolean(XAPP_AVAILABLE_KEY, false);
    }

    /**
     * Like register and loginWithAccessToken, this goes through authenticate, so a successful
     * reply signs the user in before the caller's listener runs.
     */
    public void login(String email, String password, Response.Listener<AuthenticationResult> listener) {
        authenticate("Login", ParamMap.create()
                .add("email", email)
                .add("password", password), listener);
    }

    public void register(String email, String name, String password, Response.Listener<AuthenticationResult> listener) {
        authenticate("Register", ParamMap.create()
                .add("email", email)
                .add("name", name)
                .add("password", password), listener);
    }

    public void loginWithAccessToken(String service, String accessToken, String extra, Response.Listener<AuthenticationResult> listener) {
        authenticate("LoginWithAccessToken", ParamMap.create()
                .add("service", service)
                .add("accessToken", accessToken)
                .add("extra", extra), listener);
    }

    /**
     * On success, if the session is unchanged and a profile is still held, the returned user
     * replaces the profile when it has the same id; otherwise only the email is patched locally.
     * The caller's listener always gets the result, even when the local profile is left alone.
     */
    public void changeEmail(final String newEmail, final Response.Listener<AuthenticationResult> listener) {
        final int requestSession = session;
        webService.request(AuthenticationResult.class, "ChangeEmail", ParamMap.create().add("newEmail", newEmail),
                new Response.Listener<AuthenticationResult>() {
                    @Override
                    public void onResponse(AuthenticationResult result) {
                        if (result.isSuccessful() && requestSession == session && profile != null) {
                            if (result.getUser() != null && result.getUser().getId() == profile.getId())
                                profile = result.getUser();
                            else
                                profile.setEmail(newEmail);
                            saveProfile();
                            notifyUpdate();
                        }
                        if (listener != null)
                            listener.onResponse(result);
                    }
                });
    }

    /**
     * This overload sends the new email with credentials as an authentication request, so its
     * reply passes through authenticated like a login and signs in a different user if the
     * returned id differs.
     */
    public void changeEmail(String newEmail, String email, String password, Response.Listener<AuthenticationResult> listener) {
        authenticate("ChangeEmail", ParamMap.create()
                .add("newEmail", newEmail)
                .add("email", email)
                .add("password", password), listener);
    }

    /**
     * The logout request has no listener, so its result is not used.
     */
    public void logout() {
        webService.request(ServiceResult.class, "Logout", null, null);
        webService.forceAuthentication();
        // Bumped before the profile check, so pending callbacks are dropped even when no one was
        // signed in.
        session++;
        // STATE_LOGGED_OUT fires only when a profile was actually held. LAST_USER_KEY is kept, so
        // signing the same user back in does not fire STATE_USER_CHANGED.
        if (profile == null)
            return;
        setProfile(null);
        fireStateChanged(STATE_LOGGED_OUT);
    }

    /**
     * A loaded profile with the current id refreshes it in place. A different id goes through
     * signIn as a new user, and so does any profile while signed out, when getId is 0. Results
     * from an earlier session are ignored but still passed to the listener.
     */
    public void updateProfile(final Response.Listener<ProfileResult> listener) {
        final int requestSession = session;
        webService.request(ProfileResult.class, "GetUserProfile", null, new Response.Listener<ProfileResult>() {
            @Override
            public void onResponse(ProfileResult result) {
                Profile loaded = result.getProfile();
                if (result.isSuccessful() && loaded != null && requestSession == session) {
                    if (loaded.getId() == getId()) {
                        profile = loaded;
                        saveProfile();
                        notifyUpdate();
                    } else {
                        signIn(loaded);
                    }
                }
                if (listener != null)
                    listener.onResponse(result);
            }
        });
    }

    /**
     * The listener's type is ServiceResult, yet it receives the ProfileResult. If ids match, the
     * server's profile is used; otherwise only non-null email and name are patched into the held
     * one. The password is never stored locally.
     */
    public void updateProfile(final String email, final String name, String password, final Response.Listener<ServiceResult> listener) {
        final int requestSession = session;
        webService.request(ProfileResult.class, "UpdateProfile", ParamMap.create()
                .add("email", email)
                .add("name", name)
                .add("password", password), new Response.Listener<ProfileResult>() {
            @Override
            public void onResponse(ProfileResult result) {
                if (result.isSuccessful() && requestSession == session && profile != null) {
                    Profile updated = result.getProfile();
                    if (updated != null && updated.getId() == profile.getId()) {
                        profile = updated;
                    } else {
                        if (email != null)
                            profile.setEmail(email);
                        if (name != null)
                            profile.setName(name);
                    }
                    saveProfile();
                }
                if (listener != null)
                    listener.onResponse(result);
            }
        });
    }

    /**
     * Saves first, then calls each profile listener with the current profile. It iterates over a
     * copy, so a listener may add or remove listeners during the callback.
     */
    public void notifyUpdate() {
        saveProfile();
        for (ProfileListener listener : new ArrayList<>(profileListeners))
            listener.onProfileUpdated(profile);
    }

    /**
     * authenticated runs before the caller's listener, so by the time that listener sees a
     * success, getProfile already reflects it.
     */
    private void authenticate(String action, ParamMap params, final Response.Listener<AuthenticationResult> listener) {
        webService.request(AuthenticationResult.class, action, params, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                authenticated(result);
                if (listener != null)
                    listener.onResponse(result);
            }
        });
    }

    /**
     * Failures and results without a user whose id is positive are ignored, and so is the very
     * object already held. With id 42 held, a result for user 42 replaces the profile and notifies
     * profile listeners, but fires no state change. A result for user 57, or any user while signed
     * out, goes to signIn.
     */
    private void authenticated(AuthenticationResult result) {
        if (!result.isSuccessful() || result.getUser() == null || result.getUser().getId() <= 0)
            return;
        Profile user = result.getUser();
        if (user == profile)
            return;
        if (user.getId() == getId()) {
            profile = user;
            notifyUpdate();
            return;
        }
        signIn(user);
    }

    /**
     * The session is bumped first to drop callbacks of the previous user. The last user id is read
     * before being overwritten: last 42 and new 57 fire STATE_USER_CHANGED, then STATE_LOGGED_IN,
     * then the profile update. Last 42 and new 42 fire only STATE_LOGGED_IN and the update.
     */
    private void signIn(Profile user) {
        session++;
        setProfile(user);
        int lastUserId = storage.getInt(LAST_USER_KEY, 0);
        storage.setInt(LAST_USER_KEY, user.getId());
        if (lastUserId != user.getId())
            fireStateChanged(STATE_USER_CHANGED);
        fireStateChanged(STATE_LOGGED_IN);
        notifyUpdate();
    }

    private void setProfile(Profile profile) {
        this.profile = profile;
        saveProfile();
    }

    private void saveProfile() {
        storage.setObject(PROFILE_KEY, profile);
    }

    /**
     * Iterates over a copy so listeners can unregister while being notified.
     */
    private void fireStateChanged(int state) {
        for (Listener listener : new ArrayList<>(listeners))
            listener.onStateChanged(this, state);
    }

    /**
     * Receives one of the STATE_ constants along with the manager that fired it.
     */
    public interface Listener {
        void onStateChanged(UserManager userManager, int state);
    }

    /**
     * Called from notifyUpdate with the profile held at that moment.
     */
    public interface ProfileListener {
        void onProfileUpdated(Profile profile);
    }
}
