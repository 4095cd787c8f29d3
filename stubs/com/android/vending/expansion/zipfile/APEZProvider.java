// Working replacement for the expansion-zip content provider base: serves the bytes of an entry
// of the app's expansion files (the newest main and patch versions in its obb folder) to a caller
// by its path, as content://<authority>/<entry path>. Read only.
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class APEZProvider extends ContentProvider {

    private ZipResourceFile archive;

    /** The provider's authority. */
    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!getAuthority().equals(uri.getAuthority()) || !"r".equals(mode)) {
            throw new FileNotFoundException("not served: " + uri + " (" + mode + ")");
        }
        String path = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
        try {
            // The entry is copied to a cache file, which is unlinked once opened.
            File copy = File.createTempFile("expansion", null, getContext().getCacheDir());
            try (InputStream in = archive().getInputStream(path); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The descriptor stays readable after the delete in finally, since an open file
                // outlives its name; unlike the library's provider, which serves an entry in place
                // from the zip, every call here copies the whole entry first, even a large one.
                return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            } finally {
                copy.delete();
            }
        } catch (IOException e) {
            throw new FileNotFoundException(path + ": " + e.getMessage());
        }
    }

    private synchronized ZipResourceFile archive() throws IOException {
        if (archive == null) {
            // Unlike the library's provider, which takes the versions from the provider's
            // meta-data, this uses the newest versions found by file name; the archive is opened
            // on the first request and kept for later ones.
            archive = APKExpansionSupport.getAPKExpansionZipFile(getContext(), newestVersion("main."), newestVersion("patch."));
            if (archive == null) {
                throw new FileNotFoundException("no expansion files");
            }
        }
        return archive;
    }

    /** The highest version of the <kind><version>.<package>.obb files in the obb folder; 0 if none. */
    private int newestVersion(String kind) {
        int newest = 0;
        String suffix = "." + getContext().getPackageName() + ".obb";
        String[] names = getContext().getObbDir().list();
        for (String name : names == null ? new String[0] : names) {
            if (name.startsWith(kind) && name.endsWith(suffix)) {
                try {
                    newest = Math.max(newest, Integer.parseInt(name.substring(kind.length(), name.length() - suffix.length())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return newest;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
