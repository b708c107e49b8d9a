package com.ralvolin.rtt.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.miterix.psb.Connector;
import com.miterix.psb.ConnectorCallback;
import com.miterix.psb.PSB;
import com.ralvolin.rtt.model.ContentFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls to the app API on the server (through Connector) and file upload and download.
 */
public class HttpUtil {

    /**
     * Stores and sends every model. A plain Gson, like Connector's, so both write the same JSON.
     */
    public static Gson gson = new Gson();

    /**
     * Hands on to Connector, which posts data as JSON to the API method with the tokens. There is
     * no error callback: Connector queues a failed request and sends it again, so callback only
     * ever hears of a reply. The reply is parsed as type; an empty body or "{}" gives null.
     */
    public static <T> void postAsync(Context context, String method, Object data, Type type, HttpRequestCallback<T> callback) {
        Connector.postAsync(context, method, data, type, callback, null, false);
    }

    /**
     * The token the app sends as X-APIToken, derived by the native library from the package name.
     */
    public static String getAppToken(Context context) {
        return NowJNI.getClientKey(context.getPackageName());
    }

    /**
     * The token the app sends as X-ClientToken, derived by the native library from the profile key.
     */
    public static String getClientToken(Context context) {
        return NowJNI.getClientKey(ProfileUtil.getProfile(context).key);
    }

    /**
     * Posts the raw bytes of uri to the server's Files/Upload next to the API endpoint. callback
     * gets, on the main thread, the address the server serves the file from. A failed upload is
     * logged and callback is not called.
     */
    public static void uploadFile(final Context context, final Uri uri, final String from, final String to, final FileUploadCallback callback) {
        final String name = ContentFileInfo.getFileInfo(context, uri).filename;
        Uri endpoint = Uri.parse(PSB.getEndpointAddress());
        final String url = new Uri.Builder()
                .scheme(endpoint.getScheme())
                .encodedAuthority(endpoint.getEncodedAuthority())
                .path("/Files/Upload")
                .appendQueryParameter("from", from)
                .appendQueryParameter("to", to)
                .appendQueryParameter("name", name)
                .build().toString();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = UriUtil.uriToBytes(context, uri);
                    HttpURLConnection connection = openConnection(context, url);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(bytes.length);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    OutputStream out = connection.getOutputStream();
                    out.write(bytes);
                    out.close();

                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    copy(connection.getInputStream(), reply);
                    connection.disconnect();
                    final String address = gson.fromJson(reply.toString("UTF-8"), String.class);

                    if (callback != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.execute(address);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Saves the file at url as name.ext (name alone when it already ends with .ext) in the
     * storage folder, and calls back on the main thread with its file Uri. With overwrite false an
     * existing file is kept and returned at once. size is the length the sender gave; the server's
     * reply decides what is written. A failed download is logged, the partial file removed, and
     * callback is not called.
     */
    public static void downloadFileAsync(final Context context, String name, final String url, String ext, String folder, int size, boolean overwrite, final HttpRequestCallback<Uri> callback) {
        String fileName = new File(name).getName();
        if (!StringUtil.isNullOrWhiteSpace(ext) && !fileName.toLowerCase().endsWith("." + ext.toLowerCase())) {
            fileName += "." + ext;
        }
        final File file = new File(UriUtil.getNowStorageDirectory(folder), fileName);

        if (!overwrite && file.exists()) {
            deliver(callback, Uri.fromFile(file));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = openConnection(context, url);
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        copy(connection.getInputStream(), out);
                    } finally {
                        out.close();
                        connection.disconnect();
                    }
                    deliver(callback, Uri.fromFile(file));
                } catch (Exception e) {
                    file.delete();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void deliver(final HttpRequestCallback<Uri> callback, final Uri uri) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.execute(uri);
                }
            });
        }
    }

    /**
     * Files go with the same tokens as the API calls.
     */
    private static HttpURLConnection openConnection(Context context, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("X-APIToken", getAppToken(context));
        connection.setRequestProperty("X-ClientToken", getClientToken(context));
        return connection;
    }

    /** Copies in to out and closes in. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }

    public interface HttpRequestCallback<T> extends ConnectorCallback<T> {
        void execute(T result);
    }

    public interface FileUploadCallback {
        void execute(String output);
    }
}
