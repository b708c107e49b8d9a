package com.ralvolin.rtt;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Another phone as a plain PSB client of the server stand-in: one websocket that subscribes to
 * topics with a SubscriptionMessage, as WebsocketConnector does, and publishes over HTTP.
 */
public class PsbPeer extends WebSocketClient {
    /** The "Message" of each delivery, in order of arrival. */
    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final String key;

    public PsbPeer(String key) throws Exception {
        super(new URI("ws://127.0.0.1:" + StartApp.WS_PORT + "/"));
        this.key = key;
        TestHost.server();
        assertTrue(connectBlocking(5, TimeUnit.SECONDS));
    }

    public void subscribe(String topic) {
        JsonObject subscription = new JsonObject();
        subscription.addProperty("Subscriber", key);
        subscription.addProperty("Topic", topic);
        send(subscription.toString());
    }

    /** Publishes as PSB.publish does, durable. */
    public static void publish(String topic, JsonObject message) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("Topic", topic);
        request.add("Message", message);
        request.addProperty("Durable", true);
        TestHost.post("Publish", request.toString());
    }

    /** The first message received whose field has the value, or null. */
    public JsonObject find(String field, String value) {
        for (JsonObject message : received) {
            if (message.has(field) && !message.get(field).isJsonNull() && value.equals(message.get(field).getAsString())) {
                return message;
            }
        }
        return null;
    }

    @Override
    public void onMessage(String text) {
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        if (json.has("psbka")) {
            send("{\"psbkb\":\"1\"}");
        } else if (json.has("Message")) {
            received.add(json.getAsJsonObject("Message"));
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
