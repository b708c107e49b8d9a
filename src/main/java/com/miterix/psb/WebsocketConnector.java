/*
 * Keeps one shared websocket connection, sends topic subscriptions over it, and routes incoming
 * topic messages to the callbacks registered for them. Each subscription is sent on its own
 * short-lived thread. If the socket is missing, unconnected or throws, the subscription is parked
 * in a per-topic queue, which the open handler and a 500 ms monitor drain. Subscriptions with a
 * non-blank topic are remembered with their callback and result type, so reconnects can resend
 * them. A ping loop and the socket's error and close events go through websocketRetry, which
 * schedules close, resubscribe and a fresh socket on a retry thread.
 */
package com.miterix.psb;

import android.os.Handler;
import android.os.HandlerThread;

import com.ralvolin.rtt.util.FileUtil;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public final class WebsocketConnector {
  /**
   * Null after close; createWebsocket builds a new one only while this is null.
   */
  private static PSBWebSocket websocket;
  /**
   * Keyed by topic; a later registration for the same topic replaces the earlier callback.
   */
  private static ConcurrentHashMap<String, PSBCallback<Object>> callbacks = new
    ConcurrentHashMap<String, PSBCallback<Object>>();
  private static volatile boolean running = false;
  /**
   * True while a retry is scheduled, so further websocketRetry calls are ignored unless retryNow
   * is passed.
   */
  private static volatile boolean retrying = false;
  /**
   * Subscriptions waiting for a connected socket, holding at most one per topic.
   */
  private static ConcurrentHashMap<String, SubscriptionMessage> queue = new
    ConcurrentHashMap<String, SubscriptionMessage>();
  private static volatile boolean isClosed = false;
  /**
   * Every subscription with a non-blank topic, replayed by setupSubscription on reconnect until
   * removeSubscription drops it.
   */
  private static ConcurrentHashMap<String, SubscriptionMessage> subscriptionMessages = new
    ConcurrentHashMap<String, SubscriptionMessage>();
  private static ConcurrentHashMap<String, Type> subscriptionTypes = new ConcurrentHashMap<String, Type>();
  /**
   * Counts retries since the last successful open and is reset in onOpen.
   */
  private static volatile int retryCounter = 0;
  private static volatile boolean receivedPong = false;
  private static volatile boolean sentPing = false;
  private static final Object mlockObject = new Object();
  private static final Object subscriptionLockObject = new Object();
  private static final Object queueLockObject = new Object();
  /**
   * Static initializers run in text order, so this thread is started before the handler below asks
   * for its looper.
   */
  private static HandlerThread retryThread = new HandlerThread("retry-thread-websocket");
  static {
    retryThread.start();
  }
  private static Handler handler = new Handler(retryThread.getLooper());

  private static HandlerThread monitorThread;
  private static Handler monitorHandler;
  private static HandlerThread pingThread;
  private static Handler pingHandler;

  static {
    // Monitor and ping loops get their own threads so their timing does not wait behind retry
    // work.
    monitorThread = new HandlerThread("websocket-send-monitor");
    monitorThread.start();
    monitorHandler = new Handler(monitorThread.getLooper());

    pingThread = new HandlerThread("websocket-ping");
    pingThread.start();
    pingHandler = new Handler(pingThread.getLooper());
  }

  private static PSBWebSocketHandler webSocketHandler = new PSBWebSocketHandler() {
    @Override
    public void onOpen() {
      running = true;
      retrying = false;
      PSB.log("PSB-Websocket connection opened");
      isClosed = false;
      retryCounter = 0;
      // Drains queued subscriptions at once instead of waiting for the next monitor tick.
      purgeQueue();
      PSBActionCallback callback = PSB.getOnProtocolOpen();
      if (callback != null) {
        callback.execute(this);
      }
    }

    @Override
    public void onError(String error) {
      PSB.log("Error Occurred while connecting due to: ", error);
      // Retries when a close was requested and no retry is pending, or when a socket exists but is
      // not connected.
      if ((isClosed && !retrying) || (websocket != null && !websocket.isConnected())) {
        websocketRetry(false);
      }
    }

    @Override
    public void onClose(String reason) {
      PSBActionCallback callback = PSB.getOnProtocolClose();
      if (callback != null) {
        callback.execute(this);
      }
      PSB.log("Closing connection to websocket due to: ", reason);
      // Only unexpected drops retry, because close() sets isClosed and clears running before
      // disconnecting.
      if (running && !isClosed && !retrying) {
        PSB.log("Closing websocket connection to retry due to lost of connection: ", reason);
        websocketRetry(false);
      }
    }

    @Override
    public void onMessage(String message) {
      if (message != null) {
        if (message.indexOf("\"psbka\"") >= 0) {
          PSB.log("Received Websocket KeepAlive for Message Listener");
          websocket.sendMessage("{\"psbkb\":\"1\"}");
        } else if (message.indexOf("psbfailed") >= 0) {
          running = false;
          PSB.log("Closing connection: UnAuthorized");
          FileUtil.log("Closing connection: UnAuthorized");
          close();
        } else if (message.indexOf("{\"pong\": true}") >= 0) {
          receivedPong = true;
          PSB.log("Websocket: Received Pong");
        } else {
          // Assumes the reply starts with {"Topic": " and the topic ends at the next quote. For
          // {"Topic": "a", "Message": {"x":1}} the topic is "a", the body starts after the colon
          // and space at the brace, and dropping the final character leaves {"x":1}.
          String fromReply = "{\"Topic\": \"";
          String body = "Message\":";
          String topic = message.substring(fromReply.length(), message.indexOf("\"",
            fromReply.length()));

          // skip the key and the space after the colon
          int subMessageStart = message.indexOf(body) + body.length() + 1;
          String subMessage = message.substring(subMessageStart);

          subMessage = subMessage.substring(0, subMessage.length() - 1);
          PSBCallback<Object> callback = null;

          if (callbacks.containsKey(topic)) {
            callback = callbacks.get(topic);
          }

          if (callback != null) {
            // Parsed with Gson into the type registered for this topic.
            callback.execute(Connector.gson.fromJson(subMessage, subscriptionTypes.get(topic)));
          }
        }
      }
    }
  };

  static {
    monitorQueue();
    startPing();
  }

  private static void startPing() {
    long delay = PSB.getPingInterval();

    pingHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Runs while connected, or after a close has been requested, and only while a socket
        // exists.
        if (websocket != null && (running || (!running && isClosed))) {
          // Ticks alternate, sending a ping on one and checking for the pong on the next, so a
          // pong must arrive within one interval. With a 10 s interval, a ping sent at 10 s is
          // checked at 20 s.
          if (!sentPing) {
            try {
              websocket.sendMessage("ping");
              PSB.log("Sent ping for websocket connection");
            } catch (Exception ex) {
            }

            sentPing = true;
          } else {
            sentPing = false;

            if (!receivedPong) {
              FileUtil.log("Retrying connection because pong was not received");
              PSB.log("Retrying connection because pong was not received");
              close();
              // The socket is null after close, so these resends land in the queue and go out
              // through purgeQueue when the new socket opens.
              setupSubscription();
              websocketRetry(false);
            }

            receivedPong = false;
          }
        }

        // Reschedules itself on every tick and reads the interval afresh each time.
        startPing();
      }
    }, delay);
  }

  private static void monitorQueue() {
    monitorHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (websocket != null && websocket.isConnected() && running) {
          purgeQueue();
        }

        // Reposts itself every 500 ms for the life of the process.
        monitorQueue();
      }
    }, 500);
  }

  private static void purgeQueue() {
    synchronized (queueLockObject) {
      for (SubscriptionMessage item : queue.values()) {
        if (item != null) {
          // Removed before resending; send with showError false uses the current socket, and if it
          // is not connected the item is queued again.
          queue.remove(item.Topic);

          send(item, false);
        }
      }
    }
  }

  private static PSBWebSocket getWebsocket() {
    createWebsocket();

    return websocket;
  }

  public static void removeSubscription(String reference) {
    if (!StringHelper.isNullOrWhiteSpace(reference))
      subscriptionMessages.remove(reference);
  }

  public static void send(final SubscriptionMessage message, final boolean showError) {
    send(message, null, null, showError);
  }

  public static void send(final SubscriptionMessage message) {
    send(message, true);
  }

  /**
   * Returns at once; the work runs on a new thread, and a null message is ignored.
   */
  public static void send(final SubscriptionMessage message, final Type myType,
                          final PSBCallback<Object> callback, final boolean showError) {
    if (message != null)
      new Thread(new Runnable() {
        @Override
        public void run() {
          createSubscription(message, callback, myType, showError);
        }
      }).start();
  }

  private static void createSubscription(final SubscriptionMessage message,
                                         final PSBCallback<Object> callback,
                                         final Type myType, final boolean showError) {
    // Serializes registration and sending so two subscriptions never interleave their map updates
    // and queue handling.
    synchronized (subscriptionLockObject) {

      // Only showError true creates a socket when none exists.
      PSBWebSocket ws = showError ? getWebsocket() : websocket;

      String reference = message.Topic;

      if (!StringHelper.isNullOrWhiteSpace(reference)) {
        if (callback != null) {
          callbacks.put(reference, callback);
        }

        subscriptionMessages.put(reference, message);

        if (myType != null) {
          subscriptionTypes.put(reference, myType);
        }
      }

      if (ws != null && ws.isConnected()) {
        try {
          // Drops any queued copy so purgeQueue does not send the same topic twice.
          queue.remove(message.Topic);

          ws.sendMessage(Connector.gson.toJson(message));
          PSB.log("Sent subscription for ", message.Topic);
        } catch (Exception ex) {
          addSubscriptionToQueue(reference, message);
        }
      } else {
        addSubscriptionToQueue(reference, message);
      }
    }
  }

  private static void addSubscriptionToQueue(String reference, SubscriptionMessage message) {
    // Keeps the latest queued message for a topic, as a later subscription replaces the earlier one.
    if (queue.put(reference, message) == null) {
      PSB.log("Queued subscription for ", message.Topic, " because connection is not ready");
    }
  }

  public static void websocketRetry(boolean retryNow) {
    if (!retrying || retryNow) {
      retrying = true;
      if (PSB.getAutoReconnect()) {
        final int retryCount = PSB.getRetryCount();
        final PSBActionCallback protocolRetry = PSB.getOnProtocolRetry();

        // Once retryCounter reaches the retry count it stops growing and the reset interval is
        // used. With a count of 3, retries one to three use the retry interval and every later one
        // uses the reset interval until a successful open.
        final boolean wasReset = retryCounter >= retryCount;

        if (!wasReset) {
          retryCounter++;
        }

        handler.postDelayed(
            new Runnable() {
              @Override
              public void run() {
                if (wasReset) {
                  PSB.log("Reset retry for websocket connection..");
                } else {
                  PSB.log("Retrying websocket connection..");
                }

                if (protocolRetry != null)
                  protocolRetry.execute(websocket);

                // Closing first is needed because createWebsocket builds a socket only when the
                // field is null.
                close();
                setupSubscription();
                // The attempt is made, so a new socket that fails before it opens schedules the next.
                retrying = false;
                createWebsocket();
              }
            }, wasReset ? PSB.getResetRetryInterval() : PSB.getRetryInterval());
      }
    }
  }

  private static void setupSubscription() {
    for (SubscriptionMessage subscriptionMessage : subscriptionMessages.values()) {
      send(subscriptionMessage, false);
    }
  }

  /**
   * Flags are set before disconnecting so onClose sees a deliberate close, and the field is
   * cleared even if disconnect throws.
   */
  public static void close() {
    if (websocket != null) {
      try {
        isClosed = true;
        running = false;
        websocket.disconnect();
      } catch (Exception ex) {
      }

      websocket = null;
    }
  }

  public static void createWebsocket() {
    // The lock keeps concurrent callers from building two sockets; an existing socket is left
    // alone whether connected or still connecting.
    synchronized (mlockObject) {
      if (websocket != null) {
        if (websocket.isConnected())
          PSB.log("PSB-Websocket connection is already established");
        else
          PSB.log("PSB-Websocket connection is in progress");
      } else {
        websocket = PSBWebSocket.create(PSB.getWebsocketAddress(), webSocketHandler);
        websocket.connect();
      }
    }
  }

}
