/*
 * Stand-in server (not part of the app): one handler per web action. The method name is the
 * action name with '/' written as '_' (Discussion/GetPost -> Discussion_GetPost). Handlers run
 * under the store's lock (except Playground/Compile) and return the reply object or throw a Fault.
 */
package com.zenradex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import static com.zenradex.server.Store.arr;
import static com.zenradex.server.Store.b;
import static com.zenradex.server.Store.containsInt;
import static com.zenradex.server.Store.copy;
import static com.zenradex.server.Store.i;
import static com.zenradex.server.Store.intSet;
import static com.zenradex.server.Store.l;
import static com.zenradex.server.Store.obj;
import static com.zenradex.server.Store.page;
import static com.zenradex.server.Store.reply;
import static com.zenradex.server.Store.s;

class Actions {
    // the client's rules (android.util.Patterns.EMAIL_ADDRESS, name 2..30 characters)
    private static final Pattern EMAIL = Pattern.compile("[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    private static final Pattern NAME = Pattern.compile("[^\\p{Cntrl}]{2,30}");
    private static final long DAY = 24L * 3600 * 1000;
    private static final int LESSON_XP = 10;
    private static final int QUIZ_XP = 1;
    private static final int CONTEST_QUIZZES = 5;
    private static final long CONTEST_DAYS = 3;

    // contest player status, as the app shows it
    private static final int WON = 1, LOST = 2, INVITED = 3, YOUR_TURN = 4, WAITING = 5, DECLINED = 6, EXPIRED = 7, DRAW = 8;

    private final Store store;
    private final CodeRunner runner;

    Actions(Store store, CodeRunner runner) {
        this.store = store;
        this.runner = runner;
    }

    // ------------------------------------------------------------------ authentication

    JsonObject Login(Call c) {
        JsonObject user = store.userByEmail(c.text("email"));
        if (user == null || !Store.checkPassword(user, c.str("password")))
            throw Fault.operation(Fault.WRONG_CREDENTIALS);
        if (!b(user, "activated"))
            throw Fault.operation(Fault.NOT_ACTIVATED);
        return openSession(user);
    }

    JsonObject Register(Call c) {
        String email = c.text("email");
        String name = c.text("name");
        String password = c.str("password");
        int faults = 0;
        if (!validEmail(email))
            faults |= Fault.INVALID_EMAIL;
        else if (store.userByEmail(email) != null)
            faults |= Fault.EMAIL_TAKEN;
        if (!NAME.matcher(name).matches())
            faults |= Fault.INVALID_NAME;
        if (!validPassword(password))
            faults |= Fault.INVALID_PASSWORD;
        if (faults != 0)
            throw Fault.operation(faults);
        JsonObject user = new JsonObject();
        user.addProperty("name", name);
        user.addProperty("email", email);
        user.addProperty("hasAvatar", false);
        user.addProperty("activated", false);
        user.addProperty("xp", 0);
        user.addProperty("registered", now());
        Store.setPassword(user, password);
        store.insert("users", user);
        sendActivation(user);
        return openSession(user);
    }

    JsonObject LoginWithAccessToken(Call c) {
        // Google and Facebook tokens cannot be verified from here: no such service is reachable.
        throw Fault.operation(Fault.NOT_FOUND);
    }

    JsonObject Authenticate(Call c) {
        if (!store.isClient(c.str("clientId"), c.str("clientSecret")))
            throw Fault.operation(Fault.WRONG_CREDENTIALS);
        String token = c.str("accessToken");
        Integer userId = token == null ? null : store.sessions.get(token);
        JsonObject user = userId == null ? null : store.find("users", userId);
        if (user == null)
            throw Fault.operation(Fault.WRONG_CREDENTIALS);
        if (!b(user, "activated"))
            throw Fault.operation(Fault.NOT_ACTIVATED);
        JsonObject reply = new JsonObject();
        reply.addProperty("accessToken", token);
        reply.add("user", fullProfile(user, i(user, "id")));
        return reply;
    }

    JsonObject Logout(Call c) {
        if (c.token != null)
            store.sessions.remove(c.token);
        return null;
    }

    JsonObject ChangeEmail(Call c) {
        JsonObject user = c.user();
        if (user == null) {
            user = store.userByEmail(c.text("email"));
            if (user == null || !Store.checkPassword(user, c.str("password")))
                throw Fault.operation(Fault.WRONG_CREDENTIALS);
        }
        String newEmail = c.text("newEmail");
        if (!validEmail(newEmail))
            throw Fault.operation(Fault.INVALID_EMAIL);
        JsonObject owner = store.userByEmail(newEmail);
        if (owner != null && owner != user)
            throw Fault.operation(Fault.EMAIL_TAKEN);
        user.addProperty("email", newEmail);
        user.addProperty("activated", false);
        sendActivation(user);
        if (c.user() == null)
            return openSession(user);
        JsonObject reply = new JsonObject();
        reply.addProperty("accessToken", c.token);
        reply.add("user", fullProfile(user, i(user, "id")));
        return reply;
    }

    JsonObject ForgotPassword(Call c) {
        String email = c.text("email");
        JsonObject user = validEmail(email) ? store.userByEmail(email) : null;
        if (user == null)
            throw Fault.operation(Fault.INVALID_EMAIL);
        String code = Store.randomString(24);
        user.addProperty("resetCode", code);
        mail(s(user, "email"), "Reset your Zenradex password", "reset?code=" + code + "&password=<new password>");
        return null;
    }

    /** GET /activate?code=: the link of an activation mail. */
    String activate(String code) {
        for (JsonObject user : store.table("users"))
            if (code != null && code.equals(s(user, "activationCode"))) {
                user.remove("activationCode");
                user.addProperty("activated", true);
                return "Account " + s(user, "email") + " activated.";
            }
        return "Unknown or used activation code.";
    }

    /** GET /reset?code=&password=: the link of a password reset mail. */
    String resetPassword(String code, String password) {
        for (JsonObject user : store.table("users"))
            if (code != null && code.equals(s(user, "resetCode"))) {
                if (!validPassword(password))
                    return "The password must have 6 to 64 characters, without spaces around.";
                user.remove("resetCode");
                Store.setPassword(user, password);
                dropSessions(i(user, "id"));
                return "Password of " + s(user, "email") + " changed.";
            }
        return "Unknown or used reset code.";
    }

    private JsonObject openSession(JsonObject user) {
        String token = store.newToken();
        store.sessions.put(token, i(user, "id"));
        JsonObject reply = new JsonObject();
        reply.addProperty("accessToken", token);
        reply.add("user", fullProfile(user, i(user, "id")));
        return reply;
    }

    private void dropSessions(int userId) {
        Iterator<Map.Entry<String, Integer>> it = store.sessions.entrySet().iterator();
        while (it.hasNext())
            if (it.next().getValue() == userId)
                it.remove();
    }

    private void sendActivation(JsonObject user) {
        String code = Store.randomString(24);
        user.addProperty("activationCode", code);
        mail(s(user, "email"), "Activate your Zenradex account", "activate?code=" + code);
    }

    private void mail(String to, String subject, String link) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("subject", subject);
        mail.addProperty("link", link);
        mail.addProperty("date", now());
        store.outbox.add(mail);
        System.out.println("[zenradex-server] mail to " + to + ": " + subject + " -> /" + link);
    }

    private static boolean validEmail(String email) {
        return email != null && email.length() <= 100 && EMAIL.matcher(email).matches();
    }

