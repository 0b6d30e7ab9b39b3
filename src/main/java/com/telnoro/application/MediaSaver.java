/*
 * Writes a byte array or a PNG bitmap to shared storage and returns the name it was saved under.
 * On Android 10 and later both public methods follow the same MediaStore sequence: insert a
 * pending row, stream into it, delete the row on any failure, then clear the pending flag. On
 * older releases they write into the app's external files directory instead. uniqueFile picks a
 * free name there so an existing file is never overwritten.
 */
package com.telnoro.application;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ذخیرهٔ فایل‌ها و تصاویر تولیدی. در Android 10+ از طریق MediaStore در Downloads/TELNORO
 * یا Pictures/TELNORO نوشته می‌شود و در نسخه‌های قدیمی‌تر در پوشهٔ اختصاصی برنامه.
 */
abstract class MediaSaver {
    /**
     * The row starts with IS_PENDING set to 1, so other apps do not see a half-written file until
     * clearPending runs.
     */
    private static ContentValues pendingMediaValues(String name, String mime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        return values;
    }

    /**
     * Must run only after the stream is closed, which is why both callers invoke it after the
     * try-with-resources block.
     */
    private static void clearPending(ContentResolver resolver, Uri uri) {
        ContentValues update = new ContentValues();
        update.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, update, null, null);
    }

    /**
     * Returns the requested name on Android 10 and later. On older releases it returns the name of
     * the file actually created, which may carry a numbered suffix from uniqueFile.
     */
    static String saveFile(Context context, byte[] data, String name, String mime) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = pendingMediaValues(name, mime);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/TELNORO");
            Uri target = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) {
                throw new IllegalStateException("ذخیره فایل ممکن نشد.");
            }
            // A failure while closing the stream is also caught below, so the pending row is
            // deleted whenever any part of the write fails.
            try (OutputStream output = context.getContentResolver().openOutputStream(target)) {
                if (output == null) {
                    throw new IllegalStateException("ذخیره فایل ممکن نشد.");
                }
                output.write(data);
            } catch (Exception error) {
                // Removes the pending row so no empty or truncated download entry is left, then
                // rethrows the original error.
                context.getContentResolver().delete(target, null, null);
                throw error;
            }
            clearPending(context.getContentResolver(), target);
            return name;
        }
        // Before Android 10 the file goes to the app-specific downloads directory. This is null
        // when external storage is unavailable, which becomes an IllegalStateException.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null || (!directory.exists() && !directory.mkdirs())) {
            throw new IllegalStateException("پوشه دانلود در دسترس نیست.");
        }
        File output = uniqueFile(directory, name);
        try (FileOutputStream stream = new FileOutputStream(output)) {
            stream.write(data);
        }
        return output.getName();
    }

    /**
     * Pre-Android 10 path for savePng, mirroring the file branch of saveFile but compressing the
     * bitmap instead of copying bytes.
     */
    private static String savePictureToFiles(Context context, Bitmap bitmap, String name) throws IOException {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null || (!directory.exists() && !directory.mkdirs())) {
            throw new IllegalStateException("پوشه تصاویر در دسترس نیست.");
        }
        File output = uniqueFile(directory, name);
        try (FileOutputStream stream = new FileOutputStream(output)) {
            // compress returns false rather than throwing when encoding fails, so the result is
            // checked. The quality of 100 has no effect on lossless PNG.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                throw new IllegalStateException("ذخیره تصویر ممکن نشد.");
            }
        }
        return output.getName();
    }

    static String savePng(Context context, Bitmap bitmap, String name) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = pendingMediaValues(name, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TELNORO");
            Uri target = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (target == null) {
                throw new IllegalStateException("ذخیره تصویر ممکن نشد.");
            }
            try (OutputStream output = context.getContentResolver().openOutputStream(target)) {
                // A null stream and a failed compress are handled the same way, and the catch
                // below deletes the pending image row in both cases.
                if (output == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IllegalStateException("ذخیره تصویر ممکن نشد.");
                }
            } catch (Exception error) {
                context.getContentResolver().delete(target, null, null);
                throw error;
            }
            clearPending(context.getContentResolver(), target);
            return name;
        }
        return savePictureToFiles(context, bitmap, name);
    }

    /**
     * If "report.pdf" exists, it tries "report (2).pdf" through "report (999).pdf" and returns the
     * first free one. If all are taken, it falls back to the current millisecond time plus the
     * extension.
     */
    private static File uniqueFile(File directory, String original) {
        File output = new File(directory, original);
        if (!output.exists()) {
            return output;
        }
        String base = original;
        String extension = "";
        int dot = original.lastIndexOf('.');
        // Requiring dot > 0 treats a leading dot as part of the base, so ".env" becomes ".env (2)"
        // rather than " (2).env".
        if (dot > 0) {
            base = original.substring(0, dot);
            extension = original.substring(dot);
        }
        for (int attempt = 2; attempt < 1000; attempt++) {
            File candidate = new File(directory, base + " (" + attempt + ")" + extension);
            if (!candidate.exists()) {
                return candidate;
            }
        }
        return new File(directory, System.currentTimeMillis() + extension);
    }
}
