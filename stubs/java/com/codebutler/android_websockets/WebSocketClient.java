/*
 * Stand-in for com.codebutler.android_websockets.WebSocketClient: the library is not served by
 * Maven Central. Only the members the app calls; a real websocket client handing on to
 * org.java-websocket (Java-WebSocket). Each connect opens a fresh Java-WebSocket client (those can
 * not be reused) on its own threads, so connect returns at once and the Listener is called from
 * Java-WebSocket's threads. wss is handled by Java-WebSocket itself.
 */
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI uri;
    private final Listener listener;
    private final Map<String, String> headers = new HashMap<>();
    private volatile org.java_websocket.client.WebSocketClient client;

    /**
     * extraHeaders may be null; given pairs are sent with the handshake.
     */
    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) headers.put(header.getName(), header.getValue());
        }
    }

    public void connect() {
        org.java_websocket.client.WebSocketClient old = client;
        if (old != null) old.close();
        client = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
        client.connect();
    }

    public void disconnect() {
        org.java_websocket.client.WebSocketClient current = client;
        if (current != null) current.close();
    }

    public void send(String message) {
        client.send(message);
    }

    public boolean isConnected() {
        org.java_websocket.client.WebSocketClient current = client;
        return current != null && current.isOpen();
    }

    public void ping() {
        client.sendPing();
    }
}
