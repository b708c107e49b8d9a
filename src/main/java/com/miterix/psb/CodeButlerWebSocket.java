/*
 * Adapts the CodeButler WebSocketClient to PSBWebSocket. Connect, text message, disconnect and
 * error events go to the shared handler, and binary messages are dropped. The constructor creates
 * the client and its listener from the stored URI, with no extra headers.
 */
package com.miterix.psb;

import com.codebutler.android_websockets.WebSocketClient;

import java.net.URI;

public class CodeButlerWebSocket extends PSBWebSocket {

    WebSocketClient client;

    protected CodeButlerWebSocket(String uri, PSBWebSocketHandler handler) {
        super(uri, handler);
        setup();
    }

    private void setup() {
        // URI.create throws IllegalArgumentException for a malformed address, so a bad uri fails
        // while this object is constructed, not on connect.
        client = new WebSocketClient(URI.create(this.uri), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                handler.onOpen();
            }

            @Override
            public void onMessage(String s) {
                handler.onMessage(s);
            }

            @Override
            public void onMessage(byte[] bytes) {

            }

            @Override
            public void onDisconnect(int code, String reason) {
                // Every disconnect goes to onClose whatever its code; errors arrive separately
                // through onError.
                handler.onClose(reason);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e.getLocalizedMessage());
            }
        }, null);
    }

    @Override
    public void sendMessage(String s) {
        client.send(s);
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    public void reconnect() {
        // Uses the same call as connect; there is no separate reconnect path.
        client.connect();
    }

    @Override
    public void connect() {
        client.connect();
    }

    @Override
    public void ping() {
        client.ping();
    }

    @Override
    public void disconnect() {
        client.disconnect();
    }
}
