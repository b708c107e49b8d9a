package com.ralvolin.rtt.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ralvolin.rtt.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.UUID;

/**
 * Storage folders, paths, types and sizes of content and file Uris, and opening them in other
 * apps.
 */
public class UriUtil {

    private static final String STORAGE_FOLDER = "Now";
    private static final String UNKNOWN_CONTENT_TYPE = "*/*";
    private static final String[] SIZE_UNITS = new String[]{"B", "KB", "MB", "GB", "TB"};

    /**
     * Now/name on the external storage, created when missing.
     */
    public static File getNowStorageDirectory(String name) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), STORAGE_FOLDER), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The folder imported stickers are kept in; received stickers are downloaded there too.
     */
    public static File getNowStickersDirectory() {
        return getNowStorageDirectory("Stickers");
    }

    /**
     * The file path of a file Uri or a plain path; for a content Uri the provider's data column,
     * or the content Uri itself when it has none (another app's provider), so it can still be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String path = null;
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return path == null ? uri.toString() : path;
        }
        return uri.getPath();
    }

    /**
     * The MIME type: the provider's for a content Uri, otherwise the one of the file extension;
     * the wildcard type when neither is known.
     */
    public static String getContentType(Context context, Uri uri) {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = context.getContentResolver().getType(uri);
        }
        if (type == null) {
            String ext = getExtension(uri.getPath());
            if (!"".equals(ext)) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        }
        return type == null ? UNKNOWN_CONTENT_TYPE : type;
    }

    /**
     * The extension without the dot, lower case: the one of the MIME type for a content Uri,
     * otherwise the one in the path. "" when none is known.
     */
    public static String getContentExtension(Context context, Uri uri) {
        String ext = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String type = context.getContentResolver().getType(uri);
            if (type != null) {
                ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            }
        }
        return ext == null ? getExtension(uri.getPath()) : ext;
    }

    /**
     * Bytes in units of 1024 with at most one decimal, e.g. 512 B, 1.5 KB, 2 MB.
     */
    public static String formatFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        int unit = 0;
        double value = size;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.#").format(value) + " " + SIZE_UNITS[unit];
    }

    /**
     * The icon for a file name by the kind its extension names: image, video, audio, document
     * (application and text types), anything else a plain file.
     */
    public static int getFileExtensionImage(String filename) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(filename));
        if (type == null) {
            return R.drawable.ic_insert_drive_file_grey600_24dp;
        } else if (type.startsWith("image/")) {
            return R.drawable.ic_photo_grey600_24dp;
        } else if (type.startsWith("video/")) {
            return R.drawable.ic_movie_creation_grey600_24dp;
        } else if (type.startsWith("audio/")) {
            return R.drawable.ic_audiotrack_grey600_24dp;
        } else if (type.startsWith("application/") || type.startsWith("text/")) {
            return R.drawable.doc;
        }
        return R.drawable.ic_insert_drive_file_grey600_24dp;
    }

    /**
     * Opens the content in an app that views its type. When no app takes it, the user is told.
     */
    public static void launchContent(Context context, Uri uri) {
        launch(context, uri, getContentType(context, uri));
    }

    /**
     * Opens the image in the gallery (an app that views images).
     */
    public static void launchImageInGallery(Context context, Uri uri) {
        launch(context, uri, "image/*");
    }

    private static void launch(Context context, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            NotificationUtil.notify(context, context.getString(R.string.app_open_file_failed));
        }
    }

    /**
     * The bytes of the content; a Uri without a scheme is a plain file path (shared images come
     * as such paths).
     */
    public static byte[] uriToBytes(Context context, Uri uri) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpUtil.copy(uri.getScheme() == null ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri), out);
        return out.toByteArray();
    }

    /**
     * The length in bytes of the content, 0 when it can't be read.
     */
    public static int getUriLength(Context context, Uri uri) {
        try {
            return uriToBytes(context, uri).length;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes an image (e.g. an MMS part) to a new file in the Images folder, named by a UUID with
     * the extension of the image format the bytes show, and returns its file Uri; null when it
     * can't be written.
     */
    public static Uri writeBufferImageToUri(byte[] bytes) {
        try {
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
            String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            String name = UUID.randomUUID().toString().replace("-", "") + (ext == null ? "" : "." + ext);
            File file = new File(getNowStorageDirectory("Images"), name);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The text after the last dot of the last path segment, lower case; "" when there is none.
     */
    private static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
