/*
 * Stand-in for the PSB message bus and the app's backend (the app API and the file store), which
 * can't be had here. One plain Java program, state in memory:
 *   HTTP  POST /ESB/Publish, /ESB/Unsubscribe and the app API methods, POST /Files/Upload,
 *         GET /Files/<id>/<name>;
 *   websocket: a SubscriptionMessage subscribes the socket to its topic; "ping" is answered
 *         {"pong": true}; {"psbka":"1"} is sent every keepalive interval and {"psbkb":"1"} taken.
 * Start it in-process with StubServer.start(httpPort, wsPort), or run main [httpPort [wsPort
 * [keepAliveMillis]]] (18080, 18443, 20000 by default: the ports the start command and tests use).
 */
package com.ralvolin.rtt.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {

    private static final Gson gson = new Gson();
    private static final String KEEP_ALIVE = "{\"psbka\":\"1\"}";

    private final HttpServer http;
    private final ExecutorService httpExecutor = Executors.newCachedThreadPool();
    private final Bus bus;
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger keepAliveAnswers = new AtomicInteger();

    // PSB: topic -> subscribed sockets and their subscriber names; durable deliveries waiting for a subscriber
    private final Map<String, Map<WebSocket, String>> subscribers = new HashMap<>();
    private final Map<String, List<String>> waiting = new HashMap<>();

    // app API: profiles by key, contacts each profile added, favorites, last seen; uploaded files by id
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final Map<String, List<String>> addedContacts = new HashMap<>();
    private final Map<String, JsonElement> favorites = new HashMap<>();
    private final Map<String, Date> lastSeen = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextFileId = 1;

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 18443;
        long keepAliveMillis = args.length > 2 ? Long.parseLong(args[2]) : 20000;
        start(httpPort, wsPort, keepAliveMillis);
        System.out.println("StubServer: http " + httpPort + ", websocket " + wsPort);
    }

    public static StubServer start(int httpPort, int wsPort) throws IOException, InterruptedException {
        return start(httpPort, wsPort, 20000);
    }

    /**
     * Returns once both ports listen.
     */
    public static StubServer start(int httpPort, int wsPort, long keepAliveMillis) throws IOException, InterruptedException {
        return new StubServer(httpPort, wsPort, keepAliveMillis);
    }

    private StubServer(int httpPort, int wsPort, long keepAliveMillis) throws IOException, InterruptedException {
        bus = new Bus(wsPort);
        bus.setReuseAddr(true);
        bus.start();
        bus.started.await();
        if (bus.failure != null) {
            throw new IOException("websocket port " + wsPort, bus.failure);
        }

        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/ESB/", this::handleApi);
        http.createContext("/Files/", this::handleFiles);
        http.setExecutor(httpExecutor);
        http.start();

        keepAlive.scheduleAtFixedRate(() -> {
            for (WebSocket conn : bus.getConnections()) {
                send(conn, KEEP_ALIVE);
            }
        }, keepAliveMillis, keepAliveMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() throws InterruptedException {
        keepAlive.shutdownNow();
        http.stop(0);
        httpExecutor.shutdownNow();
        bus.stop(1000);
    }

    /**
     * Closes every websocket from the server side, as a lost connection would.
     */
    public void dropConnections() {
        for (WebSocket conn : bus.getConnections()) {
            conn.close();
        }
    }

    /**
     * How many {"psbkb":"1"} keepalive answers came in.
     */
    public int keepAliveAnswers() {
        return keepAliveAnswers.get();
    }

    // ---- PSB

    private final class Bus extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Bus(int port) {
            super(new InetSocketAddress(port));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (StubServer.this) {
                for (Map<WebSocket, String> sockets : subscribers.values()) {
                    sockets.remove(conn);
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if ("ping".equals(message)) {
                send(conn, "{\"pong\": true}");
                return;
            }
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            if (json.has("psbkb")) {
                keepAliveAnswers.incrementAndGet();
            } else if (json.has("Topic")) {
                subscribe(conn, string(json, "Subscriber"), string(json, "Topic"));
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                // the server itself failed, e.g. the port is taken
                failure = ex;
                started.countDown();
            }
        }
    }

    private synchronized void subscribe(WebSocket conn, String subscriber, String topic) {
        subscribers.computeIfAbsent(topic, t -> new LinkedHashMap<>()).put(conn, subscriber);
        List<String> held = waiting.remove(topic);
        if (held != null) {
            for (String delivery : held) {
                send(conn, delivery);
            }
        }
    }

    private synchronized void unsubscribe(String subscriber, String topic) {
        Map<WebSocket, String> sockets = subscribers.get(topic);
        if (sockets != null) {
            sockets.values().removeIf(name -> name == null ? subscriber == null : name.equals(subscriber));
        }
    }

    /**
     * Hands the message to each open subscriber of the topic, in the form the client parses. With
     * none, a durable message waits for the next subscriber and any other is dropped.
     */
    private synchronized void publish(String topic, JsonElement message, boolean durable) {
        String delivery = "{\"Topic\": \"" + topic + "\", \"Message\": " + gson.toJson(message) + "}";
        int sent = 0;
        Map<WebSocket, String> sockets = subscribers.get(topic);
        if (sockets != null) {
            for (WebSocket conn : sockets.keySet()) {
                if (send(conn, delivery)) {
                    sent++;
                }
            }
        }
        if (sent == 0 && durable) {
            waiting.computeIfAbsent(topic, t -> new ArrayList<>()).add(delivery);
        }
    }

    private static boolean send(WebSocket conn, String text) {
        try {
            conn.send(text);
            return true;
        } catch (RuntimeException e) {
            // closed or closing
            return false;
        }
    }

    // ---- HTTP: /ESB/<Method>

    private void handleApi(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/ESB/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement request = body.isEmpty() ? null : JsonParser.parseString(body);
        String reply;
        try {
            synchronized (this) {
                reply = call(method, request == null || !request.isJsonObject() ? new JsonObject() : request.getAsJsonObject());
            }
        } catch (UnsupportedOperationException e) {
            respond(exchange, 404, null, null);
            return;
        }
        respond(exchange, 200, reply == null ? null : reply.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /**
     * Returns the JSON reply, or null for an empty one. An unknown method throws
     * UnsupportedOperationException.
     */
    private String call(String method, JsonObject request) {
        switch (method) {
            case "Publish": {
                publish(string(request, "Topic"), request.get("Message"),
                        request.has("Durable") && request.get("Durable").getAsBoolean());
                return null;
            }
            case "Unsubscribe": {
                unsubscribe(string(request, "Subscriber"), string(request, "Topic"));
                return null;
            }
            case "AddOrUpdateProfile": {
                String key = string(request, "key");
                JsonObject stored = profiles.get(key);
                if (stored != null) {
                    // counted and granted here, not by the app
                    copy(stored, request, "viewcount");
                    copy(stored, request, "paidedForDisableScreenshot");
                }
                profiles.put(key, request);
                return gson.toJson(request);
            }
            case "GetContactsProfiles": {
                JsonArray result = new JsonArray();
                JsonArray keys = request.has("Keys") ? request.getAsJsonArray("Keys") : new JsonArray();
                for (JsonElement key : keys) {
                    JsonObject profile = findProfile(key.getAsString());
                    if (profile != null) {
                        result.add(contactOf(profile, key.getAsString()));
                    }
                }
                return gson.toJson(result);
            }
            case "CheckIfProfileExists": {
                String key = string(request.getAsJsonObject("Contact"), "key");
                JsonObject profile = findProfile(key);
                return profile == null ? null : gson.toJson(contactOf(profile, key));
            }
            case "AddContactToProfile": {
                String profileKey = string(request.getAsJsonObject("Profile"), "key");
                String key = string(request.getAsJsonObject("Contact"), "key");
                List<String> added = addedContacts.computeIfAbsent(profileKey, k -> new ArrayList<>());
                if (!added.contains(key)) {
                    added.add(key);
                }
                return null;
            }
            case "DeleteProfile": {
                String key = string(request, "key");
                profiles.remove(key);
                addedContacts.remove(key);
                favorites.remove(key);
                lastSeen.remove(key);
                return null;
            }
            case "SetLastSeen": {
                lastSeen.put(string(request, "key"), new Date());
                return null;
            }
            case "RemoveLastSeen": {
                lastSeen.remove(string(request, "key"));
                return null;
            }
            case "GetLastSeen": {
                Date date = lastSeen.get(profileKey(string(request, "key")));
                return date == null ? null : gson.toJson(date);
            }
            case "IncreaseView": {
                JsonObject profile = findProfile(string(request, "key"));
                if (profile == null) {
                    return null;
                }
                int count = (profile.has("viewcount") ? profile.get("viewcount").getAsInt() : 0) + 1;
                profile.addProperty("viewcount", count);
                return gson.toJson(count);
            }
            case "UpdateProfileFriends": {
                favorites.put(string(request, "key"), request.has("friends") ? request.get("friends") : new JsonArray());
                return null;
            }
            case "GetProfileFriends": {
                String key = string(request, "key");
                JsonElement friends = favorites.get(key);
                if (friends == null) {
                    return null;
                }
                JsonObject result = new JsonObject();
                result.addProperty("key", key);
                result.add("friends", friends);
                return gson.toJson(result);
            }
            default:
                throw new UnsupportedOperationException(method);
        }
    }

    /**
     * The profile whose key, or one of whose numbers, is key.
     */
    private JsonObject findProfile(String key) {
        if (key == null) {
            return null;
        }
        JsonObject profile = profiles.get(key);
        if (profile != null) {
            return profile;
        }
        for (JsonObject candidate : profiles.values()) {
            if (candidate.has("phones") && candidate.get("phones").isJsonArray()) {
                for (JsonElement phone : candidate.getAsJsonArray("phones")) {
                    if (key.equals(phone.getAsString())) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private String profileKey(String key) {
        JsonObject profile = findProfile(key);
        return profile == null ? key : string(profile, "key");
    }

    /**
     * A registered profile as the ContactModel the app lists under key: added, not pending.
     */
    private static JsonObject contactOf(JsonObject profile, String key) {
        JsonObject contact = new JsonObject();
        contact.addProperty("key", key);
        for (String field : new String[]{"name", "phone", "avatar", "info", "viewcount", "allowScreenShot", "phones"}) {
            copy(profile, contact, field);
        }
        contact.addProperty("added", true);
        contact.addProperty("pending", false);
        return contact;
    }

    // ---- HTTP: /Files/Upload and /Files/<id>/<name>

    private void handleFiles(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/Files/Upload")) {
            byte[] data = exchange.getRequestBody().readAllBytes();
            String name = query(exchange.getRequestURI().getRawQuery(), "name");
            String id;
            synchronized (this) {
                id = String.valueOf(nextFileId++);
                files.put(id, data);
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String address = "http://" + host + "/Files/" + id + "/"
                    + URLEncoder.encode(name == null ? "file" : name, StandardCharsets.UTF_8).replace("+", "%20");
            respond(exchange, 200, gson.toJson(address).getBytes(StandardCharsets.UTF_8), "application/json");
        } else {
            // /Files/<id>/<name>: the id alone finds the file
            String[] parts = path.substring("/Files/".length()).split("/");
            byte[] data;
            synchronized (this) {
                data = files.get(parts[0]);
            }
            respond(exchange, data == null ? 404 : 200, data, "application/octet-stream");
        }
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String string(JsonObject json, String name) {
        return json == null || !json.has(name) || json.get(name).isJsonNull() ? null : json.get(name).getAsString();
    }

    private static void copy(JsonObject from, JsonObject to, String name) {
        if (from.has(name)) {
            to.add(name, from.get(name));
        }
    }
}
