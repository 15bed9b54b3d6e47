/*
 * Answers video queries from the folder held in the static field: each file whose name ends in
 * mp4, 3gp, mkv or webm (any case) becomes one row, sorted by path, with only the asked-for
 * columns filled. Writes change nothing.
 */
package com.callerix.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;

/** The phone's media store: the video files of the gallery folder given at start. */
public class PhoneGallery extends ContentProvider {
    /**
     * Null, or a path that is not a listable directory, gives a cursor with no rows.
     */
    static File folder;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] files = folder == null ? null : folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(mp4|3gp|mkv|webm)"));
        if (files == null) return cursor;
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    // Ids follow the sort order from 1, so the third file gets id 3.
                    case MediaStore.Video.VideoColumns._ID: row[c] = i + 1; break;
                    case MediaStore.Video.VideoColumns.TITLE: row[c] = files[i].getName(); break;
                    case MediaStore.Video.VideoColumns.DATA: row[c] = files[i].getAbsolutePath(); break;
                    // The duration comes from PhoneMedia.probe, which caches it by path.
                    case MediaStore.Video.VideoColumns.DURATION: row[c] = PhoneMedia.probe(files[i].getPath())[0]; break;
                    // An unknown column gets null instead of failing the query.
                    default: row[c] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every uri, whatever the file's ending.
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
