package com.zenradex.core;

import com.android.volley.Response;
import com.zenradex.ServerTest;
import com.zenradex.core.util.InputValidator;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CoreTest extends ServerTest {

    private static class Reply<T> implements Response.Listener<T> {
        T result;

        @Override
        public void onResponse(T response) {
            result = response;
        }

        T await() throws Exception {
            ServerTest.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result != null;
                }
            });
            return result;
        }
    }

    private AuthenticationResult login(String email, String password) throws Exception {
        Reply<AuthenticationResult> reply = new Reply<>();
        app().getUserManager().login(email, password, reply);
        return reply.await();
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        AuthenticationResult wrong = login("ada@zenradex.test", "wrong-password");
        assertFalse(wrong.isSuccessful());
        assertTrue(wrong.getError().hasFault(1));
        assertFalse(app().getUserManager().isAuthenticated());

        assertTrue(login("ada@zenradex.test", "lovelace1").isSuccessful());
        assertTrue(app().getUserManager().isAuthenticated());
        assertEquals("Ada Lovelace", app().getUserManager().getName());
    }

    @Test
    public void loginOfAnAccountNotActivated() throws Exception {
        assertTrue(login("ben@zenradex.test", "welcome1").getError().hasFault(2));
    }

    @Test
    public void registerRejectsAnEmailTaken() throws Exception {
        Reply<AuthenticationResult> reply = new Reply<>();
        app().getUserManager().register("alan@zenradex.test", "Alan Two", "secret12", reply);
        assertTrue(reply.await().getError().hasFault(16));

        reply = new Reply<>();
        app().getUserManager().register("new@zenradex.test", "Newcomer", "secret12", reply);
        assertTrue(reply.await().isSuccessful());
        assertEquals("Newcomer", app().getUserManager().getName());
    }

    @Test
    public void completingALessonRaisesXpOnTheServer() throws Exception {
        Reply<AuthenticationResult> registered = new Reply<>();
        app().getUserManager().register("learner@zenradex.test", "Learner", "secret12", registered);
        assertTrue(registered.await().isSuccessful());
        final boolean[] loaded = new boolean[1];
        app().getCourseManager().initialize(new CourseManager.RequestListener() {
            @Override
            public void onSuccess() {
                loaded[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0];
            }
        });
        final ProgressManager progress = app().getProgressManager();
        int lessonId = app().getCourseManager().getCourse().getModules().get(0).getLessons().get(0).getId();
        assertFalse(progress.isLessonCompleted(lessonId));
        final int xpBefore = app().getUserManager().getProfile().getXp();

        progress.completeLesson(lessonId);

        assertTrue(progress.isLessonCompleted(lessonId));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.hasChanges();
            }
        });
        Reply<com.zenradex.core.web.ProfileResult> profile = new Reply<>();
        app().getUserManager().updateProfile(profile);
        assertTrue(profile.await().isSuccessful());
        assertTrue(app().getUserManager().getProfile().getXp() > xpBefore);
    }

    @Test
    public void serverDownGivesNoConnection() throws Exception {
        app().getSettings().setServiceUrl("http://127.0.0.1:1/");
        Reply<ServiceResult> reply = new Reply<>();
        app().getWebService().request(ServiceResult.class, "GetCourses", null, reply);
        assertSame(ServiceError.NO_CONNECTION, reply.await().getError());
    }

    @Test
    public void inputValidatorRules() {
        InputValidator validator = new InputValidator(app());
        assertNull(validator.validateEmail("someone@example.com", true));
        assertNotNull(validator.validateEmail("someone@", true));
        assertNotNull(validator.validateEmail("", true));
        assertNull(validator.validateEmail("", false));
        assertNotNull(validator.validateName("", true));
        assertNull(validator.validateName("Ada", true));
        assertNotNull(validator.validatePassword("12345", true));
        assertNull(validator.validatePassword("123456", true));
        assertNotNull(validator.validatePasswordCopy("123456", "1234567", true));
        assertNull(validator.validatePasswordCopy("123456", "123456", true));
    }
}
