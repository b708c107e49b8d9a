package com.miterix.psb;

/**
 * Receives the events of one PSBWebSocket.
 */
public interface PSBWebSocketHandler {
    void onOpen();

    void onError(String error);

    void onClose(String reason);

    void onMessage(String message);
}