    private static boolean validPassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 64 && password.trim().equals(password);
    }

    // ------------------------------------------------------------------ profiles and following

    JsonObject GetUserProfile(Call c) {
        JsonObject user = c.requireUser();
        return reply("profile", fullProfile(user, i(user, "id")));
    }

    JsonObject UpdateProfile(Call c) {
        JsonObject user = c.requireUser();
        String email = c.has("email") ? c.text("email") : null;
        String name = c.has("name") ? c.text("name") : null;
        String password = c.str("password");
        int faults = 0;
        if (email != null && !email.equalsIgnoreCase(s(user, "email"))) {
            if (!validEmail(email))
                faults |= Fault.INVALID_EMAIL;
            else if (store.userByEmail(email) != null)
                faults |= Fault.EMAIL_TAKEN;
        }
        if (name != null && !NAME.matcher(name).matches())
            faults |= Fault.INVALID_NAME;
        if (password != null && !validPassword(password))
            faults |= Fault.INVALID_PASSWORD;
        if (faults != 0)
            throw Fault.operation(faults);
        if (email != null)
            user.addProperty("email", email);
        if (name != null)
            user.addProperty("name", name);
        if (password != null)
            Store.setPassword(user, password);
        return reply("profile", fullProfile(user, i(user, "id")));
    }

    JsonObject GetProfile(Call c) {
        JsonObject user = store.require("users", c.integer("id", 0));
        int viewer = c.viewerId();
        JsonObject profile = fullProfile(user, viewer);
        profile.add("achievements", profile.remove("badges"));
        if (viewer == i(user, "id"))
            profile.add("connectedServices", arr(user, "connectedServices").deepCopy());
        return profile;
    }

    /** Another user's (or one's own) full profile, as GetUserProfile gives one's own. */
    JsonObject Profile_GetProfile(Call c) {
        return reply("profile", fullProfile(store.require("users", c.integer("id", 0)), c.viewerId()));
    }

    JsonObject DisconnectService(Call c) {
        JsonObject user = c.requireUser();
        JsonArray services = arr(user, "connectedServices");
        for (int n = 0; n < services.size(); n++)
            if (services.get(n).getAsString().equalsIgnoreCase(c.text("service"))) {
                services.remove(n);
                return null;
            }
        throw Fault.notFound();
    }

    JsonObject Profile_UploadAvatar(Call c) {
        JsonObject user = c.requireUser();
        byte[] png;
        try {
            png = Images.toPng(Base64.getDecoder().decode(c.text("image")));
        } catch (IllegalArgumentException | IOException e) {
            png = null;
        }
        if (png == null)
            throw Fault.operation(Fault.INVALID_INPUT);
        store.avatars.put(i(user, "id"), png);
        user.addProperty("hasAvatar", true);
        return reply("profile", fullProfile(user, i(user, "id")));
    }

    JsonObject Profile_GetFollowers(Call c) {
        int id = store.require("users", c.integer("id", 0)).get("id").getAsInt();
        List<JsonObject> followers = new ArrayList<>();
        for (JsonObject user : store.table("users"))
            if (containsInt(arr(user, "following"), id))
                followers.add(user);
        return users(page(sortByName(followers), c.integer("index", 0), c.integer("count", 20)), c.viewerId());
    }

    JsonObject Profile_GetFollowing(Call c) {
        JsonObject target = store.require("users", c.integer("id", 0));
        List<JsonObject> following = new ArrayList<>();
        for (int id : intSet(target, "following")) {
            JsonObject user = store.find("users", id);
            if (user != null)
                following.add(user);
        }
        return users(page(sortByName(following), c.integer("index", 0), c.integer("count", 20)), c.viewerId());
    }

    JsonObject Profile_SearchUsers(Call c) {
        String query = c.text("query").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        // no query: the suggested people, every other activated user
        for (JsonObject user : store.table("users"))
            if (query.isEmpty() ? i(user, "id") != c.viewerId() && b(user, "activated")
                    : s(user, "name").toLowerCase(Locale.ROOT).contains(query) || s(user, "email").equalsIgnoreCase(query))
                found.add(user);
        return users(page(sortByName(found), 0, 50), c.viewerId());
    }

    JsonObject Profile_GetUsersByEmail(Call c) {
        List<JsonObject> found = new ArrayList<>();
        for (String email : c.strings("emails")) {
            JsonObject user = store.userByEmail(email.trim());
            if (user != null && i(user, "id") != c.viewerId() && !found.contains(user))
                found.add(user);
        }
        return users(sortByName(found), c.viewerId());
    }

    JsonObject Profile_GetFacebookFriends(Call c) {
        return users(facebookFriends(c), c.viewerId());
    }

    JsonObject Profile_Follow(Call c) {
        JsonObject user = c.requireUser();
        JsonObject target = store.require("users", c.integer("id", 0));
        if (target == user)
            throw Fault.notFound();
        JsonArray following = arr(user, "following");
        if (!containsInt(following, i(target, "id"))) {
            following.add(i(target, "id"));
            notify(i(target, "id"), 5, user, s(user, "name") + " started following you");
        }
        return null;
    }

    JsonObject Profile_Unfollow(Call c) {
        JsonObject user = c.requireUser();
        JsonObject target = store.require("users", c.integer("id", 0));
        Store.removeInt(arr(user, "following"), i(target, "id"));
        return null;
    }

    private List<JsonObject> facebookFriends(Call c) {
        JsonObject user = c.requireUser();
        if (!Store.containsString(arr(user, "connectedServices"), "Facebook"))
            throw Fault.notFound();
        List<JsonObject> friends = new ArrayList<>();
        for (JsonObject other : store.table("users"))
            if (other != user && Store.containsString(arr(other, "connectedServices"), "Facebook"))
                friends.add(other);
        return sortByName(friends);
    }

    private JsonObject users(List<JsonObject> users, int viewer) {
        JsonArray list = new JsonArray();
        for (JsonObject user : users)
            list.add(profileView(user, viewer));
        return reply("users", list);
    }

    private JsonObject userView(JsonObject user) {
        JsonObject view = copy(user, "id", "name", "alternateName", "hasAvatar", "avatarUrl");
        view.addProperty("level", store.levelFor(i(user, "xp")));
        return view;
    }

    private JsonObject profileView(JsonObject user, int viewer) {
        JsonObject view = userView(user);
        int id = i(user, "id");
        view.addProperty("xp", i(user, "xp"));
        int followers = 0;
        for (JsonObject other : store.table("users"))
            if (containsInt(arr(other, "following"), id))
                followers++;
        view.addProperty("followers", followers);
        view.addProperty("following", arr(user, "following").size());
        JsonObject me = viewer == 0 ? null : store.find("users", viewer);
        view.addProperty("isFollowing", me != null && containsInt(arr(me, "following"), id));
        return view;
    }

    private JsonObject fullProfile(JsonObject user, int viewer) {
        JsonObject view = profileView(user, viewer);
        if (viewer == i(user, "id"))
            view.addProperty("email", s(user, "email"));
        view.add("skills", skills(user));
        view.add("badges", badges(user));
        view.add("xpHistory", xpHistory(user));
        return view;
    }

    private JsonArray skills(JsonObject user) {
        Set<Integer> lessons = intSet(user, "lessons");
        Set<Integer> quizzes = intSet(user, "quizzes");
        JsonArray skills = new JsonArray();
        Set<Integer> enrolled = intSet(user, "courses");
        for (JsonObject course : store.table("courses")) {
            if (!enrolled.contains(i(course, "id")))
                continue;
            int total = 0, done = 0, xp = 0;
            for (JsonObject lesson : lessons(course)) {
                total++;
                if (lessons.contains(i(lesson, "id"))) {
                    done++;
                    xp += LESSON_XP;
                }
                for (JsonElement quiz : arr(lesson, "quizzes"))
                    if (quizzes.contains(i(quiz.getAsJsonObject(), "id")))
                        xp += QUIZ_XP;
            }
            JsonObject skill = copy(course, "id", "name", "languageName");
            skill.addProperty("progress", total == 0 ? 0f : (float) done / total);
            skill.addProperty("xp", xp);
            skills.add(skill);
        }
        return skills;
    }

    private JsonArray badges(JsonObject user) {
        JsonObject unlocked = obj(user, "unlocked");
        JsonArray badges = new JsonArray();
        for (JsonObject achievement : store.table("achievements"))
            badges.add(achievementView(achievement, unlocked));
        return badges;
    }

    private static JsonObject achievementView(JsonObject achievement, JsonObject unlocked) {
        JsonObject view = copy(achievement, "id", "title", "description", "color", "points");
        String key = String.valueOf(i(achievement, "id"));
        view.addProperty("isUnlocked", unlocked != null && unlocked.has(key));
        if (unlocked != null && unlocked.has(key))
            view.add("unlockDate", unlocked.get(key));
        return view;
    }

    /** XP gained on each of the last 7 days, oldest first. */
    private JsonArray xpHistory(JsonObject user) {
        JsonObject log = obj(user, "xpLog");
        JsonArray history = new JsonArray();
        for (int n = 6; n >= 0; n--) {
            JsonObject day = new JsonObject();
            day.addProperty("xp", i(log, dayKey(now() - n * DAY)));
            history.add(day);
        }
        return history;
    }

    private void addXp(JsonObject user, int xp) {
        if (xp == 0)
            return;
        user.addProperty("xp", i(user, "xp") + xp);
        JsonObject log = obj(user, "xpLog");
        String today = dayKey(now());
        log.addProperty(today, i(log, today) + xp);
    }

    private static String dayKey(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ------------------------------------------------------------------ courses, progress, achievements

    JsonObject GetCourses(Call c) {
        JsonArray courses = new JsonArray();
        for (JsonObject course : store.table("courses"))
            courses.add(courseInfo(course, c.user()));
        return reply("courses", courses);
    }

    JsonObject GetCourse(Call c) {
        int id = c.integer("id", 0);
        JsonObject course = id == 0 ? firstCourse() : store.require("courses", id);
        return reply("course", copy(course, "id", "name", "language", "version", "tags", "modules", "glossary"));
    }

    JsonObject GetSimilarCourses(Call c) {
        Set<Integer> started = new HashSet<>();
        if (c.user() != null)
            for (JsonElement skill : skills(c.user()))
                started.add(i(skill.getAsJsonObject(), "id"));
        JsonArray courses = new JsonArray();
        for (JsonObject course : store.table("courses"))
            if (!started.contains(i(course, "id")))
                courses.add(courseInfo(course, c.user()));
        return reply("courses", courses);
    }

    JsonObject GetProgress(Call c) {
        JsonObject user = c.requireUser();
        JsonObject reply = new JsonObject();
        reply.addProperty("xp", i(user, "xp"));
        reply.addProperty("level", store.levelFor(i(user, "xp")));
        reply.add("lessons", arr(user, "lessons").deepCopy());
        reply.add("quizzes", arr(user, "quizzes").deepCopy());
        return reply;
    }

    JsonObject PushProgress(Call c) {
        JsonObject user = c.requireUser();
        Set<Integer> knownLessons = new HashSet<>();
        Set<Integer> knownQuizzes = new HashSet<>();
        List<Integer> pushed = c.ints("lessons");
        for (JsonObject course : store.table("courses"))
            for (JsonObject lesson : lessons(course)) {
                knownLessons.add(i(lesson, "id"));
                if (pushed.contains(i(lesson, "id")) && !containsInt(arr(user, "courses"), i(course, "id")))
                    arr(user, "courses").add(i(course, "id"));
                for (JsonElement quiz : arr(lesson, "quizzes"))
                    knownQuizzes.add(i(quiz.getAsJsonObject(), "id"));
            }
        int gained = LESSON_XP * merge(arr(user, "lessons"), pushed, knownLessons)
                + QUIZ_XP * merge(arr(user, "quizzes"), c.ints("quizzes"), knownQuizzes);
        addXp(user, gained);
        JsonObject reply = new JsonObject();
        reply.addProperty("xp", i(user, "xp"));
        reply.addProperty("level", store.levelFor(i(user, "xp")));
        return reply;
    }

    /** Adds the known, not yet present ids; returns how many were new. */
    private static int merge(JsonArray target, List<Integer> ids, Set<Integer> known) {
        int added = 0;
        for (int id : ids)
            if (known.contains(id) && !containsInt(target, id)) {
                target.add(id);
                added++;
            }
        return added;
    }

    JsonObject Profile_AddCourse(Call c) {
        JsonObject user = c.requireUser();
        int id = i(store.require("courses", c.integer("courseId", 0)), "id");
        if (!containsInt(arr(user, "courses"), id))
            arr(user, "courses").add(id);
        return reply("profile", fullProfile(user, i(user, "id")));
    }

    /** Takes the course off the user's list; the progress is kept for a later AddCourse. */
    JsonObject Profile_RemoveCourse(Call c) {
        JsonObject user = c.requireUser();
        if (!Store.removeInt(arr(user, "courses"), c.integer("courseId", 0)))
            throw Fault.notFound();
        return reply("profile", fullProfile(user, i(user, "id")));
    }

    /** Forgets the user's completed lessons and quizzes of one course (the XP earned stays). */
    JsonObject Profile_ResetCourse(Call c) {
        JsonObject user = c.requireUser();
        JsonObject course = store.require("courses", c.integer("courseId", 0));
        for (JsonObject lesson : lessons(course)) {
            Store.removeInt(arr(user, "lessons"), i(lesson, "id"));
            for (JsonElement quiz : arr(lesson, "quizzes"))
                Store.removeInt(arr(user, "quizzes"), i(quiz.getAsJsonObject(), "id"));
        }
        return reply("profile", fullProfile(user, i(user, "id")));
    }

    JsonObject CheckAchievements(Call c) {
        JsonObject user = c.requireUser();
        Map<String, Integer> stats = stats(user);
        JsonObject unlocked = obj(user, "unlocked");
        JsonArray fresh = new JsonArray();
        for (JsonObject achievement : store.table("achievements")) {
            String key = String.valueOf(i(achievement, "id"));
            Integer value = stats.get(s(achievement, "rule"));
            if (unlocked.has(key) || value == null || value < i(achievement, "count"))
                continue;
            unlocked.addProperty(key, now());
            fresh.add(achievementView(achievement, unlocked));
            notify(i(user, "id"), 2, null, "Achievement unlocked: " + s(achievement, "title"), "achievementId", i(achievement, "id"));
        }
        return reply("achievements", fresh);
    }

    private Map<String, Integer> stats(JsonObject user) {
        int id = i(user, "id");
        Set<Integer> lessons = intSet(user, "lessons");
        Map<String, Integer> stats = new HashMap<>();
        stats.put("lessons", lessons.size());
        stats.put("quizzes", arr(user, "quizzes").size());
        stats.put("xp", i(user, "xp"));
        stats.put("level", store.levelFor(i(user, "xp")));
        int modules = 0, courses = 0;
        for (JsonObject course : store.table("courses")) {
            boolean courseDone = true;
            for (JsonElement module : arr(course, "modules")) {
                boolean moduleDone = true;
                for (JsonElement lesson : arr(module.getAsJsonObject(), "lessons"))
                    moduleDone &= lessons.contains(i(lesson.getAsJsonObject(), "id"));
                if (moduleDone)
                    modules++;
                courseDone &= moduleDone;
            }
            if (courseDone)
                courses++;
        }
        stats.put("modules", modules);
        stats.put("courses", courses);
        stats.put("questions", count("posts", id, true));
        stats.put("answers", count("posts", id, false));
        stats.put("comments", count("comments", id, null));
        stats.put("codes", count("codes", id, null));
        stats.put("following", arr(user, "following").size());
        stats.put("followers", i(profileView(user, 0), "followers"));
        int wins = 0;
        for (JsonObject contest : store.table("contests")) {
            JsonObject me = playerOf(contest, id);
            if (me != null && i(me, "status") == WON)
                wins++;
        }
        stats.put("wins", wins);
        return stats;
    }

    private int count(String table, int userId, Boolean questions) {
        int n = 0;
        for (JsonObject row : store.table(table))
            if (i(row, "userId") == userId && (questions == null || questions == (i(row, "parentId") == 0)))
                n++;
        return n;
    }

    // isEnabled: the user has the course in their list
    private JsonObject courseInfo(JsonObject course, JsonObject viewer) {
        JsonObject info = copy(course, "id", "name", "language", "languageName", "shortName");
        info.addProperty("isEnabled", viewer != null && containsInt(arr(viewer, "courses"), i(course, "id")));
        int learners = 0;
        for (JsonObject user : store.table("users"))
            if (containsInt(arr(user, "courses"), i(course, "id")))
                learners++;
        info.addProperty("learners", learners);
        return info;
    }

    private JsonObject firstCourse() {
        if (store.table("courses").isEmpty())
            throw Fault.notFound();
        return store.table("courses").get(0);
    }

    private static List<JsonObject> lessons(JsonObject course) {
        List<JsonObject> lessons = new ArrayList<>();
        for (JsonElement module : arr(course, "modules"))
            for (JsonElement lesson : arr(module.getAsJsonObject(), "lessons"))
                lessons.add(lesson.getAsJsonObject());
        return lessons;
    }

    private JsonObject findQuiz(int quizId) {
        for (JsonObject course : store.table("courses"))
            for (JsonObject lesson : lessons(course))
                for (JsonElement quiz : arr(lesson, "quizzes"))
                    if (i(quiz.getAsJsonObject(), "id") == quizId)
                        return quiz.getAsJsonObject();
        return null;
    }

    // ------------------------------------------------------------------ notifications

    JsonObject GetNotifications(Call c) {
        JsonObject user = c.requireUser();
        int fromId = c.integer("fromId", 0);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject n : store.table("notifications"))
            if (i(n, "userId") == i(user, "id") && (fromId <= 0 || i(n, "id") < fromId))
                items.add(n);
        sort(items, "id", true);
        JsonArray list = new JsonArray();
        for (JsonObject n : page(items, 0, c.integer("count", 20)))
            list.add(notificationView(n, user));
        return reply("notifications", list);
    }

    JsonObject GetNotificationCount(Call c) {
        JsonObject user = c.requireUser();
        int count = 0;
        for (JsonObject n : store.table("notifications"))
            if (i(n, "userId") == i(user, "id") && !b(n, "isSeen"))
                count++;
        JsonObject reply = new JsonObject();
        reply.addProperty("count", count);
        return reply;
    }

    JsonObject MarkNotificationsSeen(Call c) {
        JsonObject user = c.requireUser();
        int fromId = c.integer("fromId", 0);
        List<Integer> ids = c.ints("ids");
        for (JsonObject n : store.table("notifications"))
            if (i(n, "userId") == i(user, "id") && (ids.contains(i(n, "id")) || (fromId > 0 && i(n, "id") <= fromId)))
                n.addProperty("isSeen", true);
        return null;
    }

    JsonObject MarkNotificationsClicked(Call c) {
        JsonObject user = c.requireUser();
        boolean all = c.bool("all", false);
        List<Integer> ids = c.ints("ids");
        for (JsonObject n : store.table("notifications"))
            if (i(n, "userId") == i(user, "id") && (all || ids.contains(i(n, "id")))) {
                n.addProperty("isClicked", true);
                n.addProperty("isSeen", true);
            }
        return null;
    }

    /** Stores a notification for userId caused by actor (null = the system); none for one's own actions. */
    private JsonObject notify(int userId, int type, JsonObject actor, String title) {
        if (actor != null && i(actor, "id") == userId)
            return null;
        JsonObject n = new JsonObject();
        n.addProperty("userId", userId);
        n.addProperty("type", type);
        n.addProperty("title", title);
        n.addProperty("date", now());
        n.addProperty("isSeen", false);
        n.addProperty("isClicked", false);
        if (actor != null)
            n.addProperty("actionUserId", i(actor, "id"));
        return store.insert("notifications", n);
    }

    /** A notification that refers to a post, code, contest or achievement (refKey postId, codeId ...). */
    private void notify(int userId, int type, JsonObject actor, String title, String refKey, int refId) {
        JsonObject n = notify(userId, type, actor, title);
        if (n != null)
            n.addProperty(refKey, refId);
    }

    private JsonObject notificationView(JsonObject n, JsonObject user) {
        int viewer = i(user, "id");
        JsonObject view = copy(n, "id", "type", "title", "date", "isClicked");
        view.add("user", userView(user));
        JsonObject actor = store.find("users", i(n, "actionUserId"));
        if (actor != null)
            view.add("actionUser", userView(actor));
        JsonObject achievement = store.find("achievements", i(n, "achievementId"));
        if (achievement != null)
            view.add("achievement", achievementView(achievement, obj(user, "unlocked")));
        JsonObject post = store.find("posts", i(n, "postId"));
        if (post != null)
            view.add("post", postView(post, viewer));
        JsonObject code = store.find("codes", i(n, "codeId"));
        if (code != null)
            view.add("code", codeView(code, viewer));
        JsonObject contest = store.find("contests", i(n, "contestId"));
        if (contest != null)
            view.add("contest", contestView(contest, viewer));
        return view;
    }

    // ------------------------------------------------------------------ discussion (Q&A)

    JsonObject Discussion_Search(Call c) {
        int order = c.integer("orderby", 1);
        Integer profileId = c.optional("profileId");
        int viewer = order == 4 || order == 5 || order == 6 ? i(c.requireUser(), "id") : c.viewerId();
        String[] terms = c.text("query").toLowerCase(Locale.ROOT).split("\\s+");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : store.table("posts")) {
            if (i(post, "parentId") != 0 || (profileId != null && i(post, "userId") != profileId))
                continue;
            String haystack = (s(post, "title") + " " + s(post, "message") + " " + arr(post, "tags")).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String term : terms)
                matches &= haystack.contains(term);
            if (!matches)
                continue;
            if (order == 3 && answers(post) > 0 || order == 4 && i(post, "userId") != viewer
                    || order == 5 && !hasAnswered(post, viewer) || order == 6 && !containsInt(arr(post, "followers"), viewer))
                continue;
            found.add(post);
        }
        if (order == 2) {
            Collections.sort(found, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    int byVotes = Integer.compare(votes(b), votes(a));
                    return byVotes != 0 ? byVotes : Integer.compare(answers(b), answers(a));
                }
            });
        } else {
            sort(found, "date", true);
        }
        return posts(page(found, c.integer("index", 0), c.integer("count", 20)), c.viewerId());
    }

    JsonObject Discussion_GetReplies(Call c) {
        JsonObject question = store.require("posts", c.integer("postid", 0));
        List<JsonObject> replies = replies(i(question, "id"));
        Collections.sort(replies, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byVotes = Integer.compare(votes(b), votes(a));
                return byVotes != 0 ? byVotes : Long.compare(l(a, "date"), l(b, "date"));
            }
        });
        return posts(page(replies, c.integer("index", 0), c.integer("count", 20)), c.viewerId());
    }

    JsonObject Discussion_GetPost(Call c) {
        return reply("post", postView(store.require("posts", c.integer("id", 0)), c.viewerId()));
    }

    JsonObject Discussion_CreatePost(Call c) {
        JsonObject user = c.requireUser();
        String title = c.text("title");
        String message = c.text("message");
        if (title.isEmpty() || title.length() > 200 || message.length() > 10000)
            throw Fault.operation(Fault.INVALID_INPUT);
        JsonObject post = new JsonObject();
        post.addProperty("parentId", 0);
        post.addProperty("title", title);
        post.addProperty("message", message);
        post.add("tags", tags(c.strings("tags")));
        post.addProperty("userId", i(user, "id"));
        post.addProperty("date", now());
        arr(post, "followers").add(i(user, "id"));
        store.insert("posts", post);
        return reply("post", postView(post, i(user, "id")));
    }

    JsonObject Discussion_CreateReply(Call c) {
        JsonObject user = c.requireUser();
        JsonObject question = store.require("posts", c.integer("postId", 0));
        if (i(question, "parentId") != 0)
            throw Fault.notFound();
        String message = c.text("message");
        if (message.isEmpty() || message.length() > 10000)
            throw Fault.operation(Fault.INVALID_INPUT);
        JsonObject post = new JsonObject();
        post.addProperty("parentId", i(question, "id"));
        post.addProperty("message", message);
        post.addProperty("userId", i(user, "id"));
        post.addProperty("date", now());
        store.insert("posts", post);
        JsonArray followers = arr(question, "followers");
        for (JsonElement follower : followers)
            notify(follower.getAsInt(), 202, user, s(user, "name") + " answered \"" + s(question, "title") + "\"", "postId", i(post, "id"));
        if (!containsInt(followers, i(user, "id")))
            followers.add(i(user, "id"));
        return reply("post", postView(post, i(user, "id")));
    }

    JsonObject Discussion_EditPost(Call c) {
        JsonObject post = own(c, "posts", c.integer("id", 0));
        if (c.has("title") && i(post, "parentId") == 0) {
            if (c.text("title").isEmpty())
                throw Fault.operation(Fault.INVALID_INPUT);
            post.addProperty("title", c.text("title"));
        }
        if (c.has("message"))
            post.addProperty("message", c.text("message"));
        if (c.has("tags") && i(post, "parentId") == 0)
            post.add("tags", tags(c.strings("tags")));
        return reply("post", postView(post, c.viewerId()));
    }

    JsonObject Discussion_DeletePost(Call c) {
        JsonObject post = own(c, "posts", c.integer("id", 0));
        store.table("posts").removeAll(replies(i(post, "id")));
        store.table("posts").remove(post);
        return null;
    }

    JsonObject Discussion_VotePost(Call c) {
        JsonObject user = c.requireUser();
        JsonObject post = store.require("posts", c.integer("id", 0));
        if (vote(post, user, c.integer("vote", 0)))
            notify(i(post, "userId"), 205, user, s(user, "name") + " upvoted your post", "postId", i(post, "id"));
        return null;
    }

    JsonObject Discussion_FollowPost(Call c) {
        return follow(c, true);
    }

    JsonObject Discussion_UnfollowPost(Call c) {
        return follow(c, false);
    }

    JsonObject Discussion_GetTags(Call c) {
        String query = c.text("query").toLowerCase(Locale.ROOT);
        final Map<String, Integer> counts = new HashMap<>();
        for (JsonObject post : store.table("posts"))
            for (JsonElement tag : arr(post, "tags"))
                counts.put(tag.getAsString(), counts.containsKey(tag.getAsString()) ? counts.get(tag.getAsString()) + 1 : 1);
        for (JsonObject course : store.table("courses"))
            for (String tag : s(course, "tags").split("\\s+"))
                if (!tag.isEmpty() && !counts.containsKey(tag))
                    counts.put(tag, 0);
        List<String> tags = new ArrayList<>();
        for (String tag : counts.keySet())
            if (tag.startsWith(query))
                tags.add(tag);
        Collections.sort(tags, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int byUse = Integer.compare(counts.get(b), counts.get(a));
                return byUse != 0 ? byUse : a.compareTo(b);
            }
        });
        return reply("tags", Store.GSON.toJsonTree(page(tags, 0, 10)));
    }

    private JsonObject follow(Call c, boolean follow) {
        JsonObject user = c.requireUser();
        JsonObject post = store.require("posts", c.integer("id", 0));
        JsonArray followers = arr(post, "followers");
        if (!follow)
            Store.removeInt(followers, i(user, "id"));
        else if (!containsInt(followers, i(user, "id")))
            followers.add(i(user, "id"));
        return reply("post", postView(post, i(user, "id")));
    }

    private List<JsonObject> replies(int questionId) {
        List<JsonObject> replies = new ArrayList<>();
        for (JsonObject post : store.table("posts"))
            if (i(post, "parentId") == questionId)
                replies.add(post);
        return replies;
    }

    private int answers(JsonObject post) {
        return i(post, "parentId") == 0 ? replies(i(post, "id")).size() : 0;
    }

    private boolean hasAnswered(JsonObject question, int userId) {
        for (JsonObject reply : replies(i(question, "id")))
            if (i(reply, "userId") == userId)
                return true;
        return false;
    }

    private static JsonArray tags(List<String> values) {
        JsonArray tags = new JsonArray();
        for (String value : values) {
            String tag = value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "-");
            if (!tag.isEmpty() && tags.size() < 10 && !Store.containsString(tags, tag))
                tags.add(tag);
        }
        return tags;
    }

    private JsonObject posts(List<JsonObject> posts, int viewer) {
        JsonArray list = new JsonArray();
        for (JsonObject post : posts)
            list.add(postView(post, viewer));
        return reply("posts", list);
    }

    private JsonObject postView(JsonObject post, int viewer) {
        JsonObject view = copy(post, "id", "parentId", "title", "message", "tags", "userId", "date");
        author(view, i(post, "userId"), "userName");
        view.addProperty("answers", answers(post));
        votes(view, post, viewer);
        view.addProperty("isFollowing", containsInt(arr(post, "followers"), viewer));
        return view;
    }

    // ------------------------------------------------------------------ lesson comments

    JsonObject Discussion_GetLessonComments(Call c) {
        int quizId = c.integer("quizId", 0);
        int type = c.integer("type", 0);
        int parentId = c.integer("parentId", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject comment : store.table("comments")) {
            int t = i(comment, "type");
            if (i(comment, "quizId") == quizId && i(comment, "parentId") == parentId
                    && (type == 0 ? t == 1 || t == 2 : t == type))
                found.add(comment);
        }
        if (parentId != 0) {
            sort(found, "date", false);
        } else if (c.integer("orderBy", 2) == 2) {
            Collections.sort(found, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    int byVotes = Integer.compare(votes(b), votes(a));
                    return byVotes != 0 ? byVotes : Long.compare(l(b, "date"), l(a, "date"));
                }
            });
        } else {
            sort(found, "date", true);
        }
        JsonArray list = new JsonArray();
        for (JsonObject comment : page(found, c.integer("index", 0), c.integer("count", 20)))
            list.add(commentView(comment, c.viewerId()));
        return reply("comments", list);
    }

    JsonObject Discussion_GetLessonCommentCount(Call c) {
        int quizId = c.integer("quizId", 0);
        int type = c.integer("type", 0);
        int count = 0;
        for (JsonObject comment : store.table("comments")) {
            int t = i(comment, "type");
            if (i(comment, "quizId") == quizId && (type == 0 ? t == 1 || t == 2 : t == type))
                count++;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("count", count);
        return reply;
    }

    JsonObject Discussion_CreateLessonComment(Call c) {
        JsonObject user = c.requireUser();
        int type = c.integer("type", 0);
        String message = c.text("message");
        Integer parentId = c.optional("parentId");
        if (findQuiz(c.integer("quizId", 0)) == null)
            throw Fault.notFound();
        if (type < 1 || type > 3 || message.isEmpty() || message.length() > 2000)
            throw Fault.operation(Fault.INVALID_INPUT);
        JsonObject parent = null;
        if (parentId != null && parentId != 0) {
            parent = store.require("comments", parentId);
            if (i(parent, "quizId") != c.integer("quizId", 0) || i(parent, "parentId") != 0)
                throw Fault.notFound();
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("quizId", c.integer("quizId", 0));
        comment.addProperty("type", type);
        comment.addProperty("parentId", parent == null ? 0 : i(parent, "id"));
        comment.addProperty("message", message);
        comment.addProperty("userId", i(user, "id"));
        comment.addProperty("date", now());
        store.insert("comments", comment);
        return reply("comment", commentView(comment, i(user, "id")));
    }

    JsonObject Discussion_EditLessonComment(Call c) {
        JsonObject comment = own(c, "comments", c.integer("id", 0));
        String message = c.text("message");
        if (message.isEmpty())
            throw Fault.operation(Fault.INVALID_INPUT);
        comment.addProperty("message", message);
        return reply("comment", commentView(comment, c.viewerId()));
    }

    JsonObject Discussion_DeleteLessonComment(Call c) {
        JsonObject comment = own(c, "comments", c.integer("id", 0));
        Iterator<JsonObject> it = store.table("comments").iterator();
        while (it.hasNext()) {
            JsonObject row = it.next();
            if (row == comment || i(row, "parentId") == i(comment, "id"))
                it.remove();
        }
        return null;
    }

    JsonObject Discussion_VoteLessonComment(Call c) {
        JsonObject user = c.requireUser();
        JsonObject comment = store.require("comments", c.integer("id", 0));
        if (vote(comment, user, c.integer("vote", 0)))
            notify(i(comment, "userId"), 206, user, s(user, "name") + " upvoted your comment");
        return null;
    }

    private JsonObject commentView(JsonObject comment, int viewer) {
        JsonObject view = copy(comment, "id", "parentId", "message", "date", "userId");
        author(view, i(comment, "userId"), "userName");
        votes(view, comment, viewer);
        int replies = 0;
        for (JsonObject row : store.table("comments"))
            if (i(row, "parentId") == i(comment, "id"))
                replies++;
        view.addProperty("replies", replies);
        return view;
    }

    // ------------------------------------------------------------------ lesson forum (older screens)

    JsonObject GetDiscussion(Call c) {
        String scope = c.has("lessonId") ? "lessonId" : "challengeId";
        int scopeId = c.integer(scope, 0);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : store.table("forum"))
            if (i(item, scope) == scopeId)
                items.add(item);
        sort(items, "date", false);
        List<JsonObject> threaded = new ArrayList<>();
        thread(items, 0, 0, threaded);
        JsonArray list = new JsonArray();
        for (JsonObject item : page(threaded, c.integer("index", 0), c.integer("count", 10)))
            list.add(item);
        return reply("posts", list);
    }

    JsonObject RemoveDiscussionPost(Call c) {
        JsonObject item = own(c, "forum", c.integer("postId", 0));
        List<JsonObject> doomed = new ArrayList<>();
        doomed.add(item);
        for (int n = 0; n < doomed.size(); n++)
            for (JsonObject row : store.table("forum"))
                if (i(row, "parentId") == i(doomed.get(n), "id") && !doomed.contains(row))
                    doomed.add(row);
        store.table("forum").removeAll(doomed);
        return null;
    }

    JsonObject VoteDiscussionPost(Call c) {
        vote(store.require("forum", c.integer("postId", 0)), c.requireUser(), c.integer("vote", 0));
        return null;
    }

    JsonObject AddDiscussionPost(Call c) {
        JsonObject user = c.requireUser();
        String scope = c.has("lessonId") ? "lessonId" : "challengeId";
        int scopeId = c.integer(scope, 0);
        String message = c.text("message");
        if (scopeId <= 0 || message.isEmpty() || message.length() > 2000)
            throw Fault.operation(Fault.INVALID_INPUT);
        int parentId = c.integer("parentId", 0);
        if (parentId != 0 && i(store.require("forum", parentId), scope) != scopeId)
            throw Fault.notFound();
        JsonObject item = new JsonObject();
        item.addProperty(scope, scopeId);
        item.addProperty("parentId", parentId);
        item.addProperty("text", message);
        item.addProperty("userId", i(user, "id"));
        item.addProperty("date", now());
        store.insert("forum", item);
        return reply("post", forumView(item, i(user, "id")));
    }

    JsonObject EditDiscussionPost(Call c) {
        JsonObject item = own(c, "forum", c.integer("postId", 0));
        String message = c.text("message");
        if (message.isEmpty() || message.length() > 2000)
            throw Fault.operation(Fault.INVALID_INPUT);
        item.addProperty("text", message);
        return reply("post", forumView(item, c.viewerId()));
    }

    /** A forum row as GetDiscussion shows it, its depth counted up its parents. */
    private JsonObject forumView(JsonObject item, int viewer) {
        int depth = 0;
        for (JsonObject row = item; i(row, "parentId") != 0 && store.find("forum", i(row, "parentId")) != null; depth++)
            row = store.find("forum", i(row, "parentId"));
        JsonObject view = copy(item, "id", "userId", "text", "date");
        view.addProperty("depth", depth);
        author(view, i(item, "userId"), "name");
        votes(view, item, viewer);
        return view;
    }

    /** Depth-first order of a forum thread, each view carrying its depth. */
    private void thread(List<JsonObject> items, int parentId, int depth, List<JsonObject> out) {
        for (JsonObject item : items)
            if (i(item, "parentId") == parentId) {
                JsonObject view = copy(item, "id", "userId", "text", "date");
                view.addProperty("depth", depth);
                author(view, i(item, "userId"), "name");
                votes(view, item, 0);
                out.add(view);
                thread(items, i(item, "id"), depth + 1, out);
            }
    }

    // ------------------------------------------------------------------ playground

    JsonObject Playground_GetPublicCodes(Call c) {
        final int order = c.integer("orderby", 1);
        Integer profileId = c.optional("profileId");
        int viewer = order == 3 && profileId == null ? i(c.requireUser(), "id") : c.viewerId();
        String language = c.text("language");
        String query = c.text("query").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject code : store.table("codes")) {
            int owner = i(code, "userId");
            // a profile's list (orderby 3 there too) shows that user's codes
            boolean visible = profileId != null ? owner == profileId && (b(code, "isPublic") || owner == viewer)
                    : order == 3 ? owner == viewer : b(code, "isPublic");
            JsonObject author = store.find("users", owner);
            String name = (s(code, "name") + " " + (author == null ? "" : s(author, "name"))).toLowerCase(Locale.ROOT);
            if (visible && (language.isEmpty() || language.equalsIgnoreCase(s(code, "language"))) && name.contains(query))
                found.add(code);
        }
        final long now = now();
        if (order == 2 || order == 4) {
            Collections.sort(found, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(rank(b), rank(a));
                }

                private double rank(JsonObject code) {
                    double days = Math.max(0, now - l(code, "modifiedDate")) / (double) DAY;
                    return order == 2 ? votes(code) : votes(code) / (days + 2);
                }
            });
        } else {
            sort(found, "modifiedDate", true);
        }
        JsonArray list = new JsonArray();
        for (JsonObject code : page(found, c.integer("index", 0), c.integer("count", 10)))
            list.add(codeView(code, c.viewerId()));
        return reply("codes", list);
    }

    JsonObject Playground_GetCode(Call c) {
        JsonObject code = null;
        if (c.has("publicId")) {
            for (JsonObject row : store.table("codes"))
                if (s(row, "publicId").equals(c.str("publicId")))
                    code = row;
        } else {
            code = store.find("codes", c.integer("id", 0));
        }
        if (code == null || !b(code, "isPublic") && i(code, "userId") != c.viewerId())
            throw Fault.notFound();
        return reply("code", codeView(code, c.viewerId()));
    }

    JsonObject Playground_GetSample(Call c) {
        JsonObject sample = store.require("samples", c.integer("id", 0));
        JsonObject view = copy(sample, "id", "name", "language", "sourceCode", "cssCode", "jsCode");
        if (!view.has("language") && c.has("language"))
            view.addProperty("language", c.str("language"));
        view.addProperty("userId", 0);
        return reply("code", view);
    }

    JsonObject Playground_SaveCode(Call c) {
        JsonObject user = c.requireUser();
        JsonObject existing = store.find("codes", c.integer("id", 0));
        JsonObject code = existing;
        if (existing == null || i(existing, "userId") != i(user, "id")) {
            code = existing == null ? new JsonObject() : copy(existing, "name", "language", "sourceCode", "cssCode", "jsCode");
            code.addProperty("userId", i(user, "id"));
            code.addProperty("isPublic", false);
        }
        for (String key : new String[]{"name", "language", "sourceCode", "cssCode", "jsCode"})
            if (c.has(key))
                code.addProperty(key, c.str(key));
        if (c.has("isPublic"))
            code.addProperty("isPublic", c.bool("isPublic", false));
        if (s(code, "name").trim().isEmpty())
            code.addProperty("name", "Untitled");
        if (s(code, "language").isEmpty())
            throw Fault.operation(Fault.INVALID_INPUT);
        if (code != existing) {
            // the app tells a link's language by its first letter: W web, w php
            String lang = s(code, "language");
            code.addProperty("publicId", (lang.equals("web") ? "W" : lang.equals("php") ? "w" : "C") + Store.randomString(9));
        }
        code.addProperty("modifiedDate", now());
        if (code != existing)
            store.insert("codes", code);
        return reply("code", codeView(code, i(user, "id")));
    }

    JsonObject Playground_DeleteCode(Call c) {
        store.table("codes").remove(own(c, "codes", c.integer("id", 0)));
        return null;
    }

    JsonObject Playground_VoteCode(Call c) {
        JsonObject user = c.requireUser();
        JsonObject code = store.require("codes", c.integer("id", 0));
        if (vote(code, user, c.integer("vote", 0)))
            notify(i(code, "userId"), 302, user, s(user, "name") + " upvoted " + s(code, "name"), "codeId", i(code, "id"));
        return null;
    }

    /** Runs outside the store's lock: it touches no stored data. */
    JsonObject Playground_Compile(Call c) throws IOException, InterruptedException {
        String output = runner.run(c.str("language"), c.has("code") ? c.str("code") : c.str("sourceCode"), c.str("input"));
        JsonObject reply = new JsonObject();
        reply.addProperty("output", output);
        return reply;
    }

    private JsonObject codeView(JsonObject code, int viewer) {
        JsonObject view = copy(code, "id", "publicId", "name", "language", "sourceCode", "cssCode", "jsCode",
                "isPublic", "modifiedDate", "userId");
        author(view, i(code, "userId"), "userName");
        votes(view, code, viewer);
        return view;
    }

    // ------------------------------------------------------------------ challenges

    JsonObject Challenge_GetContestFeed(Call c) {
        JsonObject user = c.requireUser();
        List<JsonObject> contests = contestsOf(i(user, "id"), true, true);
        JsonObject reply = reply("feed", contestViews(contests, i(user, "id")));
        reply.addProperty("level", store.levelFor(i(user, "xp")));
        return reply;
    }

    JsonObject Challenge_GetChallengeFeed(Call c) {
        JsonObject user = c.requireUser();
        List<JsonObject> contests = contestsOf(i(user, "id"), c.bool("completed", true), c.bool("notCompleted", true));
        return reply("feed", contestViews(contests, i(user, "id")));
    }

    JsonObject Challenge_ClearContestResults(Call c) {
        int me = i(c.requireUser(), "id");
        for (JsonObject contest : contestsOf(me, true, false))
            arr(contest, "hiddenFor").add(me);
        return null;
    }

    JsonObject Challenge_GetContestStats(Call c) {
        int userId = store.require("users", c.integer("userId", 0)).get("id").getAsInt();
        int courseId = c.integer("courseId", 0);
        int wins = 0, loses = 0;
        for (JsonObject contest : store.table("contests")) {
            refresh(contest);
            JsonObject me = playerOf(contest, userId);
            if (me == null || courseId != 0 && i(contest, "courseId") != courseId)
                continue;
            if (i(me, "status") == WON)
                wins++;
            else if (i(me, "status") == LOST)
                loses++;
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("totalWins", wins);
        stats.addProperty("totalLoses", loses);
        return reply("stats", stats);
    }

    JsonObject Challenge_FindPlayers(Call c) {
        String name = c.text("name").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : store.table("users"))
            if (i(user, "id") != c.viewerId() && b(user, "activated") && s(user, "name").toLowerCase(Locale.ROOT).contains(name))
                found.add(user);
        return players(page(sortByName(found), 0, 30));
    }

    JsonObject Challenge_GetFacebookFriends(Call c) {
        return players(facebookFriends(c));
    }

    JsonObject Challenge_CreateContest(Call c) {
        JsonObject user = c.requireUser();
        JsonObject opponent = c.has("opponentId") ? store.require("users", c.integer("opponentId", 0)) : randomPlayer(i(user, "id"));
        int courseId = c.integer("courseId", 0);
        JsonObject course = courseId == 0 ? firstCourse() : store.require("courses", courseId);
        if (opponent == user)
            throw Fault.operation(Fault.INVALID_INPUT);
        List<Integer> pool = new ArrayList<>();
        for (JsonObject lesson : lessons(course))
            for (JsonElement quiz : arr(lesson, "quizzes"))
                if (i(quiz.getAsJsonObject(), "type") != 0)
                    pool.add(i(quiz.getAsJsonObject(), "id"));
        if (pool.isEmpty())
            throw Fault.notFound();
        Collections.shuffle(pool);
        JsonObject contest = new JsonObject();
        contest.addProperty("courseId", i(course, "id"));
        contest.add("quizIds", Store.GSON.toJsonTree(page(pool, 0, CONTEST_QUIZZES)));
        contest.addProperty("lastUpdate", now());
        contest.addProperty("expireDate", now() + CONTEST_DAYS * DAY);
        JsonArray players = arr(contest, "players");
        players.add(newPlayer(i(user, "id"), YOUR_TURN));
        players.add(newPlayer(i(opponent, "id"), INVITED));
        store.insert("contests", contest);
        notify(i(opponent, "id"), 401, user, s(user, "name") + " challenged you", "contestId", i(contest, "id"));
        return contestReply(contest, i(user, "id"));
    }

    /** The random opponent: any other activated user. */
    private JsonObject randomPlayer(int me) {
        List<JsonObject> players = new ArrayList<>();
        for (JsonObject user : store.table("users"))
            if (i(user, "id") != me && b(user, "activated"))
                players.add(user);
        if (players.isEmpty())
            throw Fault.notFound();
        Collections.shuffle(players);
        return players.get(0);
    }

    JsonObject Challenge_GetContest(Call c) {
        JsonObject user = c.requireUser();
        JsonObject contest = store.require("contests", c.integer("id", 0));
        if (playerOf(contest, i(user, "id")) == null)
            throw Fault.notFound();
        return contestReply(contest, i(user, "id"));
    }

    JsonObject Challenge_AcceptChallenge(Call c) {
        return respond(c, true);
    }

    JsonObject Challenge_DeclineChallenge(Call c) {
        return respond(c, false);
    }

    /** results: one boolean per quiz of the contest, in order (the app checks the answers). */
    JsonObject Challenge_SubmitResults(Call c) {
        JsonObject user = c.requireUser();
        JsonObject contest = store.require("contests", c.integer("id", 0));
        JsonObject me = playerOf(contest, i(user, "id"));
        refresh(contest);
        if (me == null || i(me, "status") != YOUR_TURN)
            throw Fault.notFound();
        JsonArray results = c.array("results");
        int score = 0;
        for (int n = 0; n < Math.min(results.size(), arr(contest, "quizIds").size()); n++)
            if (results.get(n).getAsBoolean())
                score++;
        me.addProperty("score", score);
        me.addProperty("played", true);
        me.addProperty("status", WAITING);
        JsonObject other = opponentOf(contest, i(user, "id"));
        if (b(other, "played")) {
            int theirs = i(other, "score");
            finish(contest, me, score > theirs ? WON : score < theirs ? LOST : DRAW);
            finish(contest, other, score < theirs ? WON : score > theirs ? LOST : DRAW);
        }
        contest.addProperty("lastUpdate", now());
        return contestReply(contest, i(user, "id"));
    }

    private JsonObject respond(Call c, boolean accept) {
        JsonObject user = c.requireUser();
        JsonObject contest = store.require("contests", c.integer("id", 0));
        JsonObject me = playerOf(contest, i(user, "id"));
        refresh(contest);
        if (me == null || i(me, "status") != INVITED)
            throw Fault.notFound();
        if (accept) {
            me.addProperty("status", YOUR_TURN);
        } else {
            me.addProperty("status", DECLINED);
            opponentOf(contest, i(user, "id")).addProperty("status", DECLINED);
        }
        contest.addProperty("lastUpdate", now());
        return contestReply(contest, i(user, "id"));
    }

    private void finish(JsonObject contest, JsonObject player, int status) {
        int reward = 2 * i(player, "score") + (status == WON ? 10 : 0);
        player.addProperty("status", status);
        player.addProperty("rewardXp", reward);
        JsonObject user = store.find("users", i(player, "userId"));
        if (user != null) {
            addXp(user, reward);
            notify(i(user, "id"), 402, null, status == WON ? "You won a challenge" : status == LOST ? "You lost a challenge" : "Your challenge ended in a draw",
                    "contestId", i(contest, "id"));
        }
    }

    private List<JsonObject> contestsOf(int userId, boolean finished, boolean running) {
        List<JsonObject> contests = new ArrayList<>();
        for (JsonObject contest : store.table("contests")) {
            refresh(contest);
            JsonObject me = playerOf(contest, userId);
            if (me == null || containsInt(arr(contest, "hiddenFor"), userId))
                continue;
            if (isFinished(contest) ? finished : running)
                contests.add(contest);
        }
        sort(contests, "lastUpdate", true);
        return contests;
    }

    /** Marks a contest whose time ran out as expired for the players who have not finished. */
    private void refresh(JsonObject contest) {
        if (isFinished(contest) || now() < l(contest, "expireDate"))
            return;
        for (JsonElement player : arr(contest, "players"))
            player.getAsJsonObject().addProperty("status", EXPIRED);
        contest.addProperty("lastUpdate", l(contest, "expireDate"));
    }

    private static boolean isFinished(JsonObject contest) {
        for (JsonElement player : arr(contest, "players")) {
            int status = i(player.getAsJsonObject(), "status");
            if (status == INVITED || status == YOUR_TURN || status == WAITING)
                return false;
        }
        return true;
    }

    private static JsonObject playerOf(JsonObject contest, int userId) {
        for (JsonElement player : arr(contest, "players"))
            if (i(player.getAsJsonObject(), "userId") == userId)
                return player.getAsJsonObject();
        return null;
    }

    private static JsonObject opponentOf(JsonObject contest, int userId) {
        for (JsonElement player : arr(contest, "players"))
            if (i(player.getAsJsonObject(), "userId") != userId)
                return player.getAsJsonObject();
        return null;
    }

    private static JsonObject newPlayer(int userId, int status) {
        JsonObject player = new JsonObject();
        player.addProperty("userId", userId);
        player.addProperty("status", status);
        player.addProperty("score", 0);
        player.addProperty("rewardXp", 0);
        return player;
    }

    private JsonArray contestViews(List<JsonObject> contests, int viewer) {
        JsonArray list = new JsonArray();
        for (JsonObject contest : contests)
            list.add(contestView(contest, viewer));
        return list;
    }

    private JsonObject contestView(JsonObject contest, int viewer) {
        refresh(contest);
        JsonObject view = copy(contest, "id", "courseId", "lastUpdate", "expireDate");
        JsonObject me = playerOf(contest, viewer);
        JsonObject first = me != null ? me : arr(contest, "players").get(0).getAsJsonObject();
        view.add("player", playerView(first));
        view.add("opponent", playerView(opponentOf(contest, i(first, "userId"))));
        int status = i(first, "status");
        if (status == INVITED || status == YOUR_TURN) // the reward of a win with every answer right
            view.getAsJsonObject("player").addProperty("rewardXp", 2 * arr(contest, "quizIds").size() + 10);
        return view;
    }

    private JsonObject playerView(JsonObject player) {
        JsonObject user = store.find("users", i(player, "userId"));
        JsonObject view = user == null ? new JsonObject() : userView(user);
        view.addProperty("status", i(player, "status"));
        view.addProperty("score", i(player, "score"));
        view.addProperty("rewardXp", i(player, "rewardXp"));
        return view;
    }

    private JsonObject contestReply(JsonObject contest, int viewer) {
        JsonObject reply = reply("contest", contestView(contest, viewer));
        JsonArray quizzes = new JsonArray();
        for (JsonElement id : arr(contest, "quizIds")) {
            JsonObject quiz = findQuiz(id.getAsInt());
            if (quiz != null)
                quizzes.add(quiz.deepCopy());
        }
        reply.add("quizzes", quizzes);
        return reply;
    }

    private JsonObject players(List<JsonObject> users) {
        JsonArray list = new JsonArray();
        for (JsonObject user : users)
            list.add(userView(user));
        return reply("users", list);
    }

    // ------------------------------------------------------------------ misc

    JsonObject SetDeviceLocation(Call c) {
        double latitude = c.number("latitude", 100), longitude = c.number("longitude", 200);
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
            throw Fault.operation(Fault.INVALID_INPUT);
        JsonObject location = new JsonObject();
        location.addProperty("latitude", latitude);
        location.addProperty("longitude", longitude);
        location.addProperty("date", c.has("date") ? c.params.get("date").getAsLong() : now());
        location.addProperty("userId", c.viewerId());
        store.locations.add(location);
        return null;
    }

    /** The push token of this device (Firebase), kept for the signed-in user or anonymously. */
    JsonObject RegisterDevice(Call c) {
        String token = c.text("token");
        if (token.isEmpty())
            throw Fault.operation(Fault.INVALID_INPUT);
        store.devices.put(token, c.viewerId());
        return null;
    }

    JsonObject IsOneAppSubscribed(Call c) {
        JsonObject reply = new JsonObject();
        reply.addProperty("subscribed", b(c.requireUser(), "subscribed"));
        return reply;
    }

    JsonObject SubscribeOneApp(Call c) {
        c.requireUser().addProperty("subscribed", true);
        return null;
    }

    /** A PNG certificate, only for a course whose lessons the user has all completed. */
    byte[] DownloadCertificate(Call c) throws IOException {
        JsonObject user = c.requireUser();
        Integer courseId = c.optional("courseId");
        JsonObject course = courseId == null || courseId == 0 ? firstCourse() : store.require("courses", courseId);
        Set<Integer> done = intSet(user, "lessons");
        for (JsonObject lesson : lessons(course))
            if (!done.contains(i(lesson, "id")))
                throw Fault.notFound();
        return Images.certificate(s(user, "name"), s(course, "name"), new Date(now()));
    }

    /** GET Images/<Kind>/<id>: null when there is no such image. */
    byte[] image(String kind, int id) throws IOException {
        switch (kind) {
            case "Avatar":
                JsonObject user = store.find("users", id);
                if (user == null || !b(user, "hasAvatar"))
                    return null;
                byte[] uploaded = store.avatars.get(id);
                return uploaded != null ? uploaded : Images.avatar(s(user, "name"), id);
            case "Course":
                JsonObject course = store.find("courses", id);
                return course == null ? null : Images.badge(s(course, "shortName"), s(course, "color"), 128);
            case "Achievement":
                JsonObject achievement = store.find("achievements", id);
                return achievement == null ? null : Images.badge(s(achievement, "title"), s(achievement, "color"), 96);
            case "Lesson":
                for (JsonObject row : store.table("courses"))
                    for (JsonElement image : arr(row, "images"))
                        if (i(image.getAsJsonObject(), "id") == id)
                            return Images.picture(s(image.getAsJsonObject(), "caption"), s(image.getAsJsonObject(), "color"));
                return null;
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ shared helpers

    private JsonObject own(Call c, String table, int id) {
        JsonObject row = store.require(table, id);
        if (i(row, "userId") != i(c.requireUser(), "id"))
            throw Fault.notFound();
        return row;
    }

    /** Records the user's vote (-1, 0, 1); true when it became an upvote. */
    private static boolean vote(JsonObject entity, JsonObject user, int vote) {
        if (vote < -1 || vote > 1)
            throw Fault.operation(Fault.INVALID_INPUT);
        JsonObject by = obj(entity, "votesBy");
        String key = String.valueOf(i(user, "id"));
        int before = i(by, key);
        if (vote == 0)
            by.remove(key);
        else
            by.addProperty(key, vote);
        return vote == 1 && before != 1;
    }

    private static int votes(JsonObject entity) {
        int sum = 0;
        if (entity.has("votesBy"))
            for (Map.Entry<String, JsonElement> e : entity.getAsJsonObject("votesBy").entrySet())
                sum += e.getValue().getAsInt();
        return sum;
    }

    private static void votes(JsonObject view, JsonObject entity, int viewer) {
        view.addProperty("votes", votes(entity));
        view.addProperty("vote", entity.has("votesBy") ? i(entity.getAsJsonObject("votesBy"), String.valueOf(viewer)) : 0);
    }

    private void author(JsonObject view, int userId, String nameKey) {
        JsonObject author = store.find("users", userId);
        view.addProperty(nameKey, author == null ? "" : s(author, "name"));
        view.addProperty("hasAvatar", author != null && b(author, "hasAvatar"));
        if (author != null && author.has("avatarUrl"))
            view.add("avatarUrl", author.get("avatarUrl"));
    }

    private static List<JsonObject> sortByName(List<JsonObject> users) {
        Collections.sort(users, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return s(a, "name").compareToIgnoreCase(s(b, "name"));
            }
        });
        return users;
    }

    private static void sort(List<JsonObject> rows, final String key, final boolean descending) {
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int order = Long.compare(l(a, key), l(b, key));
                if (order == 0)
                    order = Integer.compare(i(a, "id"), i(b, "id"));
                return descending ? -order : order;
            }
        });
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
