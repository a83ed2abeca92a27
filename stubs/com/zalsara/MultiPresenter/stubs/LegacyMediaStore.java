// Stand-in for the host's MediaStore as an app with legacy storage sees it (targetSdk 29 and
// requestLegacyExternalStorage, as the manifest asks): an image is registered with its own file path in _data, and
// rows carry the legacy bucket columns (bucket_id = the lower-cased parent folder's path hash). Robolectric's own fake
// provider models scoped storage and refuses _data. Images only, kept in memory; install() puts it in place of the
// "media" authority for the running test. Not part of the app.
package com.zalsara.MultiPresenter.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class LegacyMediaStore extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

    private final List<ContentValues> rows = new ArrayList<>();

    public static LegacyMediaStore install() {
        return Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        String data = values.getAsString(MediaStore.Images.Media.DATA);
        if (data == null) return null;
        File folder = new File(data).getParentFile();
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.Images.Media._ID, rows.size() + 1);
        row.put(MediaStore.Images.Media.BUCKET_ID, folder.getPath().toLowerCase().hashCode());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
        rows.add(row);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size());
    }

    /** One row by the id at the end of the uri; else the rows, all or those of "bucket_id = ?". */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                               String sort) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        String id = uri.getLastPathSegment();
        for (ContentValues row : rows) {
            boolean match = id.matches("\\d+") ? id.equals(row.getAsString(MediaStore.Images.Media._ID))
                    : selection == null || !selection.contains(MediaStore.Images.Media.BUCKET_ID)
                    || args[0].equals(row.getAsString(MediaStore.Images.Media.BUCKET_ID));
            if (!match) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Every uri gets null, where MediaStore gives an image row's MIME type.
     */
    @Override public String getType(Uri uri) { return null; }

    /**
     * Removes nothing and answers 0, where MediaStore deletes the matching rows.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    /**
     * Changes nothing and answers 0, where MediaStore updates the matching rows.
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
