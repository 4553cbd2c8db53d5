/*
 * Exposes single files from the app's internal files directory through content URIs built by
 * uriFuer, so that other apps can read or write a photo or PDF. Only openFile and getType do real
 * work; query and insert return null, and delete and update return 0.
 */
package com.calviren.mexxgo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Gibt Dateien aus dem App-Speicher unter content://...fotos/<datei> frei. */
public class FotoProvider extends ContentProvider {

    static final String AUTHORITY = "com.calviren.mexxgo.fotos";

    static Uri uriFuer(String dateiname) {
        return Uri.parse("content://" + AUTHORITY + "/" + dateiname);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modus) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // A name containing "/" or "..", a missing last segment or a missing context ends in
        // FileNotFoundException instead of opening a file.
        if (name == null || name.contains("/") || name.contains("..") || getContext() == null)
            throw new FileNotFoundException("ungültig");
        // A mode containing "w", such as "w" or "rw", opens the file write-only, creating and
        // truncating it; any other mode opens it read-only.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), name),
                modus != null && modus.contains("w")
                        ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                                | ParcelFileDescriptor.MODE_TRUNCATE
                        : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // The type is chosen from the name alone: a case-insensitive ".pdf" ending gives PDF, and
        // every other name is reported as JPEG.
        return name != null && name.toLowerCase().endsWith(".pdf")
                ? "application/pdf" : "image/jpeg";
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
