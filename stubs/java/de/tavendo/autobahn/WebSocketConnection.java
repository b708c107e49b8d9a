/*
 * Stand-in for de.tavendo.autobahn.WebSocketConnection: Autobahn|Android is not served by Maven
 * Central. Only the members the app calls; a real websocket client handing on to org.java-websocket
 * (Java-WebSocket). connect returns at once; the observer is called from Java-WebSocket's threads.
 * Text frames reach onTextMessage, binary frames onBinaryMessage; a close with code 1000 is NORMAL,
 * one before the connection opened CANNOT_CONNECT, any other CONNECTION_LOST. wss is handled by
 * Java-WebSocket itself.
 */
package de.tavendo.autobahn;

import android.content.Context;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver;
import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;

import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

public class WebSocketConnection implements WebSocket {

    private URI uri;
    private WebSocketConnectionObserver observer;
    private volatile org.java_websocket.client.WebSocketClient client;

    /**
     * The context is not needed by the Java-WebSocket client.
     */
    public WebSocketConnection(Context context) {
    }

    public void connect(URI uri, WebSocketConnectionObserver observer) throws WebSocketException {
        if (isConnected()) throw new WebSocketException("already connected");
        this.uri = uri;
        this.observer = observer;
        open();
    }

    /**
     * Opens a fresh connection to the last address and observer given to connect.
     */
    public void reconnect() {
        disconnect();
        open();
    }

    private void open() {
        final WebSocketConnectionObserver observer = this.observer;
        client = new org.java_websocket.client.WebSocketClient(uri) {
            private boolean opened;

            @Override
            public void onOpen(ServerHandshake handshake) {
                opened = true;
                observer.onOpen();
            }

            @Override
            public void onMessage(String message) {
                observer.onTextMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                observer.onBinaryMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                WebSocketCloseNotification notification = code == CloseFrame.NORMAL
                        ? WebSocketCloseNotification.NORMAL
                        : opened ? WebSocketCloseNotification.CONNECTION_LOST : WebSocketCloseNotification.CANNOT_CONNECT;
                observer.onClose(notification, reason);
            }

            @Override
            public void onError(Exception ex) {
                // A failed or broken connection is followed by onClose, which tells the observer.
            }
        };
        client.connect();
    }

    public void sendTextMessage(String payload) {
        client.send(payload);
    }

    public boolean isConnected() {
        org.java_websocket.client.WebSocketClient current = client;
        return current != null && current.isOpen();
    }

    public void disconnect() {
        org.java_websocket.client.WebSocketClient current = client;
        if (current != null) current.close();
    }
}
