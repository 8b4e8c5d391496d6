package com.brarilin.wheel36;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks. It keeps
 * the rows in SQLite and each row's bytes in a file of its own, and fills _size from those bytes
 * as the real provider does. Tests and the start register it with
 * Robolectric.setupContentProvider(MediaProviderStandIn.class, "media").
 */
public class MediaProviderStandIn extends ContentProvider {
    private static final String TABLE = "files";
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // The database is in memory, so rows last only as long as this provider instance, unlike
        // the device's persistent media store.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE " + TABLE + " (" +
            MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, " +
            MediaStore.MediaColumns.MIME_TYPE + " TEXT, " +
            MediaStore.MediaColumns.RELATIVE_PATH + " TEXT, " +
            MediaStore.MediaColumns.IS_PENDING + " INTEGER DEFAULT 0, " +
            MediaStore.MediaColumns.DATE_MODIFIED + " INTEGER DEFAULT 0, " +
            MediaStore.MediaColumns.SIZE + " INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (isItem(uri)) {
            values = new ContentValues(values);
            values.put(MediaStore.MediaColumns.SIZE, bytesOf(uri).length());
        }
        return database.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor rows = query(uri, new String[] { MediaStore.MediaColumns._ID }, selection, selectionArgs, null)) {
            while (rows.moveToNext()) bytesOf(ContentUris.withAppendedId(uri, rows.getLong(0))).delete();
        }
        return database.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, null, null, null, null)) {
            if (!isItem(uri) || !row.moveToFirst()) throw new FileNotFoundException(uri.toString());
        }
        File file = bytesOf(uri);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // This always returns null, whereas the platform media provider reports a MIME type.
        return null;
    }

    private boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    private File bytesOf(Uri uri) {
        return new File(getContext().getFilesDir(), "media-stand-in/" + ContentUris.parseId(uri));
    }

    private String where(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        String item = MediaStore.MediaColumns._ID + "=?";
        return selection == null || selection.isEmpty() ? item : "(" + selection + ") AND " + item;
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) return selectionArgs;
        String[] all = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        all[all.length - 1] = uri.getLastPathSegment();
        return all;
    }
}
