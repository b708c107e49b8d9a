/*
 * Stand-in for de.tavendo.autobahn.WebSocketException: Autobahn|Android is not served by Maven
 * Central. Thrown by WebSocketConnection.connect.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
