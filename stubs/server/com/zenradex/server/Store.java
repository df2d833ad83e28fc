/*
 * Stand-in server (not part of the app): the in-memory data, seeded from data.json.
 * Entities are kept as JSON objects whose public keys are the app models' field names;
 * server-only keys (passwordHash, votesBy, followers ...) are stripped by the view methods.
 */
package com.zenradex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<String> TABLES = Arrays.asList("courses", "achievements", "users", "posts",
            "comments", "forum", "codes", "samples", "contests", "notifications");
    private static final Set<String> DATE_KEYS = new HashSet<>(Arrays.asList("date", "modifiedDate",
            "lastUpdate", "expireDate", "unlockDate", "registered"));
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final List<JsonObject> outbox = new ArrayList<>();
    final Map<Integer, byte[]> avatars = new HashMap<>();
    public final Map<String, Integer> devices = new HashMap<>();
    final List<JsonObject> locations = new ArrayList<>();
    int[] levels;
    private final List<JsonObject> clients = new ArrayList<>();
    private final Map<String, Integer> lastIds = new HashMap<>();

    static Store load(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        Store store = new Store();
        for (String name : TABLES) {
            List<JsonObject> rows = new ArrayList<>();
            if (root.has(name))
                for (JsonElement e : root.getAsJsonArray(name)) {
                    convertDates(e);
                    rows.add(e.getAsJsonObject());
                }
            store.tables.put(name, rows);
        }
        JsonArray levels = root.getAsJsonArray("levels");
        store.levels = new int[levels.size()];
        for (int n = 0; n < store.levels.length; n++)
            store.levels[n] = levels.get(n).getAsInt();
        for (JsonElement client : root.getAsJsonArray("clients"))
            store.clients.add(client.getAsJsonObject());
        for (JsonObject user : store.table("users")) {
            if (user.has("password"))
                setPassword(user, user.remove("password").getAsString());
        }
        return store;
    }

    /** Seed dates are ISO-8601 or relative to the start ("-3d", "+2d", "-5h", "-30m"); kept as epoch ms. */
    private static void convertDates(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray())
                convertDates(e);
        } else if (element.isJsonObject()) {
            JsonObject o = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
                JsonElement v = entry.getValue();
                if (DATE_KEYS.contains(entry.getKey()) && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString())
                    entry.setValue(new JsonPrimitive(parseDate(v.getAsString())));
                else if (entry.getKey().equals("unlocked") && v.isJsonObject())
                    for (Map.Entry<String, JsonElement> date : v.getAsJsonObject().entrySet())
                        date.setValue(new JsonPrimitive(parseDate(date.getValue().getAsString())));
                else
                    convertDates(v);
            }
        }
    }

    private static long parseDate(String text) {
        if (!text.matches("[+-]\\d+[dhm]"))
            return Instant.parse(text).toEpochMilli();
        long amount = Long.parseLong(text.substring(0, text.length() - 1).replace("+", ""));
        char unit = text.charAt(text.length() - 1);
        long minutes = unit == 'd' ? 24 * 60 : unit == 'h' ? 60 : 1;
        return System.currentTimeMillis() + amount * minutes * 60 * 1000;
    }

    List<JsonObject> table(String name) {
        return tables.get(name);
    }

    JsonObject find(String table, int id) {
        for (JsonObject row : table(table))
            if (i(row, "id") == id)
                return row;
        return null;
    }

    JsonObject require(String table, int id) {
        JsonObject row = find(table, id);
        if (row == null)
            throw Fault.notFound();
        return row;
    }

    int nextId(String table) {
        Integer last = lastIds.get(table);
        if (last == null) {
            last = 0;
            for (JsonObject row : table(table))
                last = Math.max(last, i(row, "id"));
        }
        lastIds.put(table, last + 1);
        return last + 1;
    }

    JsonObject insert(String table, JsonObject row) {
        row.addProperty("id", nextId(table));
        table(table).add(row);
        return row;
    }

    boolean isClient(String clientId, String clientSecret) {
        for (JsonObject client : clients)
            if (s(client, "clientId").equals(clientId) && s(client, "clientSecret").equals(clientSecret))
                return true;
        return false;
    }

    JsonObject userByEmail(String email) {
        for (JsonObject user : table("users"))
            if (s(user, "email").equalsIgnoreCase(email))
                return user;
        return null;
    }

    int levelFor(int xp) {
        int level = 0;
        for (int threshold : levels)
            if (xp >= threshold)
                level++;
        return Math.max(level, 1);
    }

    String newToken() {
        return randomString(32);
    }

    static String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < length; n++)
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    static void setPassword(JsonObject user, String password) {
        String salt = randomString(16);
        user.addProperty("salt", salt);
        user.addProperty("passwordHash", hash(salt + password));
    }

    static boolean checkPassword(JsonObject user, String password) {
        return user.has("passwordHash") && password != null
                && hash(s(user, "salt") + password).equals(s(user, "passwordHash"));
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- JSON helpers

    static int i(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static long l(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean b(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** The array under key, created when missing. */
    static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray())
            o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    /** The object under key, created when missing. */
    static JsonObject obj(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject())
            o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    static Set<Integer> intSet(JsonObject o, String key) {
        Set<Integer> set = new HashSet<>();
        for (JsonElement e : arr(o, key))
            set.add(e.getAsInt());
        return set;
    }

    static boolean containsInt(JsonArray array, int value) {
        for (JsonElement e : array)
            if (e.getAsInt() == value)
                return true;
        return false;
    }

    static boolean removeInt(JsonArray array, int value) {
        for (int n = 0; n < array.size(); n++)
            if (array.get(n).getAsInt() == value) {
                array.remove(n);
                return true;
            }
        return false;
    }

    static boolean containsString(JsonArray array, String value) {
        for (JsonElement e : array)
            if (e.getAsString().equalsIgnoreCase(value))
                return true;
        return false;
    }

    static <T> List<T> page(List<T> rows, int index, int count) {
        int from = Math.max(0, Math.min(index, rows.size()));
        int to = count <= 0 ? rows.size() : Math.min(rows.size(), from + count);
        return new ArrayList<>(rows.subList(from, to));
    }

    static JsonObject copy(JsonObject source, String... keys) {
        JsonObject target = new JsonObject();
        for (String key : keys)
            if (source.has(key))
                target.add(key, source.get(key).deepCopy());
        return target;
    }

    static JsonObject reply(String key, JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.add(key, value);
        return reply;
    }
}
