package com.valvirix.sactin.Common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.valvirix.sactin.Student.StudentModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers: role codes, date format changes, MIME types and extensions of attachments, and
 * the local files the camera and image pickers work with.
 */
public class SMSUtils {

    /** Role codes of SharedPrefManager.User.getRole(); also the notice recipient codes. */
    public static final int PARENT_CODE = 5;
    public static final int TEACHER_CODE = 3;

    public static final String FILE_DIRECTORY_NAME = "Sactin";

    private static final String FILE_PROVIDER_AUTHORITY = "com.valvirix.sactin.lfskpuram.provider";
    /** Longest side, in pixels, of a reduced photo. */
    private static final int REDUCED_PHOTO_SIZE = 1280;

    /** The signed-in user's school id, the first folder of every upload key; set by SharedPrefManager.getInstance. */
    public static String school_Id = "";

    public static String getSchool_Id() {
        return school_Id;
    }

    /** Rewrites date from pattern from to pattern to; "" when it does not parse. */
    public static String changeDateFormat(String from, String to, String date) {
        if (date == null) return "";
        try {
            Date parsed = new SimpleDateFormat(from, Locale.ENGLISH).parse(date);
            return new SimpleDateFormat(to, Locale.ENGLISH).format(parsed);
        } catch (Exception e) {
            return "";
        }
    }

    /** The MIME type for the file name at the end of url, e.g. "image/png"; never null. */
    public static String getMimeType(String url) {
        String type = null;
        String extension = extensionOf(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
        }
        if (type == null && url != null) {
            type = URLConnection.guessContentTypeFromName(url);
        }
        return type != null ? type : "application/octet-stream";
    }

    /** The MIME type of a local content or file Uri. */
    public static String getMimeType(Context context, Uri uri) {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = context.getContentResolver().getType(uri);
        }
        return type != null ? type : getMimeType(uri.toString());
    }

    /** The student with this id, or the first one when none has it. */
    public static StudentModel findSelectedStudent(ArrayList<StudentModel> list, int id) {
        for (StudentModel student : list) {
            if (student.getId() == id) return student;
        }
        return list.get(0);
    }

    /** The extension, without the dot, of the file a Uri points to; "" when unknown. */
    public static String getExtensionFromUri(Context context, Uri uri) {
        String extension = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            if (extension == null) extension = extensionOf(getDisplayName(context, uri));
        }
        if (extension == null) extension = extensionOf(uri.getPath());
        return extension != null ? extension : "";
    }

    /** True when the file is larger than limitMb megabytes. */
    public static boolean checkFilesize(Uri uri, Context context, int limitMb) {
        if (uri == null) return false;
        long size = -1;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) size = cursor.getLong(0);
            } catch (Exception ignored) {
            }
        } else if (uri.getPath() != null) {
            size = new File(uri.getPath()).length();
        }
        return size > (long) limitMb * 1024 * 1024;
    }

    /**
     * A content Uri, through the app's FileProvider, for a new image file in the cache folder dir;
     * the camera writes its photo there.
     */
    public static Uri getUri(Context context, String dir) {
        if (context == null) return null;
        File folder = new File(context.getCacheDir(), dir);
        if (!folder.exists() && !folder.mkdirs()) return null;
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * Decodes the image at uri scaled down to at most REDUCED_PHOTO_SIZE pixels a side and writes
     * it as a JPEG into the cache; returns that file's Uri, or uri itself when it cannot be read.
     */
    public static Uri saveReducedPhotoToFile(Context context, Uri uri) {
        if (uri == null) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= REDUCED_PHOTO_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) return uri;
            return writeToCache(context, bitmap, Bitmap.CompressFormat.JPEG, ".jpg");
        } catch (IOException | SecurityException e) {
            return uri;
        }
    }

    /** Writes bitmap as a PNG into the cache and returns its Uri. */
    public static Uri saveBitmapImageToCache(Context context, Bitmap bitmap) {
        try {
            return writeToCache(context, bitmap, Bitmap.CompressFormat.PNG, ".png");
        } catch (IOException e) {
            return null;
        }
    }

    private static Uri writeToCache(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String suffix) throws IOException {
        File folder = new File(context.getCacheDir(), "Images");
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + suffix);
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(format, 85, output);
        }
        return Uri.fromFile(file);
    }

    private static String getDisplayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {
        }
        return null;
    }

    /** "pdf" for ".../a.pdf?x=1"; null when the last path segment has no dot. */
    private static String extensionOf(String name) {
        if (name == null) return null;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        String path = name.substring(0, end);
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/') || dot == path.length() - 1) return null;
        return path.substring(dot + 1);
    }
}
