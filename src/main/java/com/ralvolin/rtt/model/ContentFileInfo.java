package com.ralvolin.rtt.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.ralvolin.rtt.util.UriUtil;

import java.io.File;

public class ContentFileInfo {
    public String filename;
    public Long fileSize;

    /**
     * Returns the display name and size for a content Uri, falling back to the file path. Never
     * returns null. When both lookups fail the result is "N/A" with size 0.
     */
    public static ContentFileInfo getFileInfo(Context context, final Uri uri) {
        // The query, since it only applies to a single document, will only return
        // one row. There's no need to filter, sort, or select fields, since we want
        // all fields for one document.
        String filename = "N/A";
        Long fileSize = (long) 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(uri, null, null, null, null);


            // Any failure in this block, including a null cursor or a missing column, is
            // swallowed. filename stays "N/A" and the size stays 0; a null name also leaves "N/A".
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

            cursor.moveToFirst();

            if (!cursor.isNull(nameIndex)) {
                filename = cursor.getString(nameIndex);
            }
            fileSize = cursor.getLong(sizeIndex);
        }
        catch (Exception ex){

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Fall back to the file system path when the content query gave no name
        if (filename.equals("N/A")){
            // Only reached when the content query gave no name. Failures here keep the same
            // defaults.
            try {
                File file = new File(UriUtil.getPath(context, uri));
                filename = file.getName();
                fileSize = file.length();
            } catch(Exception ex){

            }
        }

        ContentFileInfo fileInfo = new ContentFileInfo();
        fileInfo.filename = filename;
        fileInfo.fileSize = fileSize;
        return fileInfo;
    }
}
