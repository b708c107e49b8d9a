package com.miterix.psb;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.ralvolin.rtt.util.HttpUtil;

import java.lang.reflect.Type;
import java.net.URI;

/**
 * Settings of the PSB client, and subscribe / unsubscribe / publish. Set the context, user name,
 * endpoint and websocket port before the first call.
 */
public final class PSB {

    private static Context context;
    private static boolean durable;
    private static Transport transportType;
    private static String websocketPort;
    private static boolean logging;
    private static int retryCount;
    private static String userName;
    private static String endpointAddress;
    private static String transportAddress;
    private static String clientToken;

    /**
     * Values are in milliseconds.
     */
    private static long pingInterval = 30000;
    private static int retryInterval = 5000;
    private static long resetRetryInterval = 60000;
    private static boolean autoReconnect = true;

    private static PSBActionCallback onProtocolOpen;
    private static PSBActionCallback onProtocolClose;
    private static PSBActionCallback onProtocolRetry;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context value) {
        context = value;
    }

    public static boolean getDurable() {
        return durable;
    }

    /**
     * Durable messages wait on the server until their topic has a subscriber.
     */
    public static void setDurable(boolean value) {
        durable = value;
    }

    public static void setTransportType(Transport value) {
        transportType = value;
    }

    public static void setWebsocketPort(String value) {
        websocketPort = value;
    }

    public static void setLogging(boolean value) {
        logging = value;
    }

    /**
     * Joins the parts into one line, only while logging is on.
     */
    public static void log(Object... parts) {
        if (logging) {
            StringBuilder line = new StringBuilder();
            for (Object part : parts) {
                line.append(part);
            }
            Log.d("PSB", line.toString());
        }
    }

    /**
     * Retries at the retry interval before falling back to the reset-retry interval.
     */
    public static int getRetryCount() {
        return retryCount;
    }

    public static void setRetryCount(int value) {
        retryCount = value;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String value) {
        userName = value;
    }

    /**
     * Method names are appended to it, so it ends with '/'.
     */
    public static String getEndpointAddress() {
        return endpointAddress;
    }

    public static void setEndpointAddress(String value) {
        endpointAddress = value;
    }

    public static void setTransportAddress(String value) {
        transportAddress = value;
    }

    public static String getClientToken() {
        return clientToken;
    }

    public static void setClientToken(String value) {
        clientToken = value;
    }

    public static String getAppToken() {
        return HttpUtil.getAppToken(getContext());
    }

    public static long getPingInterval() {
        return pingInterval;
    }

    public static boolean getAutoReconnect() {
        return autoReconnect;
    }

    public static int getRetryInterval() {
        return retryInterval;
    }

    public static long getResetRetryInterval() {
        return resetRetryInterval;
    }

    /**
     * The endpoint's host on the websocket port: ws for an http endpoint, wss for https.
     */
    public static String getWebsocketAddress() {
        URI endpoint = URI.create(endpointAddress);
        String secure = "https".equals(endpoint.getScheme()) ? "s" : "";
        return StringHelper.format("ws{0}://{1}:{2}/", secure, endpoint.getHost(), websocketPort);
    }

    public static PSBActionCallback getOnProtocolOpen() {
        return onProtocolOpen;
    }

    public static PSBActionCallback getOnProtocolClose() {
        return onProtocolClose;
    }

    public static PSBActionCallback getOnProtocolRetry() {
        return onProtocolRetry;
    }

    /**
     * Messages of the topic reach callback parsed as type, on a websocket thread.
     */
    @SuppressWarnings("unchecked")
    public static <T> void subscribe(String topic, Type type, PSBCallback<T> callback) {
        new MessageHandler(userName, topic, type, (PSBCallback<Object>) (PSBCallback<?>) callback).start();
    }

    /**
     * The topic is no longer subscribed again on reconnect; callback runs once the server has
     * dropped the subscription.
     */
    public static void unSubscribe(String topic, ConnectorCallback<Object> callback) {
        WebsocketConnector.removeSubscription(topic);
        Connector.postAsync(context, "Unsubscribe", new SubscriptionMessage(userName, topic), Object.class, callback, null, false);
    }

    public static void publish(String topic, Object message) {
        publish(topic, message, null, null);
    }

    /**
     * Posts {Topic, Message, Durable, UserName}; the server hands Message to each subscriber of the
     * topic as is.
     */
    public static void publish(String topic, Object message, ConnectorCallback<Object> success, ConnectorCallback<Object> error) {
        JsonObject request = new JsonObject();
        request.addProperty("Topic", topic);
        request.add("Message", Connector.gson.toJsonTree(message));
        request.addProperty("Durable", durable);
        request.addProperty("UserName", userName);
        Connector.postAsync(context, "Publish", request, Object.class, success, error, false);
    }
}
