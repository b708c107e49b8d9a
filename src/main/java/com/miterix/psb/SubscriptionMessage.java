package com.miterix.psb;

/**
 * Sent on the websocket to subscribe to a topic, and posted to unsubscribe. Field names are the
 * JSON keys.
 */
public class SubscriptionMessage {
    public String Subscriber;
    public String Topic;

    public SubscriptionMessage(String subscriber, String topic) {
        this.Subscriber = subscriber;
        this.Topic = topic;
    }
}
