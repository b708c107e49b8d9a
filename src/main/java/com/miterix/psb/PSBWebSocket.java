package com.miterix.psb;

/**
 * A websocket to the PSB server, reporting its events to handler.
 */
public abstract class PSBWebSocket {

    protected String uri;
    protected PSBWebSocketHandler handler;

    protected PSBWebSocket(String uri, PSBWebSocketHandler handler) {
        this.uri = uri;
        this.handler = handler;
    }

    /**
     * Builds the socket on the CodeButler client; it is not connected yet.
     */
    public static PSBWebSocket create(String uri, PSBWebSocketHandler handler) {
        return new CodeButlerWebSocket(uri, handler);
    }

    public abstract void sendMessage(String s);

    public abstract boolean isConnected();

    public abstract void reconnect();

    public abstract void ping();

    public abstract void disconnect();

    public abstract void connect();
}
