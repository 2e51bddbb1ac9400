/*
 * Lets other apps read files from the app's files/updates folder through a ContentProvider, so a
 * package installer can open an APK written there. Only openFile does work: it takes the URI's
 * last path segment as a file name, accepts mode "r" alone and opens the file read-only. Query,
 * insert, delete and update always throw. getType reports the APK MIME type for any URI.
 */
package ru.valrotra.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Отдаёт установщику Android проверенный APK из личной папки обновлений только на чтение. */
public final class UpdateProvider extends ContentProvider {
    /** The private folder where MobileRelease.fetch stages the APK. */
    static File directory(Context context) {
        // Shared by the code that writes the APK and by openFile, so both resolve the same folder
        // under getFilesDir.
        return new File(context.getFilesDir(), "updates");
    }

    @Override public boolean onCreate() {
        // Nothing to set up; the folder is recomputed from getContext on each open.
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Any other mode, such as "w" or "rw", is refused as if the file did not exist.
        if (name == null || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        // getName keeps the file inside the folder whatever the segment holds.
        return ParcelFileDescriptor.open(new File(directory(getContext()), new File(name).getName()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        throw new UnsupportedOperationException();
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
