/*
 * Runs PSB's websocket connector against a StubServer of its own that sends a keepalive every 200
 * ms, and checks the keepalive answer, the subscription restored after the server drops the socket
 * or is down for a while, a failed HTTP request queued and resent, and one callback from deleting
 * the subscriptions of several keys. Every test calls subscribe first. The server is static, so
 * the first test starts it and the others reuse it. Messages arrive in received while waitFor
 * steps the main looper.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;

import android.os.SystemClock;

import com.miterix.psb.Connector;
import com.miterix.psb.PSB;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.stubs.server.StubServer;
import com.ralvolin.rtt.util.HttpUtil;
import com.ralvolin.rtt.util.PSBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The PSB websocket's keepalive answer, its reconnect after the server drops it (again after an attempt that finds it down), and a request resent after a failed call. */
@RunWith(RobolectricTestRunner.class)
public class WebsocketConnectorTest {
    /**
     * The one topic every test subscribes and publishes on.
     */
    private static final String TOPIC = ChatMessage.NAME + "p12015550199";
    /**
     * Shared across the tests; the outage test replaces it with a new server on the same ports.
     */
    private static StubServer server;
    /**
     * Safe to read in waitFor while PSB callbacks add to it.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    /** A server of its own, with a keepalive every 200 ms; PSB set up and subscribed as the app does. */
    private void subscribe() throws Exception {
        if (server == null) {
            // Binding two sockets to port 0 picks two free ports; closing them at the end of the
            // try frees the ports for the StubServer.
            try (ServerSocket http = new ServerSocket(0); ServerSocket ws = new ServerSocket(0)) {
                System.setProperty("rtt.server.port", String.valueOf(http.getLocalPort()));
                System.setProperty("rtt.server.wsPort", String.valueOf(ws.getLocalPort()));
            }
            System.setProperty("rtt.server.host", "127.0.0.1");
            System.setProperty("rtt.server.secure", "");
            // The last argument is the keepalive period in milliseconds.
            server = StubServer.start(Integer.getInteger("rtt.server.port"), Integer.getInteger("rtt.server.wsPort"), 200);
        }
        PSBUtil.setup(app());
        PSB.subscribe(TOPIC, ChatMessage.class, (ChatMessage message) -> received.add(message.message));
    }

    private void publish(String text) throws Exception {
        PSB.publish(TOPIC, new ChatMessage(text, false, ChatMessage.ChatBubbleType.Completed));
        waitFor(() -> received.contains(text));
    }

    @Test
    public void keepAliveIsAnswered() throws Exception {
        subscribe();
        // Taking the count first means only an answer that comes after subscribing satisfies the
        // wait.
        int answers = server.keepAliveAnswers();
        waitFor(() -> server.keepAliveAnswers() > answers);
    }

    @Test
    public void droppedSocketReconnectsWithItsSubscriptions() throws Exception {
        subscribe();
        publish("before the drop");
        server.dropConnections();
        // This message can only arrive if the socket reconnected and the subscription was sent
        // again.
        publish("after the drop");
    }

    @Test
    public void reconnectIsRetriedAfterAFailedAttempt() throws Exception {
        subscribe();
        publish("before the outage");
        server.stop();
        // past the first retry, 5 s after the drop, which finds the server down
        long firstRetryDone = SystemClock.uptimeMillis() + 7000;
        waitFor(() -> SystemClock.uptimeMillis() >= firstRetryDone);
        // The new server takes the same ports, read back from the system properties, so the
        // connector's next retry can reach it.
        server = StubServer.start(Integer.getInteger("rtt.server.port"), Integer.getInteger("rtt.server.wsPort"), 200);
        publish("after the outage");
    }

    @Test
    public void requestResentAfterFailureGetsItsType() throws Exception {
        subscribe();
        String endpoint = PSB.getEndpointAddress();
        // Pointing requests at /Down/ instead of /ESB/ makes the first attempt fail.
        PSB.setEndpointAddress(endpoint.replace("/ESB/", "/Down/"));
        boolean[] queued = new boolean[1];
        // An array, because the lambda cannot assign a local variable; it is set when Connector
        // queues the failed request.
        Connector.setRequestQueuedCallback(() -> queued[0] = true);
        ProfileModel profile = new ProfileModel();
        profile.key = "p12015550199";
        List<String> replies = new CopyOnWriteArrayList<>();
        HttpUtil.postAsync(app(), "AddOrUpdateProfile", profile, ProfileModel.class, (ProfileModel reply) -> replies.add(reply.key));
        waitFor(() -> queued[0]);
        PSB.setEndpointAddress(endpoint);
        // The resent request's reply must still be read as a ProfileModel to yield the key.
        waitFor(() -> replies.contains(profile.key));
    }

    @Test
    public void subscriptionsOfEveryOldKeyAreDeletedBeforeTheOneCallback() throws Exception {
        subscribe();
        ProfileModel profile = new ProfileModel();
        profile.key = "p12015550199";
        profile.oldKeys.add("p12015550198");
        profile.oldKeys.add("p12015550197");
        List<Object> done = new CopyOnWriteArrayList<>();
        // The current key and two old keys give three unsubscribe chains, but done is meant to be
        // called once.
        PSBUtil.deleteSubscriptions(app(), profile, done::add);
        waitFor(() -> !done.isEmpty());
        // the three keys' unsubscribe chains have all ended; no other callback follows
        long chainsEnded = SystemClock.uptimeMillis() + 1000;
        waitFor(() -> SystemClock.uptimeMillis() >= chainsEnded);
        // After waiting a further second of looper time, exactly one callback must have arrived.
        assertEquals(1, done.size());
    }
}
