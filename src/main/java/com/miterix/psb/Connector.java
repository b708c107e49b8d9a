/*
 * Sends JSON POST requests to the PSB endpoint through one shared AsyncHttpClient. Each body goes
 * out with the token headers, and the reply is parsed to the caller's type and handed to the
 * success callback. When the library gives up after its own retries, the error callback runs and
 * the request joins a blocking queue. A background thread, started while the class loads, drains
 * that queue by posting each entry again at once.
 */
package com.miterix.psb;

import android.app.Activity;
import android.content.Context;
import android.os.StrictMode;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public final class Connector {

    public static final Gson gson;

    /**
     * Milliseconds. Together with RETRY_COUNT and RETRY_TIME_OUT, this sets how long the library
     * itself keeps trying before onFailure and the retry queue come into play.
     */
    private static final int REQUEST_TIME_OUT = 100000;
    private static final int RETRY_COUNT = 10;
    private static final int RETRY_TIME_OUT = 5000;
    private static Thread thread;
    private static ConnectorRequestQueuedCallback requestQueuedCallback;
    private static Runnable retryQueueRunnable;
    /**
     * Holds up to 1000 failed requests; put in processErrorCallBack waits once the queue is full.
     */
    private static ArrayBlockingQueue<ConnectorRequest> queue = new ArrayBlockingQueue<>(1000);
    private static AsyncHttpClient client = new AsyncHttpClient();


    private static SSLSocketFactory sslSocketFactory;

    static {
        client.setMaxRetriesAndTimeout(RETRY_COUNT, RETRY_TIME_OUT);
        client.setTimeout(REQUEST_TIME_OUT);
        client.setSSLSocketFactory(getSSLSocketFactory());

        // Must be assigned before processQueueRequests below, because the thread started there
        // runs this runnable.
        retryQueueRunnable = new Runnable() {
            @Override
            public void run() {
                // Resends immediately, with no delay. Queued data is always the JSON string, so it
                // goes through postRawAsync, and the reply is parsed as the original request's type.
                while (true) {
                    try {
                        // take waits until a failed request arrives. A resend that fails again
                        // goes back on the queue through processErrorCallBack, so a request keeps
                        // cycling until it succeeds.
                        ConnectorRequest request = queue.take();
                        if (request != null) {
                            if (request.data instanceof String) {
                                postRawAsync(PSB.getContext(), request.method, (String) request.data, request.clazz, request.success, request.error, true);
                            } else {
                                postAsync(PSB.getContext(), request.method, request.data, request.clazz, request.success, request.error, true);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        processQueueRequests();
        gson = new Gson();
        // setThreadPolicy applies only to the thread running this static initializer, lifting
        // StrictMode checks there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    public static void setRequestQueuedCallback(ConnectorRequestQueuedCallback callback) {
        requestQueuedCallback = callback;
    }

    /**
     * Builds the factory once and caches it. If a setup step throws, the error is printed and null
     * is returned, and a later call would try again.
     */
    private static SSLSocketFactory getSSLSocketFactory() {
        if (sslSocketFactory == null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // default trust managers: the platform's trusted certificates
                sslContext.init(null, null, null);

                sslSocketFactory = new com.ralvolin.rtt.util.ExSSLSocketFactory(sslContext);
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            } catch (NoSuchAlgorithmException | KeyManagementException | UnrecoverableKeyException | KeyStoreException e1) {
                e1.printStackTrace();
            }
        }

        return sslSocketFactory;
    }

    private static void processQueueRequests() {
        thread = new Thread(retryQueueRunnable);
        thread.start();
    }

    /**
     * Every request carries the app token and the client token, read from PSB at call time, and
     * asks for a JSON reply.
     */
    private static Header[] getHeaders(Context context) {
        return new Header[]{new BasicHeader("X-APIToken", PSB.getAppToken())
            , new BasicHeader("X-ClientToken", PSB.getClientToken())
            , new BasicHeader("Accept", "application/json")};
    }

    /**
     * A null body or the literal "{}" counts as empty and yields null instead of a parsed object.
     * A queued resend with an empty body calls success directly on the current thread. Otherwise,
     * with an Activity context, parsing and the callback run on its UI thread; with any other
     * context they run on the current thread. Example: a "{}" reply to an Activity caller runs
     * success(null) on the UI thread.
     */
    private static <T> void handleAsyncResponse(final Context context, final String result, final Type clazz, final ConnectorCallback<T> success, final boolean queuedCall) {
        if (success != null) {
            final boolean nullOrEmpty = result == null || result.equals("{}");
            Activity activity = context instanceof Activity ? (Activity) context : null;

            if (queuedCall && nullOrEmpty) {
                success.execute(null);
            } else if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        success.execute(nullOrEmpty ? null : gson.<T>fromJson(result, clazz));
                    }
                });
            } else {
                success.execute(nullOrEmpty ? null : gson.<T>fromJson(result, clazz));
            }
        }
    }

    public static <T, U> void postRawAsync(final Context context, final String method, final String json, final Type clazz, final ConnectorCallback<U> success, final ConnectorCallback<Object> error, final boolean queued) {
        // The method name is appended to the endpoint address to form the URL.
        final String url = StringHelper.format("{0}{1}", PSB.getEndpointAddress(), method);
        try {

            StringEntity se = new StringEntity(json, "UTF-8");
            client.post(context, url, Connector.getHeaders(context), se
                    , "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] result) {
                            try {
                                String data = result == null ? null : new String(result, "UTF-8");
                                Connector.handleAsyncResponse(context, data, clazz, success, queued);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean getUseSynchronousMode() {
                            return false;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
                            // Builds a new ConnectorRequest for every failure, including failures
                            // of requests already resent from the queue.
                            Connector.processErrorCallBack(e, error, new ConnectorRequest(method, json, clazz, success, error));
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static <T, U> void postAsync(final Context context, final String method, final T data, final Type clazz, final ConnectorCallback<U> success, final ConnectorCallback<Object> error, final boolean queued) {
        // Serializes data with the shared Gson, so null data posts the JSON text null, and then
        // takes the raw path.
        Connector.postRawAsync(context, method, gson.toJson(data), clazz, success, error, queued);
    }

    /**
     * Runs the error callback first, then enqueues, then sends the queued notice, then prints the
     * trace. The error callback therefore runs on every failed attempt, first try or resend.
     */
    private static void processErrorCallBack(Throwable e, final ConnectorCallback<Object> error, ConnectorRequest request) {

        if (error != null) {
            error.execute(e);
        }
        //save request into the retry queue
        try {
            queue.put(request);
            if (requestQueuedCallback != null) {
                requestQueuedCallback.execute();
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        e.printStackTrace();
    }
}
