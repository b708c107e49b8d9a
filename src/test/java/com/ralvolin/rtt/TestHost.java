package com.ralvolin.rtt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.stubs.server.StubServer;
import com.ralvolin.rtt.util.ContactUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * What the tests share: the server stand-in (started once per JVM, as the start command does), the
 * host's part of starting activities and NowService, and waiting on the main looper, where the
 * app's HTTP replies and posted work arrive.
 */
public final class TestHost {
    private static StubServer server;

    public static StubServer server() throws Exception {
        if (server == null) {
            server = StartApp.startServer();
        }
        return server;
    }

    /** Posts to the server stand-in's app API, as another phone would; returns the reply's body. */
    public static String post(String method, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + StartApp.HTTP_PORT + "/ESB/" + method).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Idles the main looper, 50 ms of the clock at a time, until the condition holds (10 s at most). */
    public static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("condition not met in time", condition.holds());
    }

    /**
     * Waits until the contacts refresh has made the phone's contact for this key and the server has marked it added,
     * and returns it. Before that, getContactByKey may hand out an anonymous model that is added from the start.
     */
    public static ContactModel addedContact(String key) throws Exception {
        waitFor(() -> {
            ContactModel contact = ContactUtil.getContactByKey(app(), key);
            return contact != null && !contact.anonymous && contact.added;
        });
        return ContactUtil.getContactByKey(app(), key);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity as the launcher starts it; NowService is created if the app starts it. */
    public static MainActivity startMain() throws Exception {
        server();
        Intent launcher = Intent.makeMainActivity(new ComponentName(app(), MainActivity.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        startService();
        return main;
    }

    /** Creates NowService when the app has asked for it, as the host does. */
    public static NowService startService() {
        Intent service = shadowOf(app()).getNextStartedService();
        while (service != null && !NowService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app()).getNextStartedService();
        }
        return service == null ? null : Robolectric.buildService(NowService.class, service).create().get();
    }

    /** Starts the activity the app asked for last, checking its class. */
    public static <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        assertTrue(next.getComponent().getClassName(), type.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
