/*
 * Gives Robolectric tests one local server per test class and helpers that drive the app's Volley
 * requests to an end. The server starts on port 0 before the class's tests and stops after them.
 * Before each test the app's service URL is set from server.getUrl. After each test, every request
 * in the web service and image manager queues is cancelled and both queues are stopped. Waiting
 * means polling a condition while idling the main looper, because Volley's threads post their
 * replies there. awaitAnswers also reads each queue's private set of current requests to tell when
 * none are left.
 */
package com.zenradex;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.server.ZenradexServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that run the app against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static ZenradexServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ZenradexServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // Runs before every test, so a test that points the app elsewhere, such as at an address
        // where nothing answers, does not carry that URL into the next test.
        App.getInstance().getSettings().setServiceUrl(server.getUrl());
    }

    /** Volley's threads outlive a test: what they still answer must not reach the next test's app. */
    @After
    public void cancelRequests() throws Exception {
        for (RequestQueue queue : queues()) {
            // The filter accepts every request, so every pending one is cancelled before stop
            // halts the queue's threads.
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            queue.stop();
        }
    }

    /** Runs the main looper, its clock too, until every request the app sent is answered. */
    protected static void awaitAnswers() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each poll moves the looper clock on by 100 ms, so delayed main-thread work also
                // runs; await's plain idle does not move the clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                for (RequestQueue queue : queues()) {
                    // Read by reflection because RequestQueue gives no public view of its
                    // in-flight requests. Synchronizing on the set guards the isEmpty check
                    // against Volley's threads changing it at the same moment.
                    Field field = RequestQueue.class.getDeclaredField("mCurrentRequests");
                    field.setAccessible(true);
                    Set<?> current = (Set<?>) field.get(queue);
                    synchronized (current) {
                        if (!current.isEmpty())
                            return false;
                    }
                }
                return true;
            }
        });
    }

    private static List<RequestQueue> queues() throws Exception {
        List<RequestQueue> queues = new ArrayList<>();
        // Both owners keep their queue in a private field named queue. A queue that has not been
        // created yet is null and is skipped.
        for (Object owner : new Object[]{app().getWebService(), app().getImageManager()}) {
            Field field = owner.getClass().getDeclaredField("queue");
            field.setAccessible(true);
            if (field.get(owner) != null)
                queues.add((RequestQueue) field.get(owner));
        }
        return queues;
    }

    /** One request through the app's web service, waited for. */
    protected static <T extends ServiceResult> T call(Class<T> type, String action, ParamMap params) throws Exception {
        // The list is a holder the anonymous listener can fill, since the local variable itself
        // must be final.
        final List<T> reply = new ArrayList<>();
        app().getWebService().request(type, action, params, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                reply.add(response);
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !reply.isEmpty();
            }
        });
        // Returns the first reply. If none arrives, await fails the test with "timed out".
        return reply.get(0);
    }

    protected static App app() {
        return App.getInstance();
    }

    /** Runs the main looper until the condition holds (Volley answers on it from its own threads). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The limit is 20 seconds of wall-clock time. Each miss idles the main looper without
        // moving its clock, then sleeps 20 ms so Volley's threads can make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
