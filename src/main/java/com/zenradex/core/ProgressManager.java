/*
 * Tracks one user's completed lessons, completed quizzes and XP, cached in storage under a key per
 * user id, plus queues of changes the server has not yet accepted. progress() reloads the record
 * whenever the current user id changes. UserManager login drives signedIn, which folds in the
 * record stored under id 0, and logout drives reset. Completions add to the done sets and to the
 * queues. push sends a snapshot of the queues, and pull rebuilds the done sets from server data
 * plus whatever is still queued. Flags keep one push and one pull in flight, rerunning a call
 * requested meanwhile.
 */
package com.zenradex.core;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.zenradex.app.AchievementManager;
import com.zenradex.core.models.Achievement;
import com.zenradex.core.models.Course;
import com.zenradex.core.models.Lesson;
import com.zenradex.core.models.Module;
import com.zenradex.core.models.ModuleState;
import com.zenradex.core.models.Profile;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.web.CheckAchievementsResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProgressResult;
import com.zenradex.core.web.PushResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProgressManager {
    private static final String PROGRESS_PREFIX = "progress_";
    private static final String CONTEST_UPDATES_PREFIX = "contest_updates_";
    /**
     * XP thresholds in ascending order; levelForXp counts how many of them an XP total reaches.
     */
    private static final int[] LEVELS = {0, 50, 150, 300, 500, 800, 1200, 1700, 2300, 3000, 4000, 5500, 7500, 10000, 15000};
    private static final int QUIZ_XP = 1;
    private static final int LESSON_XP = 10;

    private final WebService webService;
    private final StorageService storage;
    private final CourseManager courseManager;
    private final UserManager userManager;
    private final AchievementManager achievementManager;
    private final List<Listener> listeners = new ArrayList<>();
    private ProgressListener progressListener;
    private Progress progress;
    /**
     * Id of the user whose record progress holds; every progress() call compares it with the
     * current id.
     */
    private int progressUserId = -1;
    private Map<Integer, Long> contestUpdates;
    private int contestUserId = -1;
    /**
     * isPushing and isSyncing mark a request in flight; the pending flags record that another call
     * arrived meanwhile and must run once it finishes.
     */
    private boolean isPushing;
    private boolean isPushPending;
    private boolean isSyncing;
    private boolean isSyncPending;

    public ProgressManager(WebService webService, StorageService storage, CourseManager courseManager,
                           UserManager userManager, AchievementManager achievementManager) {
        this.webService = webService;
        this.storage = storage;
        this.courseManager = courseManager;
        this.userManager = userManager;
        this.achievementManager = achievementManager;
        // Registered for the manager's whole lifetime: logging in merges and syncs, and logging
        // out discards cached state.
        userManager.addListener(new UserManager.Listener() {
            @Override
            public void onStateChanged(UserManager manager, int state) {
                if (state == UserManager.STATE_LOGGED_IN)
                    signedIn();
                else if (state == UserManager.STATE_LOGGED_OUT)
                    reset();
            }
        });
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void initializeFromCache() {
        // Dropping the cached record forces progress() to reread storage for the current user.
        progress = null;
        progress();
    }

    /**
     * Clears the caches and queued reruns, then reloads the record for the current id. isPushing
     * and isSyncing are left as they are, so replies still in flight arrive and are checked
     * against the user id.
     */
    public void reset() {
        progress = null;
        contestUpdates = null;
        isPushPending = false;
        isSyncPending = false;
        progress();
        fireGlobalChange();
    }

    public void sync() {
        if (!userManager.isAuthenticated())
            return;
        // A sync requested mid-flight is remembered once; pull's reply then starts a fresh sync
        // instead of applying its own result.
        if (isSyncing) {
            isSyncPending = true;
            return;
        }
        isSyncing = true;
        // The pull runs in push's continuation, so it sees the server with local changes included,
        // unless a push is already in flight, in which case push runs the continuation at once.
        if (hasChanges()) {
            push(new Runnable() {
                @Override
                public void run() {
                    pull();
                }
            });
        } else {
            pull();
        }
    }

    public boolean hasChanges() {
        Progress p = progress();
        // Any queued lesson or quiz, or nonzero queued XP, counts as a change.
        return !p.pendingLessons.isEmpty() || !p.pendingQuizzes.isEmpty() || p.pendingXp != 0;
    }

    public void checkAchievements() {
        if (!userManager.isAuthenticated())
            return;
        final int userId = userManager.getId();
        webService.request(CheckAchievementsResult.class, "CheckAchievements", null, new Response.Listener<CheckAchievementsResult>() {
            @Override
            public void onResponse(CheckAchievementsResult result) {
                List<Achievement> unlocked = result.getAchievements();
                // Unsuccessful or empty results are dropped, and so are replies that arrive after
                // the user has changed.
                if (!result.isSuccessful() || unlocked == null || unlocked.isEmpty() || userId != userManager.getId())
                    return;
                Profile profile = userManager.getProfile();
                if (profile != null && profile.getBadges() != null) {
                    List<Achievement> badges = profile.getBadges();
                    for (Achievement achievement : unlocked) {
                        // An unlocked achievement replaces the badge with the same id, otherwise
                        // it is appended, so this merge adds no second entry for an id already
                        // present.
                        int index = indexOfAchievement(badges, achievement.getId());
                        if (index >= 0)
                            badges.set(index, achievement);
                        else
                            badges.add(achievement);
                    }
                    userManager.notifyUpdate();
                }
                // Shown even when there is no profile badge list to update.
                achievementManager.showUnlocked(unlocked);
            }
        });
    }

    public int[] getLevelArray() {
        // A clone, so callers cannot alter the thresholds that levelForXp depends on.
        return LEVELS.clone();
    }

    public int getLevel() {
        return levelForXp(progress().xp);
    }

    /**
     * Walks modules in course order: completed modules are COMPLETED, the first incomplete one is
     * CURRENT and later incomplete ones are LOCKED. With A done, B not and C done, C is still
     * COMPLETED. An id not in the course, or a missing course, gives LOCKED.
     */
    public ModuleState getModuleState(int moduleId) {
        Course course = courseManager.getCourse();
        int state = ModuleState.LOCKED;
        if (course != null && course.getModules() != null) {
            boolean reachable = true;
            for (Module module : course.getModules()) {
                int moduleState;
                if (isModuleCompleted(module))
                    moduleState = ModuleState.COMPLETED;
                else if (reachable) {
                    moduleState = ModuleState.CURRENT;
                    reachable = false;
                } else
                    moduleState = ModuleState.LOCKED;
                if (module.getId() == moduleId) {
                    state = moduleState;
                    break;
                }
            }
        }
        return new ModuleState(state);
    }

    public int getPercent() {
        return getPercent(courseManager.getCourse());
    }

    public void loadCourse(int courseId) {
        Course course = courseManager.getCourse();
        // Progress listeners hear only when the requested course is the one CourseManager holds.
        if (course != null && course.getId() == courseId)
            fireProgressChange(course);
        fireGlobalChange();
    }

    public boolean isLessonCompleted(int lessonId) {
        return progress().lessons.contains(lessonId);
    }

    public void completeQuiz(int quizId) {
        Progress p = progress();
        // A quiz already done returns early, so repeats earn no XP and queue nothing.
        if (!p.quizzes.add(quizId))
            return;
        p.pendingQuizzes.add(quizId);
        addXp(QUIZ_XP);
        // Saved before pushing, so the change survives even if the request fails.
        save();
        push(null);
    }

    public void completeLesson(int lessonId) {
        Progress p = progress();
        if (!p.lessons.add(lessonId))
            return;
        p.pendingLessons.add(lessonId);
        Course course = courseManager.getCourse();
        Module module = findModule(course, lessonId);
        // Checked after the lesson was added, so finishing the module's last lesson makes this
        // true.
        boolean moduleCompleted = module != null && isModuleCompleted(module);
        Lesson lesson = course != null ? course.getLesson(lessonId) : null;
        int xp = LESSON_XP;
        // Completing a lesson also completes its quizzes, and each newly added quiz adds QUIZ_XP:
        // a lesson with 3 quizzes, one already done, earns 10 + 2 = 12 XP.
        if (lesson != null && lesson.getQuizzes() != null) {
            for (int i = 0; i < lesson.getQuizzes().size(); i++) {
                int quizId = lesson.getQuizzes().get(i).getId();
                if (p.quizzes.add(quizId)) {
                    p.pendingQuizzes.add(quizId);
                    xp += QUIZ_XP;
                }
            }
        }
        addXp(xp);
        save();

        if (module != null) {
            for (Listener listener : new ArrayList<>(listeners))
                listener.onLessonChange(module.getId());
        }
        if (moduleCompleted) {
            for (Listener listener : new ArrayList<>(listeners))
                listener.onModuleChange(module.getId());
            // The following module may now be reachable, so it is reported as changed too.
            Module next = nextModule(course, module);
            if (next != null) {
                for (Listener listener : new ArrayList<>(listeners))
                    listener.onModuleChange(next.getId());
            }
        }
        if (course != null && course.getLesson(lessonId) != null)
            fireProgressChange(course);
        if (moduleCompleted)
            fireGlobalChange();

        if (progressListener != null) {
            if (moduleCompleted) {
                progressListener.onModuleCompleted(module);
                progressListener.onSignificantProgress();
            } else if (!userManager.isAuthenticated()) {
                progressListener.onNotSoSignificantProgress();
            }
        }
        // push does nothing when not authenticated, so queued changes then wait in storage.
        push(null);
    }

    public boolean hasContestUpdateData() {
        return !contestUpdates().isEmpty();
    }

    public long getContestUpdate(int contestId) {
        Long time = contestUpdates().get(contestId);
        // Contests without a stored time read as 0.
        return time != null ? time : 0;
    }

    public void setContestUpdate(List<Contest> contests, long timeMillis) {
        Map<Integer, Long> updates = contestUpdates();
        for (Contest contest : contests)
            updates.put(contest.getId(), timeMillis);
        // contestUpdates() has just set contestUserId to the current user, so the key matches the
        // map being written.
        storage.setObject(CONTEST_UPDATES_PREFIX + contestUserId, updates);
    }

    public void setContestUpdate(int contestId, long timeMillis) {
        Map<Integer, Long> updates = contestUpdates();
        updates.put(contestId, timeMillis);
        storage.setObject(CONTEST_UPDATES_PREFIX + contestUserId, updates);
    }

    private Progress progress() {
        int userId = userManager.getId();
        // Reloads whenever the current user id differs from the cached one, so a user switch does
        // not see another user's record.
        if (progress == null || progressUserId != userId) {
            progress = storage.getObject(PROGRESS_PREFIX + userId, Progress.class);
            if (progress == null)
                progress = new Progress();
            // Stored JSON may lack some sets; ensureSets fills them so later code can skip null
            // checks.
            progress.ensureSets();
            progressUserId = userId;
            Profile profile = userManager.getProfile();
            // Raises local XP to the profile's XP when the profile reports more; it is never
            // lowered here.
            if (profile != null && profile.getXp() > progress.xp)
                progress.xp = profile.getXp();
        }
        return progress;
    }

    private Map<Integer, Long> contestUpdates() {
        int userId = userManager.getId();
        if (contestUpdates == null || contestUserId != userId) {
            // The TypeToken keeps the generic key and value types, so Gson builds Integer keys and
            // Long values rather than its defaults.
            contestUpdates = storage.getObject(CONTEST_UPDATES_PREFIX + userId, new TypeToken<HashMap<Integer, Long>>() {
            }.getType());
            if (contestUpdates == null)
                contestUpdates = new HashMap<>();
            contestUserId = userId;
        }
        return contestUpdates;
    }

    private void save() {
        // Uses progressUserId, which callers set by calling progress() first, so the record goes
        // under its own user's key.
        storage.setObject(PROGRESS_PREFIX + progressUserId, progress);
    }

    private void signedIn() {
        // Reads the record stored under user id 0, to be merged into the signed-in user's record.
        Progress guest = storage.getObject(PROGRESS_PREFIX + 0, Progress.class);
        Progress p = progress();
        // Skipped when the signed-in id is itself 0, which would merge a record into itself.
        if (guest != null && progressUserId != 0) {
            guest.ensureSets();
            int xp = 0;
            for (Integer lessonId : guest.lessons) {
                // Only items the user lacks are added and queued, each paying LESSON_XP or
                // QUIZ_XP, and the XP field of the id-0 record is not carried over: 2 new lessons
                // and 3 new quizzes give 2 * 10 + 3 = 23 XP.
                if (p.lessons.add(lessonId)) {
                    p.pendingLessons.add(lessonId);
                    xp += LESSON_XP;
                }
            }
            for (Integer quizId : guest.quizzes) {
                if (p.quizzes.add(quizId)) {
                    p.pendingQuizzes.add(quizId);
                    xp += QUIZ_XP;
                }
            }
            p.xp += xp;
            p.pendingXp += xp;
            // Removed after merging, so a later sign-in, even as another user, finds nothing to
            // merge.
            storage.remove(PROGRESS_PREFIX + 0);
            save();
        }
        fireGlobalChange();
        sync();
    }

    private void pull() {
        final int userId = userManager.getId();
        webService.request(ProgressResult.class, "GetProgress", null, new Response.Listener<ProgressResult>() {
            @Override
            public void onResponse(ProgressResult result) {
                // Cleared first so that the sync() below can start a new round.
                isSyncing = false;
                // A sync requested during this pull takes over: this result is discarded and a
                // fresh push-then-pull runs.
                if (isSyncPending) {
                    isSyncPending = false;
                    sync();
                    return;
                }
                if (!result.isSuccessful() || userId != userManager.getId())
                    return;
                Progress p = progress();
                // Server sets plus local queued items, so work the server has not yet accepted
                // stays marked done; queued items come first in insertion order.
                Set<Integer> lessons = new LinkedHashSet<>(p.pendingLessons);
                if (result.getLessons() != null)
                    lessons.addAll(result.getLessons());
                Set<Integer> quizzes = new LinkedHashSet<>(p.pendingQuizzes);
                if (result.getQuizzes() != null)
                    quizzes.addAll(result.getQuizzes());
                p.lessons = lessons;
                p.quizzes = quizzes;
                // XP is likewise the server total plus queued XP: a server total of 300 with 12
                // queued gives 312.
                p.xp = result.getXp() + p.pendingXp;
                save();
                updateProfileLevel();
                Course course = courseManager.getCourse();
                if (course != null)
                    fireProgressChange(course);
                fireGlobalChange();
            }
        });
    }

    private void push(final Runnable then) {
        // With nothing to send the continuation still runs, so the pull that sync chained on is
        // not lost.
        if (!userManager.isAuthenticated() || !hasChanges()) {
            if (then != null)
                then.run();
            return;
        }
        // Only one push at a time: a second one is queued once, and its continuation runs
        // immediately without waiting for the push in flight.
        if (isPushing) {
            isPushPending = true;
            if (then != null)
                then.run();
            return;
        }
        isPushing = true;
        final int userId = userManager.getId();
        final Progress p = progress();
        // Snapshots of what is sent; items queued while the request is in flight are not in them.
        final List<Integer> lessons = new ArrayList<>(p.pendingLessons);
        final List<Integer> quizzes = new ArrayList<>(p.pendingQuizzes);
        final int xp = p.pendingXp;
        webService.request(PushResult.class, "PushProgress", ParamMap.create()
                .add("lessons", lessons)
                .add("quizzes", quizzes)
                .add("xp", xp), new Response.Listener<PushResult>() {
            @Override
            public void onResponse(PushResult result) {
                isPushing = false;
                // reset and initializeFromCache replace progress, so a reply for a replaced record
                // is not applied, even for the same user.
                boolean sameUser = userId == userManager.getId() && progress == p;
                if (result.isSuccessful() && sameUser) {
                    // Removing exactly what was sent keeps later additions queued: if 12 XP were
                    // sent and 1 more was added meanwhile, pendingXp becomes 1 and xp becomes the
                    // server total plus 1.
                    p.pendingLessons.removeAll(lessons);
                    p.pendingQuizzes.removeAll(quizzes);
                    p.pendingXp -= xp;
                    p.xp = result.getXp() + p.pendingXp;
                    save();
                    updateProfileLevel();
                }
                // Called on failure as well as on success.
                if (progressListener != null)
                    progressListener.onPushCompleted(result);
                if (result.isSuccessful() && sameUser) {
                    Course course = courseManager.getCourse();
                    Profile profile = userManager.getProfile();
                    // Runs only after lessons were accepted, when the profile still has no skill
                    // entry for the current course.
                    if (!lessons.isEmpty() && course != null && profile != null && profile.getSkill(course.getId()) == null)
                        userManager.updateProfile(null);
                    checkAchievements();
                }
                if (then != null)
                    then.run();
                // The queued push runs only after a successful reply; after a failure the flag
                // stays set until a later reply succeeds.
                if (isPushPending && result.isSuccessful()) {
                    isPushPending = false;
                    push(null);
                }
            }
        });
    }

    /**
     * XP goes to both the total and the queue. Crossing a threshold updates the profile level and
     * reports the jump: 45 + 10 = 55 moves from level 1 to level 2.
     */
    private void addXp(int xp) {
        Progress p = progress();
        int fromXp = p.xp;
        int fromLevel = levelForXp(fromXp);
        p.xp += xp;
        p.pendingXp += xp;
        int toLevel = levelForXp(p.xp);
        if (toLevel > fromLevel) {
            updateProfileLevel();
            if (progressListener != null)
                progressListener.onLevelUp(fromLevel, toLevel, fromXp, p.xp);
        }
    }

    private void updateProfileLevel() {
        Profile profile = userManager.getProfile();
        // Only the profile of the user whose record is loaded gets the new level.
        if (profile != null && profile.getId() == progressUserId)
            profile.setLevel(levelForXp(progress.xp));
    }

    private boolean isModuleCompleted(Module module) {
        // A module with no lesson list counts as completed, and so does an empty list, since the
        // loop never returns false.
        if (module.getLessons() == null)
            return true;
        Set<Integer> lessons = progress().lessons;
        for (Lesson lesson : module.getLessons()) {
            if (!lessons.contains(lesson.getId()))
                return false;
        }
        return true;
    }

    /**
     * Integer percent of the course's lessons that are done, rounded down: 3 of 8 gives 37. No
     * course, no modules or no lessons give 0.
     */
    private int getPercent(Course course) {
        if (course == null || course.getModules() == null)
            return 0;
        int total = 0;
        int completed = 0;
        Set<Integer> lessons = progress().lessons;
        for (Module module : course.getModules()) {
            if (module.getLessons() == null)
                continue;
            for (Lesson lesson : module.getLessons()) {
                total++;
                if (lessons.contains(lesson.getId()))
                    completed++;
            }
        }
        return total == 0 ? 0 : completed * 100 / total;
    }

    private void fireProgressChange(Course course) {
        int percent = getPercent(course);
        for (Listener listener : new ArrayList<>(listeners))
            listener.onProgressChange(course.getId(), percent);
    }

    private void fireGlobalChange() {
        if (courseManager.getCourse() == null)
            return; // the listeners show the course's modules: none before it is loaded
        for (Listener listener : new ArrayList<>(listeners))
            listener.onGlobalChange();
    }

    private static Module findModule(Course course, int lessonId) {
        if (course == null || course.getModules() == null)
            return null;
        for (Module module : course.getModules()) {
            if (module.getLesson(lessonId) != null)
                return module;
        }
        return null;
    }

    private static Module nextModule(Course course, Module module) {
        List<Module> modules = course.getModules();
        int index = modules.indexOf(module);
        // indexOf relies on equals; the last module, or one not in the list, has no next module.
        return index >= 0 && index + 1 < modules.size() ? modules.get(index + 1) : null;
    }

    private static int indexOfAchievement(List<Achievement> achievements, int id) {
        for (int i = 0; i < achievements.size(); i++) {
            if (achievements.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    /**
     * Because LEVELS ascends, the count of thresholds reached is the highest reached index plus 1:
     * 0 XP is level 1, 160 is level 3, and 15000 or more is level 15. Negative XP gives 0.
     */
    private static int levelForXp(int xp) {
        int level = 0;
        for (int i = 0; i < LEVELS.length; i++) {
            if (xp >= LEVELS[i])
                level = i + 1;
        }
        return level;
    }

    /**
     * Stored as JSON by StorageService. lessons and quizzes hold everything done, while the
     * pending sets and pendingXp hold what the server has not yet accepted.
     */
    private static class Progress {
        int xp;
        int pendingXp;
        Set<Integer> lessons;
        Set<Integer> quizzes;
        Set<Integer> pendingLessons;
        Set<Integer> pendingQuizzes;

        void ensureSets() {
            if (lessons == null)
                lessons = new LinkedHashSet<>();
            if (quizzes == null)
                quizzes = new LinkedHashSet<>();
            if (pendingLessons == null)
                pendingLessons = new LinkedHashSet<>();
            if (pendingQuizzes == null)
                pendingQuizzes = new LinkedHashSet<>();
        }
    }

    public interface ProgressListener {
        void onSignificantProgress();

        void onNotSoSignificantProgress();

        /** App shows LevelUpDialog.create(fromLevel, fromXp, toXp) from the 1st, 3rd and 4th values. */
        void onLevelUp(int fromLevel, int toLevel, int fromXp, int toXp);

        void onPushCompleted(PushResult result);

        void onModuleCompleted(Module module);
    }

    /**
     * onModuleChange and onLessonChange both carry a module id, not a lesson id.
     */
    public interface Listener {
        void onProgressChange(Integer courseId, int progress);

        void onGlobalChange();

        void onModuleChange(int moduleId);

        void onLessonChange(int moduleId);
    }
}
