/*
 * Sends JSON POST requests to the configured service URL through a lazily created Volley queue and
 * parses the replies with Gson into ServiceResult subclasses. request captures the current access
 * token; when the service answers NOT_AUTHENTICATED, one Authenticate call is shared by all
 * waiting callers, which then retry with the new token or receive their original failure. The
 * token lives in memory and in StorageService, and any successful Authenticate reply that issues a
 * token replaces it. Transport and parse failures reach listeners as results carrying
 * ServiceError.NO_CONNECTION rather than through a separate error callback.
 */
package com.zenradex.core.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.zenradex.core.SettingsManager;
import com.zenradex.core.StorageService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebService {
    private static final String TOKEN_KEY = "access_token";
    /**
     * Error code for a rejected token; request compares ServiceError.getCode against it.
     */
    public static final int NOT_AUTHENTICATED = 1;
    private static final int TIMEOUT_MS = 30000;

    private final Context context;
    private final StorageService storage;
    private final SettingsManager settings;
    private final String clientId;
    private final String clientSecret;
    private final Gson gson;
    private RequestQueue queue;
    private String accessToken;
    private AuthenticationResolver authenticationResolver;
    /**
     * Told of every successful authentication that issues a token, whichever call triggered it.
     */
    private Response.Listener<AuthenticationResult> authenticationListener;
    /**
     * Non-null only while an Authenticate call is in flight; it collects every caller waiting on
     * that call so one renewal serves them all.
     */
    private List<Response.Listener<Boolean>> pendingAuthentication;

    public WebService(Context context, StorageService storage, SettingsManager settings, String clientId, String clientSecret) {
        // Keeps the application context when there is one, so the long-lived service and its queue
        // do not hold on to an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.storage = storage;
        this.settings = settings;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create();
        // Restores the token saved by setAccessToken, so requests after a restart are
        // authenticated.
        this.accessToken = storage.getString(TOKEN_KEY, null);
    }

    public void setAuthenticationResolver(AuthenticationResolver authenticationResolver) {
        this.authenticationResolver = authenticationResolver;
    }

    public void setAuthenticationListener(Response.Listener<AuthenticationResult> authenticationListener) {
        this.authenticationListener = authenticationListener;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, the network is assumed available.
        if (manager == null)
            return true;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Clears the token in memory and storage; later requests go without an Authorization header
     * until an Authenticate call issues a new one.
     */
    public void forceAuthentication() {
        setAccessToken(null);
    }

    public void forceAuthentication(String token, final Response.Listener<AuthenticationResult> listener) {
        // Sent with no header token; on success send stores the issued token and notifies the
        // authentication listener before this listener runs.
        send(AuthenticationResult.class, "Authenticate", authenticateParams(token), null, listener);
    }

    public <T extends ServiceResult> void request(final Class<T> resultClass, final String action, final ParamMap params, final Response.Listener<T> listener) {
        // Captured now so the reply can be compared with whatever accessToken holds when it
        // arrives.
        final String token = accessToken;
        send(resultClass, action, params, token, new Response.Listener<T>() {
            @Override
            public void onResponse(final T result) {
                ServiceError error = result.getError();
                // The result passes through unchanged unless a token was sent and the service
                // rejected it as not authenticated.
                if (token == null || error == null || error.getCode() != NOT_AUTHENTICATED) {
                    deliver(listener, result);
                    return;
                }
                // Another call renewed or cleared the token while this one was in flight: resend
                // with the new token, or deliver the failure if it was cleared.
                if (!token.equals(accessToken)) {
                    if (accessToken != null)
                        send(resultClass, action, params, accessToken, listener);
                    else
                        deliver(listener, result);
                    return;
                }
                // The rejected token is still current, so renew it; a retry resends with
                // accessToken as updated by the Authenticate reply, otherwise the original failure
                // is delivered.
                reauthenticate(token, new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean retry) {
                        if (retry)
                            send(resultClass, action, params, accessToken, listener);
                        else
                            deliver(listener, result);
                    }
                });
            }
        });
    }

    private void reauthenticate(final String token, Response.Listener<Boolean> then) {
        // An Authenticate call is already running, so this caller waits for its outcome instead of
        // sending another.
        if (pendingAuthentication != null) {
            pendingAuthentication.add(then);
            return;
        }
        pendingAuthentication = new ArrayList<>();
        pendingAuthentication.add(then);
        send(AuthenticationResult.class, "Authenticate", authenticateParams(token), null, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                ServiceError error = result.getError();
                // On an operation fault with bit 1 set, the old token is cleared, but only while
                // it is still current, so a token issued meanwhile survives.
                if (error != null && error.isOperationFault() && error.hasFault(1) && token.equals(accessToken))
                    setAccessToken(null);
                // Success retries every waiter; without a resolver, a failure ends their wait with
                // no retry.
                if (result.isSuccessful() || authenticationResolver == null) {
                    finishAuthentication(result.isSuccessful());
                    return;
                }
                authenticationResolver.resolve(result, new AuthenticationResolver.Listener() {
                    @Override
                    public void onResult(int resolution) {
                        // Outcomes 1 and 2 retry the waiters; any other value delivers their
                        // original failures.
                        finishAuthentication(resolution == 1 || resolution == 2);
                    }
                });
            }
        });
    }

    private void finishAuthentication(boolean retry) {
        // Swapping the list out before notifying means a waiter whose retry is rejected again
        // starts a fresh Authenticate call instead of joining the finished one.
        List<Response.Listener<Boolean>> waiters = pendingAuthentication;
        pendingAuthentication = null;
        for (Response.Listener<Boolean> waiter : waiters)
            waiter.onResponse(retry);
    }

    /**
     * Client credentials travel in the JSON body with the token to renew, which may be null.
     */
    private ParamMap authenticateParams(String token) {
        return ParamMap.create()
                .add("clientId", clientId)
                .add("clientSecret", clientSecret)
                .add("accessToken", token);
    }

    /**
     * The single place the token changes, keeping memory and storage in step; null removes the
     * stored key.
     */
    private void setAccessToken(String token) {
        accessToken = token;
        if (token == null)
            storage.remove(TOKEN_KEY);
        else
            storage.setString(TOKEN_KEY, token);
    }

    private <T extends ServiceResult> void send(final Class<T> resultClass, String action, ParamMap params, String token, final Response.Listener<T> listener) {
        String base = settings.getServiceUrl();
        // Ensures one slash between base and action: a base ending in 'api' becomes 'api/' and
        // then 'api/Authenticate'.
        if (!base.endsWith("/"))
            base += "/";
        // Null params still send an empty JSON object as the body.
        String body = gson.toJson(params != null ? params : new ParamMap());
        ServiceRequest<T> request = new ServiceRequest<>(base + action, body, token, resultClass,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T result) {
                        // A successful authentication result that carries a token, from either
                        // Authenticate path, updates the stored token before the caller's listener
                        // sees it.
                        if (result instanceof AuthenticationResult && result.isSuccessful()) {
                            String issued = ((AuthenticationResult) result).getAccessToken();
                            if (issued != null) {
                                setAccessToken(issued);
                                if (authenticationListener != null)
                                    authenticationListener.onResponse((AuthenticationResult) result);
                            }
                        }
                        deliver(listener, result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley failures, including timeouts and ParseErrors from
                        // parseNetworkResponse, become a new result of the requested class
                        // carrying NO_CONNECTION, so listeners handle one callback shape.
                        T result = newResult(resultClass);
                        result.setError(ServiceError.NO_CONNECTION);
                        deliver(listener, result);
                    }
                });
        getQueue().add(request);
    }

    /**
     * Listeners are optional; with a null listener the result is dropped.
     */
    private <T> void deliver(Response.Listener<T> listener, T result) {
        if (listener != null)
            listener.onResponse(result);
    }

    private RequestQueue getQueue() {
        // Created on first send, so constructing the service starts no Volley threads.
        if (queue == null)
            queue = Volley.newRequestQueue(context);
        return queue;
    }

    private static <T extends ServiceResult> T newResult(Class<T> resultClass) {
        try {
            // Needs an accessible no-argument constructor on the result class, otherwise the
            // failure path throws IllegalStateException instead of delivering.
            return resultClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + resultClass.getName(), e);
        }
    }

    /**
     * Volley request that posts a prepared JSON body with an optional Authorization token and
     * parses the reply into the requested result class.
     */
    private class ServiceRequest<T extends ServiceResult> extends Request<T> {
        private final String body;
        private final String token;
        private final Class<T> resultClass;
        private final Response.Listener<T> listener;

        ServiceRequest(String url, String body, String token, Class<T> resultClass,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(Method.POST, url, errorListener);
            this.body = body;
            this.token = token;
            this.resultClass = resultClass;
            this.listener = listener;
            setShouldCache(false);
            // One attempt with a 30 second timeout and zero retries, so a slow call fails rather
            // than being resent; the backoff factor has no effect with no retries.
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            try {
                return body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            // The token is sent as the header value with no scheme prefix; a null token sends no
            // header, as on Authenticate calls.
            if (token != null)
                headers.put("Authorization", token);
            return headers;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                String type = response.headers != null ? response.headers.get("Content-Type") : null;
                // BinaryResult requests take any non-JSON body as raw bytes; a JSON reply is still
                // parsed normally, so its error field can be filled.
                if (resultClass == BinaryResult.class && (type == null || !type.startsWith("application/json"))) {
                    BinaryResult binary = new BinaryResult();
                    binary.setBody(response.data);
                    // No cache entry is supplied because caching is off for these requests.
                    return Response.success(resultClass.cast(binary), null);
                }
                // Decodes with the charset named in the headers, defaulting to UTF-8.
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                T result = gson.fromJson(new String(response.data, Charset.forName(charset)), resultClass);
                // Gson returns null for an empty body, and that is reported as a parse error.
                if (result == null)
                    return Response.error(new ParseError(response));
                return Response.success(result, null);
            } catch (RuntimeException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T result) {
            listener.onResponse(result);
        }
    }

    /** Dates travel as epoch milliseconds. */
    public static class DateAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // A null Date becomes JSON null; otherwise the millisecond count is written, so the
            // epoch start writes 0.
            if (value == null)
                out.nullValue();
            else
                out.value(value.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            // JSON null must be consumed with nextNull, or the reader would stay on that token.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return new Date(in.nextLong());
        }
    }
}
