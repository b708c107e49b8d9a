/*
 * Adapts an Autobahn WebSocketConnection to the PSBWebSocket interface, turning its observer
 * callbacks into calls on the shared handler. The constructor builds the observer and the
 * connection object at once, but no socket opens until connect hands the stored URI and that
 * observer to the library. Only text messages reach the handler; raw text and binary frames are
 * dropped. A normal close becomes onClose, and every other close notification becomes onError.
 */
package com.miterix.psb;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;
import java.net.URISyntaxException;

public class AutoBahnWebSocket extends PSBWebSocket {

    private WebSocket.WebSocketConnectionObserver observer;
    private WebSocketConnection websocket;

    protected AutoBahnWebSocket(String uri, PSBWebSocketHandler handler) {
        super(uri, handler);
        setup();
    }

    private void setup() {
        // Built before any connect, because connect passes this same observer to the library.
        observer = new WebSocket.WebSocketConnectionObserver() {
            @Override
            public void onOpen() {
                handler.onOpen();
            }

            @Override
            public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
                // Any close code other than NORMAL goes to onError with the library's reason text,
                // so the handler sees it as a failure, not as an orderly close.
                if (code == WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL) {
                    handler.onClose(reason);
                } else {
                    handler.onError(reason);
                }
            }

            @Override
            public void onTextMessage(String s) {
                handler.onMessage(s);
            }

            @Override
            public void onRawTextMessage(byte[] bytes) {

            }

            @Override
            public void onBinaryMessage(byte[] bytes) {

            }
        };

        websocket = new WebSocketConnection(PSB.getContext());
    }

    @Override
    public void sendMessage(String s) {
        // Blocks the calling thread, polling isConnected with zero-length sleeps, until the link
        // is up. An interrupt is printed and the wait goes on, so the text is sent only once the
        // connection is open.
        while (!isConnected()) {
            try {
                Thread.sleep(0L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        websocket.sendTextMessage(s);
    }

    @Override
    public boolean isConnected() {
        return websocket.isConnected();
    }

    @Override
    public void reconnect() {
        websocket.reconnect();
    }

    @Override
    public void ping() {

    }

    @Override
    public void disconnect() {
        websocket.disconnect();
    }

    @Override
    public void connect() {
        // Connection and URI errors are printed and reported to the handler's onError.
        try {
            websocket.connect(new URI(uri), observer);
        } catch (WebSocketException e) {
            e.printStackTrace();
            handler.onError(e.getMessage());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            handler.onError(e.getMessage());
        }
    }
}
