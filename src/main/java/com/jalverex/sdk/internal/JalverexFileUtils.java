/*
 * Turns attachment Uris into what the SDK needs to send them: a readable file path, a File, a mime
 * type and a display file name. Content Uris are copied into the cache directory to get a path.
 * getFile builds on getPath, and getMimeType falls back to the extension of getFileName when the
 * provider gives no type.
 */
package com.jalverex.sdk.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Path, file, mime type and file name of the Uris that attachments come from: content Uris of
 * pickers and of the SDK's FileProvider, and file Uris or plain paths.
 */
public class JalverexFileUtils {

    /**
     * A readable file path for the Uri. A content Uri is copied to a file in the cache directory,
     * named after the Uri so that asking again overwrites the same copy; null if it cannot be
     * read. Any other Uri (file://, or a bare path) gives its path.
     */
    public static String getPath(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }

        // The name depends only on the Uri's text, so the same Uri always maps to the same cache
        // file and a later call overwrites the earlier copy.
        File copy = new File(context.getCacheDir(), "vvc_" + Integer.toHexString(uri.toString().hashCode()));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; only the bytes actually read in each round are
            // written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // Any failure to open or copy the content gives null instead of a path.
            JalverexLog.VDLog("getPath cannot copy " + uri + ": " + e);
            return null;
        }
        return copy.getAbsolutePath();
    }

    /**
     * The file at getPath, or null when there is no path.
     */
    public static File getFile(Context context, Uri uri) {
        String path = getPath(context, uri);
        return path != null ? new File(path) : null;
    }

    /**
     * The type the content provider gives, else the one of the file name's extension; null when
     * neither is known.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null) {
            String name = getFileName(context, uri);
            // Only a name with a dot has an extension; for "Report.PDF" the text after the last
            // dot is lower-cased to "pdf" before the lookup.
            if (name != null && name.lastIndexOf('.') >= 0) {
                String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        return mimeType;
    }

    /**
     * The display name the content provider gives, else the last segment of the Uri's path.
     */
    public static String getFileName(Context context, Uri uri) {
        String name = null;
        // Only content Uris have a provider that can be asked for a display name.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = { OpenableColumns.DISPLAY_NAME };
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    // An empty cursor leaves name null, so the path segment is used instead; the
                    // cursor is closed either way.
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (name == null) {
            // For a file Uri ending in /Download/a.pdf this gives "a.pdf"; it can be null when the
            // Uri has no path.
            name = uri.getLastPathSegment();
        }
        return name;
    }
}
