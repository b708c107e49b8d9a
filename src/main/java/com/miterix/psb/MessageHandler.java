/*
 * Starts and stops one topic subscription through WebsocketConnector. start sends the subscription
 * message only while running is false, so repeated starts do nothing. stop clears the flag and
 * removes the topic's subscription whether or not start ran.
 */
package com.miterix.psb;

import java.lang.reflect.Type;

public class MessageHandler {

    private Type type;
    private PSBCallback<Object> callback;
    private String subscriber;
    private String topic;
    private boolean running;

    public MessageHandler(String subscriber, String topic, Type type, PSBCallback<Object> callback) {
        this.subscriber = subscriber;
        this.topic = topic;
        this.type = type;
        this.callback = callback;
    }

    public void start() {
        if (!this.running) {
            WebsocketConnector.send(new SubscriptionMessage(this.subscriber, this.topic), this.type, this.callback, true);
            this.running = true;
        }
    }

    public void stop() {
        this.running = false;
        WebsocketConnector.removeSubscription(this.topic);
    }
}
