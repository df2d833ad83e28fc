/*
 * Finds accounts signed in to other installed apps that answer the same query broadcast, and
 * refreshes a chosen account's token. queryAccounts sends a query to one receiver in each other
 * package, then waits for all answers or a timeout before finishQuery reports the accounts found;
 * requestSession asks one package again. Answers arrive through answerReceiver, which is
 * registered only while a query or session request is open, and onAnswer feeds each answer into
 * both the running query and any waiting session request. answerQuery is the other side of the
 * exchange: it replies to another app's query with this app's signed-in user.
 */
package com.zenradex.app.xapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zenradex.app.App;
import com.zenradex.core.UserManager;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sign-in with the account of another installed Zenradex app: a query goes to the XAppReceiver of
 * each other app, which answers the asking package with its signed-in user (or with nothing).
 */
public class XAppManager {
    static final String ACTION_QUERY = "com.zenradex.xapp.QUERY";
    static final String ACTION_ANSWER = "com.zenradex.xapp.ANSWER";
    static final String PERMISSION = "com.zenradex.permission.XAPP";

    private static final String EXTRA_PACKAGE = "package";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_AVATAR_URL = "avatar_url";
    private static final String EXTRA_ACCESS_TOKEN = "access_token";
    /**
     * The wait for answers in milliseconds, passed to postDelayed for both queries and session
     * requests.
     */
    private static final long ANSWER_TIMEOUT = 3000;
    // read by UserManager.isXAppAvailable()
    private static final String XAPP_AVAILABLE_KEY = "xapp_available";

    private final App app;
    private final WebService webService;
    /**
     * Timeouts and the no-receiver callbacks are posted to the main thread, which is also where
     * answerReceiver, registered without a handler, receives answers.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final List<QueryListener> queryListeners = new ArrayList<>();
    /**
     * accounts outlives each query and is cut down at the end of every query to the users found;
     * found collects the users of the running query.
     */
    private final List<User> accounts = new ArrayList<>();
    private final List<User> found = new ArrayList<>();
    /**
     * Packages queried but not yet answered; when this set empties, the query finishes early.
     */
    private final Set<String> queriedPackages = new HashSet<>();
    /**
     * At most one open session request per package; each request is also the Runnable posted as
     * its own timeout.
     */
    private final Map<String, SessionRequest> sessionRequests = new HashMap<>();
    private boolean isQuerying;
    private boolean isRegistered;

