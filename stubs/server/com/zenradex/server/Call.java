/* Stand-in server (not part of the app): one action call, its JSON params and the caller's session. */
package com.zenradex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class Call {
    final JsonObject params;
    final String token;
    private final JsonObject user;

    Call(Store store, JsonObject params, String token) {
        this.params = params;
        this.token = token;
        Integer userId = token == null ? null : store.sessions.get(token);
        this.user = userId == null ? null : store.find("users", userId);
    }

    /** The logged-in user, or null. */
    JsonObject user() {
        return user;
    }

    int viewerId() {
        return user == null ? 0 : Store.i(user, "id");
    }

    JsonObject requireUser() {
        if (user == null)
            throw new Fault(Fault.NOT_AUTHENTICATED, 0);
        return user;
    }

    boolean has(String key) {
        JsonElement e = params.get(key);
        return e != null && !e.isJsonNull();
    }

    String str(String key) {
        return has(key) ? params.get(key).getAsString() : null;
    }

    String text(String key) {
        String value = str(key);
        return value == null ? "" : value.trim();
    }

    int integer(String key, int def) {
        return has(key) ? params.get(key).getAsInt() : def;
    }

    /** An int param that may be absent or null. */
    Integer optional(String key) {
        return has(key) ? params.get(key).getAsInt() : null;
    }

    boolean bool(String key, boolean def) {
        return has(key) ? params.get(key).getAsBoolean() : def;
    }

    double number(String key, double def) {
        return has(key) ? params.get(key).getAsDouble() : def;
    }

    List<String> strings(String key) {
        List<String> values = new ArrayList<>();
        if (has(key) && params.get(key).isJsonArray())
            for (JsonElement e : params.getAsJsonArray(key))
                if (!e.isJsonNull())
                    values.add(e.getAsString());
        return values;
    }

    List<Integer> ints(String key) {
        List<Integer> values = new ArrayList<>();
        if (has(key) && params.get(key).isJsonArray())
            for (JsonElement e : params.getAsJsonArray(key))
                values.add(e.getAsInt());
        return values;
    }

    JsonArray array(String key) {
        return has(key) && params.get(key).isJsonArray() ? params.getAsJsonArray(key) : new JsonArray();
    }
}
