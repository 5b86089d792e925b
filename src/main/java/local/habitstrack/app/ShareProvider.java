/*
 * Serves two kinds of files from the app's cache directory to other apps through content URIs:
 * randomly named share images written by send, and a fixed update package. Only reading is
 * supported: insert, delete and update throw, and openFile refuses any mode but "r". Each URI is
 * mapped to a file by file(), which limits images to names of the generated form.
 */
package local.habitstrack.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Read-only access to shared PNG images and the downloaded update package
 * kept in the cache directory.
 */
public final class ShareProvider extends ContentProvider {
    /**
     * Compared by exact equality, so only this path reaches the update package.
     */
    static final Uri APK = Uri.parse("content://local.habitstrack.app.cards/update/Habitstrack.apk");

    /** Deletes share images older than a day. */
    static void clean(Context context) {
        final File[] files = context.getCacheDir().listFiles();
        if (files == null) return;
        // The pattern matches the names send generates, with a 36-character UUID; 86,400,000 ms is
        // 24 hours.
        for (final File file : files)
            if (file.getName().matches("habit-[a-f0-9-]{36}\\.png")
                && System.currentTimeMillis() - file.lastModified() > 86_400_000)
                file.delete();
    }

    static void send(Activity activity, String png) throws IOException {
        // Rejects Base64 text over 4,000,000 characters, about 3 MB once decoded, before decoding
        // it.
        if (png.length() > 4_000_000) throw new IOException();
        final byte[] bytes = Base64.decode(png, Base64.DEFAULT);
        // A random name keeps separate shares apart and fits the pattern that clean and file()
        // accept.
        final String id = "habit-" + UUID.randomUUID() + ".png";
        try (OutputStream stream = new FileOutputStream(new File(activity.getCacheDir(), id))) {
            stream.write(bytes);
        }
        final Uri image = Uri.parse("content://local.habitstrack.app.cards/" + id);
        final Intent intent = new Intent(Intent.ACTION_SEND)
            .setType("image/png").putExtra(Intent.EXTRA_STREAM, image)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant together with the ClipData lets the chosen app open the URI without any
        // other permission.
        intent.setClipData(ClipData.newUri(activity.getContentResolver(), "Habit", image));
        activity.startActivity(Intent.createChooser(intent, null));
    }

    private File file(Uri uri) {
        if (APK.equals(uri)) return new File(getContext().getCacheDir(), "Habitstrack.apk");
        final String id = uri.getLastPathSegment();
        // The pattern allows no slash, so a URI can only name a file directly in the cache;
        // anything else throws IllegalArgumentException.
        if (id == null || !id.matches("habit-[a-f0-9-]{36}\\.png"))
            throw new IllegalArgumentException();
        return new File(getContext().getCacheDir(), id);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        return APK.equals(uri) ? "application/vnd.android.package-archive" : "image/png";
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String sort) {
        final File file = file(uri);
        // With no projection, the two OpenableColumns are reported. Unknown columns get null, and
        // display names are fixed instead of using the stored file name.
        if (projection == null)
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        final MatrixCursor cursor = new MatrixCursor(projection);
        final MatrixCursor.RowBuilder row = cursor.newRow();
        for (final String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column))
                row.add(APK.equals(uri) ? "Habitstrack.apk" : "HabitTap.png");
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