    private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAnswer(intent);
        }
    };

    private final Runnable queryTimeout = new Runnable() {
        @Override
        public void run() {
            finishQuery();
        }
    };

    public XAppManager(App app, WebService webService) {
        this.app = app;
        this.webService = webService;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public List<User> getAccounts() {
        // A copy, so callers cannot change the stored list.
        return new ArrayList<>(accounts);
    }

    public void queryAccounts(QueryListener listener) {
        queryListeners.add(listener);
        queryAccounts();
    }

    public void queryAccounts() {
        // A query already running is not restarted, but a QueryListener added through the other
        // overload still gets this query's result.
        if (isQuerying)
            return;
        isQuerying = true;
        found.clear();
        queriedPackages.clear();

        List<ComponentName> receivers = findReceivers(null);
        // With no other app to ask, finishQuery is posted rather than called, so listeners hear
        // the empty result after this call returns; isQuerying stays true until then.
        if (receivers.isEmpty()) {
            handler.post(queryTimeout);
            return;
        }
        register();
        for (ComponentName receiver : receivers) {
            queriedPackages.add(receiver.getPackageName());
            sendQuery(receiver);
        }
        // Ends the query after the timeout even if some packages never answer.
        handler.postDelayed(queryTimeout, ANSWER_TIMEOUT);
    }

    // asks the user's app again for its current token; without an answer in time, the last known one is used
    public void requestSession(final User user, final SessionListener listener) {
        // Only the app the user was found in is asked.
        List<ComponentName> receivers = findReceivers(user.packageName);
        if (receivers.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If that app is not installed, the listener gets null, posted so it is never
                    // called from inside requestSession.
                    listener.onSessionResponse(null);
                }
            });
            return;
        }
        SessionRequest request = new SessionRequest(user, listener);
        SessionRequest previous = sessionRequests.put(request.packageName, request);
        // A new request for the same package replaces the old one: the old timeout is cancelled,
        // and the old listener gets its last known token right away.
        if (previous != null) {
            handler.removeCallbacks(previous);
            previous.listener.onSessionResponse(previous.user.accessToken);
        }
        register();
        sendQuery(receivers.get(0));
        handler.postDelayed(request, ANSWER_TIMEOUT);
    }

    void answerQuery(Intent query) {
        String requester = query.getStringExtra(EXTRA_PACKAGE);
        // Queries without a sender package, or sent by this app, get no answer.
        if (requester == null || requester.equals(app.getPackageName()))
            return;

        Intent answer = new Intent(ACTION_ANSWER);
        // The answer is addressed to the asking package only, and because it is sent with
        // PERMISSION, receivers there must hold that permission.
        answer.setPackage(requester);
        answer.putExtra(EXTRA_PACKAGE, app.getPackageName());
        UserManager userManager = app.getUserManager();
        String accessToken = webService.getAccessToken();
        // User fields and the token are added only when a user is signed in and has a token;
        // otherwise the answer carries just the package, which the asker counts as an answer with
        // no account.
        if (userManager.isAuthenticated() && accessToken != null) {
            answer.putExtras(XAppReceiver.getExtras());
            answer.putExtra(EXTRA_ID, userManager.getId());
            answer.putExtra(EXTRA_NAME, userManager.getName());
            answer.putExtra(EXTRA_EMAIL, userManager.getEmail());
            answer.putExtra(EXTRA_AVATAR_URL, userManager.getAvatarUrl());
            answer.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        }
        app.sendBroadcast(answer, PERMISSION);
    }

    private List<ComponentName> findReceivers(String packageName) {
        Intent intent = new Intent(ACTION_QUERY);
        if (packageName != null)
            intent.setPackage(packageName);
        List<ComponentName> receivers = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            String receiverPackage = info.activityInfo.packageName;
            // Skips this app and keeps one receiver per package, the first one the package manager
            // lists.
            if (receiverPackage.equals(app.getPackageName()) || !packages.add(receiverPackage))
                continue;
            receivers.add(new ComponentName(receiverPackage, info.activityInfo.name));
        }
        return receivers;
    }

    private void sendQuery(ComponentName receiver) {
        Intent intent = new Intent(ACTION_QUERY);
        // An explicit component, so exactly this receiver gets the query.
        intent.setComponent(receiver);
        intent.putExtra(EXTRA_PACKAGE, app.getPackageName());
        app.sendBroadcast(intent, PERMISSION);
    }

    private void onAnswer(Intent answer) {
        String packageName = answer.getStringExtra(EXTRA_PACKAGE);
        // An answer without a package cannot be matched to a query or request and is dropped.
        if (packageName == null)
            return;

        User user = null;
        String accessToken = answer.getStringExtra(EXTRA_ACCESS_TOKEN);
        // A token marks a signed-in user; merge returns the instance kept in accounts, so that
        // same object is used below.
        if (accessToken != null) {
            user = new User();
            user.id = answer.getIntExtra(EXTRA_ID, 0);
            user.name = answer.getStringExtra(EXTRA_NAME);
            user.email = answer.getStringExtra(EXTRA_EMAIL);
            user.avatarUrl = answer.getStringExtra(EXTRA_AVATAR_URL);
            user.accessToken = accessToken;
            user.packageName = packageName;
            user = merge(user);
        }

        // The answer only counts if a query is running and this package was still awaited, so a
        // late or repeated answer is ignored here.
        if (isQuerying && queriedPackages.remove(packageName)) {
            if (user != null && !found.contains(user))
                found.add(user);
            // When every asked package has answered before the timeout, the query finishes now,
            // which also cancels the timeout.
            if (queriedPackages.isEmpty())
                finishQuery();
        }

        SessionRequest request = sessionRequests.remove(packageName);
        if (request != null) {
            handler.removeCallbacks(request);
            // User equality is by id, so the token is passed on only if the app still has the
            // requested account signed in; a different account, or none, gives null.
            boolean sameUser = user != null && user.equals(request.user);
            request.listener.onSessionResponse(sameUser ? user.accessToken : null);
        }
        unregisterIfIdle();
    }

    private User merge(User user) {
        // For an unknown id, the user is added and listeners hear onAccountFound. For a known id,
        // the stored instance takes the new fields and keeps its identity for anyone holding it,
        // and listeners hear onAccountUpdated.
        int index = accounts.indexOf(user);
        if (index == -1) {
            accounts.add(user);
            // Iterates over a copy, so a listener may remove itself during the callback.
            for (Listener listener : new ArrayList<>(listeners))
                listener.onAccountFound(user);
            return user;
        }
        User known = accounts.get(index);
        known.name = user.name;
        known.email = user.email;
        known.avatarUrl = user.avatarUrl;
        known.accessToken = user.accessToken;
        known.packageName = user.packageName;
        for (Listener listener : new ArrayList<>(listeners))
            listener.onAccountUpdated(known);
        return known;
    }

    private void finishQuery() {
        // The timeout is cancelled first so that a finish caused by answers leaves none pending;
        // the check below makes a second call do nothing.
        handler.removeCallbacks(queryTimeout);
        if (!isQuerying)
            return;
        isQuerying = false;
        queriedPackages.clear();
        // Accounts not found in this query are dropped, compared by id.
        accounts.retainAll(found);
        app.getStorage().setBoolean(XAPP_AVAILABLE_KEY, !found.isEmpty());
        unregisterIfIdle();

        List<User> result = new ArrayList<>(found);
        for (Listener listener : new ArrayList<>(listeners))
            listener.onQueryEnded(result);
        List<QueryListener> pending = new ArrayList<>(queryListeners);
        // The list is cleared before the calls, so a QueryListener that starts a new query is
        // queued for that query instead of getting this result.
        queryListeners.clear();
        for (QueryListener listener : pending)
            listener.onQueryEnded(result);
    }

    private void register() {
        if (isRegistered)
            return;
        IntentFilter filter = new IntentFilter(ACTION_ANSWER);
        // From TIRAMISU on, a receiver registered at runtime must be marked as exported or not;
        // this one is exported because answers come from other apps, and the PERMISSION argument
        // only lets through senders that hold it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            app.registerReceiver(answerReceiver, filter, PERMISSION, null, Context.RECEIVER_EXPORTED);
        else
            app.registerReceiver(answerReceiver, filter, PERMISSION, null);
        isRegistered = true;
    }

    private void unregisterIfIdle() {
        // The receiver is unregistered only when no query runs and no session request waits,
        // because both share it.
        if (isRegistered && !isQuerying && sessionRequests.isEmpty()) {
            app.unregisterReceiver(answerReceiver);
            isRegistered = false;
        }
    }

    private class SessionRequest implements Runnable {
        private final User user;
        private final String packageName;
        private final SessionListener listener;

        SessionRequest(User user, SessionListener listener) {
            this.user = user;
            this.packageName = user.packageName;
            this.listener = listener;
        }

        @Override
        public void run() {
            // A request that was replaced or already answered is no longer mapped to itself, so a
            // late run does nothing.
            if (sessionRequests.get(packageName) != this)
                return;
            sessionRequests.remove(packageName);
            unregisterIfIdle();
            // No fresh answer arrived in time, so the token known from before is returned.
            listener.onSessionResponse(user.accessToken);
        }
    }

    public static class User {
        private int id;
        private String name;
        private String email;
        private String avatarUrl;
        private String accessToken;
        private String packageName;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        @Override
        public boolean equals(Object o) {
            // Two accounts are the same when their ids are equal, whatever their other fields;
            // indexOf, contains and retainAll on the lists rely on this.
            return o instanceof User && ((User) o).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    public interface QueryListener {
        void onQueryEnded(List<User> users);
    }

    public interface Listener extends QueryListener {
        void onAccountFound(User user);

        void onAccountUpdated(User user);
    }

    public interface SessionListener {
        void onSessionResponse(String token);
    }
}
