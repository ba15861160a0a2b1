/*
 * A ContentProvider that tests register under the media authority in place of the system media
 * store. insert records each ContentValues and returns the table URI with a row id equal to the
 * number of inserts so far, so the first insert gets /1 and the second /2. openFile maps that id
 * to a cache file named media-<id>, so data written through the URI can be checked by the file's
 * length. query, update, delete and getType do nothing and return null or 0.
 */
package cn.fenvaro.soundrecorder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The system's media store, which Robolectric lacks: it keeps what is inserted, with a file each. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Public so that a test can read the values back in insert order.
     */
    public final List<ContentValues> inserted = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted.add(values);
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened with the caller's mode, so a write mode creates it, while a read
        // before any write fails with FileNotFoundException.
        File file = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
